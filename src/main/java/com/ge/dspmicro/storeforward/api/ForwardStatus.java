package com.ge.dspmicro.storeforward.api;

/**
 * Result of forwarding one stored item to the endpoint.
 */
public enum ForwardStatus {
	/** Forwarded; the item is deleted. */
	SUCCESSFUL,
	/** Not forwarded; the item is kept and retried after the forward interval. */
	FAILED,
	/** Not forwarded, but the item is deleted all the same. */
	FAILED_BUT_DELETE
}
