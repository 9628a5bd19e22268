/*
 * Example from PtoMUtilsTest: a raw 4x3 image with rotation 90 gets width 3 and height 4.
 */
package app.media;

/**
 * An image's raw size, its size once rotated, and its rotation in degrees.
 */
public final class MediaMetadataHolder {
    public int rawWidth;
    public int rawHeight;
    public int width;
    public int height;
    public int rotation;
}
