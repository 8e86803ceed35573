/*
 * Stand-in for com.google.android.libraries.places.api.net.FetchPlaceRequest (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * It holds what the builder is given.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest
{
	private final String m_sPlaceId;
	private final List<Place.Field> m_arrayPlaceFields;
	private final AutocompleteSessionToken m_cSessionToken;

	private FetchPlaceRequest(Builder cBuilder)
	{
		m_sPlaceId = cBuilder.m_sPlaceId;
		m_arrayPlaceFields = cBuilder.m_arrayPlaceFields;
		m_cSessionToken = cBuilder.m_cSessionToken;
	}

	public static Builder builder(String placeId, List<Place.Field> placeFields)
	{
		return new Builder(placeId, placeFields);
	}

	public static final class Builder
	{
		private final String m_sPlaceId;
		private final List<Place.Field> m_arrayPlaceFields;
		private AutocompleteSessionToken m_cSessionToken = null;

		private Builder(String sPlaceId, List<Place.Field> arrayPlaceFields)
		{
			m_sPlaceId = sPlaceId;
			m_arrayPlaceFields = arrayPlaceFields;
		}

		public Builder setSessionToken(AutocompleteSessionToken sessionToken)
		{
			m_cSessionToken = sessionToken;
			return this;
		}

		public FetchPlaceRequest build()
		{
			return new FetchPlaceRequest(this);
		}
	}
}
