/*
 * Adds an optional icon to a score and orders scores by rank, so sorting a list of wrappers puts
 * rank 1 first.
 */
package com.privelio.pizzaboy.wrapper;

import android.graphics.drawable.Drawable;

import net.talveren.asdk.api.Leaderboard;

/**
 *
 * A wrapper for a {@link net.talveren.asdk.api.Leaderboard.Score} entity which is
 * returned by the leaderboard API.
 *
 */
public class ScoreWrapper implements Comparable<ScoreWrapper> {

    private Drawable icon;
    private final Leaderboard.Score score;

    public ScoreWrapper(final Leaderboard.Score _score) {
        this.score = _score;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable _icon) {
        this.icon = _icon;
    }

    public Leaderboard.Score getScore() {
        return score;
    }

    public long getScoreValue() {
        return score.getScore();
    }

    public int compareTo(ScoreWrapper another) {
        // Ranks are subtracted, so a negative result puts this score first. For example, ranks 2
        // and 5 give -3.
        return (int) (score.getRank() - another.getScore().getRank());
    }

}
