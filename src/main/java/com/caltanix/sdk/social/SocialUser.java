/*
 * Carries the profile a social helper returns after login and turns it into a JSONObject. The six
 * constructor fields are fixed, while macKey and extraParams are optional and set afterwards.
 * toJson starts from the extra parameters and lays the standard fields over them.
 */
package com.caltanix.sdk.social;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社交模块通用的用户信息类
 */
public class SocialUser {
    private String uid;// 用户 ID
    private String pic;// 头像 URL
    private String name;// 用户名(昵称)
    private String gender;// 性别
    private String email;// 邮箱
    private String accessToken;// 访问授权令牌
    private String macKey;

    // 额外参数，toJson 时作为输出的基础字段
    private HashMap<String,Object> extraParams;

    public SocialUser(String uid, String pic, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPic() {
        return pic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    /**
     * A null map is ignored and keeps any earlier one. A non-null map is kept by reference, so
     * later changes to it show up in toJson.
     */
    public void setExtraParams(HashMap<String,Object> hashMap){
        if(hashMap!=null){
            this.extraParams = hashMap;
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json;
            if(extraParams!=null){
                json = new JSONObject(extraParams);
            }else {
                json=new JSONObject();
            }
            // Standard keys are put after the extra ones, so they overwrite any extra key with the
            // same name. org.json removes a key put with null, so a null field drops that key,
            // even one supplied by extraParams.
            json.put("uid", uid);
            json.put("pic", pic);
            json.put("name", name);
            json.put("gender", gender);
            json.put("email", email);
            json.put("access_token", accessToken);
            // mac_key is written only when it is set and non-empty.
            if (!TextUtils.isEmpty(macKey)) {
                json.put("mac_key", macKey);
            }
            return json;
        } catch (JSONException ignore) {
            // Callers must be ready for a null result if any put is rejected.
            return null;
        }
    }
}
