/*
 * Parses the bundled module list once, in the constructor, into an in-memory list in file order. A
 * missing or malformed resource raises IllegalStateException, so no ModuleManager ever exists with
 * a partial list. getModule searches that list linearly and returns the first match, or null for
 * an unknown id. selectModule only stores the id.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.magic.soccer.predictions.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app's module list, read once from res/raw/modules.json, and the module selected last.
 */
public class ModuleManager {
    private final List<Module> modules = new ArrayList<>();
    private long selectedModuleId = -1;

    public ModuleManager(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.modules);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONArray list = new JSONArray(scanner.next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                modules.add(new Module(m.getLong("id"), m.getString("type"), m.getString("name"),
                        m.optString("layout", null), m.optString("url", null), m.optString("json", null)));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("res/raw/modules.json is not a module list", ex);
        }
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(long moduleId) {
        for (Module module : modules) {
            if (module.getModuleId() == moduleId) {
                return module;
            }
        }
        return null;
    }

    public void selectModule(long moduleId) {
        selectedModuleId = moduleId;
    }
}
