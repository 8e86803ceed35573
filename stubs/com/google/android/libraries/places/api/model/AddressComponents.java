/*
 * Stand-in for com.google.android.libraries.places.api.model.AddressComponents (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * The type Place.getAddressComponents returns; nothing here answers a request, so no instance is ever made.
 */
package com.google.android.libraries.places.api.model;

public abstract class AddressComponents
{
}
