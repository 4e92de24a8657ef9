/*
 * Integration tests of the size limits. Stores are filled past a 1 MB limit, and the cleanup pass
 * is expected to refuse writes to a full tape, compact an emptied H2 file, recreate a deleted tape
 * file and purge a share of a full store.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.junit.Test;

/** Each test waits for one cleanup pass, 30 s after activation. */
public class SizeLimitsTest extends StoreForwardTestSupport {

	/**
	 * Writes kilobytes/100 items of 100 KiB each. Random bytes keep compression from shrinking
	 * them, and seeding with kilobytes makes the data repeatable. For 1200, written takes the
	 * values 0, 100, … 1100: 12 items, 1,228,800 bytes.
	 */
	private StoreForwardImpl activateFilled(String persistenceType, int kilobytes) {
		set("persistenceType", persistenceType);
		set("dbSizeLimitMB", 1L);
		set("compactIntervalSec", 30L);
		StoreForwardImpl storeForward = activate();
		Random random = new Random(kilobytes);
		for (int written = 0; written < kilobytes; written += 100) {
			byte[] payload = new byte[100 * 1024];
			random.nextBytes(payload);
			storeForward.add(item(payload, "n" + written));
		}
		return storeForward;
	}

	private File file(String extension) {
		return new File(IPersistence.STOREFORWARD_DIRECTORY + stored.get(StoreForwardConfig.STOREFORWARD_NAME) + extension);
	}

	@Test
	public void cleanupPassFillsCompactsAndRecreatesStores() throws Exception {
		StoreForwardImpl full = activateFilled("TAPE", 1200);

		newConfiguration();
		StoreForwardImpl compacted = activateFilled("H2_FILE", 1200);
		// The rows are gone, but the file is expected to keep its size until the cleanup pass
		// compacts it.
		compacted.removeAll();
		File database = file(".mv.db");
		// H2 writes its file in the background.
		await(5000, () -> database.length() >= 1 << 20);
		long uncompacted = database.length();

		newConfiguration();
		set("compactIntervalSec", 30L);
		StoreForwardImpl recreated = activate();
		File queue = file(".tape");
		// Deletes the tape file under the running store, and the cleanup pass is expected to
		// create it again.
		assertTrue(queue.delete());

		await(45000, () -> full.persistence.isFull() && database.length() < uncompacted / 2 && queue.exists());
		full.add(item("refused"));
		// Still the 12 items written before, because the refused write added nothing.
		assertEquals(12, full.count());
		// A refused write adds no permit, so the forward thread does not spin once the rows are gone.
		Semaphore permits = full.dataSemaphore;
		assertEquals(12, permits.availablePermits());
		List<PongMessage> pongs = new ArrayList<PongMessage>();
		full.ping(full.createPingMessage(new HashMap<String, Object>(), pongs::add));
		// The ping cannot be stored in the full store either, so its first pong is FAILED.
		assertEquals(PongMessage.PongStatus.FAILED, pongs.get(0).getStatus());

		assertTrue(!compacted.persistence.isFull());
		compacted.add(item("accepted"));
		assertEquals(1, compacted.count());
		recreated.add(item("accepted"));
		assertEquals(1, recreated.count());
	}

	@Test
	public void fullStoreLosesItsOldestShareOnPurge() throws Exception {
		set("purgeOnFullPercentage", 50);
		set("forwardInterval", 1);
		StoreForwardImpl storeForward = activateFilled("TAPE", 1000);
		// Ten items are written. The sixth oldest is taken before the purge so that its id can be
		// compared.
		IPersistable sixth = storeForward.peek(6).get(5);
		storeForward.setForwardCallback(new IForwardCallback() {
			@Override
			public ForwardStatus forward(IPersistable data) {
				// FAILED keeps every item, so only the purge can bring the count down from 10 to
				// 5.
				return ForwardStatus.FAILED;
			}

			@Override
			public void forward(IPingMessage pingMessage) {
			}
		});

		await(45000, () -> storeForward.count() == 5);
		assertEquals(sixth.getPersistenceId(), storeForward.peek().getPersistenceId());
	}
}
