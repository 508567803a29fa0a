package com.caltanix.sdk.bean;

/**
 * Unsafe margins of the screen (pixels per side) handed to web pages, see
 * CGSWebviewUtils.getNotchParamsSafeArea.
 */
public class SafeArea {
    /**
     * Each side is 0 until the caller sets it.
     */
    public int safeArea_left;
    public int safeArea_top;
    public int safeArea_right;
    public int safeArea_bottom;
}
