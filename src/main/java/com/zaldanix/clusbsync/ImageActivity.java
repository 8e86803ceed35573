/*
 * Shows an image passed as raw bytes in the launching intent, and can also show a button that
 * opens a label legend dialog. onCreate copies the image bytes, the button flag and, only when
 * that flag is set, the label string out of the intent, then builds the layout. onResume decodes
 * the stored bytes into a drawable each time the activity returns to the foreground. The label
 * string is a JSON array of objects with the keys that createLabel writes, and getDialogLabels
 * parses it back into dialog entries when the button is tapped.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends BaseActivity
{
    public static final String EXTRA_IMAGEDATA                  = "extraImageData";
    public static final String EXTRA_IMAGEBUTTON_ENABLED       = "extraImageButtonEnabled";
    public static final String EXTRA_IMAGEBUTTON_LABELS        = "extraImageButtonLabels";

    public static final String TAG = "ImageActivity";

    protected ImageView                         m_cImageView              = null;
    /**
     * Encoded image bytes from EXTRA_IMAGEDATA, kept for the activity's lifetime so onResume can
     * decode them again after every pause.
     */
    protected byte[]                            m_cbImage                 = null;
    protected boolean                           m_bShowLabelsButton       = false;
    /**
     * JSON array text of label objects; stays null whenever the button flag is false.
     */
    protected String                            m_sButtonLabels           = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent cIntent = getIntent();
        if(cIntent != null)
            m_cbImage = cIntent.getByteArrayExtra(EXTRA_IMAGEDATA);
        if(cIntent != null)
        {
            m_bShowLabelsButton = cIntent.getBooleanExtra(EXTRA_IMAGEBUTTON_ENABLED, false);
            // Labels are read only when the button is enabled, since nothing but the button's
            // dialog uses them.
            if(m_bShowLabelsButton)
                m_sButtonLabels = cIntent.getStringExtra(EXTRA_IMAGEBUTTON_LABELS);
        }

        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        setContentView(R.layout.image_activity);
        
        m_cImageView = (ImageView)findViewById(R.id.imageView1);
        
        // GONE rather than INVISIBLE, so a disabled button takes no space in the layout.
        findViewById(R.id.buttonLabels).setVisibility(m_bShowLabelsButton?View.VISIBLE:View.GONE);
        findViewById(R.id.buttonLabels).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickLabels();
            }
        });

        BaseActivity.updateAllFonts((ViewGroup)findViewById(R.id.relativeLayoutMain));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        ByteArrayInputStream cbais = new ByteArrayInputStream(m_cbImage);
        BitmapDrawable cBitmap = null;
        
        // The SDK level picks the decoding path: level 5 and up goes through ClxBitmapDrawable
        // with the activity's resources, older levels use the BitmapDrawable stream constructor
        // that takes no resources.
        if(App.GetSdkVersion()>=5)
            cBitmap = ClxBitmapDrawable.getBitmapDrawable(getResources(),cbais);
        else
            cBitmap = new BitmapDrawable(cbais);

        m_cImageView.setImageDrawable(cBitmap);
    }
    
    /**
     * Builds one legend entry with the Label, Description and Color keys that getDialogLabels
     * reads back; the colour is stored as an int. On a JSONException the error is logged and the
     * object is returned with whatever keys were set before it.
     */
    public static JSONObject createLabel(String sLabel, String sDescription, int sColor)
    {
        JSONObject jsonImageButtonValue = new JSONObject(); 
        try
        {
            jsonImageButtonValue.put("Label", sLabel);
            jsonImageButtonValue.put("Description", sDescription);
            jsonImageButtonValue.put("Color", sColor);
        }
        catch (JSONException e)
        {
            Log.e(TAG,"createImageButtonValue()",e);
        }
        
        return jsonImageButtonValue;
    }
    
    protected void onClickLabels()
    {
        DialogLabels cDialog = new DialogLabels(getContext());
        
        cDialog.setLabels(getDialogLabels(m_sButtonLabels));
        cDialog.show();
    }

    protected ArrayList<DialogLabels.Label> getDialogLabels(String sImageButtonValue)
    {
        ArrayList<DialogLabels.Label> cLabels = new ArrayList<DialogLabels.Label>();
        
        try
        {
            // Each array element must be an object with Label, Description and Color keys. Parsing
            // stops at the first error, so for three entries where the second lacks Color, only
            // the first label is returned and the error is logged.
            JSONArray      jsonImageButtonValues = new JSONArray(sImageButtonValue);
            JSONObject     jsonImageButtonValue  = null;
            DialogLabels.Label cLabel                = null;
            String         sLabel                = null;
            int            nSize                 = jsonImageButtonValues.length();
            
            for(int i=0; i<nSize; i++)
            {
                cLabel = new DialogLabels.Label();
                jsonImageButtonValue = jsonImageButtonValues.getJSONObject(i);
                
                sLabel      = jsonImageButtonValue.getString("Label");
                cLabel.Label = sLabel;
                // The Description key fills the entry's Name field.
                cLabel.Name  = jsonImageButtonValue.getString("Description");
                cLabel.Color = jsonImageButtonValue.getInt("Color");
                
                cLabels.add(cLabel);
            }
        }
        catch(JSONException e)
        {
            Log.e(TAG, "getDialogLabels()", e);
        }
            
        return cLabels;
    }
}
