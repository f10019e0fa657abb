/*
 * Lets the user pick up to a requested number of videos from MediaStore and returns them as
 * content URIs. The grid UI is built in code. A single background thread pages through every
 * external volume. Thumbnails load on a two-thread pool into a byte-sized LRU cache. The videos
 * list and the selected set are only changed on the UI thread, and the selected set holds URI
 * strings in tap order. The closed flag, set on destroy, turns any late background callback into a
 * no-op.
 */
package com.velbenia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoPickerActivity extends Activity {
  /**
   * Rows per MediaStore query. readCollection also caps each collection at 100 pages, which is
   * 20,000 rows.
   */
  private static final int PAGE = 200;
  private static final String[] PROJECTION = {
      MediaStore.Video.Media._ID,
      MediaStore.Video.Media.DISPLAY_NAME,
      MediaStore.Video.Media.DURATION
  };
  /**
   * A video is also accepted by file name suffix, so rows whose media type or MIME type is missing
   * still appear.
   */
  private static final String[] VIDEO_EXTENSIONS = {
      "mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "avi",
      "mpeg", "mpg", "ts", "m2ts", "mts", "flv", "wmv", "asf",
      "f4v", "rmvb", "vob", "hevc", "ogv"
  };

  private final List<Video> videos = new ArrayList<>();
  /**
   * The set keeps insertion order, which becomes the order of URIs in the result. Its entries
   * match Video.uri.toString().
   */
  private final LinkedHashSet<String> selected = new LinkedHashSet<>();
  private final ExecutorService reader = Executors.newSingleThreadExecutor();
  private final ExecutorService thumbnails = Executors.newFixedThreadPool(2);
  /**
   * The budget is 8 MiB of bitmap bytes, not an entry count, because sizeOf reports each bitmap's
   * byte count.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override
    protected int sizeOf(final String key, final Bitmap value) {
      return value.getByteCount();
    }
  };

  private int limit;
  private boolean closed;
  private boolean sortLimit = true;
  private GridView grid;
  private Button done;
  private TextView message;
  private final VideoAdapter adapter = new VideoAdapter();

  @Override
  public void onCreate(final Bundle saved) {
    super.onCreate(saved);
    // The requested count is clamped to 1..6. For example, a count of 10 becomes 6, and 0 or a
    // missing extra becomes 1.
    limit = Math.max(1, Math.min(6, getIntent().getIntExtra("count", 1)));
    // Selections restored after recreation may name videos that are gone. These are pruned once
    // loading finishes.
    if (saved != null && saved.getStringArrayList("selected") != null) {
      selected.addAll(saved.getStringArrayList("selected"));
    }

    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    final LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(6), dp(4), dp(6), dp(4));
    final Button cancel = new Button(this);
    cancel.setText("取消");
    cancel.setOnClickListener(v -> finish());
    top.addView(cancel);
    final TextView title = text("选择视频", 18);
    title.setGravity(Gravity.CENTER);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
    done = new Button(this);
    done.setTextColor(Color.rgb(190, 38, 24));
    done.setOnClickListener(v -> complete());
    top.addView(done);
    root.addView(top);
    message = text("正在读取视频…", 14);
    message.setPadding(dp(12), dp(8), dp(12), dp(8));
    root.addView(message);
    grid = new GridView(this);
    grid.setNumColumns(3);
    grid.setHorizontalSpacing(dp(3));
    grid.setVerticalSpacing(dp(3));
    grid.setAdapter(adapter);
    grid.setOnItemClickListener((parent, view, position, id) -> toggle(videos.get(position)));
    root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    setContentView(root);
    // Called before loading so the button already shows any restored count and is disabled when
    // nothing is selected.
    updateDone();

    // Any exception during loading becomes a user-facing message instead of a crash. Videos found
    // before the failure are dropped along with it.
    reader.execute(() -> {
      final List<Video> loaded = new ArrayList<>();
      String error = null;
      try {
        loaded.addAll(loadVideos());
      } catch (final Exception ignored) {
        error = "无法读取视频，请在系统设置中允许访问相册后重试";
      }
      final String finalError = error;
      runOnUiThread(() -> {
        // Skips UI work if the activity was destroyed while the query ran.
        if (closed) return;
        videos.addAll(loaded);
        final HashSet<String> ids = new HashSet<>();
        for (Video video : videos) ids.add(video.uri.toString());
        // Drops restored selections whose URI is no longer among the loaded videos, so the result
        // never contains a stale URI.
        selected.retainAll(ids);
        updateDone();
        message.setText(finalError != null ? finalError
            : videos.isEmpty() ? "相册中没有视频" : "点击勾选视频，最多选择" + limit + "个");
        adapter.notifyDataSetChanged();
      });
    });
  }

  /**
   * Reading counts as successful if at least one collection reads without throwing, and partial
   * results from the others are kept. The last exception is rethrown only when every collection
   * failed. The shared id set deduplicates rows across all pages and volumes.
   */
  private List<Video> loadVideos() {
    final List<Video> result = new ArrayList<>();
    final HashSet<String> ids = new HashSet<>();
    RuntimeException last = null;
    boolean success = false;
    for (Uri collection : collections()) {
      try {
        readCollection(collection, result, ids);
        success = true;
      } catch (final RuntimeException error) {
        last = error;
      }
    }
    if (!success && last != null) throw last;
    return result;
  }

  /**
   * On API 29 and later, each external volume gets its own Files collection. If that lookup throws
   * or yields nothing, the single "external" collection is used.
   */
  private List<Uri> collections() {
    final List<Uri> collections = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        for (final String volume : MediaStore.getExternalVolumeNames(this)) {
          collections.add(MediaStore.Files.getContentUri(volume));
        }
      } catch (final RuntimeException ignored) {
        // Fall back to the backwards-compatible external collection below.
      }
    }
    if (collections.isEmpty()) collections.add(MediaStore.Files.getContentUri("external"));
    return collections;
  }

  private void readCollection(
      final Uri collection,
      final List<Video> result,
      final HashSet<String> seen) {
    final String where = videoSelection();
    // Reads the collection page by page, stopping after 100 pages.
    for (int offset = 0; offset < 100 * PAGE
        && !Thread.currentThread().isInterrupted(); ) {
      final int before = result.size();
      try (Cursor cursor = queryPage(collection, where, offset)) {
        if (cursor == null) return;
        while (cursor.moveToNext()) {
          final long id = cursor.getLong(0);
          // The key includes the collection, so equal numeric ids on different volumes are kept as
          // separate videos. Only repeats within one collection are skipped.
          if (!seen.add(collection + "/" + id)) continue;
          result.add(new Video(
              collection,
              id,
              cursor.getString(1),
              cursor.getLong(2)));
        }
        // Stops on a short page, and also when a full page added nothing new. The second check
        // ends the loop if a provider ignores the offset and keeps returning the same rows.
        if (cursor.getCount() < PAGE || result.size() == before) return;
        // The offset advances by the rows returned, not the rows added, so duplicate skipping does
        // not shift later pages.
        offset += cursor.getCount();
      }
    }
  }

  private Cursor queryPage(final Uri collection, final String where, final int offset) {
    // First tries putting LIMIT/OFFSET in the sort-order string. If the provider rejects that,
    // sortLimit stays false for the rest of this activity and later pages go straight to Bundle
    // query arguments. Below API 26 those arguments are unavailable, so the error is rethrown.
    if (sortLimit) {
      try {
        return getContentResolver().query(
            collection,
            PROJECTION,
            where,
            null,
            MediaStore.Video.Media.DATE_ADDED + " DESC LIMIT " + PAGE + " OFFSET " + offset);
      } catch (final RuntimeException e) {
        sortLimit = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw e;
      }
    }
    final Bundle query = new Bundle();
    query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
    query.putString(
        ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
        MediaStore.Video.Media.DATE_ADDED + " DESC");
    query.putInt(ContentResolver.QUERY_ARG_LIMIT, PAGE);
    query.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
    return getContentResolver().query(collection, PROJECTION, query, null);
  }

  private static String videoSelection() {
    final StringBuilder extensions = new StringBuilder();
    for (final String extension : VIDEO_EXTENSIONS) {
      if (extensions.length() > 0) extensions.append(" OR ");
      extensions.append("LOWER(")
          .append(MediaStore.MediaColumns.DISPLAY_NAME)
          .append(") LIKE ")
          .append("'%.")
          .append(extension)
          .append("'");
    }
    // IFNULL treats a missing pending flag as 0, so rows without the column are not excluded.
    final String pending = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        ? ""
        : " AND IFNULL(" + MediaStore.MediaColumns.IS_PENDING + ",0)=0";
    // A row matches when its media type is video, its MIME type starts with "video/", or its
    // lower-cased name ends in a listed suffix, and its size is positive. For example, "Clip.MP4"
    // becomes "clip.mp4", which matches LIKE '%.mp4'.
    return "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        + " OR " + MediaStore.MediaColumns.MIME_TYPE + " LIKE 'video/%'"
        + " OR " + extensions + ")"
        + " AND " + MediaStore.MediaColumns.SIZE + ">0"
        + pending;
  }

  /**
   * A tap on a selected video always deselects it. A tap on an unselected video adds it only below
   * the limit. At the limit it shows a toast and returns before refreshing the UI.
   */
  private void toggle(final Video video) {
    final String key = video.uri.toString();
    if (selected.remove(key)) {
      // Already removed.
    } else if (selected.size() >= limit) {
      Toast.makeText(this, "最多选择" + limit + "个视频", Toast.LENGTH_SHORT).show();
      return;
    } else {
      selected.add(key);
    }
    updateDone();
    adapter.notifyDataSetChanged();
  }

  private void updateDone() {
    done.setText("完成(" + selected.size() + "/" + limit + ")");
    done.setEnabled(!selected.isEmpty());
  }

  private void complete() {
    // Guards against a click while empty or over the limit. Neither can happen through toggle, but
    // the guard keeps the result well-formed.
    if (selected.isEmpty() || selected.size() > limit) return;
    final Iterator<String> iterator = selected.iterator();
    // The first selection becomes both the intent data and the first clip item, and the rest
    // follow in tap order. The read grant flag applies to the data URI and every clip URI.
    final Uri first = Uri.parse(iterator.next());
    final ClipData clip = ClipData.newRawUri("videos", first);
    while (iterator.hasNext()) clip.addItem(new ClipData.Item(Uri.parse(iterator.next())));
    final Intent result = new Intent().setData(first).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    result.setClipData(clip);
    setResult(RESULT_OK, result);
    finish();
  }

  @Override
  protected void onSaveInstanceState(final Bundle state) {
    state.putStringArrayList("selected", new ArrayList<>(selected));
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    // The flag is set before the executors stop so that callbacks already queued on the UI thread
    // return early. shutdownNow interrupts the reader, which readCollection checks between pages.
    closed = true;
    reader.shutdownNow();
    thumbnails.shutdownNow();
    cache.evictAll();
    super.onDestroy();
  }

  private final class VideoAdapter extends BaseAdapter {
    @Override public int getCount() { return videos.size(); }
    @Override public Object getItem(final int position) { return videos.get(position); }
    @Override public long getItemId(final int position) { return videos.get(position).id; }

    @Override
    public View getView(final int position, final View convert, final ViewGroup parent) {
      final FrameLayout cell;
      final ImageView image;
      final TextView badge;
      final TextView label;
      if (convert == null) {
        cell = new FrameLayout(VideoPickerActivity.this);
        cell.setBackgroundColor(Color.rgb(45, 45, 45));
        image = new ImageView(VideoPickerActivity.this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        label = text("", 12);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0x99000000);
        label.setMaxLines(2);
        label.setPadding(dp(4), dp(3), dp(4), dp(3));
        cell.addView(label, new FrameLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        badge = text("", 22);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundColor(0x88000000);
        cell.addView(badge, new FrameLayout.LayoutParams(
            dp(32), dp(32), Gravity.TOP | Gravity.RIGHT));
        // The child views are stored in a fixed order (image, badge, label) so that a recycled
        // cell can recover them without searching.
        cell.setTag(new View[] { image, badge, label });
      } else {
        cell = (FrameLayout) convert;
        final View[] holders = (View[]) cell.getTag();
        image = (ImageView) holders[0];
        badge = (TextView) holders[1];
        label = (TextView) holders[2];
      }
      // Cells are about square: a third of the screen width minus spacing, with a floor of 80 dp.
      // For example, a 1080 px screen at density 3 gives (1080 − 18) / 3 = 354 px.
      final int width = Math.max(
          dp(80),
          (getResources().getDisplayMetrics().widthPixels - dp(6)) / 3);
      cell.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, width));
      final Video video = videos.get(position);
      final String key = video.uri.toString();
      cell.setContentDescription(video.name + (selected.contains(key) ? "，已选择" : "，未选择"));
      badge.setText(selected.contains(key) ? "✓" : "○");
      badge.setBackgroundColor(selected.contains(key) ? 0xFFBE2618 : 0x88000000);
      // Duration is in milliseconds and is shown as minutes and zero-padded seconds. For example,
      // 125000 ms becomes "2:05  name".
      final long seconds = video.duration / 1000;
      label.setText(String.format(Locale.ROOT, "%d:%02d  %s", seconds / 60, seconds % 60, video.name));
      // The tag records which video this recycled ImageView now shows. A thumbnail that finishes
      // after the cell has been rebound to another video is cached but not displayed.
      image.setTag(key);
      final Bitmap cached = cache.get(key);
      // Setting the cached value even when it is null clears a stale thumbnail left over from a
      // recycled cell.
      image.setImageBitmap(cached);
      if (cached == null && !closed) {
        thumbnails.execute(() -> {
          Bitmap loaded = null;
          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              loaded = getContentResolver().loadThumbnail(video.uri, new Size(240, 240), null);
            } else {
              @SuppressWarnings("deprecation")
              final Bitmap legacy = MediaStore.Video.Thumbnails.getThumbnail(
                  getContentResolver(), video.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
              loaded = legacy;
            }
          } catch (final Exception ignored) {
            // A failed or empty thumbnail is not cached, so the load is tried again the next time
            // the cell is bound.
            loaded = null;
          }
          final Bitmap value = loaded;
          runOnUiThread(() -> {
            if (closed) return;
            if (value != null) cache.put(key, value);
            if (key.equals(image.getTag())) image.setImageBitmap(value);
          });
        });
      }
      return cell;
    }
  }

  private TextView text(final String value, final int size) {
    final TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.BLACK);
    return view;
  }

  private int dp(final int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static final class Video {
    final long id;
    final Uri uri;
    final String name;
    final long duration;

    Video(final Uri collection, final long id, final String name, final long duration) {
      this.id = id;
      // The item URI is the collection URI with the row id appended. Its string form is the key
      // for both selection and the cache.
      this.uri = ContentUris.withAppendedId(collection, id);
      this.name = name == null ? "" : name;
      this.duration = duration;
    }
  }
}
