/*
 * Holds the process's single login session as a mutable singleton and keeps it in local storage as
 * a JSON string under one key. The setters change only memory. save writes the current fields
 * through toJsonString, and clear resets them and erases the stored copy. load rebuilds the fields
 * from storage and falls back to an empty Closed session when nothing is stored or the stored text
 * is unreadable. Because toJsonString leaves out the access token, a loaded session always has
 * snsAccessToken null until it is set again.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录会话（单例），保存在本地，下次启动时恢复
 */
public class CGLoginSession extends CGSessionBase {

    private static final String LOG_TAG = "CGLoginSession";
    private static final String KEY_SESSION = "cg_login_session";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final CGLoginSession instance = new CGLoginSession();

    public static CGLoginSession getInstance() {
        return instance;
    }

    private CGLoginSession() {
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    /**
     * 清空会话，本地保存的会话一并删除
     */
    public void clear() {
        // Resets to the values a fresh CGSessionBase starts with: Closed state, null strings and
        // zero expiry.
        state = State.Closed;
        accountType = null;
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        mobile = null;
        csc = null;
        snsId = null;
        snsPlatform = null;
        snsName = null;
        snsAccessToken = null;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), KEY_SESSION);
    }

    public void save() {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_SESSION, toJsonString());
    }

    /**
     * 恢复上次保存的会话；没有时会话为空（Closed）
     */
    void load() {
        // The stored string must be read before clear runs, because clear wipes this same key.
        String saved = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_SESSION, null);
        clear();
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // getString and getLong throw when a required key is missing, and valueOf throws on an
            // unknown enum name; a saved null account type has no key at all, so that case also
            // ends in the catch.
            state = State.valueOf(json.getString("state"));
            accountType = CGAccountType.valueOf(json.getString("account_type"));
            fpid = json.getString("fpid");
            sessionKey = json.getString("session_key");
            expireOn = json.getLong("expire_on");
            // Optional keys fall back to null when absent, which is how toJsonString records null
            // fields.
            email = json.optString("email", null);
            mobile = json.optString("mobile", null);
            csc = json.optString("csc", null);
            snsId = json.optString("sns_id", null);
            snsPlatform = json.optString("sns_platform", null);
            snsName = json.optString("sns_name", null);
            // Writes the parsed fields back under the key that clear just wiped.
            save();
        } catch (JSONException | IllegalArgumentException e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "saved session unreadable: " + saved);
            // Clears again so fields assigned before the failing key do not remain as a
            // half-restored session.
            clear();
        }
    }
}
