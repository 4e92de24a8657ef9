package com.ge.dspmicro.storeforward.impl.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the store and forward bundle, read from messages.properties beside this class.
 */
public class StoreForwardResources {

	private static final String BUNDLE_NAME = "com.ge.dspmicro.storeforward.impl.util.messages";

	/**
	 * Built when the class loads; a missing messages file makes class initialisation fail.
	 */
	private static final StoreForwardResources INSTANCE = new StoreForwardResources();

	// Loaded with this class's own loader, so the bundle's class loader finds the file inside
	// the OSGi runtime.
	private final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
			StoreForwardResources.class.getClassLoader());

	private StoreForwardResources() {
	}

	public static StoreForwardResources getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the message of the key, with its placeholders filled from args
	 */
	public String getString(String key, Object... args) {
		// MessageFormat treats a single quote as an escape, so a literal apostrophe in a message
		// must be doubled; an unknown key throws MissingResourceException.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
