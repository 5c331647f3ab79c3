package com.google.android.gms.games.achievement;

import java.util.List;

/** Stand-in for Play Games' buffer of loaded achievements (not rebuilt). */
public class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements = null;
    }
}
