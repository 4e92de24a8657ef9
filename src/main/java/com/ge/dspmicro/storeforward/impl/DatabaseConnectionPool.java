package com.ge.dspmicro.storeforward.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Pool of connections to the store's database, handed to H2's own connection pool.
 */
public class DatabaseConnectionPool {

	private final JdbcConnectionPool pool;

	/**
	 * @param properties
	 *            url, user and password of the database (osgi.jdbc.driver.class is H2's)
	 */
	public DatabaseConnectionPool(Properties properties) {
		// A missing url, user or password property is passed on as null.
		pool = JdbcConnectionPool.create(properties.getProperty("url"), properties.getProperty("user"),
				properties.getProperty("password"));
	}

	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	/**
	 * Disposes of the H2 pool; call once, when the store is closed.
	 */
	public void close() throws SQLException {
		pool.dispose();
	}
}
