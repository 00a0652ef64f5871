/*
 * Holds one module's values exactly as the constructor receives them, unchanged afterwards.
 * moduleId is a primitive long, so every module has an id. ModuleManager passes null for layout,
 * url and json when the list entry lacks them.
 */
package com.appyet.data;

/**
 * One entry of the app's module list (res/raw/modules.json): a screen of the app, such as the
 * forum, with its name, list layout and, for a forum, its server url and settings.
 */
public class Module {
    private final long moduleId;
    private final String type;
    private final String name;
    private final String layout;
    private final String url;
    /**
     * Kept as raw text; nothing in this class parses it.
     */
    private final String json;

    public Module(long moduleId, String type, String name, String layout, String url, String json) {
        this.moduleId = moduleId;
        this.type = type;
        this.name = name;
        this.layout = layout;
        this.url = url;
        this.json = json;
    }

    public long getModuleId() {
        return moduleId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLayout() {
        return layout;
    }

    public String getUrl() {
        return url;
    }

    public String getJson() {
        return json;
    }
}
