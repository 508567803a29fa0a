/*
 * Saves one object to an app-private file with Java serialization and reads it back. The object
 * graph must be Serializable, and reading it needs the written classes on the classpath, or it
 * throws ClassNotFoundException.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 把可序列化对象存入应用私有文件（context.getFileStreamPath(fileName)）并读回
 */
public class ObjectStorageUtils {

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE overwrites an existing file, so each write replaces the object stored
        // before.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }
}
