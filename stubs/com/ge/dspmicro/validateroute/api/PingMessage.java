/*
 * Stand-in: the platform's route check API, which no registry serves.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.Map;
import java.util.UUID;

/**
 * A ping with a new id, whose pongs go to the notification.
 */
public class PingMessage implements IPingMessage {

	private final UUID pingId = UUID.randomUUID();
	private final IPongNotification pongNotification;

	public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		this.pongNotification = pongNotification;
	}

	@Override
	public UUID getPingId() {
		return pingId;
	}

	@Override
	public void pong(String hop, PongMessage.PongStatus status, String message) {
		pongNotification.pong(new PongMessage(hop, status, message));
	}
}
