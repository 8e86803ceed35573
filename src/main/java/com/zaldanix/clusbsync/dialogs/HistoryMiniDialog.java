package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.HistoryResultOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Small dialog shown when a task or event is completed while the preference
 * historyUseCompletionDialog is on. The user picks what was done (call, meeting, ...), its result
 * and a note; OK completes the record and logs it in the history (journal), Cancel leaves the
 * record as it was.
 */
public class HistoryMiniDialog extends Dialog
{
	public static final String TAG = "HistoryMiniDialog";
	
	/**
	 * Called once the dialog is closed. bCompleted is true when the record was completed. For an
	 * event lRecordID is the id of the completed event (a new one when completing split off an
	 * instance of a series); for a task it is the id of the history entry.
	 */
	public interface HistoryMiniDialogCompleted
	{
		public void onCompleted(boolean bCompleted, long lRecordID);
	}
	
	private static final int RECORDTYPE_EVENT = 2;
	private static final int RECORDTYPE_TASK  = 3;
	
	private int     m_iRecordType        = RECORDTYPE_TASK;
	private long    m_lRecordID          = 0;
	private long    m_lInternalEventID   = 0;
	private String  m_sCompletionCode    = null;
	private HistoryMiniDialogCompleted m_cListener = null;
	private boolean m_bDone              = false;
	
	private String  m_sSubject           = "";
	private ContentValues m_cvRecord     = new ContentValues();
	
	private Spinner  m_spinnerType       = null;
	private Spinner  m_spinnerResult     = null;
	private EditText m_editNote          = null;
	
	protected HistoryMiniDialog(Context context)
	{
		super(context);
	}
	
	public static HistoryMiniDialog showDialogForTask(Context context, long lTaskID, String sCompletionCode, HistoryMiniDialogCompleted cListener)
	{
		HistoryMiniDialog cDialog = new HistoryMiniDialog(context);
		
		cDialog.m_iRecordType     = RECORDTYPE_TASK;
		cDialog.m_lRecordID       = lTaskID;
		cDialog.m_sCompletionCode = sCompletionCode;
		cDialog.m_cListener       = cListener;
		cDialog.loadRecord();
		cDialog.show();
		
		return cDialog;
	}
	
	/**
	 * lRecordType is the record type of the internal event (2 for an event).
	 */
	public static HistoryMiniDialog showDialogForEvent(Context context, long lEventID, long lInternalEventID, String sCompletionCode, HistoryMiniDialogCompleted cListener, long lRecordType)
	{
		HistoryMiniDialog cDialog = new HistoryMiniDialog(context);
		
		cDialog.m_iRecordType      = (lRecordType == RECORDTYPE_TASK) ? RECORDTYPE_TASK : RECORDTYPE_EVENT;
		cDialog.m_lRecordID        = lEventID;
		cDialog.m_lInternalEventID = lInternalEventID;
		cDialog.m_sCompletionCode  = sCompletionCode;
		cDialog.m_cListener        = cListener;
		cDialog.loadRecord();
		cDialog.show();
		
		return cDialog;
	}
	
	/**
	 * Reads the subject, contacts, categories and private flag of the record, which the history
	 * entry takes over.
	 */
	private void loadRecord()
	{
		Cursor cursor = null;
		
		if (App.DB == null)
			return;
		
		try
		{
			if (m_iRecordType == RECORDTYPE_TASK)
			{
				cursor = App.DB.getTask(m_lRecordID);
				if (cursor != null && cursor.moveToFirst())
				{
					m_sSubject = cursor.getString(1);
					m_cvRecord.put("category", cursor.getString(2));
					m_cvRecord.put("multiCategory", cursor.getString(9));
					m_cvRecord.put("private", Long.valueOf(cursor.getLong(14)));
					m_cvRecord.put("contactIds", cursor.getString(15));
					m_cvRecord.put("contactNames", cursor.getString(16));
				}
			}
			else
			{
				cursor = App.DB.getEvent(m_lRecordID);
				if (cursor != null && cursor.moveToFirst())
				{
					m_sSubject = cursor.getString(1);
					m_cvRecord.put("category", cursor.getString(2));
					m_cvRecord.put("multiCategory", cursor.getString(21));
					m_cvRecord.put("contactIds", cursor.getString(22));
					m_cvRecord.put("contactNames", cursor.getString(23));
					m_cvRecord.put("private", Long.valueOf(cursor.getLong(24)));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadRecord()", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		if (m_sSubject == null)
			m_sSubject = "";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView. The layout draws its own title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.history_mini_dialog);
		
		((TextView)findViewById(R.id.textViewSubject)).setText(m_sSubject);
		m_spinnerType   = (Spinner)findViewById(R.id.spinnerType);
		m_spinnerResult = (Spinner)findViewById(R.id.spinnerResult);
		m_editNote      = (EditText)findViewById(R.id.editTextNote);
		
		// The types a completed task or event can be logged as. The record's own type comes first.
		int[] aiTypes = (m_iRecordType == RECORDTYPE_TASK) ?
				new int[] {History.TYPE_TASK, History.TYPE_CALL, History.TYPE_EVENT, History.TYPE_EMAIL, History.TYPE_NOTE, History.TYPE_OTHER} :
				new int[] {History.TYPE_EVENT, History.TYPE_CALL, History.TYPE_TASK, History.TYPE_EMAIL, History.TYPE_NOTE, History.TYPE_OTHER};
		ArrayList<Utility.SpinnerItem> listTypes = new ArrayList<Utility.SpinnerItem>();
		for (int iType : aiTypes)
			listTypes.add(new Utility.SpinnerItem(History.getType(getContext(), iType), iType));
		
		ArrayAdapter<Utility.SpinnerItem> adapterTypes = new ArrayAdapter<Utility.SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, listTypes);
		adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinnerType.setAdapter(adapterTypes);
		fillResults(aiTypes[0]);
		
		m_spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long lID)
			{
				fillResults((int)((Utility.SpinnerItem)m_spinnerType.getSelectedItem()).m_lId);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onOK();
			}
		});
		
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
		
		// Back, an outside touch and Cancel all leave the record as it was.
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (m_bDone == false)
				{
					m_bDone = true;
					if (m_cListener != null)
						m_cListener.onCompleted(false, 0);
				}
			}
		});
	}
	
	private void fillResults(int iType)
	{
		ArrayList<HistoryResultOption> listResults = HistoryResultOption.getAll(getContext(), iType);
		ArrayAdapter<HistoryResultOption> adapterResults = new ArrayAdapter<HistoryResultOption>(getContext(), android.R.layout.simple_spinner_item, listResults);
		
		adapterResults.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinnerResult.setAdapter(adapterResults);
		m_spinnerResult.setVisibility(listResults.size() > 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Completes the record, then logs it: the history entry the completion wrote (when the journal
	 * is on) takes the chosen type, result and note, otherwise a new entry is added.
	 */
	private void onOK()
	{
		long lResultID = 0;
		long lHistoryID = 0;
		int  iType = (int)((Utility.SpinnerItem)m_spinnerType.getSelectedItem()).m_lId;
		long lResult = (m_spinnerResult.getSelectedItem() != null) ? ((HistoryResultOption)m_spinnerResult.getSelectedItem()).m_lId : History.RESULT_COMPLETED;
		String sNote = m_editNote.getText().toString();
		
		try
		{
			if (m_iRecordType == RECORDTYPE_TASK)
			{
				App.completeTask(getContext(), m_lRecordID, true, m_sCompletionCode);
			}
			else
			{
				long lNewEventID = App.completeEvent(getContext(), m_lRecordID, m_lInternalEventID, true, m_sCompletionCode);
				lResultID = (lNewEventID != 0) ? lNewEventID : m_lRecordID;
			}
			
			// The completion stamps its journal entry with the current UTC minute
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long lTimeStamp = cal.getTimeInMillis();
			
			long[] alIDs = History.findDuplicates((m_iRecordType == RECORDTYPE_TASK) ? History.TYPE_TASK : History.TYPE_EVENT, lTimeStamp, m_sSubject);
			ContentValues cvHistory = new ContentValues();
			cvHistory.put("type", Integer.valueOf(iType));
			cvHistory.put("result", Long.valueOf(lResult));
			cvHistory.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
			
			if (alIDs != null && alIDs.length > 0)
			{
				lHistoryID = alIDs[alIDs.length - 1];
				if (sNote.length() > 0)
				{
					String sOldNote = null;
					Cursor cursor = History.getRecord(lHistoryID);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
							sOldNote = cursor.getString(History.Fields.COL_NOTE);
						cursor.close();
					}
					cvHistory.put("note", (sOldNote != null && sOldNote.length() > 0) ? sNote + "\n" + sOldNote : sNote);
				}
				History.update(lHistoryID, cvHistory);
			}
			else
			{
				cvHistory.putAll(m_cvRecord);
				cvHistory.put("subject", m_sSubject);
				cvHistory.put("note", sNote);
				cvHistory.put("timeStamp", Long.valueOf(lTimeStamp));
				lHistoryID = History.insert(cvHistory);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onOK()", e);
		}
		
		if (m_iRecordType == RECORDTYPE_TASK)
			lResultID = lHistoryID;
		
		m_bDone = true;
		dismiss();
		if (m_cListener != null)
			m_cListener.onCompleted(true, lResultID);
	}
}
