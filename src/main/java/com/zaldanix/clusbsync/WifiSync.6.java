/*
 * Serves the handheld side of a Wi-Fi sync: each method takes one posted command from the PC side
 * and builds a ClxCommandResponse holding an HTTP status code and a byte body. Except for
 * onClxLogoff, each handler first checks a password against m_sPassword and answers 401 with the
 * device ID on a mismatch. onClxUpdate parses line-based record commands inside one database
 * transaction and routes them to m_cPPPSync. It also sets the stage flags, m_iStagePercent and the
 * static change counters. onClxCount reports record counts per record type, onClxGetLog returns
 * the log text, and onClxLogoff records whether the PC cancelled and saves the sync time.
 */
package com.zaldanix.clusbsync;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync
{

	/**
	 * Static, so it is shared by all instances and keeps growing across calls; onClxUpdate adds
	 * one per contact add, change or delete and never resets it.
	 */
	public static int  			iContactChangesFromCloud=0;			//The number of contact changes from DejaLink Cloud
	public static int  			iCalendarChangesFromCloud=0;		//The number of calendar changes from DejaLink Cloud
	
	protected Context 			m_cContext 			=null;
	protected boolean 	 		m_bCancel 			=false;
	protected boolean 	 		m_bPCCanceled 		=false;		//PC Side canceled the sync (from CLX.cmd Logoff)
	protected PPPSync 			m_cPPPSync 			=null;
	protected String 			m_sPassword 		=null;

	/**
	 * Set to true once an add or change of the matching record type (A contact, D calendar, T
	 * to-do, M memo, H history) is applied in onClxUpdate; deletes do not set them.
	 */
	protected boolean			m_bStageCompleteUpdateA = false;
	protected boolean			m_bStageCompleteUpdateD = false;
	protected boolean			m_bStageCompleteUpdateT = false;
	protected boolean			m_bStageCompleteUpdateM = false;
	protected boolean			m_bStageCompleteUpdateH = false;
	
	protected int				m_iStagePercent		= 0;			//The percentage (0-100) that represents the percentage this stage will be complete once the request has finished from the PC side
	protected boolean			m_bUpdateReceived	= false;		//Was an update received duing the current sync?
	
	/**
	 * Reads the post as newline-separated lines of &-separated key=value pairs, where a Command=
	 * pair opens a record and the following pairs of the same line supply UID and field values.
	 * For example, "Command=ContactAdd&UID=temp12&Name=x" is applied once its line ends, and if
	 * the add returns ID 57 the body gets "temp12\t57", with "OK" as the last line. A matching
	 * Command=Login must come before any record line, or processing stops and the reply is 401.
	 */
	protected ClxCommandResponse onClxUpdate(HttpCommand sClxCommand)
	{		
		ClxCommandResponse	sClxCommandResponse		=new ClxCommandResponse();	
		String sCommands =sClxCommand.getPostAsString();
		ByteArrayOutputStream cbResult 				=new ByteArrayOutputStream();
		String sLine=null;

		
		try
		{
			m_bUpdateReceived=false;
			// Every record change below runs inside this transaction, and endTransaction is called
			// after both the success and the exception paths.
			App.DB.beginTransaction("onClxUpdate()");
			// -1 stands for an unknown percentage until a Login line supplies Percent=.
			m_iStagePercent=-1;	//This is an update so we do not know the percentage yet
			
			String 		sLines[]  					=sCommands.split("\n"); 
			boolean 	bLoggedIn 					=false;
			boolean		bExecCommand				=false;
			int			iLine						=0;
			int			iCnt 						=0;
			int 		iRecordType  				=0;
			boolean 	bIsInCmd  					=false;
			boolean 	bIsAdd  					=false;
			boolean 	bIsChange  					=false;
			boolean 	bIsDelete  					=false;
			String 		sLocalID  					=null;
			ArrayList<PPPSync.FieldInfo> listFieldInfo 		=null;
			Hashtable<String, PPPSync.FieldInfo> hashHeader =null;
			String 		sValues[] 	  				=null;
			String 		sPassword  					=null;
			String 		sField  					=null;
			String 		sValue  					=null;
			String 		sKeyValue[]					=null;
			long 		lRecordID					=0;
			long 		lResult	  					=0;
			PPPSync.FieldInfo 	sFieldInfo 			=null;
			int 		iLineCnt					=sLines.length;

			while (iLine < iLineCnt)
			{       
				if (m_bCancel)
					break;
				
				sLine 			  						=sLines[iLine];
				sValues 		  						=sLine.split("&");
				int iValuesCnt	  						=sValues.length; 
				bExecCommand							=false;
				// A line's pairs are handled in order, so pairs that come before Command= on the
				// same line are skipped unless a command is still open from an earlier line.
				for (iCnt=0; iCnt<iValuesCnt; iCnt++)
				{
					if (m_bCancel) break;			
					
					sValue 								=null;
					sField 								=null;
					
					//Look for the command=XXX lines
					if (sValues[iCnt].length()>=8 && sValues[iCnt].substring(0, 8).equalsIgnoreCase("Command="))
					{							
						//Get the field name and the value
						if ((lResult =sValues[iCnt].indexOf("="))>=0)
							{sField =sValues[iCnt].substring(0, (int)lResult); sValue =sValues[iCnt].substring((int)lResult+1);}
						else //No found just keyword
							{sField =sValues[iCnt]; sValue ="";}
						
						if (sField!=null && sValue!=null)
						{
							// Only these fifteen type and action names open a record; any other
							// command except Login closes the open record without running it.
							if (		 sValue.equalsIgnoreCase("ContactAdd") 
									||   sValue.equalsIgnoreCase("ContactChange") 
									||   sValue.equalsIgnoreCase("ContactDelete") 
									||   sValue.equalsIgnoreCase("CalendarAdd") 
									||   sValue.equalsIgnoreCase("CalendarChange") 
									||   sValue.equalsIgnoreCase("CalendarDelete") 
									||   sValue.equalsIgnoreCase("ToDoAdd") 
									||   sValue.equalsIgnoreCase("ToDoChange") 
									||   sValue.equalsIgnoreCase("ToDoDelete") 
									||   sValue.equalsIgnoreCase("MemoAdd") 
									||   sValue.equalsIgnoreCase("MemoChange") 
									||   sValue.equalsIgnoreCase("MemoDelete") 
									||   sValue.equalsIgnoreCase("HistoryAdd") 
									||   sValue.equalsIgnoreCase("HistoryChange") 
									||   sValue.equalsIgnoreCase("HistoryDelete")
									)
							{
								 //Setup a buffer to hold the data
								iRecordType 					=0;
								bIsAdd  						=false;
								bIsChange  						=false;
								bIsDelete  						=false;
								sValue 							=sValue.toUpperCase();
								
								// The type is tested before the action, so "CONTACTADD" gives 'A'
								// with bIsAdd, and "CALENDARDELETE" gives 'D' with bIsDelete.
								if ((lResult =sValue.indexOf("CONTACT"))>=0)
									iRecordType 				='A';
								else if ((lResult =sValue.indexOf("CALENDAR"))>=0)
									iRecordType 				='D';
								else if ((lResult =sValue.indexOf("TODO"))>=0)
									iRecordType 				='T';
								else if ((lResult =sValue.indexOf("MEMO"))>=0)
									iRecordType 				='M';
								else if ((lResult =sValue.indexOf("HISTORY"))>=0)
									iRecordType 				='H';
								
								if (sValue.indexOf("ADD")>=0)
									bIsAdd 						=true;
								else if (sValue.indexOf("CHANGE")>=0)
									bIsChange 					=true;
								else if (sValue.indexOf("DELETE")>=0)
									bIsDelete 					=true;
	
								listFieldInfo 					=new ArrayList<PPPSync.FieldInfo>();
								// Only fields found in this header map are kept; unknown field
								// names are dropped without error.
								hashHeader						=m_cPPPSync.getHeaderMap(iRecordType);
								bIsInCmd 						=true;
								lRecordID 						=0;
								sLocalID 						=null;
							}
							else if (sValue.equalsIgnoreCase("login"))
							{
								Log.d("WifiSync","Command=Login");
								
								// All pairs of the Login line are scanned, including Command=Login
								// itself; the split on "=" keeps only the text between the first
								// and second '=', so a password holding '=' is cut short.
								for(String _sValues : sValues)
								{
									sKeyValue =_sValues.split("=");
								
									if (sKeyValue!=null && sKeyValue.length>=2)
									{
										if (sKeyValue[0].equalsIgnoreCase("Password"))
											sPassword 				=sKeyValue[1];
										else if (sKeyValue[0].equalsIgnoreCase("Percent"))
										{
											if (sKeyValue[1]!=null)
												m_iStagePercent=Integer.parseInt(sKeyValue[1]);
										}
									}
								}
								
								// The comparison ignores case. A mismatch only clears the record
								// state and leaves bLoggedIn as it was, so a later line may still
								// log in.
								if (sPassword!=null && m_sPassword.equalsIgnoreCase(sPassword))
								{
									iRecordType 				=0;
									bLoggedIn  					=true;
									bIsInCmd  					=false;
									bIsAdd  					=false;
									bIsChange  					=false;
									bIsDelete  					=false;
									lRecordID 					=0;
									sLocalID 					=null;
								}
								else
								{
									iRecordType 				=0;
									bIsInCmd  					=false;
									bIsAdd  					=false;
									bIsChange  					=false;
									bIsDelete  					=false;
									lRecordID 					=0;
									sLocalID 					=null;
								}
							}
							else
							{
								iRecordType 					=0;
								bIsInCmd  						=false;
								bIsAdd  						=false;
								bIsChange  						=false;
								bIsDelete  						=false;
								lRecordID 						=0;
								sLocalID 						=null;
							}	
						} 
					}
					else if (bIsInCmd==true)
					{
						//Get the field name and the value
						if ((lResult =sValues[iCnt].indexOf("="))>=0)
							{sField =sValues[iCnt].substring(0, (int)lResult); sValue =sValues[iCnt].substring((int)lResult+1);}
						else //No found just keyword
							{sField =sValues[iCnt]; sValue ="";}
						
						// Values are passed through translateToHH before use, both for UID and for
						// field data.
						if (sValue!=null)
							sValue =translateToHH(sValue);
						
						if (sField.equalsIgnoreCase("UID"))
						{
							// Only a change or delete with a UID not starting with "temp" gets a
							// numeric record ID; for an add, or a temp UID, lRecordID stays 0 and
							// only sLocalID is kept. A non-numeric UID throws to the outer catch
							// and ends with a 500.
							if (bIsAdd==false && sValue.startsWith("temp")==false)
								{sLocalID =sValue; lRecordID =Long.parseLong(sLocalID);} //We have the record ID from the PC side (just an update)
							else
								{sLocalID =sValue; } //Save the sLocalId for temp stuff
						}
						else
						{
							//Save off the field info
							if ((sFieldInfo =hashHeader.get(sField))!=null)
							{
								// The FieldInfo object from the header map is stored itself, so
								// its m_sData is overwritten in place and a repeated field appears
								// twice in the list with the last value.
								sFieldInfo.m_sData =sValue;
								listFieldInfo.add(sFieldInfo);
							}								
						}
					}
				}
				
				//If we were in a command then see if it was valid
				if (bIsInCmd==true)
				{
					// An add or change runs only when at least one known field was given, while a
					// delete needs none. If neither holds, bIsInCmd stays true and the command
					// carries over to the next line.
					if (listFieldInfo!=null && listFieldInfo.size()>0)
						bExecCommand =true;
					else if (bIsDelete==true)
						bExecCommand =true;
				}
				
				//Not logged in, so stop processing
				if (bExecCommand==true && bLoggedIn==false)
					break;
				
				if (bExecCommand==true && bLoggedIn==true)
				{
					try
					{
						if (bIsAdd==true || bIsChange==true)
						{
							switch (iRecordType)
							{
								case 'H':	
									m_bStageCompleteUpdateH=true; 
									// The first argument picks the display stage by type (1
									// contact, 2 calendar, 3 to-do, 4 memo, 5 history), and the
									// second is the percentage given at login.
									updateDisplay(5,m_iStagePercent);
									// Each update method gets the parsed ID (0 for an add) and
									// returns the record ID, which is then written to the reply
									// for adds.
									lRecordID =m_cPPPSync.updateHistory(lRecordID,null,null,listFieldInfo);
									break;
								case 'M': 			
									m_bStageCompleteUpdateM=true; 
									updateDisplay(4,m_iStagePercent);
									lRecordID =m_cPPPSync.updateMemo(lRecordID,null, null,listFieldInfo);
									break;
								case 'T':  
									m_bStageCompleteUpdateT=true; 
									updateDisplay(3,m_iStagePercent);
									lRecordID =m_cPPPSync.updateToDo(lRecordID,null, null,listFieldInfo);
									break;
								case 'A': 	
									m_bStageCompleteUpdateA=true; 
									updateDisplay(1,m_iStagePercent);
									lRecordID =m_cPPPSync.updateContact(lRecordID,null,null,listFieldInfo);
									iContactChangesFromCloud++;
									break;
	
								case 'D':		
									m_bStageCompleteUpdateD=true; 
									updateDisplay(2,m_iStagePercent);
									lRecordID =m_cPPPSync.updateEvent(lRecordID,null,null,listFieldInfo);
									
									//If we got a temp ID from the desktop then we want to make sure we write out the link for it
									if (sLocalID!=null)
									{
										if (sLocalID.startsWith("temp"))
											m_cPPPSync.addTempMapping(sLocalID, lRecordID);
									}
									
									iCalendarChangesFromCloud++;
									break;
							}
						}
						else if (bIsDelete==true)
						{
							switch (iRecordType)
							{
								case 'H':	
									updateDisplay(5,0);
									m_cPPPSync.deleteHistory(lRecordID,null);
									break;
								case 'M': 			
									updateDisplay(4,0);
									m_cPPPSync.deleteMemo(lRecordID,null);
									break;
								case 'T':  
									updateDisplay(3,0);
									m_cPPPSync.deleteToDo(lRecordID,null);
									break;
								case 'A': 
									updateDisplay(1,0);
									m_cPPPSync.deleteContact(lRecordID,null);
									iContactChangesFromCloud++;
									break;
								case 'D':		
									updateDisplay(2,0);
									m_cPPPSync.deleteEvent(lRecordID,null);
									iCalendarChangesFromCloud++;
									break;
							}
						}
					}
					catch (Exception e)
					{
						// A failed add or change is logged and marked with -1, so an add reports
						// "FAIL" instead of an ID. A failed delete is only logged, and the loop
						// goes on with the next line.
						if (bIsAdd==true || bIsChange==true)
						{
							Log.e("WifiSync","WARNING!! updateRecord() failed for type " + (char)iRecordType, e);
							lRecordID =-1;
						}
						else if (bIsDelete==true)
							Log.d("WifiSync","WARNING!! deleteRecord() failed for type " + (char)iRecordType);
					}
											
					//Write out the result
					if (bIsAdd==true)
					{
						// Lines for adds are joined with "\n" and none follow the last one, so
						// later lines always start with a separator.
						if (cbResult.size()>0) cbResult.write("\n".getBytes());											
						if (lRecordID!=-1) //All is good
							cbResult.write((new String(sLocalID+"\t"+lRecordID)).getBytes());
						else
							cbResult.write((new String(sLocalID+"\tFAIL")).getBytes());						
					}
					
					//Reset defaults
					if (listFieldInfo!=null)
						listFieldInfo.clear();

					// Clearing the command state here keeps one record's UID, type or fields from
					// leaking into the next line.
					sLocalID 					=null;
					iRecordType  				=0;
					bIsInCmd  					=false;
					bIsAdd  					=false;
					bIsChange  					=false;
					bIsDelete  					=false;
					lRecordID 					=0;
					listFieldInfo 				=null;
				}
				
				++iLine;
			}	

			// The body is the list of add results followed by "OK", for example "temp12\t57\nOK",
			// or just "OK" when there were no adds.
			if (bLoggedIn==true)
			{
				if (cbResult.size()>0) cbResult.write("\n".getBytes());
				cbResult.write("OK".getBytes());
				sClxCommandResponse.m_iResponseCode 	=HttpURLConnection.HTTP_OK;
				sClxCommandResponse.m_cbPost 			=cbResult.toByteArray();
			}
			else
			{
				sClxCommandResponse.m_iResponseCode 	=HttpURLConnection.HTTP_UNAUTHORIZED;
				sClxCommandResponse.m_cbPost 			=new String("FAIL\nInvalid Device ID\nUniqueDeviceID="+DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
				Log.d("WifiSync","onClxUpdate() - Invalid password");
			}
		}
		catch (Exception e)
		{
			Log.e("WifiSync","onClxUpdate()",e);
			// Any parse error or unexpected exception turns the whole reply into a 500 whose body
			// is the exception text.
			sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_INTERNAL_ERROR;
			sClxCommandResponse.m_cbPost 		=(e.toString()).getBytes();
		}
		
		App.DB.endTransaction();
		// Runs after every update request, even one that failed or was refused.
		m_cPPPSync.updateChangedLinkedContactIds();
		return sClxCommandResponse;
	}
		
	/**
	 * Returns the whole log text when PASSWORD matches, and clears the log afterwards when
	 * CLEARLOG is "1".
	 */
	protected ClxCommandResponse onClxGetLog(HttpCommand sClxCommand)
	{
		ClxCommandResponse			sClxCommandResponse		=new ClxCommandResponse();
		Hashtable<String, String> 	hashParameters 			=null;
		String						sValue 					=null;
		String						sPassword				=null;
		boolean						bClearLog				=false;
		
		String sCommands =sClxCommand.getPostAsString();
		if ((hashParameters =parseParameters(sCommands))!=null)
		{
			sValue 		=translateToHH(hashParameters.get("CLEARLOG"));
			sPassword 	=translateToHH(hashParameters.get("PASSWORD"));
		}
		
		// A missing PASSWORD gives null here, which never matches, so the reply is 401.
		if (m_sPassword.equalsIgnoreCase(sPassword))
		{
			//If they want to clear the log once read.
			if (sValue!=null)
				bClearLog =(sValue.equalsIgnoreCase("1"))		?true:false;
			
			sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_OK;
			sClxCommandResponse.m_cbPost 		=Log.logToString().getBytes();
		}
		else
		{
			sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_UNAUTHORIZED;
			sClxCommandResponse.m_cbPost 		=new String("FAIL\nInvalid Device ID\nUniqueDeviceID="+DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
			Log.d("WifiSync","onClxGetLog() - Invalid password");
		}
		
		//Clear the log?
		if (bClearLog || sClxCommandResponse.m_cbPost.length>200000)
			Log.clear();
		
		return sClxCommandResponse;
	}
	
	/**
	 * Does not check the password and always answers 200 "OK". It sets m_bPCCanceled from
	 * CANCELED, where only "1" (any case) counts as cancelled and a missing value counts as not
	 * cancelled.
	 */
	protected ClxCommandResponse onClxLogoff(HttpCommand sClxCommand)
	{
		ClxCommandResponse	sClxCommandResponse =new ClxCommandResponse();		
		Hashtable<String, String> 	hashParameters =null;
		String 						sValue  =null;
		
		String sCommands =sClxCommand.getPostAsString();
		if ((hashParameters =parseParameters(sCommands))!=null)			
			sValue  =translateToHH(hashParameters.get("CANCELED"));
		
		if (sValue!=null && sValue.equalsIgnoreCase("1")==true)
		{
			m_bPCCanceled =true;
			Log.d("WifiSync","PC Side canceled");
		}
		else
			m_bPCCanceled =false;
		
		// Saving user labels and contact links is skipped when no PPPSync instance exists.
		if (m_cPPPSync!=null)
		{
			m_cPPPSync.updateUserLabels();
	    	PPPSync.updateContactLinks(m_cPPPSync.m_listLinkInfo);
		}
		
		setWifiIPInfo(getWifiSSID(m_cContext),getIPAddress(m_cContext));

		sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_OK;
		sClxCommandResponse.m_cbPost 		=(new String("OK")).getBytes();
		
		// Saved only at logoff, so a sync that never logs off leaves this time unchanged.
		App.setPrefLong(m_cContext,"lastSyncWifi",System.currentTimeMillis());
		
		return sClxCommandResponse;	
	}
	
	/**
	 * CONDUIT names the record types to count and CATEGORIES lists categories to leave out as
	 * type-name pairs. For example, CONDUIT "ad" with CATEGORIES "A-Work,D-Home" gives
	 * "Contacts=n\nCalendar=m", where Work contacts and Home events are not counted.
	 */
	protected ClxCommandResponse onClxCount(HttpCommand sClxCommand)
	{
		ClxCommandResponse			sClxCommandResponse		=new ClxCommandResponse();		
		ArrayList<String> 			listCategoriesA 		=new ArrayList<String>();
		ArrayList<String> 			listCategoriesD 		=new ArrayList<String>();
		ArrayList<String> 			listCategoriesT 		=new ArrayList<String>();
		ArrayList<String> 			listCategoriesM 		=new ArrayList<String>();
		ArrayList<String> 			listCategoriesH 		=new ArrayList<String>();
		
		String 						sValues[] 	  			=null;
		String 						sConduits 				=null;
		long 						lCount					=0;
		String 						sResult 				="";
		String 						sCategories 			=null;
		String 						sPassword  				=null;
		
		// Stage 7 is shown with 0 percent before the password is checked, so it appears even for a
		// refused request.
		updateDisplay(7,0);
		
		Hashtable<String, String> hashParameters =null;
		
		String sCommands =sClxCommand.getPostAsString();
		if ((hashParameters =parseParameters(sCommands))!=null)
		{
			sConduits  		=translateToHH(hashParameters.get("CONDUIT"));
			sCategories  	=translateToHH(hashParameters.get("CATEGORIES"));
			sPassword 		=translateToHH(hashParameters.get("PASSWORD"));
		}
		
		if (m_sPassword.equalsIgnoreCase(sPassword))
		{
			if (sCategories!=null && sCategories.length()>0)
			{
				//Read in the category name values
				sValues 		  	=sCategories.split(",");
				for (String _sValue : sValues)
				{
					//Split the category type and the name
					String	chCategoryType=null;
					String 	chCategoryName=null;
					
					// Only the text between the first and second hyphen is kept as the name, so a
					// category name holding '-' is cut short. Entries without a hyphen or with an
					// unknown type letter are skipped.
					String sValuePair[] =_sValue.split("-");
					if (sValuePair!=null && sValuePair.length>=2)
					{
						chCategoryType 	=sValuePair[0];
						chCategoryName 	=sValuePair[1];

						if (chCategoryType.equalsIgnoreCase("A"))
							listCategoriesA.add(chCategoryName);
						else if (chCategoryType.equalsIgnoreCase("D"))
							listCategoriesD.add(chCategoryName);
						else if (chCategoryType.equalsIgnoreCase("T"))
							listCategoriesT.add(chCategoryName);
						else if (chCategoryType.equalsIgnoreCase("M"))
							listCategoriesM.add(chCategoryName);
						else if (chCategoryType.equalsIgnoreCase("H"))
							listCategoriesH.add(chCategoryName);
					}
				}	
			}

			if (sConduits!=null)
				sConduits =sConduits.toUpperCase();

			// Each letter is found anywhere in the upper-cased string, so order and separators do
			// not matter. The output order is fixed as contacts, calendar, to-do, memo, history,
			// and no CONDUIT gives an empty 200 body.
			if (sConduits!=null && sConduits.indexOf("A")>=0)
			{
				lCount =App.DB.getRecordCountForExcludedCategories("contacts", listCategoriesA);
				sResult ="Contacts="+lCount;
			}
			
			if (sConduits!=null && sConduits.indexOf("D")>=0)
			{
				lCount =App.DB.getRecordCountForExcludedCategories("calendar", listCategoriesD);
				if (sResult.length()>0) sResult +="\n";
				sResult +="Calendar="+lCount;
			}
			
			if (sConduits!=null && sConduits.indexOf("T")>=0)
			{
				lCount =App.DB.getRecordCountForExcludedCategories("tasks", listCategoriesT);
				if (sResult.length()>0) sResult +="\n";
				sResult +="Todo="+lCount;
			}
			
			if (sConduits!=null && sConduits.indexOf("M")>=0)
			{
				lCount =App.DB.getRecordCountForExcludedCategories("memos", listCategoriesM);
				if (sResult.length()>0) sResult +="\n";
				sResult +="Memo="+lCount;
			}

			if (sConduits!=null && sConduits.indexOf("H")>=0)
			{
				lCount =App.DB.getRecordCountForExcludedCategories("history", listCategoriesH);
				if (sResult.length()>0) sResult +="\n";
				sResult +="History="+lCount;
			}
			sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_OK;
		}
		else
		{
			sClxCommandResponse.m_iResponseCode =HttpURLConnection.HTTP_UNAUTHORIZED;
			sResult =new String("FAIL\nInvalid Device ID\nUniqueDeviceID="+DejaLink.getUniqueDeviceID(m_cContext));
			Log.d("WifiSync","onClxCount() - Invalid password");
		}
		
		sClxCommandResponse.m_cbPost =sResult.getBytes();

		return sClxCommandResponse;
	}
}
