package com.zaldanix.clusbsync.sync;
import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync
{
	public static int iContactChangesFromCloud  = 0;
	public static int iCalendarChangesFromCloud = 0;
	
	protected boolean m_bCancel 		 	 = false;
	protected boolean m_bPCCanceled			 = false;
	protected Context m_cContext;
	protected PPPSync m_cPPPSync				   = null;
	protected String m_sPassword 				   = null;
	protected boolean m_bStageCompleteUpdateA	   = false;
	protected boolean m_bStageCompleteUpdateD	   = false;
	protected boolean m_bStageCompleteUpdateT	   = false;
	protected boolean m_bStageCompleteUpdateM	   = false;
	protected boolean m_bStageCompleteUpdateH	   = false;
	protected boolean m_bStageCompleteUpdateO	   = false;
	protected int 	  m_iStagePercent			   = 0;
	protected boolean m_bUpdateReceived			   = false;
	
	
	protected ClxCommandResponse onClxUpdate(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sPost = cmd.getPostAsString();
		
		ByteArrayOutputStream baosReturnData = new ByteArrayOutputStream();

		try
		{
			int iRecordType = 0;
			long lRecordId = 0;
			boolean bAdd = false, bChange = false, bDelete = false, bRecordStarted = false, bPasswordCorrect = false;
			ArrayList<PPPSync.FieldInfo> listFields = null;
			Hashtable<String, PPPSync.FieldInfo> tableFields = null;
			String sPassword = null, sTempId = null;
			
			if ( m_bUpdateReceived == false )
			{
				// Remember the PC sync time once, on the first update of this sync
				long lTime = System.currentTimeMillis() - 1;
				
				App.DB.setPrefLong("lastSync_PcTime", lTime);
				Log.d("WifiSync", "Setting Last PC Sync time: " + lTime);
				m_bUpdateReceived = true;
			}
			
			App.DB.beginTransaction("onClxUpdate()");
			
			// The transaction is ended and restarted after this many lines
			final int DATABASE_BATCH_SIZE = 20;
			
			String[] listLines = sPost.split("\n");
			int iLineCount = listLines.length;
			int iBatch = 0;
			m_iStagePercent = -1;
			
			for ( int i = 0; i < iLineCount; i++ )
			{
				if ( m_bCancel )
					break;
				if ( iBatch >= DATABASE_BATCH_SIZE )
				{
					App.DB.endTransaction();
					App.DB.beginTransaction("onClxUpdate()");
					iBatch = 0;
				}
				iBatch++;
				
				String[] listPairs = listLines[i].split("&");
				int iPairCount = listPairs.length;
				for ( int j = 0; j < iPairCount; j++ )
				{
					if ( m_bCancel )
						break;
					
					if ( listPairs[j].length() >= 8 && listPairs[j].substring(0, 8).equalsIgnoreCase("Command=") )
					{
						String sKey = null, sValue = null;
						int iIndex = listPairs[j].indexOf("=");
						if ( iIndex >= 0 )
						{
							sKey =  listPairs[j].substring(0, iIndex);
							sValue = listPairs[j].substring(iIndex + 1);
						}
						else
						{
							sKey = listPairs[j];
							sValue = "";
						}
						if ( sKey != null && sValue != null )
						{
							Log.d("WifiSync", "Command: " + sValue);
							if ( sValue.equalsIgnoreCase("ContactAdd") || 
								 sValue.equalsIgnoreCase("ContactChange") || 
								 sValue.equalsIgnoreCase("ContactDelete") ||
								 sValue.equalsIgnoreCase("CalendarAdd") || 
								 sValue.equalsIgnoreCase("CalendarChange") || 
								 sValue.equalsIgnoreCase("CalendarDelete") ||
								 sValue.equalsIgnoreCase("ToDoAdd") || 
								 sValue.equalsIgnoreCase("ToDoChange") || 
								 sValue.equalsIgnoreCase("ToDoDelete") ||
								 sValue.equalsIgnoreCase("MemoAdd") || 
								 sValue.equalsIgnoreCase("MemoChange") || 
								 sValue.equalsIgnoreCase("MemoDelete") ||
								 sValue.equalsIgnoreCase("HistoryAdd") ||
								 sValue.equalsIgnoreCase("HistoryChange") ||
								 sValue.equalsIgnoreCase("HistoryDelete") ||
								 sValue.equalsIgnoreCase("OpportunityAdd") ||
								 sValue.equalsIgnoreCase("OpportunityChange") ||
								 sValue.equalsIgnoreCase("OpportunityDelete") )
							{
								String sRecordType = sValue.toUpperCase();
								if ( sRecordType.indexOf("CONTACT") >= 0 )
									iRecordType = 65;
								else if ( sRecordType.indexOf("CALENDAR") >= 0 )
									iRecordType = 68;
								else if ( sRecordType.indexOf("TODO") >= 0 )
									iRecordType = 84;
								else if ( sRecordType.indexOf("MEMO") >= 0 )
									iRecordType = 77;
								else if ( sRecordType.indexOf("HISTORY") >= 0 )
									iRecordType = 72;
								else if ( sRecordType.indexOf("OPPORTUNITY") >= 0 )
									iRecordType = 79;
								if ( sRecordType.indexOf("ADD") >= 0 )
									bAdd = true;
								else
									bAdd = false;
								if ( sRecordType.indexOf("CHANGE") >= 0 )
									bChange = true;
								else
									bChange = false;
								if ( sRecordType.indexOf("DELETE") >= 0 )
									bDelete = true;
								else
									bDelete = false;
								listFields = new ArrayList<PPPSync.FieldInfo>();
								tableFields = m_cPPPSync.getHeaderMap(iRecordType);
								bRecordStarted = true;
							}
							else
							{
								if ( sValue.equalsIgnoreCase("Login") )
								{
									Log.d("WifiSync", "Command=Login");
									
									// Password and percent come as further arguments on the login line
									for ( String sParam : listPairs )
									{
										String[] listKeyValue = sParam.split("=");
										if ( listKeyValue != null && listKeyValue.length >= 2 )
										{
											if ( listKeyValue[0].equalsIgnoreCase("PASSWORD") )
												sPassword = listKeyValue[1];
											else if ( listKeyValue[0].equalsIgnoreCase("PERCENT") )
											{
												String sPercentComplete = listKeyValue[1];
												if ( sPercentComplete != null )
													m_iStagePercent = Integer.parseInt(sPercentComplete);
											}
										}
									}
									
									if ( sPassword != null && m_sPassword.equalsIgnoreCase(sPassword) )
										bPasswordCorrect = true;
								}
								bRecordStarted = false;
								bAdd = false;
								bChange = false;
								bDelete = false;
							}
						}
						else
						{
							bRecordStarted = false;
							bAdd = false;
							bChange = false;
							bDelete = false;
						}
						
						sTempId = null;
						lRecordId = 0;
						continue;
					}
					
					if ( bRecordStarted == false )
						continue;
					int iIndex = listPairs[j].indexOf("=");
					String sKey = null, sValue = "";
					if ( iIndex >= 0 )
					{
						sKey =  listPairs[j].substring(0, iIndex);
						sValue = listPairs[j].substring(iIndex + 1);
					}
					else
					{
						sKey = listPairs[j];
					}
					if ( sValue != null )
						sValue = translateToHH(sValue);
					if ( sKey.equalsIgnoreCase("UID") )
					{
						if ( bAdd == false )
						{
							try
							{
								// Temporary ids start with temp and are not parsed
								if ( sValue.startsWith("temp") == false )
									lRecordId = Long.parseLong(sValue);
							}
							catch ( Exception ex )
							{
								// An id that cannot be parsed is handled as an add
								Log.e("WifiSync", "onClxUpdate() failed to parse id (" + sValue + ")", ex);
								sTempId = sValue;
								bAdd = true;
								lRecordId = 0;
								continue;
							}
						}
						sTempId = sValue;
						continue;
					}
					PPPSync.FieldInfo cFieldInfo = tableFields.get(sKey);
					if ( cFieldInfo != null )
					{
						cFieldInfo.m_sData = sValue;
						listFields.add(cFieldInfo);
					}
				}
				
				if ( bRecordStarted == false )
					continue;
				if ( (listFields == null || listFields.size() <= 0) && bDelete == false )
					continue;
				
				if ( bPasswordCorrect == false )
					break;
				
				long lNewRecordId = lRecordId;
				if ( bAdd == true || bChange == true )
				{
					switch ( iRecordType )
					{
						case 65: // Contacts
						{
							try
							{
								m_bStageCompleteUpdateA = true;
								updateDisplay(1, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateContact(lRecordId, null, null, listFields);
								iContactChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 68: // Calendar
						{
							try
							{
								m_bStageCompleteUpdateD = true;
								updateDisplay(2, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateEvent(lRecordId, null, null, listFields);
							
								if ( sTempId != null && sTempId.startsWith("temp") )
								{
									m_cPPPSync.addTempMapping(sTempId, lNewRecordId);
									Log.d("WifiSync", "TempID: " + sTempId + " to " + lNewRecordId);
								}
								iCalendarChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 84: // ToDo
						{
							try
							{
								m_bStageCompleteUpdateT = true;
								updateDisplay(3, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateToDo(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 77: // Memo
						{
							try
							{
								m_bStageCompleteUpdateM = true;
								updateDisplay(4, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateMemo(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 72: // History
						{
							try
							{
								m_bStageCompleteUpdateH = true;
								updateDisplay(5, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateHistory(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 79: // Opportunity
						{
							try
							{
								m_bStageCompleteUpdateO = true;
								updateDisplay(6, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateOpportunity(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
					}
					
					if ( bAdd == true )
					{
						// Report the new id (or FAIL) for each temporary id
						if ( baosReturnData.size() > 0 )
							baosReturnData.write("\n".getBytes());
						if ( lNewRecordId != -1 )
							baosReturnData.write(new String(sTempId + "\t" + lNewRecordId).getBytes());
						else
							baosReturnData.write(new String(sTempId + "\tFAIL").getBytes());
					}
				}
				else if ( bDelete == true )
				{
					switch ( iRecordType )
					{
						case 65: // Contacts
						{
							try
							{
								updateDisplay(1, 0);
								m_cPPPSync.deleteContact(lRecordId, null);
								iContactChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 68: // Calendar
						{
							try
							{
								updateDisplay(2, 0);
								m_cPPPSync.deleteEvent(lRecordId, null);
								iCalendarChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 84: // ToDo
						{
							try
							{
								updateDisplay(3, 0);
								m_cPPPSync.deleteToDo(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 77: // Memo
						{
							try
							{
								updateDisplay(4, 0);
								m_cPPPSync.deleteMemo(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 72: // History
						{
							try
							{
								updateDisplay(5, 0);
								m_cPPPSync.deleteHistory(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 79: // Opportunity
						{
							try
							{
								updateDisplay(6, 0);
								m_cPPPSync.deleteOpportunity(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
					}
				}
				if ( listFields != null )
					listFields.clear();
				listFields = null;
				sTempId = null;
				lRecordId = 0;
				bRecordStarted = false;
				bAdd = false;
				bChange = false;
				bDelete = false;
			}
			
			if ( bPasswordCorrect == true )
			{
				if ( baosReturnData.size() > 0 )
					baosReturnData.write("\n".getBytes());
				baosReturnData.write("OK".getBytes());
				
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
				cmdResponse.m_cbPost = baosReturnData.toByteArray();
			}
			else
			{
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				cmdResponse.m_cbPost = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
				Log.d("WifiSync", "onClxUpdate() - Invalid password (ValidCommand=" + bRecordStarted + ")");
				// The post may hold the login password, so only its size is logged
				Log.d("WifiSync", "Post data for onClxUpdate() (" + sPost.length() + " characters)");
			}
		}
		catch ( Exception ex )
		{
			Log.e("WifiSync", "onClxUpdate()", ex);
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			cmdResponse.m_cbPost = ex.toString().getBytes();
		}
		App.DB.endTransaction();
		
		m_cPPPSync.updateChangedLinkedContactIds();
		
		return cmdResponse;
	}
	
	protected ClxCommandResponse onClxGetLog(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		
		Hashtable<String, String> mapParams = parseParameters(cmd.getPostAsString()); 
		String sPassword = null, sClear = null;
		boolean bClearLog = false;
		
		if ( mapParams != null )
		{
			sClear = translateToHH(mapParams.get("CLEARLOG")); // If its 1 we clear the log
			sPassword = translateToHH(mapParams.get("PASSWORD"));
		}
		
		// Make sure the password is valid
		if ( m_sPassword.equalsIgnoreCase(sPassword) == true )
		{
			if ( sClear != null && sClear.equalsIgnoreCase("1") )
				bClearLog = true;
			
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
			cmdResponse.m_cbPost = Log.logToString().getBytes();
		}
		else
		{
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			cmdResponse.m_cbPost = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
			Log.d("WifiSync", "onClxGetLog() - Invalid password");
		}
		
		if ( bClearLog == true || cmdResponse.m_cbPost.length > 200000 )
		{
			Log.clear();
		}
		
		return cmdResponse;
	}
	
	protected ClxCommandResponse onClxLogoff(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		
		Hashtable<String, String> mapParams = parseParameters(cmd.getPostAsString()); 
		String sCanceled = null;
		
		if ( mapParams != null )
			sCanceled = translateToHH(mapParams.get("CANCELED")); // 1 if the PC side canceled
		
		// Remember whether the PC side canceled
		if ( sCanceled != null && sCanceled.equalsIgnoreCase("1") )
		{
			m_bPCCanceled = true;
			Log.d("WifiSync", "PC Side canceled");
		}
		else
			m_bPCCanceled = false;
		
		if ( m_cPPPSync != null )
		{
			m_cPPPSync.updateUserLabels();
			PPPSync.updateContactLinks(m_cPPPSync.m_listLinkInfo);
		}
		
		// Update whatever the last SSID/IP info this sync was done on.
		setWifiIPInfo(WifiSync.getWifiSSID(m_cContext), WifiSync.getIPAddress(m_cContext));
		
		cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
		cmdResponse.m_cbPost = new String("OK").getBytes();
		
		App.setPrefLong(m_cContext, "lastSyncWifi", System.currentTimeMillis());
		
		return cmdResponse;
	}
	
}
