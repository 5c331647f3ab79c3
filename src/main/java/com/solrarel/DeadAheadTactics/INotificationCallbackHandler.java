package com.solrarel.DeadAheadTactics;

/**
 * Receives local notification events. id is the schedule id and data is the eventData string
 * passed to Schedule.
 */
public interface INotificationCallbackHandler {
	void RaiseLocalNotificationReceived(int id,String data);
	void HandleLocalNotificationOnLaunch(int id,String data);
}
