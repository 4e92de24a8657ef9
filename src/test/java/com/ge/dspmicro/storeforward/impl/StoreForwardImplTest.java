/*
 * Unit tests of StoreForwardImpl, activated through the support class. They cover queue order and
 * removal, the forward thread with its retries, pause and watchdog restart, ping handling,
 * password generation and encryption, and what deactivation stops and keeps. Background forwarding
 * is observed by polling with await.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.ge.dspmicro.security.admin.stub.SecurityUtilsStub;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class StoreForwardImplTest extends StoreForwardTestSupport {

	/**
	 * Configuration key under which activation keeps the database password, in encrypted form.
	 */
	private static final String DATABASE_PASSWORD = "com.ge.dspmicro.storeforward.databasePassword";

	/**
	 * Synchronized because the forward thread appends while the test thread reads.
	 */
	private final List<Object> forwarded = Collections.synchronizedList(new ArrayList<Object>());
	private final List<Long> forwardTimes = Collections.synchronizedList(new ArrayList<Long>());

	/** Records what it receives; "ok" succeeds, "drop" fails but is deleted, others fail. */
	private final IForwardCallback callback = new IForwardCallback() {
		@Override
		public ForwardStatus forward(IPersistable data) {
			String text;
			try {
				text = payload(data);
			} catch (IOException e) {
				// forward cannot throw a checked exception, so a read failure is rethrown
				// unchecked.
				throw new UncheckedIOException(e);
			}
			forwarded.add(text);
			forwardTimes.add(System.currentTimeMillis());
			return "ok".equals(text) ? ForwardStatus.SUCCESSFUL
					: "drop".equals(text) ? ForwardStatus.FAILED_BUT_DELETE : ForwardStatus.FAILED;
		}

		@Override
		public void forward(IPingMessage pingMessage) {
			forwarded.add(pingMessage);
		}
	};

	@Test
	public void storesAndReadsOldestFirst() throws Exception {
		StoreForwardImpl storeForward = activate();
		IPersistable first = item("first");
		storeForward.add(first);
		storeForward.add(item("second"));
		IPersistable third = item("third");
		storeForward.add(third);

		assertEquals(3, storeForward.count());
		IPersistable head = storeForward.peek();
		assertEquals(first.getPersistenceId(), head.getPersistenceId());
		assertEquals(first.getTimestamp(), head.getTimestamp());
		assertEquals("first", payload(head));
		assertEquals(Collections.singletonMap("name", "first"), head.getProperties());
		List<IPersistable> two = storeForward.peek(2);
		assertEquals(2, two.size());
		assertEquals("second", payload(two.get(1)));

		assertEquals("first", payload(storeForward.poll()));
		// poll already deleted the first item, so removing its id finds nothing.
		assertEquals(0, storeForward.remove(first.getPersistenceId()));
		assertEquals(1, storeForward.remove(third.getPersistenceId()));
		assertEquals(1, storeForward.count());
		assertEquals("second", payload(storeForward.peek()));
		// Reports one because only "second" is left.
		assertEquals(1, storeForward.removeAll());
		assertEquals(0, storeForward.count());
		assertNull(storeForward.poll());
	}

	@Test
	public void forwardsOldestFirstRetriesAndPauses() throws Exception {
		set("forwardInterval", 1);
		set("maxRetryLimit", 1);
		StoreForwardImpl storeForward = activate();
		storeForward.add(item("ok"));
		storeForward.add(item("drop"));
		storeForward.add(item("retry"));
		// Items wait in the store while no callback is set.
		Thread.sleep(300);
		assertTrue("nothing is forwarded without a callback", forwarded.isEmpty());

		storeForward.setForwardCallback(callback);
		await(5000, () -> storeForward.count() == 0);
		// FAILED is retried after forwardInterval, and jettisoned past maxRetryLimit.
		assertEquals(Arrays.asList("ok", "drop", "retry", "retry"), forwarded);
		// The retry comes no sooner than the 1 s interval after the first try.
		assertTrue(forwardTimes.get(3) - forwardTimes.get(2) >= 1000);

		storeForward.setForwardCallback(null);
		storeForward.add(item("ok"));
		// 1.5 s is longer than the interval, so an active forward loop would have sent the item by
		// now.
		Thread.sleep(1500);
		assertEquals(4, forwarded.size());
		assertEquals(1, storeForward.count());
		storeForward.setForwardCallback(callback);
		await(3000, () -> storeForward.count() == 0);
		assertEquals("ok", forwarded.get(4));
	}

	@Test
	public void watchdogRestartsADeadForwardThread() throws Exception {
		StoreForwardImpl storeForward = activate();
		Thread dead = storeForward.forwardThread;
		// stopExecution is reached by reflection on the thread's own class. It ends the forward
		// thread while the store stays active.
		java.lang.reflect.Method stop = dead.getClass().getDeclaredMethod("stopExecution");
		stop.setAccessible(true);
		stop.invoke(dead);
		dead.join(2000);

		// The watchdog is expected to put a new live thread into forwardThread within 12 s.
		await(12000, () -> {
			Thread current = storeForward.forwardThread;
			return current != dead && current.isAlive();
		});
		storeForward.setForwardCallback(callback);
		storeForward.add(item("ok"));
		await(3000, () -> storeForward.count() == 0);
		assertEquals(Arrays.asList("ok"), forwarded);
	}

	@Test
	public void pingPongsEachHopAndItsRowIsNeverForwarded() throws Exception {
		StoreForwardImpl storeForward = activate();
		List<PongMessage> pongs = Collections.synchronizedList(new ArrayList<PongMessage>());
		// With no callback, the ping is stored, so the store hop completes and the forward hop
		// fails. The ping row counts as one stored item.
		storeForward.ping(storeForward.getValidateRoute().createPingMessage(new HashMap<String, Object>(), pongs::add));
		assertEquals("STOREFORWARD_STORE", pongs.get(0).getHop());
		assertEquals(PongMessage.PongStatus.COMPLETED, pongs.get(0).getStatus());
		assertEquals("STOREFORWARD_FORWARD", pongs.get(1).getHop());
		assertEquals(PongMessage.PongStatus.FAILED, pongs.get(1).getStatus());
		assertEquals(1, storeForward.count());

		storeForward.setForwardCallback(callback);
		await(3000, () -> storeForward.count() == 0);
		IPingMessage ping = storeForward.createPingMessage(new HashMap<String, Object>(), pongs::add);
		storeForward.ping(ping);
		await(3000, () -> storeForward.count() == 0);
		// Only the second ping reaches the callback, through forward(IPingMessage). The first
		// ping's row was removed without being forwarded as data.
		assertEquals(Arrays.asList(ping), forwarded);
	}

	@Test
	public void generatesAPasswordStoredEncryptedAndRenamesAStaleStore() throws Exception {
		String name = (String) stored.get(StoreForwardConfig.STOREFORWARD_NAME);
		File directory = new File(IPersistence.STOREFORWARD_DIRECTORY);
		directory.mkdirs();
		// An empty file sits where the new store goes. Activation is expected to rename it aside,
		// which leaves it and the new tape: two files with the name as prefix.
		assertTrue(new File(directory, name + ".tape").createNewFile());

		StoreForwardImpl storeForward = activate();
		String password = storeForward.storeforwardConfig.getDatabasePassword();
		Object kept = stored.get(DATABASE_PASSWORD);
		// The generated password is kept in the configuration only in encrypted form, and the stub
		// decrypts it back.
		assertFalse(password.equals(kept));
		SecurityUtilsStub securityUtils = new SecurityUtilsStub();
		securityUtils.setConfigAdmin(configAdmin);
		assertEquals(password, String.valueOf(securityUtils.getDecryptedConfigProperty((String) stored.get("service.pid"), DATABASE_PASSWORD)));
		assertEquals(2, directory.list((dir, file) -> file.startsWith(name)).length);
		verify(configuration).setBundleLocation(LOCATION);

		storeForward.deactivate(null);
		// A later activation reads the same password back instead of generating another.
		assertEquals(password, activate().storeforwardConfig.getDatabasePassword());
	}

	@Test
	public void usesAConfiguredPasswordAndEncryptsItInPlace() {
		set("databasePassword", "configured");
		assertEquals("configured", activate().storeforwardConfig.getDatabasePassword());
		// The configured clear text is replaced by its encrypted form, which the next activation
		// decrypts.
		assertFalse("configured".equals(stored.get(DATABASE_PASSWORD)));
		assertEquals("configured", activate().storeforwardConfig.getDatabasePassword());
	}

	@Test
	public void refusesPasswordsWithASpace() {
		set("databasePassword", "has space");
		// The stored password is passed through the stub's encryption first, so the space check is
		// expected to apply after decryption.
		new SecurityUtilsStub().encryptConfigPropertyWithStatus(stored, null, DATABASE_PASSWORD);
		assertRefused("StoreForwardImpl.database.password.cannot.contain.space", stored.get(StoreForwardConfig.STOREFORWARD_NAME));

		// With the database password removed, activation gets past that check and reaches the
		// encryption password check.
		stored.remove(DATABASE_PASSWORD);
		set("encryptionPassword", "has space");
		assertRefused("StoreForwardImpl.encryption.password.cannot.contain.space", stored.get(StoreForwardConfig.STOREFORWARD_NAME));
	}

	@Test
	public void deactivationStopsThreadsAndClosesTheStoreKeepingItsRows() throws Exception {
		StoreForwardImpl storeForward = activate();
		IPersistable kept = item("kept");
		storeForward.add(kept);
		Thread forwardThread = storeForward.forwardThread;
		AbstractPersistence store = (AbstractPersistence) storeForward.persistence;

		storeForward.deactivate(null);
		forwardThread.join(2000);
		assertFalse(forwardThread.isAlive());
		// The closed store is flagged as shutting down, and the instance drops its reference to
		// it.
		assertTrue(store.shuttingDown);
		assertNull(storeForward.persistence);

		StoreForwardImpl again = activate();
		assertEquals(1, again.count());
		assertEquals("kept", payload(again.peek()));
		IPersistable next = item("next");
		again.add(next);
		// The next id follows on from kept's, so numbering carries over the restart.
		assertEquals(kept.getPersistenceId() + 1, next.getPersistenceId());
	}
}
