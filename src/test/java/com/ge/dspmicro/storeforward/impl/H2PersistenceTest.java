package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class H2PersistenceTest extends StoreForwardTestSupport {

	@Test
	public void encryptedDatabaseKeepsItsRowsAcrossRestart() throws Exception {
		set("persistenceType", "H2_FILE");
		set("databaseEncryption", true);
		set("databaseCompression", true);
		set("encryptionPassword", "");
		StoreForwardImpl storeForward = activate();
		storeForward.add(item("one"));
		storeForward.add(item("two"));
		PersistenceObject orphan = new PersistenceObject();
		orphan.setData(new ByteArrayInputStream(new byte[1]));
		storeForward.add(orphan);
		assertEquals(3, storeForward.count());
		try (Connection con = ((H2Persistence) storeForward.persistence).getConnection();
				ResultSet rs = con.createStatement().executeQuery(
						"SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME = 'DATA_PROPERTY' AND COLUMN_LIST = 'ID'")) {
			assertTrue(rs.next());
			assertEquals(AbstractDBPersistence.FOREIGN_KEY_NAME.toUpperCase(), rs.getString(1));
		}

		storeForward.deactivate(null);
		File file = new File(IPersistence.STOREFORWARD_DIRECTORY + stored.get(StoreForwardConfig.STOREFORWARD_NAME) + ".mv.db");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("H2encrypt"));

		StoreForwardImpl again = activate();
		// The row written without properties is an orphan, removed when the store opens.
		assertEquals(2, again.count());
		List<IPersistable> items = again.peek(2);
		assertEquals("one", payload(items.get(0)));
		assertEquals(Collections.singletonMap("name", "two"), items.get(1).getProperties());
	}
}
