/*
 * An immutable track description whose four fields are set once in the constructor and never
 * checked, so any of them may be null; the players pass null as the description.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * One audio track of a playlist: its file, title, description and type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(final String path, final String title, final String description, final String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
