package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * An item kept in the local store until it is forwarded.
 */
public interface IPersistable {

	/**
	 * @return id given by the store when the item was written
	 */
	long getPersistenceId();

	/**
	 * Called by the store when the item is added, so the caller's object holds its id afterwards;
	 * ids continue across a restart.
	 */
	void setPersistenceId(long persistenceId);

	/**
	 * @return time of the item in milliseconds
	 */
	long getTimestamp();

	/**
	 * @return the payload
	 */
	InputStream getData();

	/**
	 * @return properties kept with the payload
	 */
	Map<String, String> getProperties();
}
