package com.unity3d.mediation;

/**
 * Size of a banner in density independent pixels.
 */
public class BannerAdViewSize {
    private final int width;
    private final int height;

    /**
     * Width and height are kept as given; nothing here checks that they are positive.
     */
    public BannerAdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
