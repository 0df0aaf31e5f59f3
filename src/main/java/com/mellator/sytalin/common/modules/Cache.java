/*
 * Holds one lazily created, process-wide LruCache capped at 1024 entries, which getInstance
 * returns on every later call and getLru exposes to callers.
 */
package com.mellator.sytalin.common.modules;

import androidx.collection.LruCache;

public class Cache {

    private LruCache<Object, Object> lru;
    private static Cache instance;

    private Cache() {
        lru = new LruCache<>(1024);
    }

    public static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }

        return instance;
    }

    public LruCache<Object, Object> getLru() {
        return lru;
    }
}
