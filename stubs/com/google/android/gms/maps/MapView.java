/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK, play-services-maps), which needs
 * Google Play services and cannot run here. It is a plain FrameLayout that shows a line saying the map
 * is not available; it draws no map. getMapAsync hands over a stand-in GoogleMap on the main thread.
 * The lifecycle calls have nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout
{
	private final GoogleMap m_cMap = new GoogleMap(this);

	public MapView(Context context)
	{
		super(context);
		addNotice(context);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		addNotice(context);
	}

	private void addNotice(Context context)
	{
		TextView cNotice = new TextView(context);
		cNotice.setText("Map not available (no Google Play services)");
		addView(cNotice, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void getMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(m_cMap);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onLowMemory()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}
}
