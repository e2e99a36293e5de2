/*
 * Record of one playlist track, whose final location, title, description and type fields are set
 * only by the constructor.
 */
package com.quatalor.songs.zahrahits;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
