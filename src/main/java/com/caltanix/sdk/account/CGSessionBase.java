/*
 * Carries the fields of a login session and offers read access, a validity check and a JSON form;
 * subclasses fill the protected fields. isActive combines the state with a wall-clock check, and
 * toJsonString produces the text that CGLoginSession stores and reads back.
 */
package com.caltanix.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录会话：账号服务器签发的 session 及所属账号的信息，登录回调交给游戏的就是它
 */
public abstract class CGSessionBase {

    /**
     * Opened: 本地有会话但尚不可用；Active: 可用；Closed: 无会话
     */
    public enum State {
        Opened, Active, Closed
    }

    protected State state = State.Closed;
    protected CGAccountType accountType;
    protected String fpid;
    protected String sessionKey;
    // absolute expiry in epoch seconds, 0 when no session was issued
    protected long expireOn;
    protected String email;
    protected String mobile;
    protected String csc;
    protected String snsId;
    protected String snsPlatform;
    protected String snsName;
    protected String snsAccessToken;

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsId() {
        return snsId;
    }

    /**
     * 状态为 Active 且未过期
     */
    public boolean isActive() {
        // Compares in seconds by dividing the millisecond clock by 1000. With expireOn 1000, a
        // clock of 999999 ms gives 999 and counts as active, while 1000000 ms gives 1000 and does
        // not; an expireOn of 0 is never active.
        return state == State.Active && expireOn > System.currentTimeMillis() / 1000;
    }

    /**
     * The session as saved and logged; the platform access token stays out of it.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("state", state.name());
            // Putting a null value removes the key, so a missing account type and each null string
            // are simply left out of the JSON.
            json.put("account_type", accountType == null ? null : accountType.name());
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("expire_on", expireOn);
            json.put("email", email);
            json.put("mobile", mobile);
            json.put("csc", csc);
            json.put("sns_id", snsId);
            json.put("sns_platform", snsPlatform);
            json.put("sns_name", snsName);
        } catch (JSONException e) {
            // On failure the stack trace is printed, and the fields put so far are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
