/*
 * Lists the operations a client calls on the audio cache service. A client can choose the active
 * cache file, queue a merge-and-delete, and start, request or cancel downloads. It can also delete
 * a cached file, set an item's size, state and flag, and read an item, whether it exists or is
 * ready, its path, its key and the current cache path.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to bound clients.
 */
public interface AudioCacheApi {
    void selectCache(String fileName);
    void queueMergeAndDelete(String fileName);
    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean requestDownload(String uri);
    void cancelDownload(String uri);
    boolean deleteCachedFile(String uri);
    void setItemSize(String uri, int size);
    void setItemSizeAndState(String uri, int size, CacheItem.CacheState state);
    void setItemState(String uri, CacheItem.CacheState state);
    void setItemFlag(String uri, boolean flag);
    CacheItem getCacheItem(String fileName);
    boolean hasItem(String fileName);
    boolean isItemReady(String fileName);
    String getItemPath(String fileName);
    String getItemKey(String fileName);
    String getCurrentCachePath();
}
