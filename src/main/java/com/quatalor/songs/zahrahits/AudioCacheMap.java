package com.quatalor.songs.zahrahits;

import android.content.Context;
import android.webkit.URLUtil;

import com.quatalor.songs.zahrahits.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL to CacheItem, least recently used first out once it holds more than its size. An item that
 * drops out has its file deleted, and the result goes to deleteCallback; every status change goes
 * to statusListener. Saved as one JSON object in an app-private file.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String name, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The folder of the cached files, in app-private storage; set by AudioCacheService. */
    static String directory = "";

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                final String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    final boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem itemFor(String name) {
        CacheItem item = items.get(name);
        if (item == null) {
            item = CacheItem.empty();
            items.put(name, item);
        }
        return item;
    }

    /** Takes in the other map's items; where both hold a URL, the other map's item wins. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isTracked(String name) {
        return items.containsKey(name);
    }

    void setStatus(String name, CacheState status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = itemFor(name);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(name, status);
        }
    }

    synchronized void setFlag(String name, boolean flag) {
        itemFor(name).flag = flag;
    }

    synchronized void setSize(String name, int size) {
        itemFor(name).size = size;
    }

    void setSizeAndStatus(String name, int size, CacheState status) {
        setSize(name, size);
        setStatus(name, status);
    }

    synchronized void setPath(String name, String path) {
        itemFor(name).path = path;
    }

    /** The item, or an empty one for a URL that is not tracked. */
    synchronized CacheItem getItem(String name) {
        final CacheItem item = items.get(name);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String name) {
        final CacheItem item = items.get(name);
        return item != null && item.flag;
    }

    synchronized String getCachePath(String name) {
        return getItem(name).path;
    }

    synchronized String getLocalName(String name) {
        return new File(getItem(name).path).getName();
    }

    String getDirectory() {
        return directory;
    }

    /** A path in the folder for the URL that no file and no other item holds. */
    synchronized String reservePath(String name) {
        final String fileName = URLUtil.guessFileName(name, null, null);
        File file = new File(directory, fileName);
        for (int i = 1; file.exists() || isPathTaken(file.getPath(), name); i++) {
            file = new File(directory, i + "_" + fileName);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Throws FileNotFoundException when the file is absent, IOException when it can't be read. */
    static AudioCacheMap read(Context context, String filename, int size) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        final AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                final CacheItem item = map.itemFor(json.getString("name"));
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.flag = json.getBoolean("flag");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Writes the items, least recently used first, so that reading keeps their order. */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            final JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("name", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("flag", item.flag));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
