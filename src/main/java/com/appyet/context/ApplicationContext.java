/*
 * Builds the process-wide objects that screens and adapters read through this Application's public
 * fields. onCreate first applies the theme, then starts Fresco with Java-heap buffer memory and
 * native code off, then builds the settings, theme, module, forum, analytics, bar and ad objects,
 * and sets up the download manager last. The fields stay null until onCreate has run. It also adds
 * a new-task flag to every startActivity(Intent), reports the layout direction, and gives a feed
 * an ordered list of image urls that always ends in one of three bundled drawables chosen from the
 * feed's title.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.DisplaySettings;
import com.appyet.manager.ImageSettings;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.ThemeManager;
import com.appyet.view.BarController;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.magic.soccer.predictions.R;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdSlot;
import app.common.types.ThumbnailSize;
import app.core.service.CredentialStore;
import app.core.service.ForumConfig;
import app.core.service.ForumRepository;
import app.core.service.ForumSession;

/**
 * The app's Application: it starts the image pipeline and holds the managers, settings and
 * services that the screens and adapters read from it.
 */
public class ApplicationContext extends Application {
    /**
     * getFallbackImageUrl takes its index modulo this array's length, so adding or removing a
     * drawable changes which image a title maps to.
     */
    private static final int[] FALLBACK_IMAGES = {R.drawable.fallback_image_blue, R.drawable.fallback_image_green, R.drawable.fallback_image_orange};

    public SettingsManager settings;
    public DisplaySettings displaySettings;
    public ImageSettings imageSettings;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    /**
     * 1 for the normal action bar spacer, 2 for the shorter one.
     */
    public int displayMode;

    public ForumConfig forumConfig;
    public ForumRepository forumRepository;
    public CredentialStore credentialStore;
    public ForumSession forumSession;

    public Analytics analytics;
    public BarController barController;

    public AdSlot adBanner;
    public AdSlot adMagazine;
    public AdSlot adBannerPosition;
    public AdSlot adMagazinePosition;

    /**
     * The feed item the media player plays, and the player's state (1 playing, else paused).
     */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapters inflate their rows (MaterialCardView among them) through this context.
        setTheme(R.style.AppTheme);
        // Native code and ashmem are not needed for decoding here, and Robolectric has neither.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // This must run before any Drawee view is inflated or any image is loaded. The null Drawee
        // config keeps the defaults, and false, like setNativeCodeDisabled above, leaves Fresco's
        // native libraries unloaded.
        Fresco.initialize(this, config, null, false);

        settings = new SettingsManager(this);
        displaySettings = new DisplaySettings(this);
        imageSettings = new ImageSettings(this);
        themeManager = new ThemeManager(this);
        moduleManager = new ModuleManager(this);
        // Only the shipped resource is read here, unlike the other settings, so no stored
        // preference changes this value.
        displayMode = getResources().getInteger(R.integer.setting_display_mode);

        forumConfig = new ForumConfig(this);
        credentialStore = new CredentialStore(this);
        forumSession = new ForumSession();
        forumRepository = new ForumRepository(this);

        analytics = new Analytics();
        barController = new BarController();

        adBanner = new AdSlot();
        adMagazine = new AdSlot();
        adBannerPosition = new AdSlot();
        adMagazinePosition = new AdSlot();

        // Runs after everything else. It only stores the application context, so the download
        // database is not opened at start-up.
        ExoDownLoadManger.init(this);
    }

    /**
     * Activities started from the application context need a task of their own.
     */
    @Override
    public void startActivity(Intent intent) {
        // The flag is added to the caller's own Intent object, so the caller still sees it
        // afterwards. openUrl's intents pass through here too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // Uri.parse does not validate the text. When no installed app handles the url,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The images that stand for a feed, best first: its own http favicon, then the fallback image
     * for its title.
     */
    public List<String> getImageUrls(Module module, Feed feed, ThumbnailSize size) {
        List<String> urls = new ArrayList<>();
        // A favicon counts only when it begins with "http", which also covers https. Relative
        // paths and other schemes are skipped.
        if (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http")) {
            urls.add(feed.getFavIcon());
        }
        // The fallback is always added last, so the list is never empty and the feed's own icon,
        // when there is one, is tried first.
        urls.add(getFallbackImageUrl(feed.getTitle()));
        return urls;
    }

    /**
     * One of the app's fallback images, always the same one for the same title.
     */
    public String getFallbackImageUrl(String title) {
        // For three images the remainder lies between -2 and 2, and abs maps it into 0..2.
        // Applying abs after % avoids Math.abs(Integer.MIN_VALUE), which stays negative. A hash of
        // -7 gives -7 % 3 = -1, so index 1. A null title always gets the first image.
        int index = title == null ? 0 : Math.abs(title.hashCode() % FALLBACK_IMAGES.length);
        return "res:///" + FALLBACK_IMAGES[index];
    }
}
