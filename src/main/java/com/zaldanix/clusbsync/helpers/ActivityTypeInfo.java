/*
 * Carries a subject with and without its type prefix, the prefix format, the matched type record
 * and an emoji, as filled by ActivityTypeHelper.getActivityTypeInfo.
 */
package com.zaldanix.clusbsync.helpers;

public class ActivityTypeInfo
{
    public String SubjectNoType = null;
    public String SubjectWithType = null;
    public ActivityTypeHelper.FormatType Type = ActivityTypeHelper.FormatType.None;
    public ActivityTypeData TypeData = null;
    public String Emoji = null;

    public ActivityTypeInfo(String sSubjectNoType, String sSubjectWithType, ActivityTypeHelper.FormatType ttType)
    {
        SubjectNoType = sSubjectNoType;
        SubjectWithType = sSubjectWithType;
        Type = ttType;
    }

    public ActivityTypeInfo()
    {
    }
}
