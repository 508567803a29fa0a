/*
 * Provides one shared helper that picks images from the gallery, captures with the camera, sends
 * the image to a system crop activity, shows an image full screen in a dialog, and compresses an
 * image file to a size target. The launch methods start activities for result with the private
 * request codes below, and reqeustPhoto takes the returned request code and intent: a pick or
 * camera result starts a crop, and a crop result is reported as a file path. The camera and crop
 * output files are kept in fields between launch and result, so only one pick or capture flow can
 * be in progress at a time. Compression runs on the internal thread pool and reports through
 * CompressListener from that worker thread. All listeners are single fields set by setters, so the
 * last one set receives every later result.
 */
package com.caltanix.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureUtils;
import com.caltanix.sdk.utils.photoview.PhotoView;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoUtil {

    /**
     * MIME type used by both the pick intent and the crop intent; the wildcard subtype accepts any
     * image format.
     */
    public static final String IMAGE_TYPES = "image/*";
    private static final String LOG_TAG = "PhotoUtil";
    /**
     * Set by clipPhoto(File) just before the crop activity starts and read when the crop result
     * arrives; stays null until the first crop has been launched.
     */
    private File mOutputFileClip = null;//裁剪后的图片文件路径
    /**
     * Set by launchCameraCrop before the camera opens and read when the camera result arrives, so
     * a result is always matched to the most recent capture launch.
     */
    private File mOutputFileCamera = null;//拍照后的图片文件路径
    /**
     * File-scheme Uri of mOutputFileClip that is passed to the crop activity as its output target.
     */
    private Uri mOutputFileClipUri = null;
    private PhotoPathCallBack photoPathCallBack;
    private ShowPictureCallBack showPictureCallBack;
    private CompressListener compressListener;

    /**
     * Runs compressedPicture work off the caller's thread; built once in the constructor and never
     * shut down here.
     */
    private ExecutorService threadPool;

    private OpenGalleryCallBack openGalleryCallBack;
    private OpenGalleryCallBackIntent openGalleryCallBackIntent;


    /**
     * Crop ratio and output size default to 1:1 at 800x800; setCropParam replaces all four for
     * every later crop, and a value of zero or less leaves that extra out of the crop intent.
     */
    private int aspectX = 1;//x缩放比例
    private int aspectY = 1;//y缩放比例
    private int outputX = 800;//裁剪后图片x大小
    private int outputY = 800;

    public void setShowPictureCallBack(ShowPictureCallBack showPictureCallBack) {
        this.showPictureCallBack = showPictureCallBack;
    }

    public void setPhotoPathCallBack(PhotoPathCallBack photoPathCallBack) {
        this.photoPathCallBack = photoPathCallBack;
    }

    public void setCompressListener(CompressListener compressListener) {
        this.compressListener = compressListener;
    }

    public void setOpenGalleryCallBack(OpenGalleryCallBack openGalleryCallBack) {
        this.openGalleryCallBack = openGalleryCallBack;
    }

    public void setOpenGalleryCallBackIntent(OpenGalleryCallBackIntent openGalleryCallBackIntent) {
        this.openGalleryCallBackIntent = openGalleryCallBackIntent;
    }

    /**
     * With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never grows past its core size of
     * 1, so compression tasks run one at a time in submission order and the cpuNums + 1 maximum
     * and 1000 ms keep-alive have no effect; AbortPolicy can only reject after shutdown.
     */
    private PhotoUtil() {
        int cpuNums = Runtime.getRuntime().availableProcessors();
        threadPool = new ThreadPoolExecutor(1, cpuNums + 1,
                1000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new CGThreadFactory("PhotoUtil", "sendPool"),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Holder class: the JVM creates the instance the first time getInstance touches it, and class
     * initialisation is thread safe, so exactly one instance exists.
     */
    private static class Single {
        private static PhotoUtil instance =
            new PhotoUtil();
    }

    public static PhotoUtil getInstance() {
        return PhotoUtil.Single.instance;
    }

    /**
     * Values are stored without checks; they take effect on the next clipPhoto call, not on a crop
     * already running.
     */
    public void setCropParam(int aspectX, int aspectY, int outputX, int outputY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }

    /**
     * reqeustPhoto switches on these four codes; any other request code matches no case and is
     * ignored.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 992;
    private static final int REQUEST_CODE_CROP_IMAGE = 993;
    private static final int REQUEST_CODE_CAMERA_IMAGE = 994;
    private static final int REQUEST_CODE_OPEN_GALLERY = 996;


    /**
     * Handles activity results for the four private request codes. The result code is never read,
     * so a cancelled activity is detected only through a missing Uri or an empty output file. A
     * pick or camera result chains into clipPhoto, whose crop result comes back later through this
     * same method with REQUEST_CODE_CROP_IMAGE.
     */
    public void reqeustPhoto(int requestCode, Intent response) {
        File outFile = null;
        String outcome = "";
        // Default error for the pick, camera and crop cases; the gallery case replaces it with
        // FailedToOpenGallery.
        CGError cgError = CGError.FailedToClipPhoto;
        switch (requestCode) {
            case REQUEST_CODE_SELECT_IMAGE: {
                try {
                    // On API 29 and above the picked Uri is resolved through uriToFileApiQ; older
                    // versions map it to a path with getRealFilePath. A null response makes
                    // getData throw, which the catch below turns into a failure callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        outFile = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), response.getData());
                    } else {
                        outFile = new File(FileUtil.getRealFilePath(ContextConstantUtils.getCurrentActivity(), response.getData()));
                    }
                    // File.length returns 0 for a file that does not exist, so this one check
                    // rejects both a missing and an empty file.
                    if (outFile != null && outFile.length() > 0) {
                        // Only starts the crop activity; the caller hears of success later, when
                        // the crop result is handled.
                        clipPhoto(outFile);
                    } else {
                        cgError.setExtra("picture file is null");
                        if (photoPathCallBack != null) {
                            photoPathCallBack.clipPhotoPathFailed(cgError);
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .module(CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("IMAGE_PICKER_CODE")
                            .eTag("IMAGE_PICKER_CODE")
                            .eventParams("IMAGE_PICKER_CODE: file path = " + ((outFile == null) ? "null" : outFile.getAbsolutePath()))
                            .logs("IMAGE_PICKER_CODE success")
                            .build());
                } catch (Exception e) {
                    // Any exception from resolving the Uri or launching the crop lands here and is
                    // reported as a clip failure with its text in the extra.
                    e.printStackTrace();
                    cgError.setExtra("IMAGE_PICKER_CODE:" + e.toString());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .module(CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("IMAGE_PICKER_CODE")
                            .eTag("IMAGE_PICKER_CODE")
                            .eventParams("IMAGE_PICKER_CODE: file path = " + ((outFile == null) ? "null" : outFile.getAbsolutePath()))
                            .logs("IMAGE_PICKER_CODE cgError:" + cgError.toJsonString())
                            .build());
                }
                break;
            }
            // The camera wrote to the Uri built from mOutputFileCamera, so the response intent is
            // not used; if nothing was written the length is 0 and the else branch reports
            // failure.
            case REQUEST_CODE_CAMERA_IMAGE: {
                outcome = "success";
                if (mOutputFileCamera != null && mOutputFileCamera.length() > 0) {
                    try {
                        // Exceptions from clipPhoto are caught here so the camera log entry below
                        // is still written.
                        clipPhoto(mOutputFileCamera);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cgError.setExtra("CAMERA_CODE:" + e.toString());
                        if (photoPathCallBack != null) {
                            photoPathCallBack.clipPhotoPathFailed(cgError);
                        }
                        outcome = "error:" + cgError.toJsonString();
                    }

                } else {
                    cgError.setExtra("CAMERA_CODE: file is null");
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }
                    outcome = "error:" + cgError.toJsonString();
                }
                // Written for every camera result, with outcome holding "success" or the error
                // JSON.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("CAMERA_CODE")
                        .eTag("CAMERA_CODE")
                        .eventParams("CAMERA_CODE: file path = " + ((mOutputFileCamera == null) ? "null" : mOutputFileCamera.getAbsolutePath()))
                        .logs("CAMERA_CODE " + outcome)
                        .build());
                break;
            }
            // The crop activity wrote to mOutputFileClipUri, so the path comes from
            // mOutputFileClip rather than from the response. Without a PhotoPathCallBack nothing
            // is resolved or reported and outcome stays empty in the log.
            case REQUEST_CODE_CROP_IMAGE: {
                try {
                    if (photoPathCallBack != null) {
                        String path = "";
                        if (mOutputFileClip != null && mOutputFileClip.length() > 0) {
                            // On API 29 and above the clip file is turned into a content Uri and
                            // resolved back to a file; when that yields null the original clip
                            // file is used, so path is empty only when the clip file is missing or
                            // empty.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Uri uri = FileUtil.getUriForContent(ContextConstantUtils.getActiveContext(), mOutputFileClip);
                                File file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), uri);
                                if (file == null) {
                                    file = mOutputFileClip;
                                }
                                path = file.getAbsolutePath();
                            } else {
                                path = mOutputFileClip.getAbsolutePath();
                            }
                        }
                        // An empty path means the crop produced no output, for example when it was
                        // cancelled, and is reported as a failure.
                        if (!TextUtils.isEmpty(path)) {
                            photoPathCallBack.clipPhotoPathSuccess(path);
                            outcome = "success";
                        } else {
                            cgError.setExtra("file is null");
                            photoPathCallBack.clipPhotoPathFailed(cgError);

                            outcome = "error " + cgError.toJsonString();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Uses only the exception message as the extra, unlike the other cases, which
                    // prefix a case name.
                    cgError.setExtra(e.getMessage());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }

                    outcome = "error " + cgError.toJsonString();
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("CROP_CODE")
                        .eTag("CROP_CODE")
                        .eventParams("CROP_CODE: file path = " + ((mOutputFileClip == null) ? "null" : mOutputFileClip.getAbsolutePath()))
                        .logs("CROP_CODE " + outcome)
                        .build());
                break;
            }
            // Gallery result without a crop: the raw intent goes to OpenGalleryCallBackIntent
            // first, even when it is null, and the resolved file path then goes to
            // OpenGalleryCallBack.
            case REQUEST_CODE_OPEN_GALLERY: {
                File file = null;
                cgError = CGError.FailedToOpenGallery;
                if (openGalleryCallBackIntent != null) {
                    openGalleryCallBackIntent.openGalleryCallBackIntent(response);
                }
                if (response != null && response.getData() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // If this throws, file stays null and the length check below reports
                            // the failure.
                            file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), response.getData());
                        } catch (IOException e) {
                            e.printStackTrace();
                            cgError.setExtra("picture file is null：" + e.getMessage());
                        }
                    } else {
                        // Unlike the API 29 branch, nothing here catches exceptions, so one thrown
                        // while resolving the path propagates out of reqeustPhoto.
                        file = new File(FileUtil.getRealFilePath(ContextConstantUtils.getCurrentActivity(), response.getData()));
                    }
                    // Same missing-or-empty test as the pick case; on success the error argument
                    // is null and the path is absolute.
                    if (file != null && file.length() > 0) {
                        if (openGalleryCallBack != null) {
                            openGalleryCallBack.openGalleryCallBack(null, file.getAbsolutePath());
                        }
                        outcome = file.getAbsolutePath();
                    } else {
                        cgError.setExtra("Failed to storage folder");
                        if (openGalleryCallBack != null) {
                            openGalleryCallBack.openGalleryCallBack(cgError, null);
                        }
                        outcome = cgError.toJsonString();
                    }

                } else {
                    if (openGalleryCallBack != null) {
                        cgError.setExtra("No picture selected");
                        openGalleryCallBack.openGalleryCallBack(cgError, null);
                    }
                    // Returns before the log, so an empty selection is reported to the callback
                    // but not logged.
                    return;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("OPEN_GALLERY")
                        .eTag("OPEN_GALLERY")
                        .eventParams("OPEN_GALLERY: " + outcome)
                        .logs("OPEN_GALLERY :" + outcome)
                        .build());
                break;
            }
        }
    }

    //选择照片，并裁剪1-1
    public void launchPickCrop() {
        // Starts only the picker; the crop follows when reqeustPhoto receives
        // REQUEST_CODE_SELECT_IMAGE. With no current activity openPick does nothing, yet outcome
        // is still "success" and no callback fires.
        CGError cgError = CGError.FailedToClipPhoto;
        String outcome = "";
        try {
            // Below API 33 this needs READ_EXTERNAL_STORAGE; without it the picker is not opened
            // and a clip failure is reported at once.
            if (checkPermissionStorage()) {
                openPick(ContextConstantUtils.getCurrentActivity(), REQUEST_CODE_SELECT_IMAGE);
                outcome = "success";
            } else {
                cgError.setExtra("IMAGE_PICK: no Permission");
                if (photoPathCallBack != null) {
                    photoPathCallBack.clipPhotoPathFailed(cgError);
                }
                outcome = "error:" + cgError.toJsonString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cgError.setExtra("launchPickCrop: e:" + e.getMessage());
            outcome = "error:" + cgError.toJsonString();
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("launchPickCrop")
                .eTag("launchPickCrop")
                .eventParams("launchPickCrop: click")
                .logs("launchPickCrop" + outcome)
                .build());
    }

    //直接打开摄像头
    public void launchCameraCrop() {
        // Needs both the CAMERA permission and a non-empty picture folder from getPathPic; if
        // either is missing the camera is not opened and a clip failure is reported.
        CGError cgError = CGError.FailedToClipPhoto;
        String outcome = "";
        try {
            String path = FileUtil.getPathPic(ContextConstantUtils.getCurrentActivity());
            if (PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), Manifest.permission.CAMERA) && !TextUtils.isEmpty(path)) {
                // The millisecond timestamp gives each capture its own name, "camera" + millis +
                // ".png", and the field keeps it for the result handler.
                mOutputFileCamera = new File(path, "camera" + System.currentTimeMillis() + ".png");
                // The camera app writes through this Uri; openCamera grants it read and write
                // access.
                Uri uri = FileUtil.getFileUri(ContextConstantUtils.getCurrentActivity(), mOutputFileCamera);
                openCamera(ContextConstantUtils.getCurrentActivity(), uri, REQUEST_CODE_CAMERA_IMAGE);
                outcome = "success";
            } else {
                cgError.setExtra("IMAGE_CAMERA: no Permission");
                outcome = "error:" + cgError.toJsonString();
                if (photoPathCallBack != null) {
                    photoPathCallBack.clipPhotoPathFailed(cgError);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cgError.setExtra("launchCameraCrop: e:" + e.getMessage());
            outcome = "error:" + cgError.toJsonString();
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("launchCameraCrop")
                .eTag("launchPickCrop")
                .eventParams("launchCameraCrop: click")
                .logs("launchCameraCrop " + outcome)
                .build());
    }

    /**
     * setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_DOCUMENT. A null activity makes
     * this a silent no-op with no exception and no result, so the caller gets no callback either.
     */
    public static void openPick(Activity activity, int requestCode) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType(IMAGE_TYPES);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * setFlags runs before addFlags so the grant flags added below are kept alongside
     * FLAG_ACTIVITY_NEW_DOCUMENT. As with openPick, a null activity means nothing is started and
     * nothing is reported.
     */
    public void openCamera(Activity activity, Uri outMediaUri, int requestCode) throws Exception {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        //设置输出路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outMediaUri);
        // Grants the receiving camera app access to outMediaUri so it can write the captured image
        // there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Creates a new timestamped clip file in the folder from getPath, records it in the two clip
     * fields and starts the crop from oldFile. Calling it again before the earlier crop result
     * arrives overwrites the fields, so the earlier output path is lost.
     */
    private void clipPhoto(File oldFile) throws Exception {

        CGError cgError = CGError.FailedToClipPhoto;
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // An empty folder path means there is no place to write the crop, reported below as a
        // failure without starting any activity.
        String path = FileUtil.getPath(activity);
        if (!TextUtils.isEmpty(path)) {
            mOutputFileClip = new File(path, "clip" + System.currentTimeMillis() + ".png");
            // The source goes through getFileUri, while the destination below uses a plain file
            // Uri.
            Uri oldUri = FileUtil.getFileUri(activity, oldFile);
            //新file的uri
            mOutputFileClipUri = Uri.fromFile(mOutputFileClip);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above insertDownload runs before the crop starts, so it is done
                // with the clip file before the crop activity is asked to write to it.
                FileUtil.insertDownload(activity, mOutputFileClip);
            }
            // Passes the crop settings currently held in the fields, so setCropParam must be
            // called before this point to affect this crop.
            clipPhoto(oldUri, activity, mOutputFileClipUri, aspectX, aspectY, outputX, outputY, REQUEST_CODE_CROP_IMAGE);
        } else {
            cgError.setExtra("clipPhoto: des path is null");
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
        }
    }

    /**
     * Builds the crop intent for the "com.android.camera.action.CROP" action with its extras and
     * starts it for result. With the defaults the intent carries aspectX 1, aspectY 1, outputX 800
     * and outputY 800; a null activity returns without any report.
     */
    public static void clipPhoto(Uri oldUri, Activity activity, Uri newUri, int aspectX, int aspectY, int outputX, int outputY, int requestCode) throws Exception {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Lets the crop activity read oldUri and write newUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(oldUri, IMAGE_TYPES);
        // 可以选择图片类型，如果是*表明所有类型的图片
        intent.putExtra("crop", "true");
        // 下面这个属性是比例
        if (aspectX > 0) {
            intent.putExtra("aspectX", aspectX);
        }
        if (aspectY > 0) {
            intent.putExtra("aspectY", aspectY);
        }
        // 下面这个属性是裁剪图片后的图片大小
        if (outputX > 0) {
            intent.putExtra("outputX", outputX);
        }
        if (outputY > 0) {
            intent.putExtra("outputY", outputY);
        }
        // Asks the cropper to scale the selection, scaling it up if needed, so the output matches
        // outputX by outputY.
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        //不返回数据
        intent.putExtra("return-data", false);

        // 1.输出到文件的方式
        intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
        // The format name is "PNG", which matches the ".png" name given to the clip file.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        // A failure to start, for example when no activity handles the crop action, is only
        // printed here, so no failure callback reaches the caller.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //展示图片
    public void showPicture(Context context, ShowPictureBean showPictureBean) {
        // Checks in order the context, the bean and its path, and that the file exists; each
        // failure calls ShowPictureCallBack with the error, logs and returns. On success the
        // callback runs only when the dialog is later dismissed, with a null error.
        CGError cgError = CGError.FailedToShowPicture;
        if (context == null) {
            cgError.setExtra("context is null");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(cgError);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("showPicture")
                .logs("showPicture: cgError" + cgError.toJsonString())
                .build());
            return;
        }
        if (showPictureBean == null || TextUtils.isEmpty(showPictureBean.path)) {
            cgError.setExtra("Missing required parameter");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(cgError);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("showPicture")
                .logs("showPicture: cgError" + cgError.toJsonString())
                .build());
            return;
        }

        File file = new File(showPictureBean.path);
        if (!file.exists()) {
            cgError.setExtra("File does not exist");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(cgError);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("showPicture")
                .logs("showPicture: cgError" + cgError.toJsonString())
                .build());
            return;
        }

        // A dialog without a title whose window is made fullscreen with the navigation bar hidden.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Whenever the system bars change visibility, for example after a swipe reveals them, this
        // listener sets the immersive sticky flags again so the bars hide again.
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        PhotoView photoView = new PhotoView(context);
        // A tap on the image closes the dialog, which fires the dismiss listener below.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The path was checked for existence above, and getFileUri turns it into the Uri the view
        // loads.
        Uri uri = FileUtil.getFileUri(context, new File(showPictureBean.path));
        // Maximum zoom and double-tap zoom come straight from the bean without checks.
        photoView.setMaximumScale(showPictureBean.maximumMagnification);
        photoView.setMediumScale(showPictureBean.doubleClickMagnification);
        photoView.setImageURI(uri);

        dialog.setContentView(photoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Back press and touches outside also close the dialog, and every way of closing ends in
        // the dismiss listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Reports success with a null error once per dismissal and logs at debug level.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (showPictureCallBack != null) {
                    showPictureCallBack.showPictureCallBack(null);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .module(CGNormalReportLog.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("showPicture")
                    .logs("showPicture: onDismiss")
                    .build());
            }
        });
        // Clears the default dialog background and stretches the window to match the parent, after
        // the content view is set, so the image covers the screen instead of sitting in a framed
        // box.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    //压缩图片
    public void compressedPicture(CompressedPictureBean bean) {
        // Returns at once; every check and callback below runs on a pool thread, so the listener
        // must switch threads itself before touching views.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Each check below reports through the listener with a null path and size 0, logs
                // and returns, so no more than one callback is made per request.
                CGError cgError = CGError.FailedToCompressedPicture;
                if (bean == null) {
                    cgError.setExtra("params bean is null");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("compressedPicture")
                        .eventParams("compressedPicture"+": " + bean.toJsonString())
                        .logs("compressedPicture: " + bean.toJsonString())
                        .build());
                }
                // The path, the mode and the size table are required for every mode.
                if (TextUtils.isEmpty(bean.path)
                    || bean.compressionModeEnum == null || bean.compressMemorySize == null) {
                    cgError.setExtra("Missing required parameter");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                File file = new File(bean.path);
                if (!file.exists()) {
                    cgError.setExtra("File does not exist");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                // Decodes only the header, so a file that exists but is not a readable image is
                // rejected before any pixels are loaded.
                if (!isImageFile(bean.path)) {
                    cgError.setExtra("File is not a picture");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                // The current activity is needed only for getFilesDir, which anchors the output
                // path.
                Context activity = ContextConstantUtils.getCurrentActivity();
                if (activity == null) {
                    cgError.setExtra("activity is null");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                // Every mode except MassCompression scales by compressSizeProportion, so it must
                // be positive for those modes; for example SizeCompression with 0 is rejected
                // here.
                if (bean.compressSizeProportion <= 0
                    && !CompressedPictureBean.CompressionMode.MassCompression.equals(bean.compressionModeEnum)) {
                    cgError.setExtra("Missing parameter for size compression");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                //获取文件大小 kb
                long fileSize = file.length() / 1024;
                // Keys of compressMemorySize are file-size thresholds in KB and values are target
                // sizes in KB. With {500: 100, 2000: 300} an 800 KB file picks key 2000 and target
                // 300, while a 2500 KB file finds no key, which gives -1.
                int[] keyArray = getSortedKeyArray(bean.compressMemorySize);
                int key = ceilingKey(keyArray, (int) fileSize);
                int memorySize = 0;
                // Checking for null before unboxing avoids a NullPointerException when the key is
                // -1 and absent, or when a key maps to null.
                if (bean.compressMemorySize.get(key) != null) {
                    memorySize = bean.compressMemorySize.get(key);
                }
                // No key at or above the file size, or a target of 0, both mean the file cannot be
                // handled and are reported as CompressionPictureIsTooLarge.
                if (key == -1
                    || memorySize == 0) {
                    cgError = CGError.CompressionPictureIsTooLarge;
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                String outPath = "";
                // A destPath is taken relative to the app's files directory; otherwise the output
                // goes to CGSDKZipImages there, named from getFileNameNoEx with ".jpg" appended.
                if (!TextUtils.isEmpty(bean.destPath)) {
                    outPath = activity.getFilesDir() + "/" + bean.destPath;
                } else {
                    String fileName = FileUtil.getFileNameNoEx(file.getName());
                    outPath = activity.getFilesDir() + "/CGSDKZipImages/" + fileName + ".jpg";
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .module(CGNormalReportLog.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("compressedPicture")
                    .logs("compressedPicture: memorySize" + memorySize + " outPath:" + outPath)
                    .build());
                File outFile = new File(outPath);
                // For a file path the folder is everything up to and including the last separator,
                // so ".../CGSDKZipImages/a.jpg" gives ".../CGSDKZipImages/".
                String folderPath = outPath;
                if (!outFile.isDirectory()) {
                    folderPath = outPath.substring(0, outPath.lastIndexOf(File.separator) + 1);
                }

                File folder = new File(folderPath);
                if (!folder.exists()) {
                    // If the folder still cannot be made, createNewFile below throws and that
                    // branch reports the failure.
                    folder.mkdirs();
                }

                // An existing file at outPath is kept as it is, and the compressors below are
                // given the same path.
                if (!outFile.exists()) {
                    try {
                        outFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        cgError.setExtra("Failed to create destination folder:" + e.getMessage());
                        if (compressListener != null) {
                            compressListener.compressListener(cgError, null, 0);
                        }
                        // This early return reports to the listener but, unlike the other checks,
                        // writes no log entry.
                        return;
                    }
                }

                File destFile = null;
                Bitmap compressSizeImage = null;
                Bitmap bitmap = null;
                try {
                    // 获取图片
                    bitmap = BitmapFactory.decodeFile(bean.path);
                } catch (Exception | OutOfMemoryError e) {
                    cgError.setExtra("image Bitmap create fail :" + e.getMessage());
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                // MassCompression passes memorySize to compressQualityImageToFile; SizeCompression
                // scales by compressSizeProportion and writes with bitmapToFile, with no size
                // target; the two "First" modes chain both steps in the order their names give.
                if (CompressedPictureBean.CompressionMode.MassCompression.equals(bean.compressionModeEnum)) {
                    destFile = CompressedPictureUtils.compressQualityImageToFile(bitmap, memorySize, outPath);
                } else if (CompressedPictureBean.CompressionMode.SizeCompression.equals(bean.compressionModeEnum)) {
                    compressSizeImage = CompressedPictureUtils.compressSizeImageProportion(bitmap, bean.compressSizeProportion);
                    destFile = CompressedPictureUtils.bitmapToFile(compressSizeImage, outPath);
                } else if (CompressedPictureBean.CompressionMode.MassCompressionFirst.equals(bean.compressionModeEnum)) {
                    destFile = CompressedPictureUtils.compressQualityImageToFile(bitmap, memorySize, outPath);
                    // With target 300 KB and a first result of 420 KB, 420 > 300, so the original
                    // bitmap is scaled and compressed again to the same outPath, replacing the
                    // first result.
                    long destFileSize = destFile.length() / 1024;
                    if (destFileSize > memorySize) {
                        //图片大小仍然大于期望值
                        compressSizeImage = CompressedPictureUtils.compressSizeImageProportion(bitmap, bean.compressSizeProportion);
                        destFile = CompressedPictureUtils.compressQualityImageToFile(compressSizeImage, memorySize, outPath);
                    }
                } else if (CompressedPictureBean.CompressionMode.SizeCompressionFirst.equals(bean.compressionModeEnum)) {
                    // Always scales first, then compresses the scaled bitmap toward memorySize.
                    compressSizeImage = CompressedPictureUtils.compressSizeImageProportion(bitmap, bean.compressSizeProportion);
                    destFile = CompressedPictureUtils.compressQualityImageToFile(compressSizeImage, memorySize, outPath);
                } else {
                    cgError.setExtra("compressionMode is unknown type");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .module(CGNormalReportLog.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("compressedPicture")
                    .logs("compressedPicture: bean.compressionMode" + bean.compressionModeEnum)
                    .build());

                // A zero length means the chosen step left no data at outPath.
                if (destFile.length() <= 0) {
                    cgError.setExtra("Failed to store compressed image");
                    if (compressListener != null) {
                        compressListener.compressListener(cgError, null, 0);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .module(CGNormalReportLog.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("compressedPicture")
                        .logs("compressedPicture: cgError" + cgError.toJsonString())
                        .build());
                    return;
                }
                // Truncated to whole KB in the same way as fileSize, so it compares directly with
                // memorySize.
                int destFileSize = (int) (destFile.length() / 1024);

                // With target 300, a 280 KB result is reported with a null error, while 320 KB is
                // reported as CompressionExpectationsNotMet but still with its path and size, so
                // the caller can decide whether to use it.
                if (compressListener != null) {
                    if (destFileSize <= memorySize) {
                        compressListener.compressListener(null, destFile.getAbsolutePath(), destFileSize);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .module(CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture")
                            .logs("compressedPicture: path:" + destFile.getAbsolutePath() + " destFileSize:" + destFileSize)
                            .build());
                    } else {
                        cgError = CGError.CompressionExpectationsNotMet;
                        compressListener.compressListener(cgError, destFile.getAbsolutePath(), destFileSize);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .module(CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture")
                            .logs("compressedPicture: cgError" + cgError.toJsonString()
                                + " path:" + destFile.getAbsolutePath() + " destFileSize:" + destFileSize)
                            .build());
                    }
                }

                // Frees both bitmaps' pixel memory once the output file exists and the listener
                // has returned; the listener only ever receives a path, never a Bitmap.
                if (compressSizeImage != null
                    && !compressSizeImage.isRecycled()) {
                    compressSizeImage.recycle();
                }
                if (bitmap != null
                    && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        });
    }


    /**
     * Unboxes every key into an int array sorted ascending; an empty map gives an empty array, and
     * ceilingKey then returns -1.
     */
    private static int[] getSortedKeyArray(HashMap<Integer, ?> map) {
        int[] keyArray = new int[map.size()];
        //遍历map中的键
        int i = 0;
        for (int key : map.keySet()) {
            keyArray[i] = key;
            i++;
        }

        //将集合中的键排序(使用Arrays中的sort方法)
        Arrays.sort(keyArray);

        return keyArray;
    }

    /**
     * Scans every element, so it does not depend on sorting. With keys [100, 500, 2000] and value
     * 600, 100 and 500 give negative differences, 2000 gives 1400 and is returned; value 500
     * returns 500 at once, and value 3000 returns -1.
     */
    private static int ceilingKey(int[] keyArray, int value) { // 返回等于value的键，否则返回大于value的最小键，没有则返回-1
        int bestKey = -1;

        int subtractionMin = Integer.MAX_VALUE;
        for (int i = 0; i < keyArray.length; i++) {
            if (keyArray[i] == value) {
                return keyArray[i];
            }

            int subtraction = keyArray[i] - value;
            if (subtraction > 0 && subtraction < subtractionMin) {
                bestKey = keyArray[i];
                subtractionMin = subtraction;
            }
        }

        return bestKey;
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory reads only the image dimensions and allocates no
     * pixels; outWidth stays -1 when the file cannot be decoded, which is what marks a non-image.
     */
    public static boolean isImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth != -1;
    }

    /**
     * On API 33 and above this returns true without any check; below it, READ_EXTERNAL_STORAGE
     * must be granted to the current activity.
     */
    private boolean checkPermissionStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Opens the same picker as launchPickCrop but with REQUEST_CODE_OPEN_GALLERY, so reqeustPhoto
     * returns the chosen file without cropping, and failures here go to OpenGalleryCallBack
     * instead of PhotoPathCallBack.
     */
    public void openGallery() {
        CGError cgError = CGError.FailedToOpenGallery;
        String outcome = "";
        try {
            if (checkPermissionStorage()) {
                openPick(ContextConstantUtils.getCurrentActivity(), REQUEST_CODE_OPEN_GALLERY);
                outcome = "success";
            } else {
                cgError.setExtra("openGallery: no Permission");
                if (openGalleryCallBack != null) {
                    openGalleryCallBack.openGalleryCallBack(cgError, null);
                }
                outcome = "error:" + cgError.toJsonString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cgError.setExtra("openGallery: e:" + e.getMessage());
            outcome = "error:" + cgError.toJsonString();
            if (openGalleryCallBack != null) {
                openGalleryCallBack.openGalleryCallBack(cgError, null);
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("openGallery")
                .eTag("openGallery")
                .eventParams("openGallery: click")
                .logs("openGallery" + outcome)
                .build());
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect. Recycling happens
     * after compress has written every byte to the stream, so the returned array is complete, and
     * closing a ByteArrayOutputStream releases nothing.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Receives crop results from reqeustPhoto and immediate launch failures from launchPickCrop,
     * launchCameraCrop and clipPhoto.
     */
    public interface PhotoPathCallBack {
        void clipPhotoPathSuccess(String path);

        void clipPhotoPathFailed(CGError error);
    }

    /**
     * A null error means the picture was shown and the dialog has been closed; a non-null error
     * means it was never shown.
     */
    public interface ShowPictureCallBack {
        void showPictureCallBack(CGError error);
    }

    /**
     * On success the error is null and the path and size in KB are set; on failure the path is
     * null and the size is 0, except that CompressionExpectationsNotMet still carries the path and
     * actual size.
     */
    public interface CompressListener {
        void compressListener(CGError error, String path, long destFileSize);
    }

    /**
     * Called with a null error and an absolute path on success, or with an error and a null path.
     */
    public interface OpenGalleryCallBack {
        void openGalleryCallBack(CGError error, String path);
    }

    /**
     * Receives the gallery result intent exactly as returned, possibly null, before any file is
     * resolved from it.
     */
    public interface OpenGalleryCallBackIntent {
        void openGalleryCallBackIntent(Intent intent);
    }
}
