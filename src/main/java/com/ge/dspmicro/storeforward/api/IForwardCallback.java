package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

/**
 * Set by the user of IStoreForward to send stored data on to its endpoint.
 */
public interface IForwardCallback {

	/**
	 * Forwards one stored item, oldest first.
	 * 
	 * @param data
	 *            the stored item
	 * @return what the store does with the item
	 */
	ForwardStatus forward(IPersistable data);

	/**
	 * Receives a ping that checks the route past the store.
	 * 
	 * @param pingMessage
	 *            the ping to pass on or to answer with a pong
	 */
	void forward(IPingMessage pingMessage);
}
