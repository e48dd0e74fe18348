/*
 * A plain mutable holder with public fields and no checks.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * The tags of an audio file; a field is null when the file has no such tag.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
