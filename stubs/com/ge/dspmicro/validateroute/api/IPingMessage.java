/*
 * Stand-in: the platform's route check API, which no registry serves. Only the members that the
 * store and forward bundle calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.UUID;

/**
 * A ping sent along a route.
 */
public interface IPingMessage {

	UUID getPingId();

	/**
	 * Answers the ping for one hop of the route.
	 */
	void pong(String hop, PongMessage.PongStatus status, String message);
}
