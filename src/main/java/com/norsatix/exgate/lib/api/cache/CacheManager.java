/*
 * Keeps two key-value stores: a persistent map serialized with Java object streams to a private
 * app file, and an in-memory map carried across Android instance-state saves in a Bundle. The
 * constructor first reads the file, starting empty when it is missing, and then restores the
 * memory map from the Bundle. Each setCache call rewrites the whole file. Memory-cache changes
 * reach the Bundle only when saveInstanceState is called.
 */
package com.norsatix.exgate.lib.api.cache;

import android.content.Context;
import android.os.Bundle;

import com.norsatix.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the storage of program cache. This sort of cache will be stored locally on the device.
 */
public class CacheManager {
    public static final String CACHE_FILE_NAME = "cache.dat";

    private Context context;
    /**
     * Null until loadCache runs; every loadCache path that does not throw assigns it.
     */
    private Map<String, Object> cache;
    /**
     * Starts as an empty HashMap so the accessors work when there is no saved state to restore.
     */
    private Map<String, Object> memCache = new HashMap<String, Object>();

    public CacheManager(Context context, Bundle savedInstanceState) throws IOException {
        this.context = context;
        // An IOException from reading the file escapes here and aborts construction.
        loadCache();
        loadMemCache(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    private void loadMemCache(Bundle savedInstanceState) {
        if ( null == savedInstanceState ) {
            return;
        }

        // The key must match the one written in saveInstanceState, or the memory cache silently
        // starts empty.
        Map<String, Object> result = (Map<String, Object>)savedInstanceState.getSerializable("og.mem.cache");
        if ( null != result ) {
            memCache = result;
        }
    }

    @SuppressWarnings("unchecked")
    private void loadCache() throws IOException {
        File cacheFile = context.getFileStreamPath(CACHE_FILE_NAME);
        if ( ! cacheFile.exists() ) {
            cache = new HashMap<String, Object>();
            return;
        }

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(CACHE_FILE_NAME));
            cache = (Map<String, Object>) in.readObject();
        } catch (IOException e) {
            // Deleting the unreadable file means the next construction finds no file and starts
            // with an empty map, even though this call still fails.
            context.deleteFile(CACHE_FILE_NAME);
            throw e;
        } catch (ClassNotFoundException e) {
            // The file is kept here, but the next setCache overwrites it with the current map.
            Log.e("EXGATE_LIB", "Error occurred reading cache.dat.", e);
            cache = new HashMap<String, Object>();
        } finally {
            if ( null != in ) {
                try { in.close(); } catch (Exception e) { Log.w("EXGATE_LIB", "Error occurred closing cache.dat for read.", e); }
            }
        }
    }

    private void saveCache() {
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's contents, so the whole map is written each time. A
            // value that cannot be serialized makes writeObject fail, and the error surfaces as a
            // RuntimeException from setCache after the entry is already in the in-memory map.
            out = new ObjectOutputStream(context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE));
            out.writeObject(cache);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if ( null != out ) {
                try { out.close(); } catch (Exception e) { Log.w("EXGATE_LIB", "Error occurred closing cache.dat for write.", e); }
            }
        }
    }

    /**
     * Get cache by key.
     */
    public Object getCache(String key) {
        return cache.get(key);
    }

    /**
     * Set the cache, which will be automatically stored on the local device.
     *
     * @param obj The cache data.
     */
    public void setCache(String key, Object obj) {
        cache.put(key, obj);
        saveCache();
    }

    public Object getMemCache(String key) {
        return memCache.get(key);
    }

    public void setMemCache(String key, Object obj) {
        memCache.put(key, obj);
    }

    public void deleteMemCache(String key) {
        memCache.remove(key);
    }

    /**
     * The Bundle filled here must be passed to a later constructor for the memory cache to
     * survive.
     */
    public void saveInstanceState(Bundle savedInstanceState) {
        // do not use MAP interface here, because the type HashMap is serializable.
        savedInstanceState.putSerializable("og.mem.cache", (HashMap<String, Object>)memCache);
    }
}
