/*
 * Shows an image passed in as a byte array and can offer a button that opens a dialog of colored
 * labels. The image bytes and label settings are read from the intent in onCreate. The image is
 * decoded again on each onResume. The label text is a JSON array of objects shaped like those
 * createLabel builds, and getDialogLabels parses it when the button is pressed.
 */
package com.zaldanix.clusbsync.activities.other;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.dialogs.DialogLabels;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends BaseActivity {
	public static final String TAG = "ImageActivity";
	public static final String EXTRA_IMAGEDATA = "extraImageData";
	public static final String EXTRA_IMAGEBUTTON_ENABLED = "extraImageButtonEnabled";		// Show the labels button
	public static final String EXTRA_IMAGEBUTTON_LABELS = "extraImageButtonLabels";			// The string for the labels for the ImageButton
	
	protected ImageView m_cImageView = null;
	protected byte[] m_cbImage = null;
	protected boolean m_bShowLabelsButton = false;
	protected String m_sButtonLabels = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null) {
			m_cbImage = intent.getByteArrayExtra(EXTRA_IMAGEDATA);
			m_bShowLabelsButton = intent.getBooleanExtra(EXTRA_IMAGEBUTTON_ENABLED, false);
			// The label JSON is read only when the button is enabled; otherwise m_sButtonLabels
			// stays null.
			if(m_bShowLabelsButton == true) m_sButtonLabels = intent.getStringExtra(EXTRA_IMAGEBUTTON_LABELS);
		}
		
		initializeView();
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.image_activity);

		m_cImageView = (ImageView)findViewById(R.id.imageView1);
		// The button's listener is attached whether it is shown or not, but a gone button cannot
		// be tapped.
		findViewById(R.id.buttonLabels).setVisibility(m_bShowLabelsButton ? View.VISIBLE : View.GONE);
		findViewById(R.id.buttonLabels).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLabels();
			}
		});
		
        updateAllFonts((ViewGroup)findViewById(R.id.relativeLayoutMain));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Drawable drawable = null;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(m_cbImage);
		// From SDK version 5 the project's ClxBitmapDrawable decodes with the activity's
		// resources. Older versions use the resource-less BitmapDrawable constructor.
		if(App.GetSdkVersion() >= 5) drawable = ClxBitmapDrawable.getBitmapDrawable(getResources(), byteArrayInputStream);
		else drawable = new BitmapDrawable(byteArrayInputStream);
		
		m_cImageView.setImageDrawable(drawable);
	}
	
	/**
	 * Builds one label object with the Label, Description and Color keys that getDialogLabels
	 * expects. Callers collect these into a JSONArray for EXTRA_IMAGEBUTTON_LABELS.
	 */
	static public JSONObject createLabel(String label, String description, int color) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Label", label);
			jsonObject.put("Description", description);
			jsonObject.put("Color", color);
		} catch(JSONException e) { Log.e(TAG, "createImageButtonValue()", e); }
		
		return jsonObject;
	}
	
	protected void onClickLabels() {
		DialogLabels dialogLabels = new DialogLabels(getContext());
		dialogLabels.setLabels(getDialogLabels(m_sButtonLabels));
		dialogLabels.show();
	}
	
	/**
	 * A JSON error stops parsing and is logged. Entries read before the error are still returned,
	 * and an unparsable string gives an empty list.
	 */
	protected ArrayList<DialogLabels.Label> getDialogLabels(String jsonData) {
		ArrayList<DialogLabels.Label> array = new ArrayList<DialogLabels.Label>();

		try { 
			JSONArray jsonArray = new JSONArray(jsonData);
			int iCount = jsonArray.length();
			for(int i=0;i < iCount;i++) {
				DialogLabels.Label cEntry = new DialogLabels.Label();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				cEntry.Label = jsonObject.getString("Label");
				// The Description value goes into the label's Name field.
				cEntry.Name = jsonObject.getString("Description");
				cEntry.Color = jsonObject.getInt("Color");
				
				array.add(cEntry);
			}
		} catch(JSONException e) { Log.e(TAG, "getDialogLabels()", e); }
		
		return array;
	}
}
