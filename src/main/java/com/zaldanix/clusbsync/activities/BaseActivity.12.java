package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.FontBoldTypefaceSpan;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract base screen that holds the font cache, the encrypted-database unlock flow, the text
 * input and category dialog state, and the keyboard helpers shared by the app's activities.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener,TitleBarHelper.TitleBar
{
	public String TAG="BaseActivity";
	public int m_iThemeID=0;
	protected boolean m_bClosingForEncryptionReload=false;
	protected long m_lLastDbOpenedTime;
	protected boolean m_bDBRequired = false;
	
	public static Typeface FontNormal=null;
	public static Typeface FontBold=null;

	protected TextInputDialog.OnTextInputListener m_listenerTextInput=null;
	protected String m_sTextInputTitle=null;
	protected String m_sTextInputMessage=null;
	protected String m_sTextInputInput=null;
	protected String m_sTextInputOther=null;
	
    protected String m_sTextInputMessageSpinner=null;    
    protected ArrayList<GenericOptionList.GenericOption> m_listTextInputSpinner=null;
    protected GenericOptionList.GenericOption m_cTextInputSpinnerDefaultItem=null;  
    
    protected String m_sCategories=null;
	protected int m_iCategoryClickedPosition=0;
	protected int m_iCategoryAddButtonID=0;

	protected boolean isPinchSupported(){
		return (App.GetSdkVersion()>=8);
	}
	
	protected static void removeLengthFilter(EditText control){
		int i=0;
		InputFilter[] filterArray=null;
		ArrayList<InputFilter> listFilter=null;
		
		if(control!=null){
			listFilter = new ArrayList<InputFilter>();
			filterArray = control.getFilters();
			if(filterArray!=null && filterArray.length>0){
				for(i=0;i<filterArray.length;i++){
					if(filterArray[i] instanceof InputFilter.LengthFilter){
						// Each LengthFilter is swapped for one allowing 999999999 characters,
						// which lifts the limit in practice. Other filters keep their place and
						// order. A null or empty filter array leaves the control untouched.
						listFilter.add(new InputFilter.LengthFilter(999999999));
					}
					else{
						listFilter.add(filterArray[i]);
					}
				}
				filterArray = listFilter.toArray(new InputFilter[listFilter.size()]);
				control.setFilters(filterArray);
			}
		}
	}
	
	public static void updateAllFonts(ViewGroup layoutParent){
		updateAllFonts(layoutParent,null);
	}
	
	public static void updateAllFonts(ViewGroup layoutParent,int[] arrayIgnoredIds){
		SparseIntArray aIgnoredIds=null;
		View viewTemp=null;
		int i=0;
		
		if(layoutParent!=null){
			if(arrayIgnoredIds!=null && arrayIgnoredIds.length>0){
				aIgnoredIds = new SparseIntArray();
				for(i=0;i<arrayIgnoredIds.length;i++){
					aIgnoredIds.put(arrayIgnoredIds[i],1);
				}
			}
			
			for(i=0;i<layoutParent.getChildCount();i++){
				viewTemp = layoutParent.getChildAt(i);

				// If the view is in the list of views not to update then skip
				if(aIgnoredIds!=null && aIgnoredIds.get(viewTemp.getId())==1){
					continue;
				}
				
				if(viewTemp instanceof TextView){
					updateFont((TextView)viewTemp);
				}
				else if(viewTemp instanceof EditText){
					updateFont((EditText)viewTemp);
				}
				else if(viewTemp instanceof ViewGroup){
					// Recurses with the raw id array, so the ignore set is rebuilt at each nesting
					// level.
					updateAllFonts((ViewGroup)viewTemp,arrayIgnoredIds);
				}
			}
		}
	}
	
	/**
	 * Apply the font option to the specified UI Control
	 * @param control
	 */
	public static void updateFont(TextView control){
		// The control must be non-null. The font is only swapped when both cached faces are
		// loaded, but bold spans are rewritten either way.
		CharSequence sCurrentText=null; 

		sCurrentText = control.getText();
		if(BaseActivity.FontNormal!=null && BaseActivity.FontBold!=null){
			if(control.getTypeface()!=null && control.getTypeface().isBold()){
				// Style 0 is passed because the chosen Typeface itself carries the weight. Bold is
				// judged from the control's current typeface.
				control.setTypeface(BaseActivity.FontBold,0);
			}
			else{
				control.setTypeface(BaseActivity.FontNormal,0);
			}
			
			control.setPaintFlags(control.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
        
        if(sCurrentText instanceof SpannableString){
        	SpannableString sText = (SpannableString)sCurrentText;
        	// Only a SpannableString is rewritten; other Spanned text types are left as they are.
        	Object[] boldSpans = sText.getSpans(0,sText.length(),Object.class);
        	if(boldSpans!=null){
        		for(Object span:boldSpans){
        			if(span instanceof StyleSpan){
	        			StyleSpan boldSpan = (StyleSpan)span;
	        			// Every StyleSpan, whatever its style, is replaced over the same range by
	        			// a FontBoldTypefaceSpan, with SPAN_EXCLUSIVE_EXCLUSIVE flags.
	        			sText.setSpan(new FontBoldTypefaceSpan("normal"), sText.getSpanStart(boldSpan), sText.getSpanEnd(boldSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        			sText.removeSpan(boldSpan);	
        			}
        		}//END of loop through spans
        	}//END of if there are spans to loop through
        }//END of if SpannableString
	}
	
	/**
	 * Apply the font option to the specified UI Control
	 * @param control
	 */
	public static void updateFont(EditText control){		
		if(BaseActivity.FontNormal!=null && BaseActivity.FontBold!=null){
			if(control.getTypeface()!=null && control.getTypeface().isBold()){
				control.setTypeface(BaseActivity.FontBold,0);
			}
			else{
				control.setTypeface(BaseActivity.FontNormal,0);
			}
			
			control.setPaintFlags(control.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}
	
	/**
	 * Update the font of the text and buttons in the specified dialog
	 * @param dialog
	 */
	public static void updateFont(Dialog dialog){
		TextView viewMessage=null;
		ViewParent viewParentLevel1=null;
		ViewParent viewParentLevel2=null;
		ViewParent viewParentLevel3=null;
		
		// Get the TextView that holds the message of the dialog
		viewMessage = (TextView)dialog.findViewById(android.R.id.message);
		// The dialog must contain android.R.id.message or this throws. Fonts change only when the
		// parents are exactly ScrollView, then LinearLayout, then LinearLayout; any other layout
		// leaves the dialog unchanged.
		viewParentLevel1 = viewMessage.getParent();
		if(viewParentLevel1 instanceof ScrollView){
			viewParentLevel2 = viewParentLevel1.getParent();
			if(viewParentLevel2 instanceof LinearLayout){
				viewParentLevel3 = viewParentLevel2.getParent();
				if(viewParentLevel3 instanceof LinearLayout){
					updateAllFonts((LinearLayout)viewParentLevel3);
				}
			}
		}
	}	

	/**
	 * Load the specified font type and cache the results
	 */
	public static void loadFont(Context ctx,int iFontType){
		// Create the font object
		FontNormal = getFont(ctx,iFontType,false /*bBold*/);
		// Both faces must come back non-null for updateFont to apply anything. A type getFont does
		// not handle leaves them null, which turns font replacement off.
		FontBold = getFont(ctx,iFontType,true /*bBold*/);
	}

	/**
	 * Return the specified font
	 * @param ctx
	 * @param iFontType
	 * @param bBold
	 */
	public static Typeface getFont(Context ctx,int iFontType,boolean bBold){
		Typeface face=null;
		
		try{
			// Type 1 and any value outside 0 and 2 to 7 return null. Types 5 and 6 load the same
			// assets.
			switch(iFontType){
				case 0:{
					if(!bBold){
						face = Typeface.DEFAULT;
					}
					else{
						face = Typeface.DEFAULT_BOLD;
					}
					break;
				}
				case 2:{
					if(!bBold){
						face = Typeface.MONOSPACE;
					}
					else{
						face = Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
					}
					break;
				}
				case 3:{
					if(!bBold){
						face = Typeface.SERIF;
					}
					else{
						face = Typeface.create(Typeface.SERIF,Typeface.BOLD);
					}
					break;
				}
				case 4:{
					if(!bBold){
						face = Typeface.SANS_SERIF;
					}
					else{
						face = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
					}
					break;
				}
				case 5:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Normal.otf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Bold.otf");
					}
					break;
				}
				case 6:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Normal.otf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Bold.otf");
					}
					break;
				}
				case 7:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/OpenSans_Regular.ttf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/OpenSans_Bold.ttf");
					}
					break;
				}
			}//END of switch
		}
		catch(Exception ex){
			// A failed load, such as a missing asset, falls back to type 5. If type 5 itself
			// fails, null is returned, so the recursion goes at most one level deep.
			Log.e("BaseActivity","getFont(" + iFontType + ")",ex);
			
			// Fall back to font type 5
			if(iFontType!=5){
				face = getFont(ctx,5,bBold);
			}
		}//END of try/catch
		
		return face;
	}//END of getFont()
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize
	 */
	public static int getHeightOfTextView(Context ctx,int iTextSize){
		return getHeightOfTextView(ctx,0,iTextSize);
	}
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize  (i.e. 15 for 15sp)
	 */
	public static int getHeightOfTextView(Context ctx,int textViewStyleId,int iTextSize){
		// The height is measured with "Height Text" and no text appearance.
		return BaseActivity.getHeightOfTextView(ctx,textViewStyleId,iTextSize,0,"Height Text");
	}
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize  (i.e. 15 for 15sp)
	 */
	public static int getHeightOfTextView(Context ctx,int textViewStyleId,int iTextSize,int resText,String sText){
		TextView tv = new TextView(ctx);
		
		tv.setTextAppearance(ctx,resText);
		tv.setText(sText);
		
		// textViewStyleId is passed to setTextSize as the unit. The overloads above pass 0, which
		// is TypedValue.COMPLEX_UNIT_PX, so 15 means 15px there. The size is set after
		// setTextAppearance so it overrides the appearance's size.
		tv.setTextSize(textViewStyleId,iTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		// UNSPECIFIED on both axes measures the text unconstrained, on one line, and the result is
		// in pixels.
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredHeight();
	}
	
	/**
	 * Return the width of the TextView if it were to be made with the specific text size and dimension
	 *  
	 * @param ctx
	 * @param iTextSize
	 */
	public static int getWidthOfTextView(Context ctx,String sText,int textViewStyleId,int iTextSize){
		TextView tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		tv.setTextSize(textViewStyleId,iTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredWidth();
	}
	
	/**
	 * Return the width of the TextView if it were to be made with the specific text appearance
	 *  
	 * @param ctx
	 */
	public static int getWidthOfTextView(Context ctx,String sText,int iStyle){
		TextView tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		if(iStyle!=0){
			// The appearance may bring a bold typeface, so updateFont runs again afterwards to map
			// it onto the cached bold face.
			tv.setTextAppearance(ctx,iStyle);
		}
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredWidth();
	}

	public static int getWidthOfTextView(TextView view,String sText){
		Rect rectText = new Rect();
		Paint paint = view.getPaint();
		
		// getTextBounds gives the tight ink bounds without padding or advance spacing, so this can
		// be smaller than a measured view width. sText must be non-null.
		paint.getTextBounds(sText,0,sText.length(),rectText);
		return rectText.width();
	}
	
	public static int getWidthOfTextView(TextView view){
		return getWidthOfTextView(view,view.getText().toString());
	}
	
	/**
	 * Go to the biggest size of text of the TextView such that the text size will still fit in
	 * Example:
	 * The text "All Categories" at size 20sp might be too wide, so we may want to switch to 15sp if
	 * "All Categories" at 20sp is too wide.
	 *  
	 * @param ctx
	 * @return the text size that fits
	 */
	public static int calculateMaxTextWidthSize(Context ctx,String sText,int iPreferedTextSize,int iMaxWidthPx){
		TextView tv = null;
		int iWidth=0;
		int size=0;
		
		// A null context or a width of 0 or less returns 0, not a size.
		if(ctx==null){
			return 0;
		}
		
		if(iMaxWidthPx<=0){
			return 0;
		}
		
		if(sText==null){
			sText="";
		}
		
		tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		// iPreferedTextSize is a style resource id handed to setTextAppearance, not a numeric
		// size.
		tv.setTextAppearance(ctx,iPreferedTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		// The size shrinks by 1px per pass and the first size that fits is returned, in pixels.
		// Example: at 20px the text measures 130px against a 120px limit, so 19px, then 18px and
		// so on are tried until one measures 120px or less.
		while(true){
			tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
			iWidth = tv.getMeasuredWidth();
			
			size = (int)tv.getTextSize();
			if(iWidth<=iMaxWidthPx){
				return size;
			}
			
			size--;
			
			// When nothing fits, the result is 0 or less, and callers must handle that.
			if(size<=0){
				return size;
			}

			// getTextSize() is in pixels, so set the smaller size in pixels too
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		}//END of loop until a size the text fits in is found
	}

	// -------------------------------------------------------------------------
	protected void onOpenEncryptedDatabase()
	{
		Log.d(TAG,"onOpenEncryptedDatabase()");
		
		// Flag that the screen is closing to reload with the encrypted database
		m_bClosingForEncryptionReload=true;

		// Save any settings from the alarm table into the database
        if(App.AlarmDB!=null){App.AlarmDB.updateDatabaseAlarms(App.DB);}

		App.useInterfaceV4(getContext(),true);
		
		// Update DejaLink encryption password
		DejaLink.refreshEncryptionPassword(true);

		// Restart the Activity, flagging that it was restarted for encryption
		finish();
		Intent intent = getIntent();
		// The restarted activity sees extraEncryptionRestarted=true on the same intent it was
		// started with.
		intent.putExtra("extraEncryptionRestarted",true);
		startActivity(intent);
	}
	
	// -------------------------------------------------------------------------
	protected void onOpenEncryptedDatabaseFailed()
	{
		long lUnlockMode = -1;
		
		// Only prompt if the activity is not finishing
		if(!isFinishing())
		{
			// A missing setting reads as -1, and any mode other than 0 or 1 closes the screen
			// instead of prompting.
			lUnlockMode = App.getLocalSetting(getContext(),"encryptionUnlockMode",-1L);
			
			Log.d(TAG,"onOpenEncryptedDatabaseFailed()");
			
			// 5889011: password prompt, 5889012: unlock code prompt
			if(lUnlockMode==0){
				if(!isFinishing())showDialog(5889011);
			}
			else if(lUnlockMode==1){
				if(!isFinishing())showDialog(5889012);
			}
			else{
				finish();
			}
		}//END of if not quitting the app
	}//END of onOpenEncryptedDatabaseFailed()
	
	/**
	 * Verify the encryption password is still good (check the timeout and close the DB if the timeout was hit)
	 */
	protected void verifyEncryptionPassword(){
		verifyEncryptionPassword(true /*bShowBiometric*/);
	}
	
	/**
	 * Verify the encryption password is still good (check the timeout and close the DB if the timeout was hit)
	 */
	protected void verifyEncryptionPassword(boolean bShowBiometric){
		// Read up front, because the branches below may close the database before the mode is
		// used.
		long lUnlockMode = App.getLocalSetting(getContext(),"encryptionUnlockMode",-1L);
		
		// Verify that the database is still open
		if(!DejaLink.isEncryptionValid() && App.DB!=null && App.DB.isEncrypted()){
			// Close database
			Log.d(TAG,"verifyEncryptionPassword() - Closing db, encryption timeout hit");
			App.closeDatabase();
			
			WidgetHelper.updateWidgets(getContext(),false);
		}
		else{
			if(App.DB!=null){
				// The encryption is still valid, reset the timeout
				DejaLink.refreshEncryptionPassword();
			}
		}
		
		// If that DB is not open, and it is suppose to be encrypted
		if(App.DB==null && ClSqlDatabase.useEncryption(getContext()) && m_bDBRequired){
    		String sBiometricCode = App.getLocalSetting(getContext(), "encryptionBiometricCode",null);

			// 5889011: password prompt, 5889012: unlock code prompt
			if(bShowBiometric && sBiometricCode!=null && sBiometricCode.length()>0){
				showDBUnlockBiometric();
			}
			else if(lUnlockMode==0){
				if(!isFinishing())showDialog(5889011);
			}
			else if(lUnlockMode==1){
				if(!isFinishing())showDialog(5889012);
			}
			else if(lUnlockMode==-1){
				if(!isFinishing()){
					AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
					
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.use_password_or_code);
				
					adb.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(!isFinishing())showDialog(5889011);
						}
					}); 
					adb.setNegativeButton(R.string.unlock_code,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(!isFinishing())showDialog(5889012);
						}
					});
					adb.show();
				}//END of if prompt for password or code
			}//END of if ask password or code
		}
	}//END of verifyEncryptionPassword()

	/**
	 * Return true if the database has been closed and opened since this activity opened it
	 */
	protected boolean isDbChanged(){	
		
		if(App.DB!=null){
		if(App.DB.m_lDbOpenedTime!=m_lLastDbOpenedTime){
			// A saved open time of 0 means this activity never recorded one, so it reports no
			// change. A null database also reports no change.
			if(m_lLastDbOpenedTime==0){
				return false;
			}
			else
			return true;
		}}
		
        return false;
	}
	
	/**
	 * When the activity detects that the database has changed, call this to refresh the activity. Default behavior is to finish() and then
	 * call startActivity on the current intent
	 */
	protected void onDbChanged(){
		// Restarts with the same intent so the screen reloads against the reopened database.
		finish();
		startActivity(getIntent());
	}

	/**
	 * Convert the points[] into delimited points (i.e. "0,1 0,2 1,2")
	 * @param points
	 */
	public static String UnlockPointsToString(UnlockControl.Point[] points){
		String sReturn=null;
		int i=0;
		
		// Null or empty input returns null, not "". Example: points (0,1) and (0,2) give "0,1
		// 0,2".
		if(points!=null && points.length!=0){
			for(i=0;i<points.length;i++){
				if(sReturn==null)
					sReturn ="";
				else
					sReturn +=" ";
				
				sReturn += Integer.toString(points[i].x) + "," + Integer.toString(points[i].y);
			}//END of loop through each point
		}//END of if there are points
		return sReturn;
	}
	
	protected boolean onAttemptToOpenEncryptedDB(String sPassword)
	{
		ClSqlDatabase.OpenDatabaseResult odResult=null;
		String sPrivatePassword="";

		// Try to open the database with the password
		odResult = App.openDatabase(getContext(),sPassword);

		// Did we open the db successfully?
		if(odResult==ClSqlDatabase.OpenDatabaseResult.Success)
		{
			// This finishes and restarts the activity, but the widget update and the private
			// password check below still run on this instance.
			onOpenEncryptedDatabase();
			
			// Update any widgets since they may not have updated at this point
			WidgetHelper.updateWidgets(getContext(),false);
			
			// onPasswordVerified runs only when the entered password equals the stored private
			// password. A null preference is treated as "".
			sPrivatePassword = App.getPrefStr("privatePassword","");
			if(sPrivatePassword==null){
				sPrivatePassword="";
			}
			if(sPassword!=null && sPassword.equals(sPrivatePassword)){
				onPasswordVerified();
			}
			return true;
		}
		else
		{
			// On failure see what unlock mode to prompt with
			onOpenEncryptedDatabaseFailed();
		}
		
		return false;
	}//END of onAttemptToOpenEncryptedDB()
	
	@Override
	public Resources getResources(){
		
		// When isTabletSubScreen() is true, resources come from getContext() instead of this
		// activity.
		if(isTabletSubScreen()){
			return getContext().getResources();
		}
		else{
			return super.getResources();
		}
			
	}//END of getResources()
	
	/*** Text Prompt Dialog *******************************************************************************************/
	/**
	 * Show a generic input dialog
	 */
	protected void showTextInputDialog(String title,String message,String input,String other,TextInputDialog.OnTextInputListener listener){
		showTextInputDialog(title,message,input,other,listener,null,null,null);
	}
	
	/**
     * Show a generic input dialog
     */
    protected void showTextInputDialog(String title,String message,String input,String other,TextInputDialog.OnTextInputListener listener,String spinnerMessage,ArrayList<GenericOptionList.GenericOption> items,GenericOptionList.GenericOption defaultItem){
        // The fields are stored before showDialog so the dialog for id 5889013 can read them. Each
        // call overwrites the previous values.
        m_sTextInputTitle=title;
        m_sTextInputMessage=message;
        m_sTextInputInput=input;
        m_sTextInputOther=other;
        m_listenerTextInput=listener;
        
        m_sTextInputMessageSpinner=spinnerMessage;
        m_listTextInputSpinner=items;
        m_cTextInputSpinnerDefaultItem=defaultItem;
        
        // 5889013: text input dialog
        if(!isFinishing())showDialog(5889013);
    }
	
	public int getDialogTheme(){
		int iTheme=R.style.CLTheme_White_Dialog;
		
		// Only the two black themes map to the black dialog theme; every other theme gets the
		// white one.
		if(m_iThemeID==R.style.CLTheme_Black || m_iThemeID==R.style.CLThemeCard_Black)
			iTheme = R.style.CLTheme_Black_Dialog;
		
		return iTheme;
	}
	
	/*** Category Management *******************************************************************************************/
	public void showCategoryAddEditDeleteDialog(int iPositionClicked){
		m_iCategoryClickedPosition = iPositionClicked;
		
		// With no categories at the clicked position, this goes straight to the picker instead of
		// the add/edit/delete dialog.
		if(getCategories(iPositionClicked)==null){
			onAddRecordCategory();
		}
		else{
			// 5889015: category add/edit/delete dialog
			if(!isFinishing())showDialog(5889015);
		}
	}
	
	/**
	 * Override this to start the new Record Activity
	 */
	protected void onAddRecordCategory(){
		Intent intent=null;
		
		intent = new Intent(getContext(),CategoryListActivity.class);
		intent.putExtra("extraPickerMode",true);
		intent.putExtra("extraRecordType",getRecordType());
		
		// Request code 12004 identifies the category picker's result.
		startActivityForResult(intent,12004);
	}
	
	/**
	 * Update the title of the button 
	 */
	protected void updateAddCategoryButton(){
		String sAddCategory=null;
		String sCategories[]=null;
		Button btnCategory=null;
		
		// An id of 0 means this screen has no category button. The label depends on whether any
		// category is set, and on Plan Plus the button is hidden once one is set.
		if(m_iCategoryAddButtonID!=0){
			// Get the first category from the list
			sCategories = Categories.categoriesToArray(getCategoryNames());
			if(sCategories==null || sCategories.length<1){
				sAddCategory = getString(R.string.set_category);
			}
			else{
				sAddCategory = getString(R.string.AddCategory);
			}
			
			btnCategory = (Button)findViewById(m_iCategoryAddButtonID);
			if(btnCategory!=null){
				btnCategory.setText(sAddCategory);
			}

			if(btnCategory!=null && App.isPlanPlus(getContext())){
				btnCategory.setVisibility((sCategories!=null && sCategories.length>=1)?View.GONE:View.VISIBLE);
			}
		}//END of if we add buttons based on the selected categories
	}//END of updateAddCategoryButton

	public static boolean usesSoftwareKeyboard(Context ctx){
		Configuration oConfig=null;
		boolean bUseSoftKeyboard=false;
		
		oConfig = ctx.getResources().getConfiguration();
		
		if(oConfig!=null){
			// If the keyboard is hidden or if we presently don't have a hardware keyboard
			if(oConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES || oConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED){
				bUseSoftKeyboard=true;				
			}
		}
		return bUseSoftKeyboard;
	}//END of usesSoftwareKeyboard()
	
	public static void hideKeyboard(Context context,View view){
		if(view==null)
			return;
		
		InputMethodManager imm=null;
		
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	protected void hideKeyboard(View view){
		hideKeyboard(getContext(),view);
	}//END of hideKeyboard()
	
   protected void showKeyboard(){
    	showKeyboard(getContext());
    }
    
    public static void showKeyboard(Context context){
    	if(usesSoftwareKeyboard(context)){
    		if(context instanceof Activity){
				try{
					((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
				catch(Exception ex){
					Log.e("BaseActivity","showKeyboard()",ex);
				}
    		}//END of if we have a window we can use
    	}
    }
    
    protected void showKeyboard(View view){
    	showKeyboard(getContext(),view);
    }
    
    public static void showKeyboard(Context context,View view){
    	if(usesSoftwareKeyboard(context)){
    		InputMethodManager imm=null;
    		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    	}
    }
    
    /*** Context Menu ***********************************************************************/
    protected String getContextMenuSelectionName(){
		return "";
	}
    
	protected void addLinkedEvent(long lPrimaryContactId,String sPrimaryContactName){
    	Intent intent=null;
    	
	    intent = new Intent(getContext(),EventActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Events.CONTENT_URI);
		// The category extra is left out when the current selection is all categories.
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		// Ids and names are wrapped in ';' delimiters. Example: contact 42 gives ";42;".
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
	protected void addLinkedTask(long lPrimaryContactId,String sPrimaryContactName){
    	Intent intent=null;
    	
	    intent = new Intent(getContext(),TaskActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Tasks.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
	protected void addLinkedMemo(long lPrimaryContactId,String sPrimaryContactName){
		Intent intent=null;
    	
	    intent = new Intent(getContext(),MemoActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Memos.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
    protected void addLinkedJournal(long lPrimaryContactId,String sPrimaryContactName){
		Intent intent=null;
    	
	    intent = new Intent(getContext(),HistoryEditActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(History.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
    
    protected Intent getSharedFileIntent(File file,String sMimeType){
    	return getSharedFileIntent(getContext(),file,sMimeType);
    }
    
    public static Intent getSharedFileIntent(Context ctx,File file,String sMimeType){
    	return getSharedFileIntent(ctx,file,sMimeType,Intent.EXTRA_STREAM);
    }

}
