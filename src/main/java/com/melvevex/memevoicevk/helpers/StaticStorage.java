package com.melvevex.memevoicevk.helpers;

import java.util.HashMap;

/**
 * Hands objects between screens inside the process: put() keeps one under a new key (passed in an
 * Intent or Bundle), get() finds it, release() forgets it.
 */
public class StaticStorage {
    private static final HashMap<String, Object> sObjects = new HashMap<>();
    private static int sLastKey = 0;

    public static synchronized String put(Object object) {
        String key = "storage_" + (++sLastKey);
        sObjects.put(key, object);
        return key;
    }

    /** The object kept under key, or null. */
    public static synchronized Object get(String key) {
        return sObjects.get(key);
    }

    public static synchronized void release(String key) {
        sObjects.remove(key);
    }
}
