/*
 * Holds a size-limited, access-ordered table of cache items, and every read and write locks on the
 * map. Setters go through obtain, which adds missing items, and call changed only when a value
 * really differs. When the count passes the constructor's size, the least recently touched item is
 * dropped; if it owns a cached file, that file is deleted and the result reported. write and read
 * turn the table into tab-separated lines and back, keeping the recency order.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the uri of the original file.
 * It keeps at most its size of items: the least recently used item is dropped first and its
 * cached file deleted. Its cache file holds one line per item:
 * uri, state, cached flag, size and file name, separated by tabs.
 */
public class AudioCacheMap {

    /** A map that stands for no cache. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Listener notified of item changes, may be null. */
    AudioCacheListener cacheStatusListener;
    /** Listener notified of files deleted by the map, may be null. */
    CacheMapListener mapOperationListener;

    /**
     * Access order, the true passed below, moves an entry to the end on every get or put, so the
     * head is always the least recently touched entry. containsKey does not count as a touch.
     */
    private final Map<String, CacheItem> items;

    /** Receives the result of deleting the file of a dropped item. */
    public interface CacheMapListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public AudioCacheMap(final int size, final CacheMapListener listener) {
        mapOperationListener = listener;
        // The 16 and 0.75 are the usual HashMap starting capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion, so at most one item goes per put. size is
                // the constructor's limit and size() is the current count. With limit 2 and a
                // third item added, size() is 3 and the eldest goes. With limit 0, as in
                // EMPTY_MAP, each new entry is dropped at once, so obtain hands back an item that
                // is not kept.
                if (size() <= size) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                // Only items flagged cached with a non-empty file name own a file. Other items are
                // dropped without a listener call.
                if (item.cached && (item.fileName.length() > 0)) {
                    final File file = new File(getCacheDir(), item.fileName);
                    final boolean success = file.delete();
                    if (mapOperationListener != null) {
                        mapOperationListener.onDeleteResult(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                // The item is dropped even when the delete fails; the listener then gets false.
                return true;
            }
        };
    }

    /** Return the item for the key, adding a new one if there is none. */
    private CacheItem obtain(final String key) {
        // This get also counts as a touch and moves the item to the newest end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Report a change of the item. */
    private void changed(final String key, final CacheItem item) {
        if (cacheStatusListener != null) {
            cacheStatusListener.onStateChanged(key, item.state);
        }
    }

    public synchronized void mergeFrom(final AudioCacheMap other) {
        // A null map or the map itself is ignored. Entries from the other map replace same-key
        // entries here, and this map's limit still applies, so merging can drop items.
        if ((other != null) && (other != this)) {
            synchronized (other) {
                for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    // Copying keeps the two maps from sharing CacheItem objects.
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    public synchronized void setSize(final String key, final int size) {
        final CacheItem item = obtain(key);
        // An unchanged value makes no listener call; the same holds for the setters below.
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public synchronized void setSizeAndState(final String key, final int size, final CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        if ((item.size != size) || (item.state != state)) {
            item.size = size;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setState(final String key, final CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFlag(final String key, final boolean flag) {
        final CacheItem item = obtain(key);
        if (item.cached != flag) {
            item.cached = flag;
            changed(key, item);
        }
    }

    /** Store the file of the item; only its name is kept, in the cache folder. */
    public synchronized void setItemPath(final String key, final String path) {
        final CacheItem item = obtain(key);
        // Any folder part is dropped: "/x/y/song.mp3" is stored as "song.mp3" and later resolved
        // inside getCacheDir().
        final String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    /** Return true when the item's file is kept in the cache. */
    public synchronized boolean isReady(final String key) {
        final CacheItem item = items.get(key);
        // A missing item counts as not ready and is not added.
        return (item != null) && item.cached;
    }

    public synchronized boolean containsItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * Return the absolute path of the item's file, or of a bare file name in the cache folder;
     * an empty string when the item has no file.
     */
    public synchronized String getItemPath(final String key) {
        final CacheItem item = items.get(key);
        // With no item for the key, the key itself is treated as a file name, so "song.mp3" gives
        // the path of song.mp3 in the cache folder. An item whose file name is null or empty gives
        // "".
        final String name = (item != null) ? item.fileName : key;
        return ((name == null) || (name.length() == 0)) ? "" : new File(getCacheDir(), name).getAbsolutePath();
    }

    /** Return the folder of the cached files. */
    public String getCacheDir() {
        final android.content.Context context = ConnectivityUtils.context;
        // Depends on the static context in ConnectivityUtils being set; without it every derived
        // path is built on an empty folder.
        return (context == null) ? "" : new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /** Return a path in the cache folder for the uri that no file or other item uses. */
    public synchronized String createTempPath(final String uri) {
        // URLUtil guesses a file name from the uri's last path part.
        final String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getCacheDir(), name);
        String key = getItemKey(name);
        // Tries numbered prefixes until the name is neither on disk nor owned by another item's
        // key. A name already owned by this same uri is accepted if no file exists. For example,
        // if song.mp3 exists it tries 1_song.mp3, then 2_song.mp3, each built from the base name.
        for (int i = 1; file.exists() || ((key.length() > 0) && !key.equals(uri)); i++) {
            file = new File(getCacheDir(), i + "_" + name);
            key = getItemKey(file.getName());
        }
        return file.getAbsolutePath();
    }

    /** Return the key of the item with the given file, or an empty string. */
    public synchronized String getItemKey(final String fileName) {
        // A linear scan compares only the name part. Iterating does not change the recency order,
        // and when several items share a name, the least recently touched one wins.
        final String name = new File(fileName).getName();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem.CacheState getState(final String key) {
        final CacheItem item = items.get(key);
        // A missing key gives NONE without adding an item.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** Return a copy of the item, or an empty item. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() without adding an item. Changes a caller makes to
        // the returned copy never reach the map.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.size = item.size;
        return copy;
    }

    /** Write the items to the cache file. */
    synchronized void write(final File file) throws IOException {
        // Overwrites the whole file as UTF-8. The method is synchronized, so setters wait until
        // writing ends.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Entries are written least recently touched first, so the puts in read rebuild
                // the same recency order.
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.size + "\t" + item.fileName + "\n");
            }
        }
    }

    /** Read a map from the cache file. */
    static AudioCacheMap read(final File file) throws IOException {
        // The limit comes from AudioCacheService.getDefaultCacheSize(), not from the map that
        // wrote the file. If the file has more lines than that, only the most recent ones stay,
        // and the files of dropped cached items are deleted while reading.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so a line with an empty file name
                // still has five fields.
                final String[] fields = line.split("\t", -1);
                // Lines with any other field count are skipped silently.
                if (fields.length == 5) {
                    // A repeated key reuses the earlier item, overwrites it and moves it to the
                    // end.
                    final CacheItem item = map.obtain(fields[0]);
                    try {
                        item.state = CacheItem.CacheState.valueOf(fields[1]);
                        item.size = Integer.parseInt(fields[3]);
                    } catch (final IllegalArgumentException e) {
                        // NumberFormatException is an IllegalArgumentException, so a bad size and
                        // a bad state name both end the whole read here. AudioCacheLoader then
                        // reports ERROR.
                        throw new IOException(e);
                    }
                    // parseBoolean gives false for anything other than "true", ignoring case, and
                    // never fails.
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.fileName = fields[4];
                }
            }
        }
        return map;
    }
}
