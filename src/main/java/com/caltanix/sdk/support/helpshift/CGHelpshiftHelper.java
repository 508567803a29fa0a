package com.caltanix.sdk.support.helpshift;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import supportdesk.SupportDesk;

/**
 * 客服 helper：打开客服会话和 FAQ 页面（带当前用户信息与自定义标签），处理客服推送，
 * 并把未读消息数（服务端数与缓存数）交给 Delegate
 */
public class CGHelpshiftHelper extends BaseSupportHelper {
    private static final String LOG_TAG = CGHelpshiftHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);

    private static final CGHelpshiftHelper instance = new CGHelpshiftHelper();

    private Delegate mDelegate;
    private Map<String, Object> mCustomTags = new HashMap<>();
    /**
     * null means no custom theme, in which case getThemeId returns 0.
     */
    private String mCustomTheme;
    /**
     * The last count the desk reported, plus the support pushes handed over since; opening the
     * conversation reads them all.
     */
    private int mCachedUnreadCount;

    private CGHelpshiftHelper() {
    }

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    public interface Delegate {
        void unreadServerCount(int messageCount);

        void unreadCacheCount(int cacheMessageCount);
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        moduleInitialized = true;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * force asks the desk for the count (answered later through unreadServerCount); otherwise the
     * cached count goes to unreadCacheCount at once.
     */
    public void RequestUnreadMessageCount(boolean force) {
        // Without a delegate there is nowhere to send the count, so no request is made.
        if (!isReady("RequestUnreadMessageCount") || mDelegate == null) {
            return;
        }
        if (!force) {
            // Answered on the calling thread before this method returns.
            mDelegate.unreadCacheCount(mCachedUnreadCount);
            return;
        }
        SupportDesk.fetchUnreadCount().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The server count replaces the cache, which drops any pushes counted since the
                // last fetch.
                mCachedUnreadCount = task.getResult();
                // Checked again because setDelegate may have changed or cleared the delegate
                // before the fetch completed.
                if (mDelegate != null) {
                    mDelegate.unreadServerCount(mCachedUnreadCount);
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.e, task.getException(), LOG_TAG, "RequestUnreadMessageCount failed");
            }
        });
    }

    public void showConversation() {
        if (isReady("showConversation")) {
            SupportDesk.showConversation(ContextConstantUtils.getCurrentActivity(), getMetadata(), getThemeId());
            // Opening the conversation reads every unread message, so the cache starts again from
            // zero.
            mCachedUnreadCount = 0;
        }
    }

    public void showFAQs() {
        if (isReady("showFAQs")) {
            SupportDesk.showFAQs(ContextConstantUtils.getCurrentActivity(), getMetadata(), getThemeId());
        }
    }

    /**
     * @param theme the name of a style resource the support screens use
     */
    public void setCustomTheme(String theme) {
        mCustomTheme = theme;
    }

    /**
     * Replaces the tags the support screens are opened with.
     */
    public void setCustomTags(Map<String, Object> tags) {
        // The map is kept by reference, not copied, so later changes to it appear in the next
        // screen opened.
        mCustomTags = tags;
    }

    /**
     * Called by reflection from the push module with the device's push token.
     */
    public static void registerDeviceToken(String token) {
        if (instance.isReady("registerDeviceToken")) {
            SupportDesk.registerPushToken(token);
        }
    }

    /**
     * Called by reflection from the push module with the data of a push whose origin is the
     * support desk: one more unread message.
     */
    public static void handlePush(Map<String, String> data) {
        if (instance.isReady("handlePush")) {
            SupportDesk.handlePush(data);
            // Counted only once the helper is initialized; a push that arrives before that is not
            // counted.
            instance.mCachedUnreadCount++;
        }
    }

    private boolean isReady(String method) {
        // Every call made before initialize is logged here and then rejected.
        if (!moduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, method)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[caltanix error]: helpshift module isn`t inited")
                    .build());
        }
        return moduleInitialized;
    }

    private int getThemeId() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // With no custom theme, the screens get 0 as the theme id.
        return mCustomTheme == null ? 0 : ResourceUtils.getStyleId(activity, mCustomTheme);
    }

    /**
     * The current user's game data and the custom tags, shown with the support screens.
     */
    private Map<String, Object> getMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        UserInfo user = ContextConstantUtils.getCurrentUser();
        // game_id is always present. The user keys appear only when a current user exists, and
        // their values may be null.
        metadata.put("game_id", ContextConstantUtils.getGameId());
        if (user != null) {
            metadata.put("uid", user.getUid());
            metadata.put("game_server_id", user.getGameServerId());
            metadata.put("game_user_id", user.getGameUserId());
            metadata.put("game_user_name", user.getGameUserName());
            metadata.put("level", user.getLevel());
            metadata.put("vip_level", user.getVipLevel());
        }
        // All tags sit nested under one "tags" key, so a tag can never overwrite a user field.
        metadata.put("tags", mCustomTags);
        return metadata;
    }
}
