/*
 * Publishes the current, maximum and minimum dB readings to the Wearable data layer as one urgent
 * data item. init must run first to build the GoogleApiClient, then connect, after which sendState
 * pushes values and disconnect tears down. On connection the class registers itself as a data
 * listener, but incoming changes are ignored.
 */
package com.caltaro.soundmeterhd;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearSync implements DataApi.DataListener {

	private MainActivity activity;
	Context context;
	private GoogleApiClient client;

	/**
	 * Every call writes the same data item path, so a wearable sees only the latest three values.
	 */
	public void sendState(int currentDb, int maxDb, int minDb) {

		PutDataMapRequest dataMap = PutDataMapRequest
				.create("/state_wearable");

		dataMap.getDataMap().putInt(
				"com.caltaro.soundmeterhd.currentdb",
				currentDb);
		dataMap.getDataMap().putInt("com.caltaro.soundmeterhd.maxdb",
				maxDb);
		dataMap.getDataMap().putInt("com.caltaro.soundmeterhd.mindb",
				minDb);
		// sync the data item immediately
		dataMap.setUrgent();
		PutDataRequest dataRequest = dataMap.asPutDataRequest();
		// Returns a pending result that is not awaited, so failures go unreported here.
		Wearable.DataApi.putDataItem(client, dataRequest);
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
	}
	
	/**
	 * Builds the client without connecting it; connect() must be called separately.
	 */
	public void init(MainActivity activity){
		this.activity = activity;
		context = activity;
		
		client = new GoogleApiClient.Builder(activity)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				// The listener is added only once the connection is up, and disconnect removes it.
				Wearable.DataApi.addListener(client, WearSync.this);
			}

			@Override
			public void onConnectionSuspended(int cause) {
			}
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
			}
		})
		.addApi(Wearable.API).build();
	}
	
	/**
	 * Does nothing if init has not run.
	 */
	public void connect(){
		if(client != null)
			client.connect();
	}
	
	public void disconnect(){
		// The listener is removed and the client closed only while connected.
		if(client != null && client.isConnected()){
			Wearable.DataApi.removeListener(client, this);
			client.disconnect();
		}
	}
}
