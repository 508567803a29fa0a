/*
 * Drives a rating prompt for the running app in three ways: a custom rate dialog, a direct jump to
 * the store page, and the Play in-app review flow. initialize must run first. It records the
 * expected package name, creates the review manager and starts an asynchronous fetch of the review
 * info that inAppReview needs. Each public entry point logs and returns until initialize has run.
 * One shared instance holds the dialog wrapper, which reads its settings from extras this class
 * writes onto the current activity's intent, so those extras must be set before the wrapper is
 * built.
 */
package com.caltanix.sdk.support.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.rating.ui.RateReviewFragment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGRatingHelper extends BaseSupportHelper {
    private static final String LOG_TAG = CGRatingHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);

    private static final CGRatingHelper instance = new CGRatingHelper();
    /**
     * Static, and read by RateReviewFragment only when it is built, so a listener registered after
     * the dialog exists is not seen until the dialog is rebuilt.
     */
    private static OnAlertToRateListener rateListener = null;
    private static String mRatingTheme = null;
    /**
     * The app id is appended to this prefix unchanged, so callers pass a bare package id.
     */
    private static String RATE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Re-queried on each showRateAlert only while false; once true it is never reset.
     */
    private boolean helpEnabled;
    /**
     * Built on the first showRateAlert that finds a handler for the url, then reused; it keeps the
     * url, theme and flags it read when built.
     */
    private RateReviewFragment mFragment;
    private boolean ratingInitialized = false;

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs("caltanix rating init!")
                .build());

        // getString throws if the key is missing, so the review manager is not created and
        // ratingInitialized stays false.
        mPkgName = config.getString("pkgname");
        mInAppReviewManager = ReviewManagerFactory.create(ContextConstantUtils.getCurrentActivity());
        // The request runs asynchronously, and mReviewInfo is filled only on success, so an early
        // inAppReview call can still find it null.
        mInAppReviewManager.requestReviewFlow().addOnCompleteListener(
                task -> {
                    try {
                        if (task.isSuccessful()) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("request.addOnCompleteListener success")
                                    .build());
                            mReviewInfo = task.getResult();
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("flow.addOnCompleteListener failed")
                                    .build());
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                });
        // Set as soon as the request starts, not when it finishes.
        ratingInitialized = true;
    }

    private CGRatingHelper() {
    }

    public static CGRatingHelper getInstance() {
        return instance;
    }

    private ReviewManager mInAppReviewManager;
    private ReviewInfo mReviewInfo;
    private String mPkgName;

    public void registerRateListener(OnAlertToRateListener listener) {
        rateListener = listener;
    }

    public OnAlertToRateListener getRateListener() {
        return rateListener;
    }

    public void setRateTheme(String theme) {
        mRatingTheme = theme;
        // Dropping the cached dialog makes the next showRateAlert build a new one that reads the
        // new theme; the old dialog keeps the theme it was built with.
        if (mFragment != null) {
            mFragment = null;
        }
    }

    public void showRateAlert(String android_googleplay_app_id) {
        if (!ratingInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "showRateAlert")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        if (!helpEnabled) {
            helpEnabled = CGSupport.getInstance().isHelperEnabled("helpshift");
        }

        // For an id such as my.game the result is the store prefix followed by my.game, and an
        // empty id still gives a non-empty url.
        String url = RATE_URL + android_googleplay_app_id;

        startRateFragment(url);
    }

    public void gotoRating(String android_googleplay_app_id) {
        if (!ratingInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "gotoRating")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        String url = RATE_URL + android_googleplay_app_id;

        gotoRateApp(url.trim());
        sendActionEvent("reviewed");
    }

    public void inAppReview(final Activity activity){
        if (!ratingInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        // mReviewInfo stays null until the review-info request made in initialize succeeds, so
        // this returns early while that request has failed or not yet finished.
        if (mInAppReviewManager == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mInAppReviewManager isn null")
                    .build());
            return;
        }
        if (mReviewInfo == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mReviewInfo isn null")
                    .build());
            return;
        }
        // The flow is launched on the UI thread, and completion is logged without checking the
        // task result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Task<Void> flow = mInAppReviewManager.launchReviewFlow(activity, mReviewInfo);
                flow.addOnCompleteListener(task -> {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("flow.addOnCompleteListener success")
                            .build());
                });
            }
        });
    }

    private void startRateFragment(String url) {
        final Activity currentActivity = ContextConstantUtils.getCurrentActivity();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url.trim()));
        }

        // The extras go onto the activity's own intent because RateReviewFragment reads them from
        // there in its constructor. helpEnabled is written even when no dialog is shown.
        currentActivity.getIntent().putExtra("helpEnabled", helpEnabled);
        // The dialog appears only if some installed app can open the url; otherwise nothing is
        // shown and no listener is called.
        if (!TextUtils.isEmpty(url) && intent.resolveActivity(currentActivity.getPackageManager()) != null) {
            currentActivity.getIntent().putExtra("url", url);
            if (mRatingTheme != null) {
                currentActivity.getIntent().putExtra("theme", mRatingTheme);
            }
            // rateEnabled, which adds the store button, is set only when the running package
            // equals the configured pkgname, and it is never removed from the intent once set.
            if (currentActivity.getPackageName().equals(mPkgName)) {
                currentActivity.getIntent().putExtra("rateEnabled", true);
            }
            // An existing dialog is reused, so a changed url or extras reach it only after
            // setRateTheme or onDestroy has cleared it.
            if (mFragment == null) {
                mFragment = new RateReviewFragment(currentActivity);
            }
            mFragment.showDialog();
        }
    }

    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            final Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // With no handler for the url the call does nothing.
            if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                currentActivity.startActivity(intent);
            }
        }
    }

    void sendActionEvent(String action) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", "periodic");
        properties.put("response", action);
    }

    public interface OnAlertToRateListener {
        void onRateAction(String gotoGoogleplay);

        void onFeedbackAction(String gotoHelpshiftUI);

        void onCloseUIAction(String closeUI);
    }

    @Override
    public void onStop() {
		// Hides the dialog but keeps the wrapper, so a later showRateAlert shows the same dialog
		// again.
		if(mFragment != null) {
            mFragment.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Forgetting the wrapper makes the next showRateAlert build a fresh one from the current
        // extras.
        if(mFragment != null) {
            mFragment = null;
        }
    }
}
