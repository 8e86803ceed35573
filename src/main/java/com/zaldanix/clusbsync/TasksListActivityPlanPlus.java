/*
 * Declares an empty class with no fields or methods.
 */
package com.zaldanix.clusbsync;

public class TasksListActivityPlanPlus {}
