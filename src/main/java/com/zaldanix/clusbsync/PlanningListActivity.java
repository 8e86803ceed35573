/*
 * Declares an empty class with no members of its own.
 */
package com.zaldanix.clusbsync;

public class PlanningListActivity
{
}
