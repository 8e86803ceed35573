/*
 * Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * Only the fields and getters the app asks for; nothing here answers a request, so no place is ever made.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class Place
{
	public enum Field
	{
		ID,
		DISPLAY_NAME,
		ADDRESS_COMPONENTS,
		FORMATTED_ADDRESS,
		LOCATION,
		INTERNATIONAL_PHONE_NUMBER,
		WEBSITE_URI,
		PHOTO_METADATAS
	}

	public abstract String getFormattedAddress();

	public abstract String getDisplayName();

	public abstract AddressComponents getAddressComponents();

	public abstract LatLng getLocation();

	public abstract String getInternationalPhoneNumber();

	public abstract Uri getWebsiteUri();

	public abstract List<PhotoMetadata> getPhotoMetadatas();
}
