/*
 * When an option dialog closes without being cancelled, this copies the chosen option's label and
 * object onto the activity's pending button, then clears that reference so later dismissals leave
 * the button unchanged.
 */
package com.zaldanix.clusbsync.activities.contacts;

import android.content.DialogInterface;

import com.zaldanix.clusbsync.dialogs.GenericOptionList;

class ContactEditActivityDismissListener implements DialogInterface.OnDismissListener
{
	final ContactEditActivity activity;

	ContactEditActivityDismissListener(final ContactEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The cast works only if this listener is attached to GenericOptionList dialogs; any other
		// dialog type throws ClassCastException.
		GenericOptionList oDialog = (GenericOptionList)dialog;
		if(!oDialog.m_bCanceled && this.activity.m_cButtonLabel != null && oDialog.m_oResult != null)
		{
			GenericOptionList.GenericOption oResult = (GenericOptionList.GenericOption)oDialog.m_oResult;
			this.activity.m_cButtonLabel.setText(oResult.m_sLabel);
			this.activity.m_cButtonLabel.setTag(oResult);
			this.activity.m_cButtonLabel = null;
		}
	}
}
