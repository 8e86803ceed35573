/*
 * Stand-in for com.google.android.libraries.places.api.model.LocationBias (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * The type FindAutocompletePredictionsRequest.Builder.setLocationBias takes; RectangularBounds is one.
 */
package com.google.android.libraries.places.api.model;

public interface LocationBias
{
}
