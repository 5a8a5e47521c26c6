// Stand-in for Google Play Games: the signed-in account, and leaderboards and achievements kept
// in memory, each screen an intent that carries what was kept.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Leaderboards {
        private static final Map<String, Long> sBestScores = new HashMap<String, Long>();

        /** Keeps the best score of each leaderboard. */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long best = sBestScores.get(leaderboardId);
            // Only a higher score replaces the kept one, on every leaderboard, and nothing is sent
            // to a server, unlike Play Games, where a leaderboard may rank lower scores first.
            if (best == null || score > best) {
                sBestScores.put(leaderboardId, score);
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
            intent.putExtra("leaderboard_id", leaderboardId);
            Long best = sBestScores.get(leaderboardId);
            if (best != null) {
                intent.putExtra("score", best.longValue());
            }
            return intent;
        }
    }

    public static final class Achievements {
        private static final Bundle sSteps = new Bundle();

        public static void setSteps(GoogleApiClient client, String achievementId, int steps) {
            sSteps.putInt(achievementId, steps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putExtra("steps", new Bundle(sSteps));
        }
    }
}
