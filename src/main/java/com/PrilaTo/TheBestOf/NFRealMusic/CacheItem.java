/*
 * Holds the mutable record an AudioCacheMap keeps for each key: a CacheState, whether the file is
 * cached, its file name and an int size.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * One entry of an {@link AudioCacheMap}: the state of an audio object and its cached file.
 */
public class CacheItem {

    /** States of an audio object, for the cache and for playback. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The state of the item. */
    public CacheState state = CacheState.NONE;
    /** True while the item's file is kept in the cache. */
    public boolean cached;
    /** The name of the cached file in the cache folder. */
    public String fileName = "";
    /** The size of the item, kept as the playback position. */
    public int size;

    /** Return an item that is in no cache. */
    public static CacheItem empty() {
        // Each call returns a new record, so callers may change it freely.
        return new CacheItem();
    }
}
