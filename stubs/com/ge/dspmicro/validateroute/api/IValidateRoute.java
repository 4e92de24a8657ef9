/*
 * Stand-in: the platform's route check API, which no registry serves. Only the members that the
 * store and forward bundle calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A route whose hops can be checked with a ping.
 */
public interface IValidateRoute {

	UUID getRouteId();

	String getRouteName();

	/**
	 * Sends the ping along the route; each hop answers with a pong.
	 */
	void ping(IPingMessage pingMessage);

	List<ParameterDescription> getParameterDescriptions();

	IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);
}
