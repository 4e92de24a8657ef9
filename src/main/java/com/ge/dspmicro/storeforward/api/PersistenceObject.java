/*
 * Mutable holder that implements IPersistable with plain fields and adds setters for timestamp,
 * payload and properties, which the interface leaves out. Nothing is copied or checked: each
 * getter returns exactly what was last set.
 */
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * Plain implementation of IPersistable.
 */
public class PersistenceObject implements IPersistable {

	/**
	 * Unset fields keep their defaults: 0 for id and timestamp, null for payload and properties.
	 */
	private long persistenceId;
	private long timestamp;
	private InputStream data;
	private Map<String, String> properties;

	@Override
	public long getPersistenceId() {
		return persistenceId;
	}

	@Override
	public void setPersistenceId(long persistenceId) {
		this.persistenceId = persistenceId;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
