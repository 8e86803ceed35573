/*
 * Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * createClient hands out a PlacesClient whose every request fails with ApiException
 * (API_NOT_CONNECTED): no predictions, no place details, no photos. The tasks are real ones from
 * play-services-tasks.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Locale;

public final class Places
{
	private static boolean s_bInitialized = false;

	private Places()
	{
	}

	public static synchronized void initializeWithNewPlacesApiEnabled(Context context, String apiKey, Locale locale)
	{
		s_bInitialized = true;
	}

	public static synchronized PlacesClient createClient(Context context)
	{
		if(s_bInitialized == false)
			throw new IllegalStateException("Places must be initialized first.");

		return new PlacesClient()
		{
			@Override
			public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request)
			{
				return notAvailable();
			}

			@Override
			public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request)
			{
				return notAvailable();
			}

			@Override
			public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request)
			{
				return notAvailable();
			}
		};
	}

	private static <T> Task<T> notAvailable()
	{
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "The Places service is not available here")));
	}
}
