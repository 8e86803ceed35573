/*
 * Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * It holds what the builder is given.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;

import java.util.Arrays;
import java.util.List;

public final class FindAutocompletePredictionsRequest
{
	private final List<String> m_arrayCountries;
	private final AutocompleteSessionToken m_cSessionToken;
	private final String m_sQuery;
	private final LocationBias m_cLocationBias;

	private FindAutocompletePredictionsRequest(Builder cBuilder)
	{
		m_arrayCountries = cBuilder.m_arrayCountries;
		m_cSessionToken = cBuilder.m_cSessionToken;
		m_sQuery = cBuilder.m_sQuery;
		m_cLocationBias = cBuilder.m_cLocationBias;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private List<String> m_arrayCountries = null;
		private AutocompleteSessionToken m_cSessionToken = null;
		private String m_sQuery = null;
		private LocationBias m_cLocationBias = null;

		private Builder()
		{
		}

		public Builder setCountries(String... countries)
		{
			m_arrayCountries = Arrays.asList(countries);
			return this;
		}

		public Builder setSessionToken(AutocompleteSessionToken sessionToken)
		{
			m_cSessionToken = sessionToken;
			return this;
		}

		public Builder setQuery(String query)
		{
			m_sQuery = query;
			return this;
		}

		public Builder setLocationBias(LocationBias locationBias)
		{
			m_cLocationBias = locationBias;
			return this;
		}

		public FindAutocompletePredictionsRequest build()
		{
			return new FindAutocompletePredictionsRequest(this);
		}
	}
}
