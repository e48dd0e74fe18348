/*
 * AudioCacheMap passes the key and the current state, even when only the size, flag or file name
 * changed.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Listener notified when an item of an audio cache changes.
 */
public interface AudioCacheListener {
    void onStateChanged(String uri, CacheItem.CacheState state);
}
