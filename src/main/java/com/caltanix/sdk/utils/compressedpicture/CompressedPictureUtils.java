package com.caltanix.sdk.utils.compressedpicture;

import android.graphics.Bitmap;

import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：质量压缩、按比例尺寸压缩、写入文件
 */
public class CompressedPictureUtils {

    private static final String LOG_TAG = "CompressedPictureUtils";

    /**
     * Encodes JPEG at quality 100, 90, ... 0 until it is at most maxSizeKb (the smallest try is
     * kept when none fits) and writes it to outPath.
     */
    public static File compressQualityImageToFile(Bitmap bitmap, int maxSizeKb, String outPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Integer division rounds down, e.g. 1535 bytes count as 1 kb, so the result can exceed
        // maxSizeKb by up to 1023 bytes. The loop stops after quality 0, so there are at most
        // eleven encodes.
        while (out.size() / 1024 > maxSizeKb && quality > 0) {
            quality -= 10;
            // Without the reset, the next JPEG would be appended to the previous one.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return writeFile(out.toByteArray(), outPath);
    }

    /**
     * Width and height times proportion, at least one pixel each.
     */
    public static Bitmap compressSizeImageProportion(Bitmap bitmap, float proportion) {
        // For example, 1080 × 0.5 gives 540. A width of 3 × 0.1 = 0.3 rounds to 0 and is raised to
        // 1, because createScaledBitmap rejects a size of 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * proportion));
        int height = Math.max(1, Math.round(bitmap.getHeight() * proportion));
        // Passing true filters while scaling, which smooths the result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as JPEG at full quality to outPath.
     */
    public static File bitmapToFile(Bitmap bitmap, String outPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return writeFile(out.toByteArray(), outPath);
    }

    /**
     * A failed write is only logged; the caller checks the length of the file left behind.
     */
    private static File writeFile(byte[] data, String outPath) {
        File file = new File(outPath);
        // FileOutputStream replaces an existing file. A missing parent folder makes the
        // constructor throw, and the catch below logs it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (IOException e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "writeFile failed: " + outPath);
        }
        return file;
    }
}
