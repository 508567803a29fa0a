/*
 * Tests PhotoUtil's picture jobs after a full SDK start: picking from the gallery, picking or
 * shooting and then cropping, showing a picture in a zoomable dialog, and compressing a picture
 * into a size limit. Requests are read back as activities started for result, checked by request
 * code and action, and answered with receiveResult plus a main-looper idle. The callbacks for each
 * job store what they get in small arrays or a blocking queue, which the tests then check.
 * Pictures are real PNGs generated in memory, written to the media store or the cache folder.
 */
package com.caltanix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean.CompressionMode;
import com.caltanix.sdk.utils.photoview.PhotoView;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photos, from the real start: requests go out as started activities, results come back
 * through the launcher's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUtilTest {

    /** FileProvider keeps its roots in a static cache; each test has new folders. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        // Cleared before each test so FileProvider does not reuse roots from an earlier test's
        // folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A w x h PNG (gradient plus noise, so it compresses like a photo). */
    private static byte[] png(int w, int h) {
        // Each pixel is opaque, with red from the column, green from the row and random blue; e.g.
        // w=40, h=30, i=45 is column 5, row 1: red 5*255/40 = 31, green 1*255/30 = 8.
        int[] pixels = new int[w * h];
        // Seeded with the width, so the same size gives the same bytes on every run.
        Random random = new Random(w);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (i % w * 255 / w) << 16 | (i / w * 255 / h) << 8 | random.nextInt(256);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(OutputStream out, byte[] data) throws Exception {
        // Closes the stream the caller passed in, even if the write fails.
        try (OutputStream o = out) {
            o.write(data);
        }
    }

    private static byte[] read(Activity a, Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** An image in the media store, as a gallery app hands it back. */
    private static Uri galleryImage(Activity a, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "pick.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // The insert gives a content Uri like the one a gallery app returns; the bytes are written
        // through it before it is handed back.
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        write(a.getContentResolver().openOutputStream(uri), data);
        return uri;
    }

    private static Intent started(Activity a, int requestCode, String action) {
        // Takes the next activity started for result; it fails if the request code or action
        // differs, so requests must be consumed in the order they were started.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    private static void result(Activity a, Intent request, int code, Intent data) {
        shadowOf(a).receiveResult(request, code, data);
        // Idle so PhotoUtil's result handling and callbacks run before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openGalleryGivesPickedImage() throws Exception {
        Activity a = SdkTest.start();
        Object[] got = new Object[2];
        // got[0] is the error JSON or null, got[1] the reported path.
        PhotoUtil.getInstance().setOpenGalleryCallBack((error, path) -> {
            got[0] = error == null ? null : error.toJsonString();
            got[1] = path;
        });
        PhotoUtil.getInstance().openGallery();
        Intent pick = started(a, 996, Intent.ACTION_PICK);
        assertEquals("image/*", pick.getType());
        byte[] picture = png(40, 30);
        result(a, pick, Activity.RESULT_OK, new Intent().setData(galleryImage(a, picture)));
        assertNull(got[0]);
        // The reported path is a file holding exactly the picked bytes.
        assertArrayEquals(picture, Files.readAllBytes(new File((String) got[1]).toPath()));

        // Nothing picked
        PhotoUtil.getInstance().openGallery();
        // A cancelled pick reports "No picture selected" and a null path.
        result(a, started(a, 996, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        assertTrue(((String) got[0]).contains("No picture selected"));
        assertNull(got[1]);
    }

    /** Answers the crop screen opened for input, writing cropped into its output; returns the path reported. */
    private static String crop(Activity a, byte[] input, byte[] cropped, Object[] got) throws Exception {
        // The crop request uses code 993; its data Uri must read back as the input bytes and
        // outputX must be 800.
        Intent crop = started(a, 993, "com.android.camera.action.CROP");
        assertArrayEquals(input, read(a, crop.getData()));
        assertEquals(800, crop.getIntExtra("outputX", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT is a file Uri, so the cropped bytes are written straight to its path; the
        // result carries no data.
        write(new FileOutputStream(out.getPath()), cropped);
        result(a, crop, Activity.RESULT_OK, null);
        assertNull(got[0]);
        return (String) got[1];
    }

    private static Object[] pathCallback() {
        Object[] got = new Object[2];
        // Success clears the error slot and failure clears the path slot, so got reflects only the
        // latest outcome.
        PhotoUtil.getInstance().setPhotoPathCallBack(new PhotoUtil.PhotoPathCallBack() {
            @Override
            public void clipPhotoPathSuccess(String path) {
                got[0] = null;
                got[1] = path;
            }

            @Override
            public void clipPhotoPathFailed(CGError error) {
                got[0] = error.toJsonString();
                got[1] = null;
            }
        });
        return got;
    }

    @Test
    public void pickThenCrop() throws Exception {
        Activity a = SdkTest.start();
        Object[] got = pathCallback();
        PhotoUtil.getInstance().launchPickCrop();
        // Pick-then-crop uses code 992; cancelling reports an error naming IMAGE_PICKER_CODE.
        result(a, started(a, 992, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        assertTrue(((String) got[0]).contains("IMAGE_PICKER_CODE"));

        PhotoUtil.getInstance().launchPickCrop();
        byte[] picture = png(60, 40);
        byte[] cropped = png(40, 40);
        // A successful pick is followed at once by a crop request for the same image.
        result(a, started(a, 992, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(galleryImage(a, picture)));
        String path = crop(a, picture, cropped, got);
        assertArrayEquals(cropped, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cameraThenCrop() throws Exception {
        Activity a = SdkTest.start();
        Object[] got = pathCallback();
        PhotoUtil.getInstance().launchCameraCrop();
        // Without the CAMERA permission the job fails at once with "no Permission" and starts no
        // activity.
        assertTrue(((String) got[0]).contains("no Permission"));

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhotoUtil.getInstance().launchCameraCrop();
        // Cancelled: the camera wrote nothing
        result(a, started(a, 994, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(((String) got[0]).contains("CAMERA_CODE: file is null"));

        PhotoUtil.getInstance().launchCameraCrop();
        // The camera request uses code 994; the photo is written through its EXTRA_OUTPUT Uri, and
        // that photo becomes the crop's input.
        Intent camera = started(a, 994, MediaStore.ACTION_IMAGE_CAPTURE);
        byte[] photo = png(80, 60);
        write(a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), photo);
        result(a, camera, Activity.RESULT_OK, null);
        byte[] cropped = png(50, 50);
        assertArrayEquals(cropped, Files.readAllBytes(new File(crop(a, photo, cropped, got)).toPath()));
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix; dividing by the fitted value gives the zoom factor.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Two down/up pairs 100 ms apart at the same point, each up 50 ms after its down; callers
     * space calls 1000 ms apart so taps from different calls do not pair up.
     */
    private static void doubleTap(View view, long t) {
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void showPicture() throws Exception {
        Activity a = SdkTest.start();
        CGError[] got = new CGError[1];
        String[] extra = new String[1];
        PhotoUtil.getInstance().setShowPictureCallBack(error -> {
            got[0] = error;
            extra[0] = error == null ? null : error.toJsonString();
        });
        File file = new File(a.getCacheDir(), "show.png");
        write(new FileOutputStream(file), png(30, 20));
        ShowPictureBean bean = new ShowPictureBean();
        bean.path = file.getPath();
        // 2 is the zoom of the first double tap and 5 the most it zooms.
        bean.doubleClickMagnification = 2f;
        bean.maximumMagnification = 5f;
        PhotoUtil.getInstance().showPicture(a, bean);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The PhotoView is the first child of the dialog's content view.
        PhotoView view = (PhotoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(view.getDrawable());
        // Double taps zoom to the bean's scales: medium, maximum, back to fitted
        float fitted = scale(view);
        float[] zooms = new float[3];
        for (int i = 0; i < 3; i++) {
            doubleTap(view, i * 1000);
            zooms[i] = scale(view) / fitted;
        }
        // Zoom relative to the fitted scale goes 2, then 5, then back to 1.
        assertArrayEquals(new float[]{2f, 5f, 1f}, zooms, 0.001f);
        // A single click closes the dialog with no error.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(got[0]);

        bean.path = new File(a.getCacheDir(), "missing.png").getPath();
        // A missing file fails at once, with no idle needed: code 6002, "File does not exist", and
        // no new dialog.
        PhotoUtil.getInstance().showPicture(a, bean);
        assertEquals(6002, got[0].getErrCode());
        assertTrue(extra[0].contains("File does not exist"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** Compresses and returns "<error code> <file under the files folder> <width>px", or the error json when no file. */
    private static String compress(LinkedBlockingQueue<Object[]> queue, CompressedPictureBean bean, long maxKb) throws Exception {
        PhotoUtil.getInstance().compressedPicture(bean);
        // Waits up to 20 seconds; on timeout got is null and the next line fails with
        // NullPointerException.
        Object[] got = queue.poll(20, TimeUnit.SECONDS);
        // No path means an error, and its JSON is returned.
        if (got[2] == null) {
            return (String) got[1];
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the width and height, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) got[2], bounds);
        // Sizes are real encodings (NATIVE graphics, set for all tests in the pom); the listener's kb is the file's
        long kb = new File((String) got[2]).length() / 1024;
        assertEquals(kb, got[3]);
        // Error code 0 must go with a file at or under maxKb, and any error with a file above it;
        // e.g. the last case of compressedPictureModes has a 1 kb target and reports 6005.
        assertTrue(kb + " kb", ((int) got[0] == 0) == (kb <= maxKb));
        // Drops the files folder prefix, so the output shows as "/zip/m.jpg"; the file must lie
        // under the files folder.
        String file = ((String) got[2]).substring(ContextConstantUtils.getCurrentActivity().getFilesDir().getPath().length());
        return got[0] + " " + file + " " + bounds.outWidth + "px";
    }

    private static CompressedPictureBean bean(File source, CompressionMode mode, int targetKb, String destPath) {
        CompressedPictureBean bean = new CompressedPictureBean();
        bean.path = source.getPath();
        bean.compressionModeEnum = mode;
        // In the size modes 0.25 shrinks a 1200px-wide picture to 300px.
        bean.compressSizeProportion = 0.25f;
        // Size table: a file of up to 1000 kb goes to 1 kb, up to 2000 kb to targetKb, ...
        bean.compressMemorySize.put(1000, 1);
        bean.compressMemorySize.put(2000, targetKb);
        bean.compressMemorySize.put(3000, 500);
        bean.destPath = destPath;
        return bean;
    }

    private static LinkedBlockingQueue<Object[]> compressListener() {
        LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        // Each callback adds {error code or 0, error JSON or null, path, kb}; the queue lets
        // compress wait for a callback from another thread.
        PhotoUtil.getInstance().setCompressListener((error, path, size) -> queue.add(new Object[]{
                error == null ? 0 : error.getErrCode(), error == null ? null : error.toJsonString(), path, size}));
        return queue;
    }

    /** A 1200x900 photo-like PNG (1000-2000 kb), compressed in each mode into destPath. */
    @Test
    public void compressedPictureModes() throws Exception {
        Activity a = SdkTest.start();
        LinkedBlockingQueue<Object[]> queue = compressListener();
        File source = new File(a.getCacheDir(), "photo.png");
        write(new FileOutputStream(source), png(1200, 900));
        // The source must fall in the 1000-2000 kb row so the targetKb of each case applies.
        assertTrue(source.length() / 1024 > 1000 && source.length() / 1024 < 2000);

        // Quality alone reaches 40 kb and keeps the full 1200px width.
        assertEquals("0 /zip/m.jpg 1200px", compress(queue, bean(source, CompressionMode.MassCompression, 40, "zip/m.jpg"), 40));
        // Size compression scales to 300px to reach 100 kb.
        assertEquals("0 /zip/s.jpg 300px", compress(queue, bean(source, CompressionMode.SizeCompression, 100, "zip/s.jpg"), 100));
        // Quality alone can't reach 1 kb, so the scaled picture is compressed again
        assertEquals("0 /zip/mf.jpg 300px", compress(queue, bean(source, CompressionMode.MassCompressionFirst, 1, "zip/mf.jpg"), 1));
        // No destPath: CGSDKZipImages/<source name>.jpg
        assertEquals("0 /CGSDKZipImages/photo.jpg 300px", compress(queue, bean(source, CompressionMode.SizeCompressionFirst, 8, null), 8));
        // Above the target: the file is kept and reported with the error
        assertEquals("6005 /zip/m.jpg 1200px", compress(queue, bean(source, CompressionMode.MassCompression, 1, "zip/m.jpg"), 1));
    }

    @Test
    public void compressedPictureErrors() throws Exception {
        Activity a = SdkTest.start();
        LinkedBlockingQueue<Object[]> queue = compressListener();
        File source = new File(a.getCacheDir(), "small.png");
        write(new FileOutputStream(source), png(400, 300));
        File text = new File(a.getCacheDir(), "note.png");
        write(new FileOutputStream(text), "not a picture".getBytes());
        // Every input error shares this prefix, code 6003, with the reason in extra.
        String failed = "{\"err_code\":6003,\"err_msg\":\"Failed to compress the picture\",\"extra\":\"";

        // Input errors return before any file is written, so maxKb is never checked.
        assertEquals(failed + "File does not exist\"}",
                compress(queue, bean(new File(a.getCacheDir(), "none.png"), CompressionMode.MassCompression, 40, null), 0));
        assertEquals(failed + "File is not a picture\"}", compress(queue, bean(text, CompressionMode.MassCompression, 40, null), 0));
        // A null compression mode and a null size table both count as a missing parameter.
        assertEquals(failed + "Missing required parameter\"}", compress(queue, bean(source, null, 40, null), 0));
        CompressedPictureBean noSizes = bean(source, CompressionMode.MassCompression, 40, null);
        noSizes.compressMemorySize = null;
        assertEquals(failed + "Missing required parameter\"}", compress(queue, noSizes, 0));
        CompressedPictureBean noProportion = bean(source, CompressionMode.SizeCompression, 40, null);
        noProportion.compressSizeProportion = 0;
        // A proportion of 0 fails only for size compression.
        assertEquals(failed + "Missing parameter for size compression\"}", compress(queue, noProportion, 0));

        // Under 1000 kb but no threshold at or above its size, or a target of 0
        String tooLarge = "{\"err_code\":6004,\"err_msg\":\"Compressed picture is still too large\"}";
        CompressedPictureBean bean = bean(source, CompressionMode.MassCompression, 40, null);
        bean.compressMemorySize.clear();
        bean.compressMemorySize.put(10, 50);
        // The only row, 10 kb, is below the file's size, so no target applies and 6004 is
        // reported.
        assertEquals(tooLarge, compress(queue, bean, 0));
        bean.compressMemorySize.put(1000, 0);
        // With a 1000 kb row whose target is 0, the result is also 6004.
        assertEquals(tooLarge, compress(queue, bean, 0));
    }
}
