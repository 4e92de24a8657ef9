/*
 * Builds a checked store-and-forward settings object from an OSGi-style property dictionary. The
 * constructor reads most values through a bnd Configurable proxy of StoreForwardImpl.Configuration
 * and passes each one to a private set* helper, which returns either the input or the field's
 * current value. A missing or empty service pid or name throws StoreForwardException, while bad
 * numeric values fall back to their defaults with a logged message. Call order matters:
 * dbSizeLimitMB is settled before dbWriteResumeLimitMB, which is checked against it and falls back
 * to it.
 */
package com.ge.dspmicro.storeforward.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Validate configuration parameters
 * 
 */
public class StoreForwardConfig {

	/**
	 * Shared by every instance. Message texts are looked up by key, and the rejected value and the
	 * fallback value are passed along as arguments.
	 */
	private static StoreForwardResources _resources = StoreForwardResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(StoreForwardConfig.class);

	/**
	 * Dictionary keys. The constructor reads name, encryption, encryption password and compression
	 * directly by key; the numeric settings come through the Configurable proxy.
	 */
	public static final String STOREFORWARD_NAME = "com.ge.dspmicro.storeforward.name";
	public static final String STOREFORWARD_DESCRIPTION = "com.ge.dspmicro.storeforward.description";
	public static final String STOREFORWARD_FORWARD_INTERVAL = "com.ge.dspmicro.storeforward.forwardInterval";
	public static final String STOREFORWARD_DBSIZE_LIMIT_MB = "com.ge.dspmicro.storeforward.dbSizeLimitMB";
	public static final String STOREFORWARD_DATABASE_PASSWORD = "com.ge.dspmicro.storeforward.databasePassword";
	public static final String STOREFORWARD_DATABASE_ENCRYPTION = "com.ge.dspmicro.storeforward.databaseEncryption";
	public static final String STOREFORWARD_ENCRYPTION_PASSWORD = "com.ge.dspmicro.storeforward.encryptionPassword";
	public static final String STOREFORWARD_DATABASE_COMPRESSION = "com.ge.dspmicro.storeforward.databaseCompression";
	public static final String STOREFORWARD_COMPACT_INTERVAL_SEC = "com.ge.dspmicro.storeforward.compactIntervalSec";
	public static final String STOREFORWARD_COMPACT_LIMIT_MB = "com.ge.dspmicro.storeforward.dbSizeLimitMBCompact";
	public static final String STOREFORWARD_DB_WRITE_RESUME_LIMIT_MB = "com.ge.dspmicro.storeforward.dbWriteResumeLimitMB";
	public static final String STOREFORWARD_PURGE_ON_FULL_PERCENTAGE = "com.ge.dspmicro.storeforward.purgeOnFullPercentage";
	public static final String STOREFORWARD_MAX_RETRY_LIMIT = "com.ge.dspmicro.storeforward.maxRetryLimit";
	public static final String STOREFORWARD_PERSISTENCE_TYPE = "com.ge.dspmicro.storeforward.persistenceType";

	private String storeforwardServiceId;
	private String name;
	private String description;
	/**
	 * These initial values act as defaults. Initializers run before the constructor body, so each
	 * set* helper that returns the field's own value on bad input returns this initial value.
	 */
	private int forwardInterval = 10;
	/**
	 * -1 is accepted as a valid setting here, along with any positive size.
	 */
	private long dbSizeLimitMB = -1;
	private long dbSizeLimitMBCompact = 1;
	private long compactIntervalSec = 60; // compact interval in seconds.
											// default 1 min
	private long dbWriteResumeLimitMB = -1;
	private int purgeOnFullPercentage = 0; // percent of data to purge
	/**
	 * An input maxRetryLimit of -1 maps to this value.
	 */
	private int maxRetryLimit = Integer.MAX_VALUE;
	private String databasePassword;
	private boolean databaseEncryption = false;
	private String encryptionPassword;
	private boolean databaseCompression = false;

	private PersistenceType persistenceType = PersistenceType.getDefault();

	public StoreForwardConfig(Dictionary<?, ?> configProperties) {
		// Methods on the returned proxy read and convert values from configProperties when they
		// are called.
		StoreForwardImpl.Configuration config = Configurable
				.createConfigurable(StoreForwardImpl.Configuration.class, configProperties);

		storeforwardServiceId = setStoreforwardServiceId(configProperties);
		name = setName(configProperties);
		description = config.description();
		forwardInterval = setForwardInterval(config.forwardInterval());
		dbSizeLimitMB = setDbSizeLimitMB(config.dbSizeLimitMB());
		dbSizeLimitMBCompact = setDbSizeLimitMBCompact(config.dbSizeLimitMBCompact());
		compactIntervalSec = setCompactIntervalSec(config.compactIntervalSec());
		purgeOnFullPercentage = setPurgeOnFullPercentage(config.purgeOnFullPercentage());
		dbWriteResumeLimitMB = setDbWriteResumeLimitMB(config.dbWriteResumeLimitMB());
		maxRetryLimit = setMaxRetryLimit(config.maxRetryLimit());

		persistenceType = setPersistenceType(config);

		// The null check keeps an absent key from unboxing null into the boolean parameter, which
		// would throw NullPointerException. A value that is not a Boolean fails the cast.
		if (configProperties.get(STOREFORWARD_DATABASE_ENCRYPTION) != null) {
			setDatabaseEncryption((Boolean) configProperties.get(STOREFORWARD_DATABASE_ENCRYPTION));
		}
		// This runs unconditionally, so an absent key leaves encryptionPassword null.
		setEncryptionPassword((String) configProperties.get(STOREFORWARD_ENCRYPTION_PASSWORD));
		if (configProperties.get(STOREFORWARD_DATABASE_COMPRESSION) != null) {
			setDatabaseCompression((Boolean) configProperties.get(STOREFORWARD_DATABASE_COMPRESSION));
		}
		// The guard skips building the long toString text when debug logging is off.
		if (_logger.isDebugEnabled()) {
			_logger.debug(toString());
		}

	}

	@Override
	public String toString() {
		// Both passwords are left out of this text, so it can be logged.
		return "StoreForward Config: \n\t" + " storeforwardServiceId=" + storeforwardServiceId + "\n\t name="
				+ name + "\n\t description=" + description + "\n\t dbSizeLimitMB=" + dbSizeLimitMB
				+ "\n\t dbSizeLimitMBCompact=" + dbSizeLimitMBCompact + "\n\t compactIntervalSec="
				+ compactIntervalSec + "\n\t maxRetryLimit=" + maxRetryLimit + "\n\t dbWriteResumeLimitMB="
				+ dbWriteResumeLimitMB + "\n\t purgeOnFullPercentage=" + purgeOnFullPercentage + "\n\t forwardInterval="
				+ forwardInterval + "\n\t databaseEncryption=" + databaseEncryption + "\n\t dbCompression="
				+ databaseCompression + "\n\t persistenceType=" + persistenceType.toString();
	}

	private String setStoreforwardServiceId(Dictionary<?, ?> props) {
		// Construction aborts here unless the dictionary carries a non-empty String under
		// service.pid.
		String value = (String) props.get("service.pid");
		if ((value == null) || (value.length() == 0)) {
			String msg = _resources.getString("StoreForwardProperties.service.pid.not.found");
			_logger.error(msg);
			throw new StoreForwardException(msg);
		}
		return value;
	}

	public String getStoreforwardServiceId() {
		return storeforwardServiceId;
	}

	private String setName(Dictionary<?, ?> props) {
		String value = (String) props.get(STOREFORWARD_NAME);
		// A null or empty name throws instead of falling back, unlike the numeric settings.
		if ((value == null) || (value.isEmpty())) {
			String msg = _resources.getString("StoreForwardProperties.name.invalid");
			_logger.error(msg);
			throw new StoreForwardException(msg);
		}
		return value;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getForwardInterval() {
		return forwardInterval;
	}

	public long getDbSizeLimitMB() {
		return dbSizeLimitMB;
	}

	public long getDbWriteResumeLimitMB() {
		return dbWriteResumeLimitMB;
	}

	public long getDbSizeLimitMBCompact() {
		return dbSizeLimitMBCompact;
	}

	public long getCompactIntervalSec() {
		return compactIntervalSec;
	}

	public int getPurgeOnFullPercentage() {
		return purgeOnFullPercentage;
	}

	public long getMaxRetryLimit() {
		return maxRetryLimit;
	}

	public PersistenceType getPersistenceType() {
		return persistenceType;
	}

	// Will not throw exception. Will default if invalid or not present.
	private PersistenceType setPersistenceType(StoreForwardImpl.Configuration config) {
		// Any exception from the proxy call, for example a value it cannot convert, is logged at
		// info level and replaced by PersistenceType.getDefault().
		try {
			return config.persistenceType();
		} catch (Exception e) {
			_logger.info(_resources.getString("StoreForwardProperties.persistenceType.invalid", PersistenceType.getDefault()));
			return PersistenceType.getDefault();
		}
	}

	// Default to old forwardInterval
	private int setForwardInterval(int interval) {
		// Zero and negative intervals are rejected. For example, 0 logs an error and keeps the
		// initial 10.
		if (interval < 1) {
			String msg = _resources.getString("StoreForwardProperties.forwardInterval.invalid", forwardInterval);
			_logger.error(msg);
			return forwardInterval;
		} else
			return interval;
	}

	// If invalid, Default to old value
	private long setDbSizeLimitMB(long limit) {
		// Accepts -1 or any positive value. 0 and anything below -1 are rejected: -5 logs and
		// returns the current dbSizeLimitMB, initially -1.
		if ((limit >= -1) && (limit != 0)) {
			return limit;
		} else {
			String msg = _resources.getString("StoreForwardProperties.dbsizeLimit.invalid", limit, dbSizeLimitMB);
			_logger.info(msg);
			return dbSizeLimitMB;
		}
	}

	// If invalid, Default to old value
	private long setDbWriteResumeLimitMB(long limit) {
		// With dbSizeLimitMB = 100: 50 returns 50, 200 or 0 logs and returns 100, and -1 returns
		// 100 without logging. With dbSizeLimitMB = -1, any positive input exceeds it and falls
		// back to -1.
		if ((limit < -1) || (limit == 0) || (limit > dbSizeLimitMB)) {
			String msg = _resources.getString("StoreForwardProperties.dbWriteResumeLimitMB.invalid", limit,
					dbSizeLimitMB);
			_logger.info(msg);
			return dbSizeLimitMB; // set to configured max db size
		} else {
			if (limit == -1)
				return dbSizeLimitMB;
			return limit;
		}
	}

	// If invalid, Default to old value
	private long setDbSizeLimitMBCompact(long limit) {
		// Only 1 through 4 are accepted. For example, 5 or 0 logs and keeps the initial 1.
		if ((limit <= 0) || (limit > 4)) {
			String msg = _resources.getString("StoreForwardProperties.dbsizeLimitCompact.invalid", limit,
					dbSizeLimitMBCompact);
			_logger.info(msg);
			return dbSizeLimitMBCompact;
		} else {
			return limit;
		}
	}

	// Default to compactIntervalSec
	private long setCompactIntervalSec(long compactInterval) {
		// Intervals under 30 seconds are rejected. For example, 10 logs and keeps the initial 60.
		if (compactInterval < 30) {
			String msg = _resources.getString("StoreForwardProperties.compactInterval.invalid", compactInterval,
					compactIntervalSec);
			_logger.info(msg);
			return compactIntervalSec;
		} else
			return compactInterval;
	}

	// Default to purgeOnFullPercentage
	private int setPurgeOnFullPercentage(int percentage) {
		// 0 through 100 inclusive are accepted. For example, 150 logs and keeps the initial 0.
		if (percentage < 0 || percentage > 100) {
			String msg = _resources.getString("StoreForwardProperties.purgeOnFullPercentage.invalid", percentage,
					purgeOnFullPercentage);
			_logger.info(msg);
			return purgeOnFullPercentage;
		} else {
			return percentage;
		}
	}

	// Default to maxRetryLimit
	private int setMaxRetryLimit(int limit) {
		// Values below -1 log and fall back. -1 falls back silently to the initial
		// Integer.MAX_VALUE, and 0 or any positive value is kept as given.
		if (limit < -1) {
			String msg = _resources.getString("StoreForwardProperties.maxRetryLimit.invalid", limit, maxRetryLimit);
			_logger.info(msg);
			return maxRetryLimit;
		}
		if (limit == -1) {
			return maxRetryLimit;
		} else
			return limit;
	}

	public String getDatabasePassword() {
		return databasePassword;
	}

	/**
	 * The constructor never reads databasePassword from configProperties, so it stays null unless
	 * this setter is called. Values passed through these public setters are not validated.
	 */
	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	public boolean isDatabaseEncryption() {
		return databaseEncryption;
	}

	/**
	 * The constructor calls this only when the encryption key is present. Later calls overwrite
	 * the flag without any checks.
	 */
	public void setDatabaseEncryption(boolean databaseEncryption) {
		this.databaseEncryption = databaseEncryption;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public boolean isDatabaseCompression() {
		return databaseCompression;
	}

	public void setDatabaseCompression(boolean databaseCompression) {
		this.databaseCompression = databaseCompression;
	}

}
