package com.caltanix.sdk.internal;

import android.text.TextUtils;

/**
 * 当前用户信息：平台 uid 与游戏内的用户数据
 */
public class UserInfo {
    private String uid;// 平台用户 ID (fpid)
    private String gameServerId;// 游戏服 ID
    private String gameUserId;// 游戏内用户 ID
    private String gameUserName;// 游戏内用户名
    private String level;// 等级
    private String vipLevel;// VIP 等级
    private boolean isPaidUser;// 是否付费用户
    private String socialType;// 登录方式，如 google、email
    private String snsId;// 社交平台用户 ID
    private String email;// 邮箱
    private String createdTs;// 账号创建时间（秒）

    public String getUid() {
        return uid;
    }

    /**
     * Neither update touches uid; only setUid and reset change it.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    /**
     * Merges game data into this user: an empty value keeps the one already held.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level,
                       String vipLevel, boolean isPaidUser) {
        // null and "" both keep the held value, so no game field can be cleared here; reset() does
        // that.
        if (!TextUtils.isEmpty(gameServerId)) {
            this.gameServerId = gameServerId;
        }
        if (!TextUtils.isEmpty(gameUserId)) {
            this.gameUserId = gameUserId;
        }
        if (!TextUtils.isEmpty(gameUserName)) {
            this.gameUserName = gameUserName;
        }
        if (!TextUtils.isEmpty(level)) {
            this.level = level;
        }
        if (!TextUtils.isEmpty(vipLevel)) {
            this.vipLevel = vipLevel;
        }
        // Unlike the string fields, this is always overwritten, so passing false clears a paid
        // flag.
        this.isPaidUser = isPaidUser;
    }

    /**
     * Sets the account data of a login.
     *
     * @param createdTs account creation time in seconds, as the account server sends it
     */
    public void update(String socialType, String snsId, String email, String createdTs) {
        // Unlike the game-data update, every value is written as given, nulls included.
        this.socialType = socialType;
        this.snsId = snsId;
        this.email = email;
        this.createdTs = createdTs;
    }

    /**
     * Clears every field, as on a switch to another account.
     */
    public void reset() {
        uid = null;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        isPaidUser = false;
        socialType = null;
        snsId = null;
        email = null;
        createdTs = null;
    }

    @Override
    public String toString() {
        // Prints every field, email and ids included.
        return String.format("UserInfo{uid=%s, gameServerId=%s, gameUserId=%s, gameUserName=%s, level=%s, vipLevel=%s, isPaidUser=%b, socialType=%s, snsId=%s, email=%s, createdTs=%s}",
                uid, gameServerId, gameUserId, gameUserName, level, vipLevel, isPaidUser,
                socialType, snsId, email, createdTs);
    }
}
