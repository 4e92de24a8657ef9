/*
 * Stand-in: the platform's security administration API, which no registry serves. Only the
 * members that the store and forward bundle calls. See SecurityUtilsStub for what backs it.
 */
package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

/**
 * Keeps configuration properties, such as passwords, in encrypted form.
 */
public interface ISecurityUtils {

	/**
	 * @return the plain value of an encrypted property of the configuration pid, or null when it
	 *         is absent or not encrypted
	 */
	char[] getDecryptedConfigProperty(String pid, String key) throws Exception;

	/**
	 * Encrypts, in place, the property key of the configuration pid.
	 */
	void encryptConfigProperty(String pid, String key);

	/**
	 * @return a copy of the properties
	 */
	Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

	/**
	 * Encrypts the property key in the given properties of the configuration pid.
	 * 
	 * @return true when the property was encrypted
	 */
	boolean encryptConfigPropertyWithStatus(Dictionary<String, Object> properties, String pid, String key);

	/**
	 * Binds the configuration pid to the bundle at location.
	 */
	void bindConfigurationToBundle(String pid, String location);
}
