/*
 * Resolves a forum module's server url and JSON settings. A url saved with setUrl overrides the
 * module's own, and either way a trailing slash is ensured so that ForumRepository can append
 * paths such as api/forums directly.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import app.core.data.model.ForumModule;

/**
 * A forum module's server url and settings, from the app's module list. The url can be pointed
 * elsewhere with {@link #setUrl(long, String)} (kept in SharedPreferences), e.g. at the forum
 * server stand-in on the port it was started on.
 */
public class ForumConfig {
    private final ApplicationContext appContext;
    private final SharedPreferences prefs;

    public ForumConfig(ApplicationContext appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences("forum_config", Context.MODE_PRIVATE);
    }

    /** The forum's site url, ending in "/". */
    public String getUrl(ForumModule module) {
        String url = prefs.getString("url_" + module.moduleId, null);
        if (url == null) {
            url = moduleOf(module).getUrl();
        }
        // A url ending in board becomes board/, while a url already ending in / is returned
        // unchanged.
        return url.endsWith("/") ? url : url + "/";
    }

    public String getJson(ForumModule module) {
        return moduleOf(module).getJson();
    }

    public void setUrl(long moduleId, String url) {
        // commit stores synchronously, so the next getUrl, and with it the next
        // ForumRepository.getModule, sees the new url.
        prefs.edit().putString("url_" + moduleId, url).commit();
    }

    private Module moduleOf(ForumModule module) {
        return appContext.moduleManager.getModule(module.moduleId);
    }
}
