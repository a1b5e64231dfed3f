/*
 * Serializable holder for a tracker id and a nullable live-tracking end value.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class StartLiveTrackingResponse implements Serializable
{
	public String tracker_id;
	public Long live_tracking_active_until;
}
