/*
 * Geocodes an address string on a background thread with Android's Geocoder and delivers the first
 * match, along with the given call id, to the listener on the UI thread.
 */
package com.melbeno.forza.transport;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.melbeno.forza.ForzaApp;

import java.io.IOException;
import java.util.List;

public class DownloadLocationTask extends
		AsyncTask<String, String, LatLng> {
	
	public DownloadLocationResponse delegate = null;

	private DownloadLocationResponse listener = null;
	private String address;
	private LatLng latLng;
	private String callId;
	
	public DownloadLocationTask(String _address, String _callId, DownloadLocationResponse list) {
		listener = list;
		address=_address;
		callId=_callId;
	}

	@Override
	protected LatLng doInBackground(String... url) {
		

		Geocoder geocoder =new Geocoder(ForzaApp.getAppContext());
try {
    // Asks for up to 5 matches but uses only the first.
    List<Address> list = geocoder.getFromLocationName(address, 5);

    // No match, or an exception thrown below, leaves latLng null, so the listener receives null.
    if (list == null || list.size() == 0) {
        return null;
    }

    Address data = list.get(0);
    latLng = new LatLng(data.getLatitude(), data.getLongitude());
} catch (IOException e) {
    // Something wrong happened while connecting to the service or the data
    // didn't come back in valid format
    e.printStackTrace();
} catch (Exception e) {
    // An exception happened. Prevent the crash of the app
    e.printStackTrace();
}
		
		return latLng;
	}
    @Override
    protected void onPostExecute(LatLng result) {
        super.onPostExecute(result);

        // A cancelled task delivers nothing to the listener.
        if (isCancelled())
            return;

        // Passes the latLng field, which holds the same value doInBackground returned.
        if (listener != null)
            listener.processDownloadedLocation(latLng, callId);
    }
}
