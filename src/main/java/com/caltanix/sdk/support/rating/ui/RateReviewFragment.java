/*
 * Wraps one AlertDialog that asks the user to rate the app. The constructor reads the url, theme
 * and two enable flags from the hosting activity's intent extras and builds the dialog once;
 * showDialog and dismiss then only toggle its visibility. Each button reports its choice to the
 * listener captured at construction. The store button also opens the store page, and the feedback
 * button opens an optional help conversation through reflection. The remaining helpers map the
 * game language to a Chinese script code and assemble user tags and metadata.
 */
package com.caltanix.sdk.support.rating.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A plain class rather than an Android fragment, so the owner has to call dismiss itself.
 */
public class RateReviewFragment {
    private static final String TAG = "RateReviewFragment";
    Context mContext;
    CGRatingHelper.OnAlertToRateListener mListener;
    AlertDialog mDialog;

    /**
     * Action codes for sendActionNotification, which ignores any other value.
     */
    private static final int ACTION_RATE = 101;
    private static final int ACTION_FEEDBACK = 102;
    private static final int ACTION_CLOSE = 103;

    String mUrl;
    String customTheme;
    boolean helpEnabled;
    boolean rateEnabled;

    /**
     * The context must be an Activity because onCreateDialog casts it. The listener and the extras
     * are each read only once, here.
     */
    public RateReviewFragment(Context context) {
        mContext = context;
        mListener = CGRatingHelper.getInstance().getRateListener();
        onCreateDialog();
    }

    public void showDialog() {
        if (mDialog != null) {
            // Calling this while the dialog is already visible does nothing; dismiss checks the
            // same way.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    public void onCreateDialog() {
        Activity activity = (Activity) mContext;
        Bundle bundle = activity.getIntent().getExtras();
        // With no extras the fields keep their defaults: null url and theme and both flags false,
        // so only the close button is added.
        if (bundle != null) {
            mUrl = bundle.getString("url");
            customTheme = bundle.getString("theme");
            helpEnabled = bundle.getBoolean("helpEnabled");
            rateEnabled = bundle.getBoolean("rateEnabled");
        }
        mDialog = initAlertDialog(mContext);
    }

    /**
     * Reports the same close outcome as the negative button.
     */
    public void cancel() {
        sendActionEvent("later");
        sendActionNotification(ACTION_CLOSE);
    }

    // Init the rate_feedback_dialog ( AlertDialog )
    private AlertDialog initAlertDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder;
        int resourceId;
        // The custom theme is used only when it names an existing style; an unknown name falls
        // back to the default theme.
        if (customTheme != null && (resourceId = ResourceUtils.getStyleId(context, customTheme)) > 0) {
            alertDialogBuilder = new AlertDialog.Builder(context, resourceId);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }
        alertDialogBuilder.setMessage(ResourceUtils.getStringId(context, "cg__rate_desc"));
        mDialog = alertDialogBuilder.create();
        mDialog.setTitle(ResourceUtils.getStringId(context, "cg__rate_title"));
        mDialog.setCanceledOnTouchOutside(false);

        // Each of these two buttons appears only when its flag is set, while the close button is
        // always added.
        if (rateEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_appstore")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty url still notifies the listener of a rate action, but nothing is
                    // opened and the reviewed event is skipped.
                    if (TextUtils.isEmpty(mUrl)) {
                        sendActionNotification(ACTION_RATE);
                        return;
                    }
                    mUrl = mUrl.trim();
                    if (!TextUtils.isEmpty(mUrl)) {
                        gotoRateApp(mUrl);
                    }
                    sendActionEvent("reviewed");
                    sendActionNotification(ACTION_RATE);
                }
            });
        }

        if (helpEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_feedback")), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendActionEvent("feedback");
                    sendActionNotification(ACTION_FEEDBACK);
                    // The listener has already been told about the feedback action before this
                    // runs, so a failure here is only logged.
                    try {
                        // Helpshift module is optional, so it is reached through reflection
                        Object helpshiftHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "getInstance", null);
                        if (helpshiftHelper != null) {
                            Class[] paramsType = {};
                            ReflectionUtils.invokeInstanceMethod(helpshiftHelper, "showConversation", paramsType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }catch (Error e){
                        // Errors are caught as well, so a failure while loading or calling the
                        // optional class does not escape the click handler.
                        e.fillInStackTrace();
                    }
                }
            });
        }

        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_close")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendActionEvent("later");
                sendActionNotification(ACTION_CLOSE);
            }
        });
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.trim()));
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
            }
        }
    }

    void sendActionEvent(String action) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", "periodic");
        properties.put("response", action);
    }

    void sendActionNotification(int action) {
        if (mListener != null) {
            // Each code sends fixed text to one callback, and nothing is sent when no listener was
            // registered.
            switch (action) {
                case ACTION_RATE:
                    mListener.onRateAction("go to rate");
                    break;
                case ACTION_FEEDBACK:
                    mListener.onFeedbackAction("go to feedback");
                    break;
                case ACTION_CLOSE:
                    mListener.onCloseUIAction("close rate");
                    break;
            }
        }
    }

    /**
     * Both the underscore and hyphen forms are checked. For example, "zh-TW" sets
     * TraditionalChinese and returns "zh-Hant". "en-US" is returned as is when it comes from the
     * game setting, and when no game language is set, a default locale of en-US gives just "en".
     */
    public String getGameLang() {
        String lang = LanguageResourceUtils.getGameLanguageCode();
        try {
            String languageTag = lang != null ? lang : Locale.getDefault().toLanguageTag();
            if (languageTag.equals("zh_CN") || languageTag.equals("zh-CN") || languageTag.contains("zh-Hans")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
                return "zh-Hans";
            } else if (languageTag.equals("zh_TW") || languageTag.equals("zh-TW") || languageTag.contains("zh-Hant")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.TraditionalChinese);
                return "zh-Hant";
            }
        } catch (NoSuchMethodError e ) {
            // On this error the Chinese mapping is skipped and the fallback return below applies.
            e.printStackTrace();
        }
        return lang == null ? Locale.getDefault().getLanguage() : lang;
    }

    /**
     * Needs a current user. For example, a paying user at VIP level 3 yields ["Paid User",
     * "vip3"].
     */
    private String[] getTagsData() {
        ArrayList list = new ArrayList();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        if (userInfo.isPaidUser()) {
            list.add("Paid User");
        }
        if (userInfo.getVipLevel() != null) {
            list.add("vip" + userInfo.getVipLevel());
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * The keys are fixed display labels and the game id gets an "id" prefix. A null user value is
     * stored as null, since HashMap accepts null values.
     */
    private HashMap<String, Object> getHelpshiftMetadata() {
        HashMap<String, Object> customMetaData = new HashMap();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        customMetaData.put("Game ID", "id" + ContextConstantUtils.getGameId());
        customMetaData.put("Funplus ID", userInfo.getUid());
        customMetaData.put("Game Server ID", userInfo.getGameServerId());
        customMetaData.put("Game User ID", userInfo.getGameUserId());
        customMetaData.put("Game User Name", userInfo.getGameUserName());
        customMetaData.put("Game User VIP Level", userInfo.getVipLevel());
        customMetaData.put("Game User Level", userInfo.getLevel());
        customMetaData.put("tags", getTagsData());
        return customMetaData;
    }
}
