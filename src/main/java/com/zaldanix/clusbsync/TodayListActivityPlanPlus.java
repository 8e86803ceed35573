/*
 * Declares a public class in this package that holds no state and defines no members.
 */
package com.zaldanix.clusbsync;

public class TodayListActivityPlanPlus
{
}
