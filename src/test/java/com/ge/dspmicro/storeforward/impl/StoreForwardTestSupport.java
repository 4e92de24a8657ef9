/*
 * Test base that stands in for SCR and Configuration Admin. Each test starts from a fresh factory
 * configuration held in a Hashtable. activate builds a StoreForwardImpl wired to mocks that read
 * and write that table, and each instance that activated is deactivated after the test. Writes
 * through Configuration.update replace the table, so a later activate sees what an earlier
 * activation saved, such as its encrypted password.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.security.admin.stub.SecurityUtilsStub;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Joins StoreForwardImpl the way SCR does: its references set, activate called with the
 * properties of a factory configuration held by a Configuration Admin double.
 */
public abstract class StoreForwardTestSupport {

	/**
	 * Bundle location returned by the mocked context; tests verify that the configuration is bound
	 * to it.
	 */
	static final String LOCATION = "file:target/storeforward.jar";

	/** Properties of the current configuration as Configuration Admin holds them. */
	Hashtable<String, Object> stored;
	Configuration configuration;
	ConfigurationAdmin configAdmin;
	/**
	 * Each instance that activated without throwing, kept for deactivateAll.
	 */
	final List<StoreForwardImpl> activated = new ArrayList<StoreForwardImpl>();

	/** Starts a new factory configuration; instances activated before keep theirs. */
	@Before
	public void newConfiguration() throws IOException {
		// The lambdas below capture this local table, not the field, so a later newConfiguration
		// leaves earlier instances' mocks on their own table.
		Hashtable<String, Object> stored = new Hashtable<String, Object>();
		this.stored = stored;
		// Class name plus nanoTime gives each configuration, and so each store file, its own name.
		String name = getClass().getSimpleName() + System.nanoTime();
		stored.put("service.pid", "com.ge.dspmicro.storeforward~" + name);
		stored.put(StoreForwardConfig.STOREFORWARD_NAME, name);
		configuration = mock(Configuration.class);
		// Hands out a copy, so a caller's edits change nothing until update is called.
		when(configuration.getProperties()).thenAnswer(i -> new Hashtable<String, Object>(stored));
		doAnswer(i -> {
			Dictionary<String, Object> update = i.getArgument(0);
			// update replaces the whole property set, so keys left out of the update are dropped.
			stored.clear();
			for (Enumeration<String> keys = update.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				stored.put(key, update.get(key));
			}
			return null;
		}).when(configuration).update(any());
		configAdmin = mock(ConfigurationAdmin.class);
		when(configAdmin.getConfiguration(anyString())).thenReturn(configuration);
		// Both lookups, with and without a location, return the same configuration.
		when(configAdmin.getConfiguration(anyString(), isNull())).thenReturn(configuration);
	}

	@After
	public void deactivateAll() {
		for (StoreForwardImpl storeForward : activated) {
			// Skips instances the test already deactivated, whose persistence is then null.
			if (storeForward.persistence != null) {
				storeForward.deactivate(null);
			}
		}
	}

	/** Activates a new instance on the stored configuration, as SCR does. */
	StoreForwardImpl activate() {
		SecurityUtilsStub securityUtils = new SecurityUtilsStub();
		securityUtils.setConfigAdmin(configAdmin);
		StoreForwardImpl storeForward = new StoreForwardImpl();
		storeForward.setSecurityUtils(securityUtils);
		storeForward.setConfigAdmin(configAdmin);
		// Deep stubs let the chained getBundleContext().getBundle().getLocation() call be stubbed
		// in one line.
		ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
		// A snapshot taken now, so later set calls reach only the next activation.
		when(ctx.getProperties()).thenReturn(new Hashtable<String, Object>(stored));
		when(ctx.getBundleContext().getBundle().getLocation()).thenReturn(LOCATION);
		storeForward.activate(ctx);
		// Added only after activate returns, so a refused activation is not cleaned up.
		activated.add(storeForward);
		return storeForward;
	}

	/** Asserts that activation is refused with the message of the key. */
	void assertRefused(String key, Object... args) {
		try {
			activate();
			fail("activation should fail");
		} catch (StoreForwardException e) {
			// The expected text is formatted from the same resource bundle with the same
			// arguments.
			assertEquals(StoreForwardResources.getInstance().getString(key, args), e.getMessage());
		}
	}

	void set(String setting, Object value) {
		// Settings live under the bundle's prefix: set("forwardInterval", 1) stores
		// com.ge.dspmicro.storeforward.forwardInterval = 1.
		stored.put("com.ge.dspmicro.storeforward." + setting, value);
	}

	/** An item whose one property "name" holds its payload. */
	static IPersistable item(String payload) {
		return item(payload.getBytes(StandardCharsets.UTF_8), payload);
	}

	static IPersistable item(byte[] payload, String name) {
		PersistenceObject item = new PersistenceObject();
		item.setTimestamp(System.currentTimeMillis());
		item.setData(new ByteArrayInputStream(payload));
		// Putting the payload text in the name property lets tests match properties against
		// payload.
		item.setProperties(Collections.singletonMap("name", name));
		return item;
	}

	/**
	 * Reads the item's stream to its end, consuming it.
	 */
	static String payload(IPersistable item) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = item.getData();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Checks the condition first, then every 50 ms. With 5000 it gives up after about 100 retries
	 * and throws an AssertionError. An exception from the condition propagates unchanged.
	 */
	static void await(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
