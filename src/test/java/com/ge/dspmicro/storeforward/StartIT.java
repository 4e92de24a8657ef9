package com.ge.dspmicro.storeforward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the runtime as the README does, from run/config.properties, after the bundles are
 * packaged: the sample factory configuration makes the component satisfied, and a client's
 * request for the service activates it, and its generated password is saved into the
 * configuration file.
 */
public class StartIT {

	@Test
	public void sampleConfigurationActivatesTheServiceOnRequest() throws Exception {
		System.setProperty("felix.config.properties", new File("run/config.properties").toURI().toString());
		Map<String, String> properties = Main.loadConfigProperties();
		// Keeps the Gogo shell from waiting on standard input.
		properties.put("gosh.args", "--nointeractive");
		File store = new File(System.getProperty("predix.data.dir"), "appdata/storeforward/sample.tape");
		// Deleted first, so its appearance later proves activation in this run.
		store.delete();
		Framework framework = new FrameworkFactory().newFramework(properties);
		framework.init();
		// Installs and starts the bundles listed in the properties before the framework starts.
		AutoProcessor.process(properties, framework.getBundleContext());
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = null;
			// Keeps the last match; if the bundle is not installed, bundle stays null and the next
			// line throws.
			for (Bundle installed : context.getBundles()) {
				if ("com.ge.dspmicro.storeforward".equals(installed.getSymbolicName())) {
					bundle = installed;
				}
			}
			assertEquals(Bundle.ACTIVE, bundle.getState());
			assertMetatypeLabelsDefined(bundle);

			String serviceName = "com.ge.dspmicro.storeforward.api.IStoreForward";
			// All references: the test's own class path holds other copies of the api classes.
			ServiceReference<?>[] references = null;
			// Polls for up to 20 s (200 × 100 ms) while SCR registers the service.
			for (int i = 0; i < 200 && references == null; i++) {
				Thread.sleep(100);
				references = context.getAllServiceReferences(serviceName, null);
			}
			assertNotNull("satisfied by the sample configuration", references);
			// Registered but not yet activated: the store file appears only once a client gets the
			// service.
			assertFalse(store.exists());
			context.getService(references[0]);
			assertTrue("activated on request", store.exists());

			// The first activation stores its generated password in the configuration, so SCR
			// activates the component again; a client then gets the new instance.
			Object count = null;
			// Polls for up to 10 s; a null or stale service throws below and the loop tries again.
			for (int i = 0; i < 100 && count == null; i++) {
				Thread.sleep(100);
				references = context.getAllServiceReferences(serviceName, null);
				Object service = references == null ? null : context.getService(references[0]);
				try {
					// Called by reflection: the service's class comes from the bundle's loader, so
					// a cast to the test's IStoreForward would fail.
					count = service.getClass().getMethod("count").invoke(service);
				} catch (Exception e) {
					// still reactivating
				}
			}
			// count is the Integer returned by count(), so 0 is boxed and compared as an object.
			assertEquals(0, count);

			// File Install saves the stored password into the watched copy, so a restart opens the
			// same store.
			String password = "com.ge.dspmicro.storeforward.databasePassword";
			String text = "";
			// Polls for up to 10 s until the watched copy under target/conf holds the password
			// key.
			for (int i = 0; i < 100 && !text.contains(password); i++) {
				Thread.sleep(100);
				text = new String(Files.readAllBytes(Paths.get("target/conf/com.ge.dspmicro.storeforward-sample.config")), StandardCharsets.UTF_8);
			}
			assertTrue(text, text.contains(password));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private static void assertMetatypeLabelsDefined(Bundle bundle) throws Exception {
		Properties labels = new Properties();
		try (InputStream in = bundle.getEntry("OSGI-INF/l10n/bundle.properties").openStream()) {
			labels.load(in);
		}
		String metatype;
		try (Scanner in = new Scanner(bundle.getEntry("OSGI-INF/metatype/com.ge.dspmicro.storeforward.xml").openStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole file.
			metatype = in.useDelimiter("\\A").next();
		}
		// Matches quoted values starting with %; group 1 is the localisation key without the %.
		Matcher label = Pattern.compile("\"%([^\"]+)\"").matcher(metatype);
		int count = 0;
		for (; label.find(); count++) {
			assertTrue(label.group(1), labels.containsKey(label.group(1)));
		}
		// The metatype holds 25 labels; adding or removing one without updating this count fails
		// the test.
		assertEquals(25, count);
	}
}
