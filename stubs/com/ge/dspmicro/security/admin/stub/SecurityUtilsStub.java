/*
 * Stand-in for the platform's secure configuration store, which no registry serves. It gives no
 * real secrecy: an "encrypted" property only holds its plain value in a marked, reversible form
 * (MARK followed by the value in Base64), kept in the configuration through ConfigurationAdmin.
 */
package com.ge.dspmicro.security.admin.stub;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

@Component(provide = ISecurityUtils.class)
public class SecurityUtilsStub implements ISecurityUtils {

	static final String MARK = "{stub-encrypted}";

	private ConfigurationAdmin configurationAdmin;

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configurationAdmin = configAdmin;
	}

	@Override
	public char[] getDecryptedConfigProperty(String pid, String key) throws IOException {
		Dictionary<String, Object> properties = configurationAdmin.getConfiguration(pid, null).getProperties();
		Object value = properties == null ? null : properties.get(key);
		if (!(value instanceof String) || !((String) value).startsWith(MARK)) {
			return null;
		}
		byte[] plain = Base64.getDecoder().decode(((String) value).substring(MARK.length()));
		return new String(plain, StandardCharsets.UTF_8).toCharArray();
	}

	@Override
	public void encryptConfigProperty(String pid, String key) {
		try {
			Configuration config = configurationAdmin.getConfiguration(pid, null);
			Dictionary<String, Object> properties = config.getProperties();
			if (properties != null && encryptConfigPropertyWithStatus(properties, pid, key)) {
				config.update(properties);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
		Hashtable<String, Object> copy = new Hashtable<String, Object>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			copy.put(key, properties.get(key));
		}
		return copy;
	}

	@Override
	public boolean encryptConfigPropertyWithStatus(Dictionary<String, Object> properties, String pid, String key) {
		Object value = properties.get(key);
		if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).startsWith(MARK)) {
			return false;
		}
		properties.put(key, MARK + Base64.getEncoder().encodeToString(((String) value).getBytes(StandardCharsets.UTF_8)));
		return true;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configurationAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
