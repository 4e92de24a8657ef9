/*
 * Stand-in: the platform's route check API, which no registry serves.
 */
package com.ge.dspmicro.validateroute.api;

/**
 * Receives each pong of a ping.
 */
public interface IPongNotification {

	void pong(PongMessage pongMessage);
}
