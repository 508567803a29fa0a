package com.caltanix.sdk.account;

/**
 * 账号类型：登录/绑定方式。
 * socialType 是社交模块中适配器的名字（social_type），socialPlatform 是平台 id 的前缀：
 * 账号服务器上的平台 id 为 "<socialPlatform>:<uid>"，例如 "google:1234"。
 */
public enum CGAccountType {
    Express("express", "express", Group.Express),
    Email("email", "email", Group.Email),
    Mobile("mobile", "mobile", Group.Mobile),
    Google("google", "google", Group.Social),
    // Google Play Games signs in through the same google adapter, under its own platform id prefix
    Googlepgs("google", "google-pgs", Group.Social),
    Facebook("facebook", "facebook", Group.Social),
    Naver("naver", "naver", Group.Social),
    Twitter("twitter", "twitter", Group.Social),
    Cgid("cgid", "cgid", Group.Platform);

    /**
     * 账号类型分组，决定会话信息取自请求还是应答
     */
    public enum Group {
        Social, Email, Express, Platform, Mobile
    }

    private final String socialType;
    private final String socialPlatform;
    private final Group group;

    /**
     * Two types can share a socialType, as Google and Googlepgs do. The socialPlatform has to
     * differ, because that prefix is what tells their accounts apart on the server.
     */
    CGAccountType(String socialType, String socialPlatform, Group group) {
        this.socialType = socialType;
        this.socialPlatform = socialPlatform;
        this.group = group;
    }

    /**
     * This value is not unique: Google and Googlepgs both return "google". Compare enum constants
     * to identify a type.
     */
    public String getSocialType() {
        return socialType;
    }

    public String getSocialPlatform() {
        return socialPlatform;
    }

    public Group getGroup() {
        return group;
    }
}
