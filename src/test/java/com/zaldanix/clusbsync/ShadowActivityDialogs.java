package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as Android runs them: Activity.showDialog creates the dialog (onCreateDialog,
 * then the dialog's own onCreate) before onPrepareDialog. Robolectric's ShadowActivity calls
 * onPrepareDialog before the dialog's onCreate, so a dialog whose views are made in onCreate is
 * prepared with none.
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity
{
	@RealObject
	private Activity m_activity;

	@Implementation
	@Override
	protected boolean showDialog(int iId, Bundle bundle)
	{
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(iId);
		if (dialog == null)
		{
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, m_activity, "onCreateDialog", ClassParameter.from(int.class, iId), ClassParameter.from(Bundle.class, bundle));
			if (dialog == null)
				return false;
			dialog.create();
			dialogs.put(iId, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, m_activity, "onPrepareDialog", ClassParameter.from(int.class, iId), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, bundle));
		ReflectionHelpers.setField(this, "lastShownDialogId", iId);
		dialog.show();
		return true;
	}
}
