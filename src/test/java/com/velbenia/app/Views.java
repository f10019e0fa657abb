package com.velbenia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the views of the screens built in code, by the text they show. */
final class Views {
    private Views() {}

    static TextView withText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(View root, String prefix) {
        withText(root, prefix).performClick();
    }
}
