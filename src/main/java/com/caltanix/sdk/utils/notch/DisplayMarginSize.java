package com.caltanix.sdk.utils.notch;

/**
 * Pixels of the screen edges that are not safe to draw on (notch/cutout), one value per side.
 * A new instance with no arguments means no unsafe margin.
 */
public class DisplayMarginSize {
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * All fields default to 0, the value NotchUtils returns for a screen without a cutout.
     */
    public DisplayMarginSize() {
    }

    /**
     * The order is left, top, right, bottom, the same as the DisplayCutout safe insets.
     */
    public DisplayMarginSize(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBootom() {
        return bottom;
    }
}
