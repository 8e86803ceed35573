/*
 * Stand-in for com.google.android.libraries.places.api.net.FetchPhotoRequest (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * It holds what the builder is given.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest
{
	private final PhotoMetadata m_cPhotoMetadata;
	private final Integer m_iMaxWidth;
	private final Integer m_iMaxHeight;

	private FetchPhotoRequest(Builder cBuilder)
	{
		m_cPhotoMetadata = cBuilder.m_cPhotoMetadata;
		m_iMaxWidth = cBuilder.m_iMaxWidth;
		m_iMaxHeight = cBuilder.m_iMaxHeight;
	}

	public static Builder builder(PhotoMetadata photoMetadata)
	{
		return new Builder(photoMetadata);
	}

	public static final class Builder
	{
		private final PhotoMetadata m_cPhotoMetadata;
		private Integer m_iMaxWidth = null;
		private Integer m_iMaxHeight = null;

		private Builder(PhotoMetadata cPhotoMetadata)
		{
			m_cPhotoMetadata = cPhotoMetadata;
		}

		public Builder setMaxWidth(Integer maxWidth)
		{
			m_iMaxWidth = maxWidth;
			return this;
		}

		public Builder setMaxHeight(Integer maxHeight)
		{
			m_iMaxHeight = maxHeight;
			return this;
		}

		public FetchPhotoRequest build()
		{
			return new FetchPhotoRequest(this);
		}
	}
}
