/*
 * Depth-first search of a view tree: find returns the first match, checking a view before its
 * children and the children in order, or null if nothing matches; withText matches a TextView by
 * text prefix and tap clicks it.
 */
package com.velbenia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds the views of the screens built in code. */
final class Views {
    private Views() {}

    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView withText(View root, String prefix) {
        return (TextView) find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix));
    }

    static void tap(View root, String prefix) {
        // When no view matches, this throws NullPointerException.
        withText(root, prefix).performClick();
    }
}
