/*
 * Gives the task edit screen its opportunity-specific behaviour. Parsed opportunity fields are
 * kept after loading and used both to read the stored note and to wrap an edited note into the
 * full note text.
 */
package com.zaldanix.clusbsync.activities.opportunities;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

public class OpportunityEditActivity extends TaskActivity {
	private static final String TAG = "OpportunityEditActivity";

	private ClSqlDatabase.OpportunityFields m_opportunityFields = null;
	
	@Override
	protected void loadOpportunityFields(long lOpportunityID, String sOpportunityLISTS) {
		m_opportunityFields = App.DB.parseOpporuntiyFields(lOpportunityID, sOpportunityLISTS);
	}
	
	@Override
	protected String getOpportunityNote() {
		if(m_opportunityFields != null) return m_opportunityFields.Note;
		return null;
	}

	@Override
	protected String buildOpportunityNote(String sNewNote) {
		if(m_opportunityFields != null) {
			String sOldNote = m_opportunityFields.Note;  
			m_opportunityFields.Note = sNewNote;
			
			sNewNote = m_opportunityFields.getFullNote();
			m_opportunityFields.Note = sOldNote;
		}
		
		return sNewNote;
	}
	
	protected boolean isOpportunity(){return true;}
}
