/*
 * Covers the smaller list adapters in the same RecyclerView setting. FileListAdapter runs over
 * real files written to the cache directory, and HomeListAdapter and HomeListAdapter2 over
 * HomeData built from one item list shared with the test. ItemListAdapter is tested with stable
 * ids, and LocalMediaAdapter loads its images on other threads. Helpers read row texts, icon
 * resource ids, badge texts and every row's title, falling back to the view type for rows without
 * one. Because the home adapters share their list with the test, tests change items in place and
 * then ask the adapter to refresh one.
 */
package app.feed.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.ClearableEditText;
import com.magic.soccer.predictions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.HomeData;
import app.feed.HomeData.HomeItem;
import app.feed.ListData.ListItem;
import app.util.ImageUriCache;
import q.rorbin.badgeview.Badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest extends AdapterTestBase {

    /**
     * Writes length zero bytes, so the adapter's size text comes from a real file length.
     */
    private File file(String name, int length) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }

    private String text(int position, int id) {
        return ((android.widget.TextView) row(position).itemView.findViewById(id)).getText().toString();
    }

    private int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static HomeItem home(String type, String title) {
        return new HomeItem(type, title);
    }

    private List<HomeItem> homeItems() {
        HomeItem premier = home("feed", "Premier League");
        premier.selected = true;
        HomeItem liga = home("feed", "La Liga");
        liga.badgeText = "5";
        liga.subtitle = "Spain";
        liga.images = Arrays.asList("http://127.0.0.1:9/liga.png");
        // Three special rows (header, search and a group named Leagues) come before two feed rows.
        // Premier League is selected, and La Liga has a badge, a subtitle and one image.
        return new ArrayList<>(Arrays.asList(home("_HEADER", null), home("_SEARCH", null), home("_GROUP", "Leagues"), premier, liga));
    }

    /**
     * The badge's text, or null while it is hidden.
     */
    private static String shown(Badge badge) {
        // Badge is cast to View to read its visibility.
        return ((View) badge).getVisibility() == View.VISIBLE ? badge.getBadgeText() : null;
    }

    private void tapClearIcon(ClearableEditText field) {
        long now = SystemClock.uptimeMillis();
        // One pixel inside the right padding, where the clear icon is drawn. A down and an up at
        // the same spot make a tap.
        float x = field.getWidth() - field.getPaddingRight() - 1;
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View title = row(i).itemView.findViewById(R.id.home_item_title);
            // Rows without a home_item_title view are listed by view type, so the header, search
            // and group rows show as type 0, type 3 and type 2.
            titles.add(title != null ? ((android.widget.TextView) title).getText().toString() : "type " + row(i).getItemViewType());
        }
        return titles;
    }

    @Test
    public void fileRowsShowNameDateSizeAndIconAndReportTheirMenuPosition() throws Exception {
        // Sizes of 1024, 1536 and 2048 bytes are expected to read 1024 B, 1.5 KB (1536 / 1024) and
        // 2 KB. Exactly 1024 still reads in bytes.
        List<File> files = new ArrayList<>(Arrays.asList(file("a.mp3", 1024), file("b.jpg", 1536), file("c.bin", 2048)));
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        List<Integer> clicks = new ArrayList<>();
        adapter.setListener((position, view) -> clicks.add(position));
        show(adapter);

        assertEquals("a.mp3", text(0, R.id.title));
        assertEquals("1024 B", text(0, R.id.size));
        assertEquals("1.5 KB", text(1, R.id.size));
        assertEquals("2 KB", text(2, R.id.size));
        assertTrue(text(0, R.id.modified).length() > 0);
        FileListAdapter.FileViewHolder audio = (FileListAdapter.FileViewHolder) row(0);
        assertEquals(R.drawable.ic_audio, icon(audio.iconView));
        // The jpg row gets a drawee controller to load the file itself, while the other two rows
        // show fixed icons.
        assertNotNull(((FileListAdapter.FileViewHolder) row(1)).iconView.getController());
        FileListAdapter.FileViewHolder unknown = (FileListAdapter.FileViewHolder) row(2);
        assertEquals(R.drawable.ic_insert_drive_file_grey600_24dp, icon(unknown.iconView));
        assertNotNull(unknown.iconView.getColorFilter());
        // the tinted row, bound again to the audio file, shows the audio icon untinted
        adapter.onBindViewHolder(unknown, 0);
        assertNull(unknown.iconView.getColorFilter());

        // After a.mp3 is removed, b.jpg moves to position 0. A menu click on row 1 reports 1, the
        // row's current position.
        adapter.removeFile(files.get(0));
        layout();
        assertEquals("b.jpg", text(0, R.id.title));
        ((FileListAdapter.FileViewHolder) row(1)).menuView.performClick();
        assertEquals(Arrays.asList(1), clicks);
    }

    @Test
    public void homeListShowsItsRowsAndSearchesFromTheSearchField() {
        List<HomeItem> items = homeItems();
        HomeData data = new HomeData(items);
        HomeListAdapter adapter = new HomeListAdapter(app, data, items, R.layout.home_list_item, true, false);
        // Links the data to this adapter before the first show; the other HomeListAdapter test
        // builds its HomeData without this call.
        data.setAdapter(adapter);
        show(adapter);

        assertEquals(Arrays.asList("type 0", "type 3", "type 2", "Premier League", "La Liga"), titles());
        assertEquals("Leagues", text(2, R.id.group_title));
        HomeListAdapter.ItemViewHolder selected = (HomeListAdapter.ItemViewHolder) row(3);
        // A selected row shows a check mark as its badge and the selected background colour.
        assertEquals("\u221a", shown(selected.badge));
        assertEquals(app.getResources().getColor(R.color.home_item_background_selected),
                ((ColorDrawable) selected.itemRoot.getBackground()).getColor());
        HomeListAdapter.ItemViewHolder liga = (HomeListAdapter.ItemViewHolder) row(4);
        assertEquals("5", shown(liga.badge));
        assertEquals(View.VISIBLE, liga.subtitleView.getVisibility());
        assertEquals("Spain", liga.subtitleView.getText().toString());

        ClearableEditText field = ((HomeListAdapter.SearchViewHolder) row(1)).searchView;
        field.setText(" liga ");
        // DONE is expected not to filter, so all five rows remain.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        layout();
        assertEquals(5, titles().size());
        // SEARCH filters. The header and search rows stay, the group and Premier League go, and
        // the padded lower-case query still finds La Liga.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        layout();
        assertEquals(Arrays.asList("type 0", "type 3", "La Liga"), titles());

        // Row 1 is fetched again because filtering rebound the rows. Clearing the field restores
        // every row.
        tapClearIcon(((HomeListAdapter.SearchViewHolder) row(1)).searchView);
        layout();
        assertEquals("", field.getText().toString());
        assertEquals(Arrays.asList("type 0", "type 3", "type 2", "Premier League", "La Liga"), titles());
    }

    @Test
    public void homeListRefreshesOneItemAndReplacesAll() {
        List<HomeItem> items = homeItems();
        HomeListAdapter adapter = new HomeListAdapter(app, new HomeData(items), items, R.layout.home_list_item, false, false);
        show(adapter);

        HomeListAdapter.ItemViewHolder liga = (HomeListAdapter.ItemViewHolder) row(4);
        assertEquals(View.VISIBLE, liga.thumbView.getVisibility());
        items.get(4).selected = true;
        items.get(4).images = null;
        // The item was changed in the shared list. refreshItem gets a fresh HomeItem with the same
        // type and title, not the same object.
        adapter.refreshItem(home("feed", "La Liga"));
        layout();
        // The same holder is rebound in place: it now shows the check and hides the thumbnail,
        // since images is null.
        assertEquals("\u221a", shown(liga.badge));
        assertEquals(View.GONE, liga.thumbView.getVisibility());

        // replaceItems can reuse an item from the old list. The new list has no search or group
        // rows.
        adapter.replaceItems(Arrays.asList(home("_HEADER", null), home("feed", "Serie A"), items.get(3)));
        layout();
        assertEquals(Arrays.asList("type 0", "Serie A", "Premier League"), titles());
    }

    @Test
    public void exploreListShowsItsRowsUpdatesOneAndReplacesAll() {
        List<HomeItem> items = homeItems();
        HomeListAdapter2 adapter = new HomeListAdapter2(app, new HomeData(items), items, R.layout.home_list_item);
        show(adapter);

        assertEquals(Arrays.asList("type 0", "type 3", "type 2", "Premier League", "La Liga"), titles());
        assertEquals("Leagues", text(2, R.id.group_title));
        assertEquals("\u221a", shown(((HomeListAdapter2.ItemHolder) row(3)).badge));
        HomeListAdapter2.ItemHolder liga = (HomeListAdapter2.ItemHolder) row(4);
        // Unlike HomeListAdapter, this adapter's badge shows the subtitle, Spain.
        assertEquals("Spain", shown(liga.badge));
        assertEquals(View.VISIBLE, liga.thumbView.getVisibility());

        items.get(4).selected = true;
        items.get(4).images = null;
        adapter.updateItem(home("feed", "La Liga"));
        layout();
        assertEquals("\u221a", shown(liga.badge));
        assertEquals(View.GONE, liga.thumbView.getVisibility());

        // This replacement has no header, so the titles are just the two feeds.
        adapter.replaceItems(Arrays.asList(home("feed", "Serie A"), items.get(3)));
        layout();
        assertEquals(Arrays.asList("Serie A", "Premier League"), titles());
    }

    @Test
    public void itemListShowsHeadersAndItemsWithStableIds() {
        ListItem first = new ListItem(1L, false, "Arsenal");
        first.subtitle = "2";
        first.images = Arrays.asList("http://127.0.0.1:9/a.png");
        List<ListItem> items = new ArrayList<>(Arrays.asList(new ListItem(null, true, null), first,
                new ListItem(2L, false, "Chelsea"), new ListItem(null, true, null)));
        ItemListAdapter adapter = new ItemListAdapter(app, items, R.layout.home_list_item, true);
        // RecyclerView accepts setHasStableIds only before an adapter has observers, so it comes
        // before show. Header rows then get negative ids by their order (-1 for the first, -2 for
        // the second), and items get their own id.
        adapter.setHasStableIds(true);
        show(adapter);

        assertEquals(Arrays.asList("type 0", "Arsenal", "Chelsea", "type 0"), titles());
        ItemListAdapter.ItemHolder arsenal = (ItemListAdapter.ItemHolder) row(1);
        assertEquals("2", shown(arsenal.badge));
        assertEquals(View.VISIBLE, arsenal.thumbView.getVisibility());
        assertEquals(View.GONE, ((ItemListAdapter.ItemHolder) row(2)).thumbView.getVisibility());
        assertEquals(-1, row(0).getItemId());
        assertEquals(2, row(2).getItemId());
        assertEquals(-2, row(3).getItemId());

        adapter.removeItem(first);
        layout();
        assertEquals(Arrays.asList("type 0", "Chelsea", "type 0"), titles());
        // The old Chelsea item is reused. Everton, with id 3, is found at position 1 by its stable
        // id.
        adapter.replaceItems(Arrays.asList(new ListItem(null, true, null), new ListItem(3L, false, "Everton"), items.get(1)));
        layout();
        assertEquals(Arrays.asList("type 0", "Everton", "Chelsea"), titles());
        assertEquals(1, list.findViewHolderForItemId(3).getAdapterPosition());
    }

    @Test
    public void localMediaShowsHeadersAndMediaAndRecordsTheLoadedFile() throws Exception {
        File song = file("song.mp3", 10);
        // The first item, with no path, binds as the Music header. The song's 185 seconds read
        // 3:05.
        List<MediaStoreItem> items = Arrays.asList(new MediaStoreItem(0, "Music", 0, null), new MediaStoreItem(1, "Song", 185, song.getPath()));
        show(new LocalMediaAdapter(app, items, R.layout.media_local_item));

        assertEquals("Music", text(0, R.id.group_ba_title));
        assertEquals("Song", text(1, R.id.media_file_name));
        assertEquals("3:05", text(1, R.id.media_folder_duration));
        Uri uri = Uri.fromFile(song);
        // The thumbnail loads on another thread and the cache records the file's URI once it is
        // loaded, so the test lays out again until it appears.
        layoutUntil(() -> ImageUriCache.contains(uri));
        assertTrue(ImageUriCache.contains(uri));
    }

    /**
     * Robolectric's BitmapFactory ignores inBitmap and returns a new bitmap, which Fresco's decoder
     * rejects; a device decodes into the given bitmap, and so does this one.
     */
    @Implements(BitmapFactory.class)
    public static class DecodeIntoGivenBitmap extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream stream, Rect padding, BitmapFactory.Options options) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(stream, padding, options);
            // When there is no bitmap to reuse, or nothing was decoded, the plain decode is
            // returned unchanged.
            if (decoded == null || options == null || options.inBitmap == null) {
                return decoded;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // Copies the decoded pixels into the given bitmap, reconfigured to the decoded size
            // and config, and returns that same bitmap.
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            options.inBitmap.reconfigure(width, height, decoded.getConfig());
            options.inBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return options.inBitmap;
        }
    }

    @Test
    @Config(shadows = DecodeIntoGivenBitmap.class)
    public void mediaRowWithoutFileOrThumbnailUrlLoadsItsFallbackImage() throws Exception {
        // The file is never written, so the row has neither a file nor a thumbnail URL to load
        // from.
        File missing = new File(app.getCacheDir(), "missing.mp3");
        show(new LocalMediaAdapter(app, Arrays.asList(new MediaStoreItem(1, "Missing", 60, missing.getPath())), R.layout.media_local_item));

        LocalMediaAdapter.MediaHolder media = (LocalMediaAdapter.MediaHolder) row(0);
        // Waits until the drawee hierarchy holds an image, which here can come only from the
        // fallback load.
        layoutUntil(() -> media.imageView.getHierarchy().hasImage());
        assertTrue(media.imageView.getHierarchy().hasImage());
    }
}
