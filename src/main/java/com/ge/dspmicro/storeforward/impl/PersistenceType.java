/*
 * Storage backend choices; TAPE is the default.
 */
package com.ge.dspmicro.storeforward.impl;

public enum PersistenceType {
	H2_FILE,
	TAPE;

	public static PersistenceType getDefault() {
		return TAPE;
	}
}
