// Stand-in for MMKV (com.tencent:mmkv is native-only and cannot load on a JVM): a key-value store with the members
// the app calls. Values live in memory and, once initialize() has named a folder, in one file there.
package com.tencent.mmkv;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class MMKV {
    private static final MMKV DEFAULT = new MMKV();
    private static File rootDir;

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        DEFAULT.load();
        return rootDir.getAbsolutePath();
    }

    /**
     * defaultMMKV() returns the same instance even before initialize(), where real MMKV throws
     * IllegalStateException; until initialize() runs, values here stay in memory only and nothing
     * is saved.
     */
    public static MMKV defaultMMKV() {
        return DEFAULT;
    }

    public synchronized String decodeString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized byte[] decodeBytes(String key, byte[] defaultValue) {
        Object value = values.get(key);
        return value instanceof byte[] ? ((byte[]) value).clone() : defaultValue;
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, byte[] value) {
        return put(key, value == null ? null : value.clone());
    }

    public void remove(String key) {
        put(key, null);
    }

    public void removeValueForKey(String key) {
        put(key, null);
    }

    public synchronized void clear() {
        values.clear();
        save();
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        save();
        // The result is always true here, whereas real MMKV returns the native write's result,
        // which can be false.
        return true;
    }

    private File file() {
        return rootDir == null ? null : new File(rootDir, "default");
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        File file = file();
        if (file == null || !file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values.putAll((Map<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            Log.e("MMKV", "load failed", e);
        }
    }

    private void save() {
        File file = file();
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new HashMap<>(values));
        } catch (IOException e) {
            Log.e("MMKV", "save failed", e);
        }
    }
}
