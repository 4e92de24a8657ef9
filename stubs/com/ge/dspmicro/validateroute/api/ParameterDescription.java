/*
 * Stand-in: the platform's route check API, which no registry serves. The store and forward
 * route has no parameters, so nothing of a description is used.
 */
package com.ge.dspmicro.validateroute.api;

/**
 * Describes one parameter of a ping.
 */
public class ParameterDescription {
}
