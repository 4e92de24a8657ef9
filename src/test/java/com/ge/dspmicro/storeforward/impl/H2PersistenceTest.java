/*
 * Integration test of the H2 file store with database encryption and compression on. It writes
 * rows and plants an orphan property row, then restarts the store. It then checks that the foreign
 * key is back, the orphan is gone, and every item reads back intact and in order.
 */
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
import java.sql.PreparedStatement;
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
		// An item with a one-byte payload and no properties. The later count of property rows
		// expects it to add none.
		PersistenceObject withoutProperties = new PersistenceObject();
		withoutProperties.setData(new ByteArrayInputStream(new byte[1]));
		storeForward.add(withoutProperties);
		assertEquals(3, storeForward.count());
		// H2 keeps unquoted names in upper case, hence the comparison with the upper-cased
		// constant.
		assertEquals(AbstractDBPersistence.FOREIGN_KEY_NAME.toUpperCase(), foreignKeyName(storeForward));
		// A property row whose main row is gone, possible only without the foreign key.
		try (Connection con = ((H2Persistence) storeForward.persistence).getConnection()) {
			con.createStatement().execute("ALTER TABLE DATA_PROPERTY DROP CONSTRAINT " + AbstractDBPersistence.FOREIGN_KEY_NAME);
			PreparedStatement insert = con.prepareStatement("INSERT INTO DATA_PROPERTY (ID, PROPERTY_NAME, PROPERTY_VALUE) values (?, ?, ?)");
			insert.setLong(1, 99);
			insert.setString(2, "name");
			insert.setString(3, "orphan");
			insert.executeUpdate();
		}

		// Deactivation closes the database so its file can be inspected. The test expects an
		// encrypted H2 file to begin with the text H2encrypt.
		storeForward.deactivate(null);
		File file = new File(IPersistence.STOREFORWARD_DIRECTORY + stored.get(StoreForwardConfig.STOREFORWARD_NAME) + ".mv.db");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("H2encrypt"));

		StoreForwardImpl again = activate();
		assertEquals(AbstractDBPersistence.FOREIGN_KEY_NAME.toUpperCase(), foreignKeyName(again));
		try (Connection con = ((H2Persistence) again.persistence).getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM DATA_PROPERTY")) {
			assertTrue(rs.next());
			// Two rows remain, the single properties of "one" and "two". The orphan with id 99 is
			// expected to be removed on reopening.
			assertEquals(2, rs.getInt(1));
		}
		// The row written without properties is no orphan and stays.
		assertEquals(3, again.count());
		List<IPersistable> items = again.peek(3);
		assertEquals("one", payload(items.get(0)));
		assertEquals(Collections.singletonMap("name", "two"), items.get(1).getProperties());
		// This item was written without properties and is read back with an empty map, not null.
		assertEquals(Collections.emptyMap(), items.get(2).getProperties());
	}

	private static String foreignKeyName(StoreForwardImpl storeForward) throws Exception {
		try (Connection con = ((H2Persistence) storeForward.persistence).getConnection();
				ResultSet rs = con.createStatement().executeQuery(
						"SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME = 'DATA_PROPERTY' AND COLUMN_LIST = 'ID'")) {
			// Null when DATA_PROPERTY has no constraint on the ID column.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
