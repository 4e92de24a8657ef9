/*
 * Stand-in: the platform's route check API, which no registry serves.
 */
package com.ge.dspmicro.validateroute.api;

/**
 * The answer of one hop to a ping.
 */
public class PongMessage {

	public enum PongStatus {
		COMPLETED, FAILED
	}

	private final String hop;
	private final PongStatus status;
	private final String message;

	public PongMessage(String hop, PongStatus status, String message) {
		this.hop = hop;
		this.status = status;
		this.message = message;
	}

	public String getHop() {
		return hop;
	}

	public PongStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
