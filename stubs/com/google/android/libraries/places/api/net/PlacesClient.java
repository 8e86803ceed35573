/*
 * Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * Places.createClient hands out one whose every request fails; nothing answers here.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient
{
	Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

	Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

	Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request);
}
