package com.caltanix.sdk.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片文件工具：图片目录、文件与 Uri 的互转
 */
public class FileUtil {

    private static final String LOG_TAG = "FileUtil";

    /**
     * Authority suffix of the FileProvider in the manifest: "<package name>.fileprovider".
     */
    private static final String FILE_PROVIDER = ".fileprovider";

    /**
     * Folder for camera photos (app-specific external Pictures); "" when external storage is not
     * available.
     */
    public static String getPathPic(Context context) {
        return folderPath(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Folder for cropped photos (app-specific external cache); "" when it is not available.
     */
    public static String getPath(Context context) {
        return folderPath(context.getExternalCacheDir());
    }

    private static String folderPath(File folder) {
        // A folder that cannot be created gives "", never a path that does not exist, so callers
        // must check for "".
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            return "";
        }
        return folder.getAbsolutePath();
    }

    /**
     * A content URI of the app's FileProvider for the file, which other apps can be granted.
     */
    public static Uri getUriForContent(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths the
        // provider declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER, file);
    }

    /**
     * From N on a file:// URI may not leave the app, so the FileProvider URI is used there.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getUriForContent(context, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Copies the content of uri into the app's cache folder (keeping its display name) and returns
     * the copy; a file:// URI gives its own file. Null for any other scheme or when the provider
     * gives no stream.
     */
    public static File uriToFileApiQ(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // A provider without DISPLAY_NAME leaves name null, and the fallback name below is used.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (TextUtils.isEmpty(name)) {
            // The fallback name joins the current time and the MIME extension, for example
            // "1700000000000.jpg".
            name = System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            // All copies share the cache folder, so a later copy with the same name replaces an
            // earlier one.
            File file = new File(context.getCacheDir(), name);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        }
    }

    /**
     * Before Q: the file path of a file:// URI, or the DATA column of a media content URI; null
     * when it has none.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        // A URI with no scheme is taken as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The DATA column holds a path only for media-store rows; other providers may return no
        // row, which gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * From Q: adds an entry named after the file to the shared Downloads collection; null when the
     * media store refuses it.
     */
    public static Uri insertDownload(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // The MIME type is looked up from the name's extension, so a name without one gets a null
        // type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        try {
            // MediaStore.Downloads exists only from API 29, so callers must check the version
            // first.
            return context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "insertDownload failed: " + file.getName());
            return null;
        }
    }

    /**
     * "a.b.jpg" gives "a.b"; a name without a dot is returned as it is.
     */
    public static String getFileNameNoEx(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".nomedia", whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
