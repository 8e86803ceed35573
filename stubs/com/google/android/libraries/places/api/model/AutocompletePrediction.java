/*
 * Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * Nothing here answers a request, so no prediction is ever made.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import java.util.List;

public abstract class AutocompletePrediction
{
	public abstract SpannableString getFullText(CharacterStyle matchStyle);

	public abstract String getPlaceId();

	public abstract List<String> getTypes();
}
