/*
 * Declares an empty settings class that has no fields or methods.
 */
package com.zaldanix.clusbsync.activities.settings;

public class DejaVoiceOptionsActivity
{
}
