package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public interface IPersistence {

	/**
	 * Resolved once at class load; changing predix.data.dir later has no effect. It falls back to
	 * the working directory and ends with a separator.
	 */
	static final String STOREFORWARD_DIRECTORY = 
			(System.getProperty("predix.data.dir") == null ? 
					System.getProperty("user.dir") : System.getProperty("predix.data.dir"))
			+ File.separator
			+ "appdata" + File.separator + "storeforward" + File.separator;

	public void renamePersistenceFileIfExists(StoreForwardConfig storeforwardConfig);

	/**
	 * 
	 * Starts the database engine and opens a connection, validates the tables, size, etc
	 * 
	 * @throws SQLException
	 */
	public void startPersistence(StoreForwardConfig storeforwardConfig) throws SQLException;

	/**
	 * Closes all connections and shuts down the database
	 * 
	 */
	public void closePersistence();

	/**
	 * This method writes to the database
	 * 
	 * @param obj
	 */
	public long write(IPersistable obj);

	/**
	 * This method returns true if the table is full.
	 * 
	 * @return true/false
	 */
	public boolean isFull();

	/**
	 * This method returns the number of records in the database
	 * 
	 * @return count
	 */
	public int count();

	/**
	 * Reads up to numberOfRowToRead entries from the database
	 */
	public List<IPersistable> read(int numberOfRowToRead);

	/**
	 * remove entry from the database
	 * 
	 * @param payloadId
	 */
	public int remove(long payloadId);

	/**
	 * remove all table entries from the database
	 */
	public int removeAll();

}
