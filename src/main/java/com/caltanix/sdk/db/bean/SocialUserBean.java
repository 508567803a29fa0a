package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A signed-in social user: the platform, its user id, name and access token.
 */
@DatabaseTable(tableName = "social_user")
public class SocialUserBean {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * A free string with no check against known platforms.
     */
    @DatabaseField(columnName = "social_type")
    private String socialType;
    @DatabaseField(columnName = "uid")
    private String uid;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * Stored exactly as passed in. This class does not encode or transform the token.
     */
    @DatabaseField(columnName = "access_token")
    private String accessToken;

    /** Used by OrmLite when it reads a row. */
    public SocialUserBean() {
    }

    public SocialUserBean(String socialType, String uid, String name, String accessToken) {
        this.socialType = socialType;
        this.uid = uid;
        this.name = name;
        this.accessToken = accessToken;
    }
}
