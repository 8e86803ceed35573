package com.zaldanix.clusbsync;

/**
 * Declares no members, so it holds no state or behavior.
 */
public class ClxAccountService {
}
