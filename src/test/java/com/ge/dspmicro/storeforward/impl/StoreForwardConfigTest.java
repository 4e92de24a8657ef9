/*
 * Checks that activation is refused without a name or service pid, and that out-of-range settings
 * are replaced with fixed values.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreForwardConfigTest extends StoreForwardTestSupport {

	@Test
	public void activationWithoutNameOrPidIsRefused() {
		stored.remove(StoreForwardConfig.STOREFORWARD_NAME);
		assertRefused("StoreForwardProperties.name.invalid");
		set("name", "named");
		// The name is set again first, so that only the missing pid is left to cause the refusal.
		stored.remove("service.pid");
		assertRefused("StoreForwardProperties.service.pid.not.found");
	}

	@Test
	public void invalidSettingsFallBackToTheirDefaults() {
		set("forwardInterval", 0);
		set("dbSizeLimitMB", 0L);
		set("dbSizeLimitMBCompact", 5L);
		set("compactIntervalSec", 29L);
		set("purgeOnFullPercentage", 101);
		set("maxRetryLimit", -2);
		set("persistenceType", "NONE");
		StoreForwardConfig config = new StoreForwardConfig(stored);
		assertEquals(10, config.getForwardInterval());
		assertEquals(-1, config.getDbSizeLimitMB());
		assertEquals(1, config.getDbSizeLimitMBCompact());
		assertEquals(60, config.getCompactIntervalSec());
		assertEquals(0, config.getPurgeOnFullPercentage());
		assertEquals(Integer.MAX_VALUE, config.getMaxRetryLimit());
		// Expected mapping: interval 0 to 10, limit 0 to -1, compact 5 to 1, 29 s to 60, 101% to
		// 0, retry -2 to unlimited, and an unknown type to TAPE.
		assertEquals(PersistenceType.TAPE, config.getPersistenceType());

		set("dbSizeLimitMB", 100L);
		set("dbWriteResumeLimitMB", 150L);
		set("maxRetryLimit", -1);
		set("persistenceType", "H2_FILE");
		config = new StoreForwardConfig(stored);
		// A resume limit of 150, above the size limit of 100, is expected to be lowered to 100.
		assertEquals(100, config.getDbWriteResumeLimitMB());
		assertEquals(Integer.MAX_VALUE, config.getMaxRetryLimit());
		assertEquals(PersistenceType.H2_FILE, config.getPersistenceType());
	}
}
