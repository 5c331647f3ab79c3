package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Play Games achievements client (not rebuilt). Achievements are kept on the
 * device per account, as unlock and setSteps leave them: "type,state,steps" under "account/id",
 * and load in the order of their ids.
 */
public class AchievementsClient {
    private final SharedPreferences store;
    private final String prefix;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        store = context.getSharedPreferences("com.google.android.gms.games.achievements", Context.MODE_PRIVATE);
        prefix = account.getEmail() + "/";
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms"));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(store.getAll()).entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                String[] v = ((String) entry.getValue()).split(",");
                achievements.add(new Achievement(entry.getKey().substring(prefix.length()),
                        Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public void setSteps(String id, int steps) {
        save(id, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, steps);
    }

    public void unlock(String id) {
        String[] v = store.getString(prefix + id, Achievement.TYPE_STANDARD + ",0,0").split(",");
        save(id, Integer.parseInt(v[0]), Achievement.STATE_UNLOCKED, Integer.parseInt(v[2]));
    }

    private void save(String id, int type, int state, int steps) {
        store.edit().putString(prefix + id, type + "," + state + "," + steps).apply();
    }
}
