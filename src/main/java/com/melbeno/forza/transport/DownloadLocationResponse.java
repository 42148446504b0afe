/*
 * Receives a geocoded position, null when none was found, with its call id.
 */
package com.melbeno.forza.transport;

import com.google.android.gms.maps.model.LatLng;

public interface DownloadLocationResponse {
	
	void processDownloadedLocation(LatLng output, String callId);

}
