/*
 * Plain mutable row values. The constructor leaves thumbnailUrl null, so a thumbnail is attached
 * afterwards by assigning the field.
 */
package com.appyet.entity.mediastore;

/**
 * A row of the local media list: type 0 is a header with just a title, any other type a media
 * file with its duration in seconds, its path and an optional thumbnail url.
 */
public class MediaStoreItem {
    public int type;
    public String title;
    public int duration;
    public String path;
    public String thumbnailUrl;

    public MediaStoreItem(int type, String title, int duration, String path) {
        this.type = type;
        this.title = title;
        this.duration = duration;
        this.path = path;
    }
}
