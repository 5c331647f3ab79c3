/*
 * Declares callbacks for connection, disconnection, loaded achievements and finished achievement
 * resets, the last reporting only success or failure.
 */
package com.solrarel.androidlibs.googleplayservices;

/**
 * Receives Play Games events. The game's scripts implement it and hand it to
 * SolrarelPlayGamesService.init.
 */
public interface PlayGamesCallbackHandler {
    void OnConnected(String idToken);
    void OnDisconnected();
    void OnAchievementsLoaded(SolrarelPlayGamesService.AchievementLoadedInfo info);
    void OnResetAchievementsFinished(boolean success);
}
