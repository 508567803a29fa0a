package com.caltanix.sdk.utils.photoview;

/**
 * 图片展示参数
 */
public class ShowPictureBean {

    /**
     * The picture file to show.
     */
    public String path;

    /**
     * Largest zoom over the fitted picture (pinch limit, second double tap).
     */
    public float maximumMagnification = 3f;

    /**
     * Zoom of the first double tap.
     */
    public float doubleClickMagnification = 1.75f;
}
