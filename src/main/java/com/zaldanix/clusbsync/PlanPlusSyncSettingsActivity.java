/*
 * Holds only one public string constant, EXTRA_IS_WIZARD, which can be used as an extra key.
 */
package com.zaldanix.clusbsync;

public class PlanPlusSyncSettingsActivity
{
    public static final String EXTRA_IS_WIZARD = "extraIsWizard";
}
