/*
 * Adds opportunity details to the task view screen. The base class hands parsed opportunity fields
 * to loadOpportunityFields, which keeps them, looks up the five detail text views and fills them
 * in. setVisibilityOpportunityFields then toggles those same views. It reads the view fields set
 * during loading, so loading has to run first.
 */
package com.zaldanix.clusbsync.activities.opportunities;

import android.view.View;
import android.widget.TextView;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.TimeZone;

public class OpportunityViewActivity extends TaskViewActivity {
	private static final String TAG = "OpportunityViewActivity";

	private ClSqlDatabase.OpportunityFields m_opportunityFields = null;
	private TextView m_textOpportunityProbabilty = null;
	private TextView m_textOpportunityTotal = null;
	private TextView m_textOpportunityProcess = null;
	private TextView m_textOpportunityStage = null;
	private TextView m_textOpportunityEstimatedCloseDate = null;

	@Override
	protected void loadOpportunityFields(ClSqlDatabase.OpportunityFields opportunityFields) {
		// The formatter is set to UTC so the estimated close date is printed in UTC rather than in
		// the device time zone.
		ClxSimpleDateFormat simpleDateFormat = ClxSimpleDateFormat.getDateFormat(getContext()); 
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		m_opportunityFields = opportunityFields;
		
		// The views are looked up even when no fields were passed, because
		// setVisibilityOpportunityFields dereferences them regardless.
		m_textOpportunityProbabilty = (TextView)findViewById(R.id.textViewOpportunityProbabilty);
		m_textOpportunityTotal = (TextView)findViewById(R.id.textViewOpportunityTotal);
		m_textOpportunityProcess = (TextView)findViewById(R.id.textViewOpportunityProcess);
		m_textOpportunityStage = (TextView)findViewById(R.id.textViewOpportunityStage);
		m_textOpportunityEstimatedCloseDate = (TextView)findViewById(R.id.textViewOpportunityEstimateCloseDate);
		
		if(m_opportunityFields != null) {
			// Probability is an int turned into text and merged into the localized label through
			// Utility.getString.
			m_textOpportunityProbabilty.setText(Utility.getString(getString(R.string.probability), Integer.toString(m_opportunityFields.Probability)));
			m_textOpportunityTotal.setText(Utility.getString(getString(R.string.product_total), m_opportunityFields.ProductTotalString));
			m_textOpportunityProcess.setText(m_opportunityFields.Process);
			m_textOpportunityStage.setText(m_opportunityFields.Stage);
			m_textOpportunityEstimatedCloseDate.setText(Utility.getString(getString(R.string.estimated_due_date), simpleDateFormat.format(m_opportunityFields.EstimatedCloseDate)));
		}
		
		
	}
	
	@Override
	protected void setVisibilityOpportunityFields(boolean bVisible) {
		// With no opportunity data the section is always hidden, whatever the caller asked for.
		if(m_opportunityFields == null) bVisible = false;
		
		// Each view receives the negated flag along with its own id.
		setVisibility(m_textOpportunityProbabilty, m_textOpportunityProbabilty.getId(), !bVisible);
		setVisibility(m_textOpportunityTotal, m_textOpportunityTotal.getId(), !bVisible);
		setVisibility(m_textOpportunityProcess, m_textOpportunityProcess.getId(), !bVisible);
		setVisibility(m_textOpportunityStage, m_textOpportunityStage.getId(), !bVisible);
		setVisibility(m_textOpportunityEstimatedCloseDate, m_textOpportunityEstimatedCloseDate.getId(), !bVisible);
		// Hiding also collapses the enclosing opportunity layout, so it takes no space.
		if(bVisible == false) findViewById(R.id.LinearLayoutOpportunity).setVisibility(View.GONE);
	}
	
	protected boolean isOpportunities(){return true;}
}
