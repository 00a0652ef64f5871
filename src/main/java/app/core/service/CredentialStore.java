/*
 * Keeps each forum module's sign-in name and password in a private SharedPreferences file. The
 * keys carry the module id, so modules never share credentials. ForumRepository reads them to
 * restore a session.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

import app.core.data.model.ForumModule;

/**
 * The username and password that a sign-in to a forum module stored (null until then).
 */
public class CredentialStore {
    private final SharedPreferences prefs;

    public CredentialStore(ApplicationContext appContext) {
        this.prefs = appContext.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return prefs.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString("password_" + module.moduleId, null);
    }

    public void save(ForumModule module, String userName, String password) {
        // commit writes synchronously, so both values are stored before save returns.
        prefs.edit().putString("user_" + module.moduleId, userName)
                .putString("password_" + module.moduleId, password).commit();
    }
}
