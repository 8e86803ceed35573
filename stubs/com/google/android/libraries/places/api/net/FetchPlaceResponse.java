/*
 * Stand-in for com.google.android.libraries.places.api.net.FetchPlaceResponse (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * Nothing here answers a request, so no instance is ever made.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public abstract class FetchPlaceResponse
{
	public abstract Place getPlace();
}
