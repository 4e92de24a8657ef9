/*
 * Runs store-and-forward data in an embedded H2 file database whose path comes from the config
 * name under STOREFORWARD_DIRECTORY. getDatabaseConnectionProperties builds the JDBC URL from that
 * path plus getDatabaseOption, and postDatabaseCreation then fixes the DATA_PROPERTY foreign key
 * name and turns on LOB compression. getPersistenceSize reads the ".mv.db" file length for the
 * cleanup task in AbstractPersistence, which treats 0 as a missing file. shutdownDatabase and
 * deleteDatabase work on the same derived path.
 */
package com.ge.dspmicro.storeforward.impl;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.DeleteDbFiles;

public class H2Persistence extends AbstractDBPersistence {

	private static String SQL_GET_FK_CONSTRAINT_NAME = 
"SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME = 'DATA_PROPERTY' AND COLUMN_LIST = 'ID'";
	private static String SQL_SHUTDOWN_COMPACT = "SHUTDOWN COMPACT";

	@Override
	String getPersistenceName(StoreForwardConfig storeforwardConfig) {
		// Every character outside a-z, A-Z and 0-9 is dropped, so "my-store 1" becomes "mystore1";
		// two names that differ only in such characters share one database.
		String dbName = storeforwardConfig.getName().replaceAll("[^a-zA-Z0-9]", "");
		return STOREFORWARD_DIRECTORY + dbName;
	}

	@Override
	String getDatabaseOption() {

		// These options are appended straight to the database path in the JDBC URL, so each must
		// start with ';'.
		String dbOptions = ";TRACE_LEVEL_FILE=0;MV_STORE=TRUE;DEFRAG_ALWAYS=TRUE;AUTO_SERVER=FALSE;MULTI_THREADED=1;MAX_COMPACT_TIME=100;REUSE_SPACE=TRUE";

		if (sfConfig.isDatabaseEncryption()) {
			// CIPHER=AES makes H2 expect a file password before the user password, which
			// getDatabaseConnectionProperties supplies.
			dbOptions = dbOptions + ";CIPHER=AES";
		}
		if (sfConfig.isDatabaseCompression()) {
			dbOptions = dbOptions + ";COMPRESS=TRUE";
		}
		return dbOptions;
	}

	@Override
	Map<DatabaseSpecificType, String> getDatabaseSpecificTypes() {
		// A new map is built on each call, so callers may change it freely.
		Map<DatabaseSpecificType, String> types = new HashMap<DatabaseSpecificType, String>();
		types.put(DatabaseSpecificType.SEQUENCE_TYPE, "bigint auto_increment");
		types.put(DatabaseSpecificType.BLOB_TYPE, "blob");
		return types;
	}

	void deleteDatabase() {
		String dbFile = getPersistenceName(sfConfig);
		// The path is cut at the first ';' and split at the last separator into directory and base
		// name; DeleteDbFiles then removes that base's files, with quiet set to false.
		int pos = dbFile.indexOf(';');
		if (pos > 0) {
			dbFile = dbFile.substring(0, pos);
			pos = dbFile.lastIndexOf(File.separatorChar);
			String dir = dbFile.substring(0, pos);
			String db = dbFile.substring(pos + 1);
			DeleteDbFiles.execute(dir, db, false);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deleting db file");
			}
		}
	}

	long getPersistenceSize() {
		String dbName = getPersistenceName(sfConfig);
		String dbFileName = dbName;
		int pos = dbName.indexOf(';');
		if (pos > 0) {
			dbFileName = dbName.substring(0, pos);
		}
		// A missing file returns 0, which the cleanup task takes as a cue to re-initialize the
		// persistence.
		File file = new File(dbFileName + ".mv.db");
		if (!file.exists()) {
			return 0;
		}
		return file.length();
	}

	void shutdownDatabase() {

		Connection con = null;
		Statement stmtCompact = null;
		try {
			// get connection and start a transaction
			con = getConnection();
			con.setAutoCommit(false);

			stmtCompact = con.createStatement();
			// SHUTDOWN COMPACT closes the database and compacts its file; failures are only
			// logged, never thrown.
			stmtCompact.execute(SQL_SHUTDOWN_COMPACT);
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		} finally {
			if (stmtCompact != null) {
				try {
					stmtCompact.close();
				} catch (SQLException e) {
					_logger.error(e.getMessage(), e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					_logger.error(e.getMessage(), e);
				}
			}
		}
	}

	void postDatabaseCreation() {
		/*
		 * Name a foreign key constraint so we can drop the constraint.
		 */
		nameForeignKeyConstraint();

		/*
		 * Turn on database compression if needed.
		 */
		setCompressDatabase();
	}

	public void renamePersistenceFileIfExists(StoreForwardConfig storeforwardConfig) {
		String dbFileName = getPersistenceName(storeforwardConfig) + ".mv.db";
		File file = new File(dbFileName);
		if (file.exists()) {
			// A timestamp like 03-07-2024_142501 keeps the old file beside the new one; a failed
			// rename is logged as a failure.
			String timestamp = new SimpleDateFormat("MM-dd-yyyy_HHmmss").format(Calendar.getInstance().getTime());
			String newFileName = getPersistenceName(storeforwardConfig) + timestamp + ".mv.db";
			File newFile = new File(newFileName);
			if (file.renameTo(newFile)) {
				String msg = _resources.getString("StoreForwardImpl.rename.existing.database.file", newFileName,
						storeforwardConfig.getName());
				_logger.warn(msg);
			} else {
				_logger.error(_resources.getString("StoreForwardImpl.failed.to.rename.existing.database.file", newFileName,
						storeforwardConfig.getName()));
			}
		}
	}

	private void nameForeignKeyConstraint() {
		String constraintName = null;
		// find the constraint name
		Connection con = null;
		Statement stmt = null;
		try {
			rwLock.readLock().lock();
			con =  getConnection();
			// get connection and start a transaction
			con.setAutoCommit(false);

			stmt = con.createStatement();
			// Only the first matching row is used; with no row, constraintName stays null and the
			// constraint is just added.
			ResultSet rs = stmt.executeQuery(SQL_GET_FK_CONSTRAINT_NAME);

			if (rs.next()) {
				constraintName = rs.getString(1);
			}
			rs.close();
			stmt.close();

			// if constraint name is not expected foreignKeyName, drop the constraint(if exists) then add the constraint

			if (!FOREIGN_KEY_NAME.equals(constraintName)) {
				if (constraintName != null) {
					// drop the constraint
					stmt = con.createStatement();
					stmt.execute(SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY + " " + constraintName);
					stmt.close();
				}

				// add the constraint again
				stmt = con.createStatement();
				stmt.execute(SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY);
				stmt.close();
			}

			// The drop and the add are committed together because auto-commit was turned off.
			con.commit();
		} catch (SQLException e) {
			// databaseName is assigned in getDatabaseConnectionProperties, so these messages name
			// the database only after that has run.
			String msg = _resources.getString("StoreForwardImpl.failed.to.rename.foreignkey", databaseName);
			_logger.error(msg, e);
		} finally {
			rwLock.readLock().unlock();
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					String msg = _resources.getString("StoreForwardImpl.failed.to.rename.foreignkey", databaseName);
					_logger.error(msg, e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					String msg = _resources.getString("StoreForwardImpl.failed.to.rename.foreignkey", databaseName);
					_logger.error(msg, e);
				}
			}
		}
	}

	private void setCompressDatabase() {

		// Without compression in the config, no connection is opened.
		if (sfConfig.isDatabaseCompression() == false) {
			return;
		}

		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection();

			// Auto-commit is on so the SET takes effect without an explicit commit.
			con.setAutoCommit(true);
			stmt = con.createStatement();
			stmt.execute("SET COMPRESS_LOB LZF");

		} catch (SQLException e) {
			failedCreateDbError(e, true);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					failedCreateDbError(e, false);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedCreateDbError(e, false);
				}
			}
		}

	}

	/**
	 * Returns H2 specific database connection properties.
	 */
	@Override
	Properties getDatabaseConnectionProperties() {
		String dbOptions = getDatabaseOption();
		// This also sets the databaseName field that later error messages rely on.
		databaseName = getPersistenceName(sfConfig);
		String password = sfConfig.getDatabasePassword();
		if (sfConfig.isDatabaseEncryption()) {
			password = sfConfig.getEncryptionPassword() + " "
					+ sfConfig.getDatabasePassword();
		}
		Properties props = new Properties();
		props.put("user", DEFAULT_DB_USER);
		props.put("password", password);
		props.put("databaseName", databaseName + dbOptions);
		props.put("osgi.jdbc.driver.class", "org.h2.Driver");
		props.put("url", "jdbc:h2:" + databaseName + dbOptions);
		return props;
	}

}
