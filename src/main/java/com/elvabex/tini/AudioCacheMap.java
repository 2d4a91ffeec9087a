/*
 * Keeps a per-URI download record (status, progress, downloaded flag, file path) in an
 * insertion-ordered LinkedHashMap capped at size. Every setter goes through getOrCreate, so
 * touching an unknown key appends a new entry at the newest end and may evict the oldest; getters
 * return CacheItem.empty() and never add. Status changes are passed to statusListener after the
 * map's lock is released. toJson and readJson turn the entries into JSON and back in the same
 * order, and writeTo and readFrom move that JSON to and from the app's private files.
 */
package com.elvabex.tini;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by URI, oldest first. Past size entries the oldest one is dropped and its
 * file deleted. Every method is synchronized: the map is shared by the main thread and the
 * workers that save and update it.
 */
public class AudioCacheMap {
    /**
     * Told of deletions the map starts itself, when it drops its oldest entry.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, the same put that adds a new key also evicts it, so EMPTY stays empty and
     * setters on it change only a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final int size;
    /**
     * Insertion order, not access order: reads do not refresh an entry, and putting an existing
     * key again keeps its place. With size 2, adding a, b, c drops a and deletes its file.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after a put that added a new key, so size() is at most one over the cap here.
            if (size() > AudioCacheMap.this.size) {
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, FileDeleteListener fileDeleteListener) {
        this.size = size;
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * Folder of the cached audio: the app's own music folder on the primary external storage,
     * where getExternalFilesDir(Environment.DIRECTORY_MUSIC) puts it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elvabex.tini/files/Music").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for uri: its last path segment, kept to safe characters, after a
     * hash of the whole URI so that URIs ending alike get different files.
     */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "b c.mp3" becomes "b_c.mp3". A URI with no path segment gives an empty name and a path
        // ending in the hash and "_".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Where the download of key is written until it is complete; "" when key has no file path.
     */
    public synchronized String getPartialFilePath(String key) {
        String path = getFilePath(key);
        // A key with no entry or no path gives "" from getFilePath and so "" here.
        return (path.length() > 0) ? FileDownloader.getPartialPath(path) : "";
    }

    /**
     * Copies other's entries into this map. An entry of other replaces this map's entry for the
     * same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Other's entries are copied under other's lock, which is released before this map's lock
        // is taken. The two locks are never held together, so two maps merging into each other
        // cannot block each other.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // copy() keeps the two maps from sharing items; new keys may evict this map's
                // oldest entries and delete their files.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry for key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            getOrCreate(key).status = status;
        }
        // The listener is called after the lock is released, so it never runs while this thread
        // holds the map.
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        getOrCreate(key).downloaded = downloaded;
    }

    /**
     * The file path of key, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        getOrCreate(key).filePath = path;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        // Iteration runs oldest first, which readJson's puts reproduce.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            json.put("downloaded", item.downloaded);
            json.put("path", item.filePath);
            entries.put(json);
        }
        return new JSONObject().put("entries", entries);
    }

    /**
     * Adds the entries of a map written by toJson, oldest first.
     */
    synchronized void readJson(JSONObject json) throws JSONException {
        // Entries are added to whatever the map already holds and pass through eviction, so a file
        // with more entries than size keeps only its newest ones and starts deleting the files of
        // the rest. A missing field throws JSONException.
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown name, after the earlier
            // entries were already added.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.downloaded = entry.getBoolean("downloaded");
            item.filePath = entry.getString("path");
            items.put(entry.getString("key"), item);
        }
    }

    /**
     * Writes this map as JSON to the app's private file filename.
     */
    void writeTo(Context context, String filename) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSON failure leaves the existing file
        // untouched; opening it in private mode replaces its contents.
        byte[] bytes = toJson().toString().getBytes("UTF-8");
        OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            output.write(bytes);
        } finally {
            output.close();
        }
    }

    /**
     * Adds the entries of the app's private file filename. FileNotFoundException when it is absent.
     */
    void readFrom(Context context, String filename) throws IOException, JSONException {
        readJson(new JSONObject(Playlist.PlaylistFile.readText(context.openFileInput(filename))));
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setEntryState(key, status);
        }
    }

    /**
     * Deletes the file of a dropped entry, if it has one on disk, and reports the result.
     */
    private void deleteFile(final String key, CacheItem item) {
        final String path = item.filePath;
        // Entries with no path, or whose file is already gone, are dropped without a delete or a
        // listener call.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
