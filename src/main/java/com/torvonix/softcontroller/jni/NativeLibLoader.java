package com.torvonix.softcontroller.jni;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the optional native libraries by name, each once. A library that can't be loaded is left
 * out and the app goes on without it.
 */
public final class NativeLibLoader {
    private static Set<String> loaded;

    private NativeLibLoader() {
    }

    public static synchronized void init() {
        if (loaded == null) {
            loaded = new HashSet<String>();
        }
    }

    public static synchronized boolean load(String fileName) {
        init();
        if (loaded.contains(fileName)) {
            return true;
        }
        try {
            System.loadLibrary(fileName);
            loaded.add(fileName);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }
}
