/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. There is no ad
 * network here: only the banner size is known.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    /** In dp. */
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
