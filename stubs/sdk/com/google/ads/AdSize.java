// Stand-in for the ads SDK's banner sizes (com.google.ads.AdSize), in dp.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
