/*
 * Stores records in a relational database through JDBC, using two tables. DATA_MAIN holds each
 * record's timestamp and binary payload under a generated ID, and DATA_PROPERTY holds the record's
 * name/value pairs keyed by that ID. initializePersistence builds a connection pool and creates
 * both tables through populateDatabase, deletes property rows whose main row is gone, and then
 * calls a subclass hook; subclasses supply the connection properties, the column types and the
 * shutdown, deletion and post-creation steps. write, read, count, remove and removeAll each take
 * the shared read lock, borrow a pooled connection and run in one manual-commit transaction; on an
 * SQL failure they roll back and throw StoreForwardException. closePersistence takes the write
 * lock, so it waits for those calls to finish before it shuts the database down and closes the
 * pool.
 */
package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * All JDBC functions common across different DataBase implementations are part of this class.
 */
public abstract class AbstractDBPersistence extends AbstractPersistence implements IPersistence {

    static Logger _logger = LoggerFactory.getLogger(AbstractDBPersistence.class);
    static StoreForwardResources _resources = StoreForwardResources.getInstance();

    /**
     * Keys of the map returned by getDatabaseSpecificTypes(). SEQUENCE_TYPE fills the ID column of
     * DATA_MAIN and the PROP_ID column of DATA_PROPERTY, and BLOB_TYPE fills the VALUE column of
     * DATA_MAIN.
     */
    public static enum DatabaseSpecificType {
        SEQUENCE_TYPE, BLOB_TYPE
    }

    /**
     * One constraint name is shared by the CREATE TABLE, DROP and ADD statements, so removeAll
     * drops and re-adds exactly the constraint that table creation declared.
     */
    protected static String FOREIGN_KEY_NAME = "FK_DataProperty_DataMain";
    /**
     * Has no trailing name: removeAll appends a space and FOREIGN_KEY_NAME when it runs this
     * statement.
     */
    protected static String SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY = "ALTER TABLE DATA_PROPERTY DROP CONSTRAINT";
    /**
     * ON DELETE CASCADE lets remove() delete only the DATA_MAIN row while the database deletes the
     * matching property rows.
     */
    protected static String SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY = "ALTER TABLE DATA_PROPERTY ADD CONSTRAINT " + FOREIGN_KEY_NAME + " FOREIGN KEY(ID) REFERENCES DATA_MAIN(ID) ON DELETE CASCADE";
    /**
     * Orphan clean-up runs at start-up: property rows without a main row are deleted. A main row
     * with no property row is a record written with no properties, and stays.
     */
    private static String SQL_REMOVE_ORPHANS_DATA_PROPERTY = "DELETE FROM DATA_PROPERTY WHERE ID NOT IN (SELECT ID FROM DATA_MAIN)";

    /**
     * The two %s slots take the SEQUENCE_TYPE and BLOB_TYPE strings, in that order. IF NOT EXISTS
     * lets populateDatabase run again on every compaction without failing on tables that already
     * exist.
     */
    private static String SQL_CREATE_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS DATA_MAIN (ID %s, TIME_STAMP bigint not null, VALUE %s not null, primary key(ID))";
    /**
     * The single %s slot takes the SEQUENCE_TYPE string for PROP_ID, which is the key of the
     * property row; ID only points back to DATA_MAIN.
     */
    private static String SQL_CREATE_PROPERTY_TABLE = "CREATE TABLE IF NOT EXISTS DATA_PROPERTY (ID bigint not null, PROPERTY_NAME varchar(32) not null, PROPERTY_VALUE varchar(128) not null, PROP_ID %s, primary key(PROP_ID), CONSTRAINT " + FOREIGN_KEY_NAME + " FOREIGN KEY(ID) REFERENCES DATA_MAIN(ID) ON DELETE CASCADE)";
    private static String SQL_INSERT_MAIN_TABLE = "INSERT INTO DATA_MAIN (TIME_STAMP, VALUE) values (? , ?)";
    private static String SQL_INSERT_PROPERTY_TABLE = "INSERT INTO DATA_PROPERTY (ID, PROPERTY_NAME, PROPERTY_VALUE) values (?, ?, ?)";
    /**
     * Ascending ID returns the oldest inserts first, and the limit parameter caps the batch at the
     * count given to read().
     */
    private static String SQL_SELECT_MAIN_TABLE = "SELECT * FROM DATA_MAIN order by ID ASC limit ?";
    private static String SQL_SELECT_PROPERTY_TABLE = "SELECT * FROM DATA_PROPERTY where ID = ?";
    private static String SQL_DELETE_MAIN_TABLE = "DELETE FROM DATA_MAIN where ID = ?";
    /**
     * TRUNCATE on DATA_MAIN would conflict with the foreign key from DATA_PROPERTY, so removeAll
     * drops that constraint before it runs these two statements.
     */
    private static String SQL_DELETE_ALL_MAIN_TABLE = "TRUNCATE TABLE DATA_MAIN";
    private static String SQL_DELETE_ALL_PROPERTY_TABLE = "TRUNCATE TABLE DATA_PROPERTY";
    private static String SQL_COUNT_ITEMS_MAIN_TABLE = "SELECT COUNT(*) AS ROWCOUNT FROM DATA_MAIN";

    protected static String DEFAULT_DB_USER = "datastore";
    protected static String DEFAULT_DB_NAME = "datastore";

    /**
     * Replaced by populateDatabase on every attempt and on every compaction, and closed by
     * closePersistence; getConnection fails while it is null.
     */
    DatabaseConnectionPool dbConnectionPool;

    /**
     * Appears in every logged and thrown error message built in this class.
     */
    protected String databaseName;

    /**
     * The order matters: populateDatabase must create the pool and tables before the orphan
     * clean-up can get a connection, and the subclass hook runs only once both tables exist.
     */
    @Override
    public void initializePersistence() {

        Properties dbProperties = getDatabaseConnectionProperties();
        populateDatabase(dbProperties);
        syncDatabaseRemoveOrphans();

        postDatabaseCreation();
    }

    @Override
    public boolean supportsCompacting() {
        return true;
    }

    /**
     * Replacing the pool is left to populateDatabase, which closes the old pool before it builds
     * the new one.
     */
    @Override
    public void compactDataStore() {
        // Shut down the database, then re-open it through populateDatabase().
        shutdownDatabase();
        populateDatabase(getDatabaseConnectionProperties());
        postDatabaseCreation();
    }

    /**
     * A failure here is only logged, so start-up continues even if orphaned property rows remain.
     */
    private void syncDatabaseRemoveOrphans() {
        Connection con = null;
        Statement stmt = null;
        try {
            // Taking the read lock makes this clean-up wait if closePersistence already holds the
            // write lock.
            rwLock.readLock().lock();
            con = getConnection();
            con.setAutoCommit(false);
            stmt = con.createStatement();
            stmt.execute(SQL_REMOVE_ORPHANS_DATA_PROPERTY);
            stmt.close();
            con.commit();
        } catch (SQLException e) {
            String msg = _resources.getString("StoreForwardImpl.failed.to.remove.orphans", databaseName);
            _logger.error(msg, e);
        } finally {
            rwLock.readLock().unlock();
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.remove.orphans", databaseName);
                    _logger.error(msg, e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.remove.orphans", databaseName);
                    _logger.error(msg, e);
                }
            }
        }
    }

    /**
     * Calls to write, read, count, remove and removeAll that already hold the read lock finish
     * before shutdownDatabase runs.
     */
    @Override
    public void closePersistence() {
        super.closePersistence();

        // The write lock waits for every in-flight read-locked operation to finish before the
        // database is shut down. The shuttingDown flag raised by super.closePersistence() makes
        // new calls return early.
        rwLock.writeLock().lock();

        try {
            shutdownDatabase();
            // The pool can still be null if populateDatabase never got as far as building it.
            if (dbConnectionPool != null) {
                dbConnectionPool.close();
            }
        } catch (SQLException e) {
        }
        rwLock.writeLock().unlock();
    }

    /**
     * Every database operation in this class gets its connection here; the caller must close the
     * connection.
     */
    protected Connection getConnection() {
        return AccessController.doPrivileged(new PrivilegedAction<Connection>() {
            @Override
            public Connection run() {
                try {
                    // The pool is asked for a connection only after the thread's context class
                    // loader has been set to the loader of this class.
                    Thread.currentThread().setContextClassLoader(AbstractDBPersistence.class.getClassLoader());
                    return dbConnectionPool.getConnection();
                } catch (Exception e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.get.database.connection", databaseName);
                    _logger.error(msg, e);
                    // StoreForwardException is thrown out of run(), which declares no checked
                    // exceptions, so it is unchecked; the SQLException handlers of the callers
                    // don't catch it.
                    throw new StoreForwardException(msg, e);
                }
            }
        });
    }

    /**
     * Returns the generated ID of the new record, or -1 if the store is shutting down or full; any
     * other SQL failure is rolled back and rethrown as StoreForwardException.
     */
    @Override
    public long write(IPersistable data) {
        // A quick check before waiting on the lock; it is repeated once the lock is held, because
        // the flag can change in between.
        if (shuttingDown == true) {
            return -1;
        }
        long persistenceId = 0;
        Connection con = null;
        PreparedStatement stmtMain = null;
        PreparedStatement stmtProperties = null;
        ResultSet generatedKeys = null;
        try {
            rwLock.readLock().lock();

            if (dbFull || shuttingDown) {
                return -1;
            }
            con = getConnection();
            con.setAutoCommit(false);
            // The ID of DATA_MAIN is generated by the database, and RETURN_GENERATED_KEYS is what
            // lets it be read back and used as the foreign key of the property rows.
            stmtMain = con.prepareStatement(SQL_INSERT_MAIN_TABLE, Statement.RETURN_GENERATED_KEYS);
            stmtMain.setLong(1, data.getTimestamp());
            stmtMain.setBinaryStream(2, data.getData());
            stmtMain.executeUpdate();
            stmtMain.clearParameters();
            generatedKeys = stmtMain.getGeneratedKeys();
            // No generated key means the property rows would have no ID to point to, so the main
            // insert is rolled back.
            if (generatedKeys.next()) {
                persistenceId = generatedKeys.getLong(1);
            } else {
                con.rollback();
                String msg = _resources.getString("StoreForwardImpl.failed.to.retrieve.persistence.id", databaseName);
                _logger.error(msg);
                throw new StoreForwardException(msg);
            }

            stmtProperties = con.prepareStatement(SQL_INSERT_PROPERTY_TABLE);
            // Null or empty properties skip the batch, and only the main row is committed.
            if (data.getProperties() != null && data.getProperties().keySet().isEmpty() == false) {
                // Each map entry becomes one batched row under the same ID; for example,
                // properties {a=1, b=2} on new ID 7 produce rows (7,a,1) and (7,b,2).
                for (String key : data.getProperties().keySet()) {
                    stmtProperties.setLong(1, persistenceId);
                    stmtProperties.setString(2, key);
                    stmtProperties.setString(3, data.getProperties().get(key));
                    stmtProperties.addBatch();
                }
                stmtProperties.executeBatch();
                stmtProperties.clearBatch();
                stmtProperties.clearParameters();

            }

            // A single commit covers the main row and all property rows, so a failure leaves
            // neither behind.
            con.commit();
        } catch (SQLException e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                failedWriteDataError(e1, false);
            }
            // Passing true makes this call throw StoreForwardException after logging, so the
            // method exits here.
            failedWriteDataError(e, true);
            persistenceId = -1;
        } finally {
            // The read lock is released on every path, including the early returns and exceptions
            // above.
            rwLock.readLock().unlock();
            if (generatedKeys != null) {
                try {
                    generatedKeys.close();
                } catch (SQLException e) {
                    failedWriteDataError(e, false);
                }
            }
            if (stmtMain != null) {
                try {
                    stmtMain.close();
                } catch (SQLException e) {
                    failedWriteDataError(e, false);
                }
            }
            if (stmtProperties != null) {
                try {
                    stmtProperties.close();
                } catch (SQLException e) {
                    failedWriteDataError(e, false);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    failedWriteDataError(e, false);
                }
            }
        }
        return persistenceId;
    }

    /**
     * Returns the dbFull flag, the same flag that makes write() return -1.
     */
    @Override
    public boolean isFull() {
        return dbFull;
    }

    /**
     * Returns the number of DATA_MAIN rows, which is one per record; property rows are not
     * counted. The result is -1 while the store is shutting down.
     */
    @Override
    public int count() {
        if (shuttingDown == true) {
            return -1;
        }
        int count = 0;
        Connection con = null;
        Statement stmtCount = null;
        ResultSet mainResultSet = null;
        try {
            rwLock.readLock().lock();

            if (shuttingDown) {
                return -1;
            }

            con = getConnection();
            con.setAutoCommit(false);
            stmtCount = con.createStatement();

            mainResultSet = stmtCount.executeQuery(SQL_COUNT_ITEMS_MAIN_TABLE);
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            mainResultSet.next();
            count = mainResultSet.getInt("ROWCOUNT");

            con.commit();
        } catch (SQLException e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                failedReadDataError(e1, false);
            }
            failedReadDataError(e, true);
            count = -1;
        } finally {
            rwLock.readLock().unlock();

            if (stmtCount != null) {
                try {
                    stmtCount.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (mainResultSet != null) {
                try {
                    mainResultSet.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
        }
        return count;
    }

    /**
     * Returns up to count records, oldest ID first, each with its payload and properties. An empty
     * list is returned while the store is shutting down; SQL failures are thrown as
     * StoreForwardException.
     */
    @Override
    public List<IPersistable> read(int count) {
        if (shuttingDown == true) {
            return new ArrayList<>();
        }

        List<IPersistable> data = new ArrayList<IPersistable>();
        Connection con = null;
        PreparedStatement stmtMain = null;
        PreparedStatement stmtProperties = null;
        ResultSet mainResultSet = null;
        ResultSet propertyResultSet = null;
        try {
            rwLock.readLock().lock();

            if (shuttingDown) {
                return new ArrayList<IPersistable>();
            }

            con = getConnection();
            con.setAutoCommit(false);
            stmtMain = con.prepareStatement(SQL_SELECT_MAIN_TABLE);
            stmtProperties = con.prepareStatement(SQL_SELECT_PROPERTY_TABLE);
            stmtMain.setInt(1, count);
            mainResultSet = stmtMain.executeQuery();
            stmtMain.clearParameters();
            while (mainResultSet.next()) {
                PersistenceObject persistenceObj = new PersistenceObject();
                // SELECT * relies on the column order of the create statement: 1 is ID, 2 is
                // TIME_STAMP and 3 is VALUE.
                persistenceObj.setPersistenceId(mainResultSet.getLong(1));
                persistenceObj.setTimestamp(mainResultSet.getLong(2));
                // The blob is copied in 10240-byte chunks into memory, so the stream given to the
                // record stays readable after the result set and connection are closed; a
                // 25000-byte payload takes three reads of 10240, 10240 and 4520 bytes.
                byte[] buf = new byte[10240];
                int bytesRead = 0;
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                InputStream inputStream = mainResultSet.getBinaryStream(3);

                try {
                    while ((bytesRead = inputStream.read(buf)) != -1) {
                        bao.write(buf, 0, bytesRead);
                    }
                    persistenceObj.setData(new ByteArrayInputStream(bao.toByteArray()));
                } catch (IOException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.read.blob.data", databaseName);
                    _logger.error(msg);
                    if (con != null) {
                        con.rollback();
                    }
                    throw new StoreForwardException(msg);
                } finally {
                    try {
                        inputStream.close();
                        bao.close();
                    } catch (IOException e) {
                        // Ignore exception, just release resource.
                    }
                }

                // The property statement is prepared once and re-run for each main row with that
                // row's ID.
                stmtProperties.setLong(1, persistenceObj.getPersistenceId());
                propertyResultSet = stmtProperties.executeQuery();
                stmtProperties.clearParameters();

                Map<String, String> props = new HashMap<String, String>();

                // Column 2 is PROPERTY_NAME and column 3 is PROPERTY_VALUE, following the order of
                // the create statement. A record with no property rows gets an empty map, not
                // null.
                while (propertyResultSet.next()) {
                    props.put(propertyResultSet.getString(2), propertyResultSet.getString(3));
                }
                persistenceObj.setProperties(props);
                data.add(persistenceObj);
            }
            con.commit();
        } catch (SQLException e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                failedReadDataError(e1, false);
            }
            failedReadDataError(e, true);
            data = new ArrayList<IPersistable>();
        } finally {
            rwLock.readLock().unlock();
            if (mainResultSet != null) {
                try {
                    mainResultSet.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (propertyResultSet != null) {
                try {
                    propertyResultSet.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (stmtMain != null) {
                try {
                    stmtMain.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (stmtProperties != null) {
                try {
                    stmtProperties.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    failedReadDataError(e, false);
                }
            }
        }
        return data;
    }

    /**
     * Returns the number of rows deleted from DATA_MAIN: 1 if the ID existed and 0 if not, since
     * ID is the primary key. The result is -1 while shutting down. Property rows are removed by
     * the cascade on the foreign key.
     */
    @Override
    public int remove(long persistenceId) {
        if (shuttingDown == true) {
            return -1;
        }
        int rows = 0;
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            rwLock.readLock().lock();
            if (shuttingDown) {
                return -1;
            }
            con = getConnection();
            con.setAutoCommit(false);
            stmt = con.prepareStatement(SQL_DELETE_MAIN_TABLE);
            stmt.setLong(1, persistenceId);
            rows = stmt.executeUpdate();
            con.commit();
        } catch (SQLException e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                failedRemoveDataError(persistenceId, e1, false);
            }
            failedRemoveDataError(persistenceId, e, true);
            rows = 0;
        } finally {
            rwLock.readLock().unlock();
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    failedRemoveDataError(persistenceId, e, false);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    failedRemoveDataError(persistenceId, e, false);
                }
            }
        }
        return rows;
    }

    /**
     * Empties both tables in one transaction and returns 0, or -1 while shutting down; SQL
     * failures are rolled back and thrown as StoreForwardException.
     */
    @Override
    public int removeAll() {
        if (shuttingDown == true) {
            return -1;
        }

        Connection con = null;
        Statement stmtConstraint = null;
        PreparedStatement stmtDeleteMain = null;
        PreparedStatement stmtDeleteProperties = null;
        try {
            rwLock.readLock().lock();

            if (shuttingDown) {
                return -1;
            }

            con = getConnection();
            con.setAutoCommit(false);
            stmtConstraint = con.createStatement();
            // The constraint has to be dropped before DATA_MAIN can be truncated.
            stmtConstraint.execute(SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY + " " + FOREIGN_KEY_NAME);
            stmtConstraint.close();
            // Property rows are cleared before the main rows they point to.
            stmtDeleteProperties = con.prepareStatement(SQL_DELETE_ALL_PROPERTY_TABLE);
            stmtDeleteProperties.executeUpdate();
            stmtDeleteMain = con.prepareStatement(SQL_DELETE_ALL_MAIN_TABLE);
            stmtDeleteMain.executeUpdate();

            stmtConstraint = con.createStatement();
            // Restores the same ON DELETE CASCADE constraint that table creation declared, so
            // later remove() calls still cascade.
            stmtConstraint.executeUpdate(SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY);
            stmtConstraint.close();

            con.commit();
        } catch (SQLException e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                failedRemoveAllDataError(e1, false);
            }
            failedRemoveAllDataError(e, true);
        } finally {
            rwLock.readLock().unlock();
            if (stmtDeleteMain != null) {
                try {
                    stmtDeleteMain.close();
                } catch (SQLException e) {
                    failedRemoveAllDataError(e, false);
                }
            }
            if (stmtDeleteProperties != null) {
                try {
                    stmtDeleteProperties.close();
                } catch (SQLException e) {
                    failedRemoveAllDataError(e, false);
                }
            }
            if (stmtConstraint != null) {
                try {
                    stmtConstraint.close();
                } catch (SQLException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.reapply.foreignkey", databaseName);
                    _logger.error(msg, e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    failedRemoveAllDataError(e, false);
                }
            }
        }
        return 0;
    }

    @Override
    abstract String getPersistenceName(StoreForwardConfig config);

    @Override
    abstract public void renamePersistenceFileIfExists(StoreForwardConfig config);

    abstract String getDatabaseOption();

    /**
     * Must map both SEQUENCE_TYPE and BLOB_TYPE; a missing key makes String.format write the text
     * null into the CREATE TABLE statement.
     */
    abstract Map<DatabaseSpecificType, String> getDatabaseSpecificTypes();

    /**
     * Called by populateDatabase after a failed first attempt that was not an SQLException, before
     * the second attempt.
     */
    abstract void deleteDatabase();

    @Override
    abstract long getPersistenceSize();

    /**
     * Must hold url, user, password and osgi.jdbc.driver.class. A missing key makes Properties.put
     * throw NullPointerException, which populateDatabase handles like any other failure that is
     * not an SQLException.
     */
    abstract Properties getDatabaseConnectionProperties();

    /**
     * Called by compactDataStore before the database is reopened, and by closePersistence before
     * the pool is closed.
     */
    abstract void shutdownDatabase();

    /**
     * Runs after both tables exist, both at start-up and after each compaction.
     */
    abstract void postDatabaseCreation();

    /**
     * Builds a new connection pool from the given properties and creates both tables in one
     * transaction. The method makes at most two attempts, and only a failure that is not an
     * SQLException earns the second one.
     */
    void populateDatabase(final Properties properties) {
        Connection con = null;
        Statement statement = null;
        int retryCount = 0;
        // The counter goes up before the body runs, so the first attempt sees retryCount 1 and the
        // second sees 2.
        while (retryCount++ < 2) {
            try {
                // Create the connection pool
                Properties dbProps = new Properties();
                dbProps.put("url", properties.getProperty("url"));
                dbProps.put("user", properties.getProperty("user"));
                dbProps.put("password", properties.getProperty("password"));
                dbProps.put("osgi.jdbc.driver.class", properties.getProperty("osgi.jdbc.driver.class"));
                // A new pool is built on every attempt, including after compactDataStore() has
                // shut the database down. The old pool is closed before it is replaced.
                if (dbConnectionPool != null) {
                    dbConnectionPool.close();
                }
                dbConnectionPool = new DatabaseConnectionPool(dbProps);

                // Create the main and property tables
                con = getConnection();
                con.setAutoCommit(false);
                Map<DatabaseSpecificType, String> dbTypes = getDatabaseSpecificTypes();
                statement = con.createStatement();
                // The SEQUENCE_TYPE and BLOB_TYPE strings are supplied by the subclass, so the
                // same statements fit each database's type names.
                statement.execute(String.format(SQL_CREATE_MAIN_TABLE, dbTypes.get(DatabaseSpecificType.SEQUENCE_TYPE), dbTypes.get(DatabaseSpecificType.BLOB_TYPE)));
                statement.execute(String.format(SQL_CREATE_PROPERTY_TABLE, dbTypes.get(DatabaseSpecificType.SEQUENCE_TYPE)));

                con.commit();
                // Success ends the loop without a second attempt.
                break;
            } catch (SQLException ex) {
                try {
                    if (con != null) {
                        con.rollback();
                    }
                } catch (SQLException e) {
                    failedCreateDbError(e, false);
                }
                failedCreateDbError(ex, true);
                break;
            } catch (Exception ex) {
                try {
                    if (con != null) {
                        con.rollback();
                    }
                } catch (SQLException e) {
                    failedCreateDbError(e, false);
                }
                // On the first attempt the database is deleted and the loop tries again; on the
                // second attempt the failure is thrown.
                if (retryCount <= 1) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.open.database", databaseName);
                    _logger.error(msg);
                    deleteDatabase();
                } else {
                    failedCreateDbError(ex, true);
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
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
    }

    /**
     * Each failure helper looks up a localized message that names the database, logs it with the
     * cause, and throws only when asked. Cleanup paths pass false, so a failure while closing or
     * rolling back doesn't replace the original error.
     */
    protected void failedCreateDbError(Exception e, boolean needThrowException) {
        String msg = _resources.getString("StoreForwardImpl.failed.to.create.database", databaseName);
        _logger.error(msg, e);
        if (needThrowException) {
            throw new StoreForwardException(msg, e);
        }
    }

    private void failedWriteDataError(SQLException e, boolean needThrowException) {
        String msg = _resources.getString("StoreForwardImpl.failed.to.add.data", databaseName);
        _logger.error(msg, e);
        if (needThrowException) {
            throw new StoreForwardException(msg, e);
        }
    }

    private void failedReadDataError(SQLException e, boolean needThrowException) {
        String msg = _resources.getString("StoreForwardImpl.failed.to.read.data", databaseName);
        _logger.error(msg, e);
        if (needThrowException) {
            throw new StoreForwardException(msg, e);
        }
    }

    /**
     * Unlike the other helpers, this one also puts the ID of the record into the message.
     */
    private void failedRemoveDataError(long persistenceId, SQLException e, boolean needThrowException) {
        String msg = _resources.getString("StoreForwardImpl.failed.to.remove.data", persistenceId, databaseName);
        _logger.error(msg, e);
        if (needThrowException) {
            throw new StoreForwardException(msg, e);
        }
    }

    private void failedRemoveAllDataError(SQLException e, boolean needThrowException) {
        String msg = _resources.getString("StoreForwardImpl.failed.to.remove.all.data", databaseName);
        _logger.error(msg, e);
        if (needThrowException) {
            throw new StoreForwardException(msg, e);
        }
    }

}
