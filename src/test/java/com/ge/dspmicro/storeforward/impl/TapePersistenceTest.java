/*
 * Checks the store and forward queue's on-disk tape in two ways. The first test turns on
 * compression and encryption and stores a large payload. It then checks that the file stays small,
 * holds no plain text, reads back after a deactivate and a new activate, and that new ids continue
 * after the last one. The second test checks that removing entries behind the head while another
 * thread adds loses none of the adds.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.storeforward.api.IPersistable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TapePersistenceTest extends StoreForwardTestSupport {

	@Test
	public void compressedEncryptedQueueReadsBackAfterRestartWithIdsThatGoOn() throws Exception {
		set("databaseCompression", true);
		set("databaseEncryption", true);
		set("encryptionPassword", "tapeSecret");
		StringBuilder text = new StringBuilder();
		// Repeats a 14-character phrase to at least 200000 characters, so the file can only stay
		// under the 65536-byte bound checked below if it is compressed.
		while (text.length() < 200000) {
			text.append("plain payload ");
		}
		StoreForwardImpl storeForward = activate();
		storeForward.add(item(text.toString().getBytes(StandardCharsets.UTF_8), "big"));
		IPersistable middle = item("middle");
		storeForward.add(middle);
		IPersistable last = item("last");
		storeForward.add(last);
		// A gap in the ids, which the next id after the restart goes past.
		assertEquals(1, storeForward.remove(middle.getPersistenceId()));

		File file = new File(IPersistence.STOREFORWARD_DIRECTORY + stored.get(StoreForwardConfig.STOREFORWARD_NAME) + ".tape");
		byte[] disk = Files.readAllBytes(file.toPath());
		assertTrue("compressed", disk.length < 65536);
		// ISO-8859-1 maps each byte to exactly one char, so the search finds the phrase if any run
		// of bytes on disk still holds it in plain form.
		assertFalse("encrypted", new String(disk, StandardCharsets.ISO_8859_1).contains("plain payload"));

		storeForward.deactivate(null);
		// A fresh instance reads the same tape file. Because middle was removed, the second entry
		// peeked must be last.
		StoreForwardImpl again = activate();
		List<IPersistable> items = again.peek(2);
		assertTrue(text.toString().equals(payload(items.get(0))));
		assertEquals(Collections.singletonMap("name", "last"), items.get(1).getProperties());
		IPersistable next = item("next");
		again.add(next);
		// The new id is last's id plus one. It is not derived from the count of entries, so the
		// gap left by middle is not reused.
		assertEquals(last.getPersistenceId() + 1, next.getPersistenceId());
	}

	@Test
	public void removingAnEntryBehindTheHeadLosesNoConcurrentWrite() throws Exception {
		StoreForwardImpl storeForward = activate();
		for (int i = 0; i < 100; i++) {
			storeForward.add(item("old" + i));
		}
		List<IPersistable> old = storeForward.peek(100);
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				storeForward.add(item("new" + i));
			}
		});
		writer.start();
		// Removes old99, old97, down to old1. That is 50 entries, every second one and never the
		// head, while the writer thread keeps adding.
		for (int i = 99; i > 0; i -= 2) {
			assertEquals(1, storeForward.remove(old.get(i).getPersistenceId()));
		}
		writer.join();
		// 100 old entries plus 100 new ones minus 50 removed gives 150. A concurrent add lost
		// during a removal would make the count smaller.
		assertEquals(150, storeForward.count());
	}
}
