/*
 * Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * A random token that groups the requests of one autocomplete session.
 */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken
{
	private final UUID m_cToken;

	private AutocompleteSessionToken(UUID cToken)
	{
		m_cToken = cToken;
	}

	public static AutocompleteSessionToken newInstance()
	{
		return new AutocompleteSessionToken(UUID.randomUUID());
	}

	@Override
	public String toString()
	{
		return m_cToken.toString();
	}
}
