/*
 * Pairs a leaderboard from the platform API with an icon that can be set later and a flag that
 * callers set and read to track whether that icon is being loaded. The leaderboard is fixed at
 * construction; the icon and the flag can change.
 */
package com.privelio.pizzaboy.wrapper;

import android.graphics.drawable.Drawable;

import net.talveren.asdk.api.Leaderboard;

public class LeaderboardWrapper {

    private Drawable icon;
    private final Leaderboard leaderboard;
    private boolean loadingIcon = false;

    public LeaderboardWrapper(final Leaderboard aLeaderboard) {
        leaderboard = aLeaderboard;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable aIcon) {
        this.icon = aIcon;
    }

    public Leaderboard getLeaderboard() {
        return leaderboard;
    }

    public boolean isLoadingIcon() {
        return loadingIcon;
    }

    public void setLoadingIcon(boolean isLoadingIcon) {
        this.loadingIcon = isLoadingIcon;
    }
}
