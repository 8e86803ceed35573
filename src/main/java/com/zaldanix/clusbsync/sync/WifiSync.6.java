package com.zaldanix.clusbsync.sync;
import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync {
    public static int iCalendarChangesFromCloud=0; // Keeps track of calendar changes coming from the cloud.
    public static int iContactChangesFromCloud=0; // Keeps track of contact changes coming from the cloud.

	protected PPPSync m_cPPPSync=null;
	protected String m_sPassword=null;
	protected Context m_cContext=null;
	
	/**
	 * Sent by the Clx Viewer. Purges the requested conduits, limited to the
	 * given categories when any are listed, and saves the purge settings.
	 * @param cCommand command holding the CONDUIT, CATEGORIES and PASSWORD parameters
	 * @return the response to send back
	 */
	protected ClxCommandResponse onClxPurge(HttpCommand cCommand) {
		ClxCommandResponse cResponse=new ClxCommandResponse();
		StringBuffer sbResult=new StringBuffer();
		Exception ex=null;
		
		String sConduit=null, sPurgeCategories=null, sPassword=null;
		ArrayList<String> aCategoriesA=new ArrayList<String>();
		ArrayList<String> aCategoriesD=new ArrayList<String>();
		ArrayList<String> aCategoriesT=new ArrayList<String>();
		ArrayList<String> aCategoriesM=new ArrayList<String>();
		ArrayList<String> aCategoriesH=new ArrayList<String>();
		ArrayList<String> aCategoriesO=new ArrayList<String>();
        String[] saStrings;
        Hashtable<String, String> htParameters;
		
		try {
			updateDisplay(8, 0);

			htParameters=parseParameters(cCommand.getPostAsString());
	        if(htParameters!=null) {
	        	sConduit=translateToHH(htParameters.get("CONDUIT"));
	        	sPurgeCategories=translateToHH(htParameters.get("CATEGORIES"));
		        sPassword=translateToHH(htParameters.get("PASSWORD"));
		        
		        if(sConduit!=null)
		        	sConduit=sConduit.toUpperCase();
		        else
		        	sConduit="";
	        }

			// Validate password
			if(m_sPassword.equalsIgnoreCase(sPassword)) {
				// Create an array of categories to purge and exclude
				if(sPurgeCategories!=null && sPurgeCategories.length()>0) {
			        saStrings=sPurgeCategories.split(",");
			        for(String sString : saStrings) {
			        	String[] saFields=sString.split("-");
			        	if(saFields!=null && saFields.length>=2) {
			        		String sType=saFields[0];
			        		String sCategory=saFields[1];
			        		
			        		if(sType.equalsIgnoreCase("A")) {
				        		aCategoriesA.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("D")) {
				        		aCategoriesD.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("T")) {
				        		aCategoriesT.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("M")) {
				        		aCategoriesM.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("H")) {
				        		aCategoriesH.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("O")) {
				        		aCategoriesO.add(sCategory);
			        		}
			        	}
			        }
				}
				
				if(sConduit.indexOf("A")>=0) {
					saStrings=null;
					if(aCategoriesA.size()>0)
						saStrings=aCategoriesA.toArray(new String[aCategoriesA.size()]);
			        m_cPPPSync.purgeHH(65, saStrings);
			        ++iContactChangesFromCloud;
				}
				
				if(sConduit.indexOf("D")>=0) {
					saStrings=null;
					if(aCategoriesD.size()>0)
						saStrings=aCategoriesD.toArray(new String[aCategoriesD.size()]);
			        m_cPPPSync.purgeHH(68, saStrings);
			        ++iCalendarChangesFromCloud;
				}
				
				if(sConduit.indexOf("T")>=0) {
					saStrings=null;
					if(aCategoriesT.size()>0)
						saStrings=aCategoriesT.toArray(new String[aCategoriesT.size()]);
			        m_cPPPSync.purgeHH(84, saStrings);
				}
				
				if(sConduit.indexOf("M")>=0) {
					saStrings=null;
					if(aCategoriesM.size()>0)
						saStrings=aCategoriesM.toArray(new String[aCategoriesM.size()]);
			        m_cPPPSync.purgeHH(77, saStrings);
				}
				
				if(sConduit.indexOf("H")>=0) {
					saStrings=null;
					if(aCategoriesH.size()>0)
						saStrings=aCategoriesH.toArray(new String[aCategoriesH.size()]);
			        m_cPPPSync.purgeHH(72, saStrings);
				}
				
				if(sConduit.indexOf("O")>=0) {
					saStrings=null;
					if(aCategoriesO.size()>0)
						saStrings=aCategoriesO.toArray(new String[aCategoriesO.size()]);
			        m_cPPPSync.purgeHH(79, saStrings);
				}
				
				sbResult.append("OK");

				cResponse.m_iResponseCode=200; 
	            cResponse.m_cbPost=sbResult.toString().getBytes();
			} else {
				cResponse.m_iResponseCode=HttpURLConnection.HTTP_UNAUTHORIZED; 
	            cResponse.m_cbPost=(new String("FAIL\nInvalid Device ID\nUniqueDeviceID="+DejaLink.getUniqueDeviceID(m_cContext))).getBytes();
	            Log.d("WifiSync", "onClxPurge() - Invalid password");
			}
	            
            // Save out the purged conduits and the exclude lists
            String sPurge=App.DB.getPrefStr("purge", null);
            if(sPurge==null)
            	sPurge="";
            if(sConduit.length()==1)
            	sPurge+=sConduit;
            else
            	sPurge=sConduit;
            
            App.DB.setPrefStr("purge", sPurge);
            App.DB.setPrefStr("excludedCategoriesA", Utility.ArrayListToString(aCategoriesA, ","));
            App.DB.setPrefStr("excludedCategoriesD", Utility.ArrayListToString(aCategoriesD, ","));
        } catch (Exception e1) {
        	ex=e1;
		}
		
		if(ex!=null) {
            cResponse.m_iResponseCode=HttpURLConnection.HTTP_INTERNAL_ERROR; 
            cResponse.m_cbPost=(new String("FAIL"+ex.toString())).getBytes();
			
            Log.e("WifiSync", "onClxPurge()", ex);
		}
		
		return cResponse;
	}
}
