package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.util.List;

/**
 * Stores data on the device and forwards it to a callback, oldest first.
 */
public interface IStoreForward {

	/**
	 * Sets the callback that receives the stored data; null pauses forwarding.
	 */
	void setForwardCallback(IForwardCallback callback);

	/**
	 * Stores an item to be forwarded.
	 */
	void add(IPersistable data);

	/**
	 * @return the oldest item, removed from the store, or null when empty
	 */
	IPersistable poll();

	/**
	 * @return the oldest item, left in the store, or null when empty
	 */
	IPersistable peek();

	/**
	 * @return up to count of the oldest items, left in the store
	 */
	List<IPersistable> peek(int count);

	/**
	 * @return number of stored items
	 */
	int count();

	/**
	 * @return number of items removed, 0 for an unknown id
	 */
	int remove(long persistenceId);

	/**
	 * Removes every stored item.
	 * 
	 * @return number of items removed
	 */
	int removeAll();

	/**
	 * @return the route check of this store
	 */
	IValidateRoute getValidateRoute();
}
