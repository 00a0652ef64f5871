/*
 * Drives FeedItemAdapter through the base class's RecyclerView, using one light card layout and a
 * single feed, id 7 in module 2. Each test builds the adapter with the adapter helper, shows it,
 * and reads holders back through itemRow. It then checks what each row binds: titles, dates, media
 * progress, thumbnails, read colour, view types per layout mode, the top spacer, ad slots, list
 * edits, the playing state and the download state from ExoPlayer's index. State held on app, such
 * as display mode, play state and the ad slots, is set before the adapter binds.
 */
package app.feed.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.magic.soccer.predictions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.ads.AdHelper;
import app.ads.AdSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedItemAdapterTest extends AdapterTestBase {
    private static final int LAYOUT = R.layout.feeditem_list_item_classic_mg_card_light;
    /**
     * Feed 7 belongs to module 2. The adapter helper registers both under those keys, so item rows
     * can find this feed and show its title as their subtitle.
     */
    private final Feed feed = new Feed(7L, 2L, "Daily Tips", "http://127.0.0.1:9/icon.png", false, true, true);

    private FeedItem item(long id, String title) {
        return new FeedItem(id, feed, title);
    }

    /**
     * Builds the adapter with the same layout for both layout arguments and fixed values for the
     * rest. Only the layout mode, extra padding and banner position vary between tests. The tests
     * expect null entries to become non-item rows: the spacer at the top and ad rows elsewhere.
     */
    private FeedItemAdapter adapter(List<FeedItem> items, String layoutMode, boolean extraPadding, int bannerPosition) {
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        feeds.put(7L, feed);
        Hashtable<Long, Module> modules = new Hashtable<>();
        modules.put(2L, app.moduleManager.getModule(2));
        return new FeedItemAdapter(app, items, modules.get(2L), feeds, modules, LAYOUT, LAYOUT, 10, false, false,
                layoutMode, extraPadding, bannerPosition);
    }

    private FeedItemAdapter.ItemViewHolder itemRow(int position) {
        return (FeedItemAdapter.ItemViewHolder) row(position);
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the drawable was created from, so icons
     * can be compared with R.drawable ids.
     */
    private int icon(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void itemRowShowsTheItemAndItsMedia() {
        FeedItem episode = item(1, "Match preview");
        episode.setSnippet("Who wins tonight");
        // One hour before now, which the row is expected to show as relative time.
        episode.setPubDate(new Date(System.currentTimeMillis() - 3600_000));
        episode.setIsStar(true);
        // A duration of 125 seconds gives the progress bar a max of 125, and both texts read 2:05
        // (2 minutes, 5 seconds). Position 60 becomes the bar's progress.
        episode.setEnclosure("http://127.0.0.1:9/e.mp3", "audio/mpeg", 125, null);
        episode.setEnclosureCurrentPosition(60);
        episode.setArticleStatus(FeedItem.ArticleStatusEnum.DownloadPending);
        // The leading null fills position 0, so the episode sits at position 1.
        show(adapter(Arrays.asList(null, episode), "LIST", false, -1));

        FeedItemAdapter.ItemViewHolder vh = itemRow(1);
        assertEquals("Match preview", vh.title.getText().toString());
        assertEquals("Who wins tonight", vh.snippet.getText().toString());
        assertEquals(View.VISIBLE, vh.snippet.getVisibility());
        assertEquals("Daily Tips", vh.subtitle.getText().toString());
        assertEquals("1 hr. ago", vh.pubDate.getText().toString());
        assertEquals(View.VISIBLE, vh.starIcon.getVisibility());
        assertEquals(R.drawable.status_audio, icon(vh.podcastIcon));
        assertEquals(125, vh.progressBar.getMax());
        assertEquals(60, vh.progressBar.getProgress());
        assertEquals("2:05", vh.podcastText.getText().toString());
        assertEquals("2:05", vh.mediaInfoText.getText().toString());
        assertEquals(R.drawable.article_red, icon(vh.articleIcon));
        assertEquals(View.GONE, vh.thumbFirst.getVisibility());
    }

    @Test
    public void itemOfAFeedNotInTheTableAndEpisodeWithoutDurationAreBoundWhole() {
        // Feed 99 is not in the adapter's feed table, yet the row is still expected to show its
        // date and its 2:05 duration.
        FeedItem stray = new FeedItem(1L, new Feed(99L, 2L, "Gone", null, false, true, true), "stray");
        stray.setPubDate(new Date(System.currentTimeMillis() - 3600_000));
        stray.setEnclosure("http://127.0.0.1:9/s.mp3", "audio/mpeg", 125, null);
        FeedItem live = item(2, "live");
        // A null duration leaves the podcast text empty and hides the media info text while its
        // layout stays visible.
        live.setEnclosure("http://127.0.0.1:9/l.mp3", "audio/mpeg", null, null);
        show(adapter(Arrays.asList(stray, live), "LIST", false, -1));

        assertEquals(View.VISIBLE, itemRow(0).pubDate.getVisibility());
        assertEquals("2:05", itemRow(0).podcastText.getText().toString());
        assertEquals("", itemRow(1).podcastText.getText().toString());
        assertEquals(View.VISIBLE, itemRow(1).mediaInfoLayout.getVisibility());
        assertEquals(View.GONE, itemRow(1).mediaInfoText.getVisibility());
    }

    @Test
    public void readItemTitleIsDimmedAndAnArticleWithAThumbnailMd5KeepsItsThumbnail() {
        FeedItem read = item(1, "read");
        read.setIsRead(true);
        read.setThumbnails("http://127.0.0.1:9/lifeboat.jpg", null, null);
        // Only the read item has a thumbnail MD5. Its row keeps the thumbnail, while the unread
        // row without one hides it.
        read.setThumbnailMD5("0cc175b9c0f1b6a831c399e269772661");
        FeedItem unread = item(2, "unread");
        unread.setThumbnails("http://127.0.0.1:9/lifeboat.jpg", null, null);
        show(adapter(Arrays.asList(read, unread), "LIST", false, -1));

        // Read titles take the light theme's footer colour; unread ones take its title colour.
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), itemRow(0).title.getCurrentTextColor());
        assertEquals(View.VISIBLE, itemRow(0).thumb.getVisibility());
        assertEquals(app.getResources().getColor(R.color.theme_light_title), itemRow(1).title.getCurrentTextColor());
        assertEquals(View.GONE, itemRow(1).thumb.getVisibility());
    }

    @Test
    public void eachLayoutModeHasItsViewTypeWithAndWithoutTheExtraThumbnails() {
        String[] modes = {"LIST", "LIST_RICH", "CARD_LIST", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_FLAT",
                "CARD_MAGAZINE_X2", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT_X3", "TILE", "GRID",
                "GRID_COMPACT", "OTHER"};
        // Expected view types, index-aligned with modes: grid holds the type for the item with
        // three thumbnails, plain the type for the item with one.
        int[] grid = {5, 30, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 2};
        int[] plain = {17, 31, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 1};
        FeedItem three = item(1, "three");
        three.setThumbnails("http://127.0.0.1:9/0.jpg", "http://127.0.0.1:9/1.jpg", "http://127.0.0.1:9/2.jpg");
        FeedItem one = item(2, "one");
        one.setThumbnails("http://127.0.0.1:9/0.jpg", null, null);
        FeedItemAdapter adapter = adapter(Arrays.asList(three, one), "LIST", false, -1);
        show(adapter);
        for (int i = 0; i < modes.length; i++) {
            // layoutMode is a field written directly. notifyDataSetChanged followed by a layout
            // rebinds both rows with the new mode's view types.
            adapter.layoutMode = modes[i];
            adapter.notifyDataSetChanged();
            layout();
            assertEquals(modes[i], grid[i], row(0).getItemViewType());
            assertEquals(modes[i], plain[i], row(1).getItemViewType());
            assertEquals("three", itemRow(0).title.getText().toString());
            assertEquals(View.VISIBLE, itemRow(0).thumbFirst.getVisibility());
            assertEquals("one", itemRow(1).title.getText().toString());
        }
    }

    @Test
    public void spacerIsTheActionBarHeightPlusPaddingAndOffset() {
        show(adapter(Arrays.asList(null, item(1, "a")), "LIST", true, -1));
        // With extra padding the spacer is 56 plus 46 dp plus 10 px. With display mode 2 and no
        // extra padding it is 48 dp plus 10 px.
        assertEquals(dp(56 + 46) + 10, row(0).itemView.getHeight());

        // displayMode stays set on app for the rest of this test, and the second adapter reads it
        // when it binds.
        app.displayMode = 2;
        show(adapter(Arrays.asList(null, item(1, "a")), "LIST", false, -1));
        assertEquals(dp(48) + 10, row(0).itemView.getHeight());
    }

    @Test
    public void adRowsLoadFromTheSlotForTheirPositionAndMode() {
        List<String> loads = new ArrayList<>();
        // Each slot records its name and size before loading, so loads shows which slot served
        // which row and in what order.
        app.adBanner = slot("banner", loads);
        app.adBannerPosition = slot("bannerPosition", loads);
        app.adMagazine = slot("magazine", loads);
        app.adMagazinePosition = slot("magazinePosition", loads);
        List<FeedItem> items = Arrays.asList(null, item(1, "a"), null, item(2, "b"), null);

        // Banner position 2 in LIST mode: the ad rows at 2 and 4 bind in order, loading
        // bannerPosition then banner, both as LARGE_BANNER. The ad view at row 2 then measures 320
        // by 100 dp.
        show(adapter(items, "LIST", false, 2));
        assertEquals(Arrays.asList("bannerPosition LARGE_BANNER", "banner LARGE_BANNER"), loads);
        View ad = ((FeedItemAdapter.AdViewHolder) row(2)).adViewLayout.getChildAt(0);
        assertEquals(dp(320), ad.getWidth());
        assertEquals(dp(100), ad.getHeight());

        loads.clear();
        // With CARD_MAGAZINE and position 4, row 2 takes the magazine slot and row 4, now the
        // banner position, takes magazinePosition, both as RECTANGLE.
        show(adapter(items, "CARD_MAGAZINE", false, 4));
        assertEquals(Arrays.asList("magazine RECTANGLE", "magazinePosition RECTANGLE"), loads);
    }

    private AdSlot slot(String name, List<String> loads) {
        return new AdSlot() {
            @Override
            public void loadAd(RelativeLayout layout, AdHelper.AdSize size) {
                loads.add(name + " " + size);
                // Still calls the real load, so the row gets an ad view whose size the test can
                // measure.
                super.loadAd(layout, size);
            }
        };
    }

    @Test
    public void appendRemoveUpdateAndReplaceItems() {
        FeedItem a = item(1, "a");
        FeedItem b = item(2, "b");
        FeedItemAdapter adapter = adapter(Arrays.asList(null, a, b), "LIST", false, -1);
        show(adapter);

        // The appended items follow b at positions 3 and 4, and position 0 stays the null spacer
        // row.
        adapter.appendItems(Arrays.asList(item(3, "c"), item(4, "d")));
        layout();
        assertEquals("b", itemRow(2).title.getText().toString());
        assertEquals("c", itemRow(3).title.getText().toString());
        assertEquals("d", itemRow(4).title.getText().toString());

        // A different object with id 1 and another title still removes a, so removal matches by
        // id. The rows drop from five to four and b moves to position 1.
        adapter.removeItem(item(1, "other title, same id"));
        layout();
        assertEquals(4, list.getChildCount());
        assertEquals("b", itemRow(1).title.getText().toString());

        b.setIsStar(true);
        // b was changed in place; updateItem rebinds its row, which now shows the star.
        adapter.updateItem(b);
        layout();
        assertEquals(View.VISIBLE, itemRow(1).starIcon.getVisibility());

        // setItems replaces the whole list. The renamed item with id 2 at position 2 shows its new
        // title.
        adapter.setItems(Arrays.asList(null, item(5, "e"), item(2, "b renamed")));
        layout();
        assertEquals(3, list.getChildCount());
        assertEquals("e", itemRow(1).title.getText().toString());
        assertEquals("b renamed", itemRow(2).title.getText().toString());
    }

    @Test
    public void playingItemShowsTheAnimationAndPausedItemThePauseIcon() {
        // Item 1 is the playing one. The two halves of this test expect play state 1 to run the
        // animation and play state 2 to show the pause icon.
        app.playingFeedItemId = 1L;
        app.playState = 1;
        FeedItemAdapter adapter = adapter(Arrays.asList(item(1, "a"), item(2, "b")), "LIST", false, -1);
        show(adapter);
        assertEquals(View.VISIBLE, itemRow(0).playingIcon.getVisibility());
        assertTrue(itemRow(0).playingAnimation.isRunning());
        assertEquals(View.GONE, itemRow(1).playingIcon.getVisibility());
        assertEquals(View.GONE, itemRow(1).pauseIcon.getVisibility());

        app.playState = 2;
        // Only row 0 is rebound, and it picks up the changed app state on that bind.
        adapter.notifyItemChanged(0);
        layout();
        assertEquals(View.GONE, itemRow(0).playingIcon.getVisibility());
        assertEquals(View.VISIBLE, itemRow(0).pauseIcon.getVisibility());
    }

    @Test
    public void downloadIconFollowsTheDownloadInExoPlayersIndex() throws Exception {
        // A real ExoPlayer download index over the app's database. Each entry below is keyed by an
        // episode's URL.
        DefaultDownloadIndex index = new DefaultDownloadIndex(new ExoDatabaseProvider(app));
        int[] states = {Download.STATE_QUEUED, Download.STATE_DOWNLOADING, Download.STATE_DOWNLOADING, Download.STATE_COMPLETED};
        float[] percents = {0, 42.7f, 0, 100};
        List<FeedItem> items = new ArrayList<>();
        // Runs one past states.length, so episodes 0 to 3 get an index entry and episode 4 gets
        // none.
        for (int i = 0; i <= states.length; i++) {
            String url = "http://127.0.0.1:9/" + i + ".mp3";
            FeedItem episode = item(i, "episode " + i);
            episode.setEnclosure(url, "audio/mpeg", 60, url);
            items.add(episode);
            if (i < states.length) {
                DownloadProgress progress = new DownloadProgress();
                progress.percentDownloaded = percents[i];
                // The request's id and URI are the same URL passed as the enclosure's fourth
                // argument, which links each entry to its episode.
                index.putDownload(new Download(new DownloadRequest.Builder(url, Uri.parse(url)).build(), states[i],
                        0, 0, C.LENGTH_UNSET, 0, 0, progress));
            }
        }
        show(adapter(items, "LIST", false, -1));

        assertEquals(R.drawable.clock_check_outline, icon(itemRow(0).downloadIcon));
        assertEquals(R.drawable.arrow_down_circle_outline_down, icon(itemRow(1).downloadIcon));
        assertEquals(View.VISIBLE, itemRow(1).downloadProgress.getVisibility());
        // 42.7 percent shows as progress 42. The second downloading entry, at 0 percent, shows the
        // plain icon with its bar hidden, like the completed one.
        assertEquals(42, itemRow(1).downloadProgress.getProgress(), 0);
        assertEquals(R.drawable.arrow_down_circle_outline, icon(itemRow(2).downloadIcon));
        assertEquals(View.GONE, itemRow(2).downloadProgress.getVisibility());
        assertEquals(R.drawable.arrow_down_circle_outline, icon(itemRow(3).downloadIcon));
        assertEquals(View.GONE, itemRow(3).downloadProgress.getVisibility());
        assertEquals(View.GONE, itemRow(4).downloadWrap.getVisibility());
        // An episode with no index entry gets DownloadState -1 and its download controls hidden.
        assertEquals(-1, items.get(4).DownloadState);
    }
}
