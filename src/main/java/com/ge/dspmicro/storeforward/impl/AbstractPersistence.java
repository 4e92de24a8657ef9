package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for store-forward persistence: turns configured MB limits into bytes and runs one periodic
 * cleanup task that sets dbFull under the write lock.
 */
public abstract class AbstractPersistence implements IPersistence {

	protected static Logger _logger = LoggerFactory.getLogger(AbstractPersistence.class);
	static StoreForwardResources _resources = StoreForwardResources.getInstance();

	StoreForwardConfig sfConfig;
	/**
	 * Size limits in bytes; -1 means no limit, so dbFull is never set.
	 */
	long dbSizeLimitBytes = -1L;
	long compactIntervalSec = 60;
	// force compact when the persistence size in bytes reaches this value
	long dbSizeLimitBytesCompact = 1024 * 1024;
	/**
	 * Stays -1 unless configured, so a full store only resumes once its size reaches zero or
	 * below.
	 */
	long dbWriteResumeLimitBytes = -1L;
	volatile boolean dbFull = false;
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	ReadWriteLock rwLock;
	volatile boolean shuttingDown = false;

	abstract String getPersistenceName(StoreForwardConfig storeforwardConfig);

	abstract long getPersistenceSize();

	abstract void initializePersistence();

	public AbstractPersistence() {
		// A fair lock, so the cleanup task's write lock is not starved by a steady stream of
		// readers.
		rwLock = new ReentrantReadWriteLock(true);
	}

	boolean supportsCompacting() {
		return false;
	}

	void compactDataStore() {
	}

	@Override
	public void startPersistence(StoreForwardConfig storeforwardConfig) throws SQLException {

		sfConfig = storeforwardConfig;
		String persistenceName = getPersistenceName(sfConfig);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Database to be opened:" + persistenceName);
		}

		if (storeforwardConfig.getDbSizeLimitMB() > 0) { // convert MB to bytes
			// Shift by 20 multiplies by 1048576, so 5 MB becomes 5242880 bytes.
			dbSizeLimitBytes = storeforwardConfig.getDbSizeLimitMB() << 20;
		}

		if (storeforwardConfig.getDbWriteResumeLimitMB() > 0) { // convert MB to bytes
			dbWriteResumeLimitBytes = storeforwardConfig.getDbWriteResumeLimitMB() << 20;
		}

		if (storeforwardConfig.getDbSizeLimitMBCompact() > 0) {
			// convert MB to bytes
			dbSizeLimitBytesCompact = storeforwardConfig.getDbSizeLimitMBCompact() << 20;
		}

		if (storeforwardConfig.getCompactIntervalSec() > 0) {
			compactIntervalSec = storeforwardConfig.getCompactIntervalSec();
		}

		// Runs before scheduling so the first cleanup pass finds the store already initialized.
		initializePersistence();

		// A single thread means cleanup passes never overlap; a late pass delays the next one.
		scheduler.setMaximumPoolSize(1);

		/*
		 * Schedule database compression/limiting - the task is run repeatedly after compactIntervalSec specified in the
		 * config file
		 */
		scheduler.scheduleAtFixedRate(new CleanupThread(), compactIntervalSec, compactIntervalSec, TimeUnit.SECONDS);

	}

	@Override
	public void closePersistence() {
		_logger.info(_resources.getString("StoreForwardImpl.shutting.down",
				(sfConfig == null ? "unknown" : sfConfig.getName())));
		// Set before shutdownNow so a pass that starts during shutdown returns without taking the
		// lock.
		shuttingDown = true;
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	/**
	 * Submitted to the executor as a Runnable; it is never started as its own thread.
	 */
	private class CleanupThread extends Thread {

		public CleanupThread() {
		}

		public void run() {

			// Checked before locking, so a pass already holding the lock still completes after
			// shutdown begins.
			if (shuttingDown) // don't run once closePersistence() has been called
				return;

			rwLock.writeLock().lock();

			String dbFile = getPersistenceName(sfConfig);
			try {

				// Kept to log only the change between suspended and resumed, not every pass while
				// full.
				boolean dbFullPrev = dbFull;
				long fileSize = getPersistenceSize();
				// A negative size means size is unsupported; the pass ends with dbFull unchanged.
				if (fileSize < 0) {
					if (_logger.isDebugEnabled()) {
						_logger.debug(String.format(
								"The persistence type for %s does not support persistence size. Cleanup thread exits.",
								dbFile));
					}
					return;
				}
				// Zero means the backing file is missing, so the store is recreated and size
				// checks wait for the next pass.
				if (fileSize == 0) {
					_logger.warn(_resources.getString("CleanupThread.database.file.not.found", dbFile));
					// re-initialize the persistence since its file is missing
					initializePersistence();
					return;
				}
				fileSize = checkPersistenceSize();
				if (dbSizeLimitBytes > 0) {
					if (!dbFull && dbFullPrev) {// has resumed from previous state
						_logger.info(
								_resources.getString("CleanupThread.database.resumed", fileSize, dbFile));
					} else if (dbFull && !dbFullPrev) { // has suspended from previous state
						_logger.info(
								_resources.getString("CleanupThread.database.suspended", fileSize, dbSizeLimitBytes, dbFile));
					}
				} // dbSizeLimit > 0

			} catch (Exception ex) {
				_logger.error(_resources.getString("CleanupThread.failed.to.clean.up.database", dbFile), ex);
			} finally {
				rwLock.writeLock().unlock();
			}

		}

		/**
		 * Updates dbFull with hysteresis: full at dbSizeLimitBytes, writable again only at or below
		 * dbWriteResumeLimitBytes.
		 */
		private long checkPersistenceSize() {

			long fileSize;

			fileSize = getPersistenceSize();

			if (!supportsCompacting()) { // persistence could be TAPE. We can check size to limit it. That's it.
				if (dbSizeLimitBytes > 0) {
					// Without compacting there is no hysteresis: dbFull follows the size on every
					// pass.
					dbFull = (fileSize >= dbSizeLimitBytes);
				}
				return fileSize;
			}

			// if the database reaches a certain size, it need to be compacted. The store-forward would pause at this
			// point.
			// H2 takes up space and won't free up the space when rows are deleted. This is to clean up the database and
			// free the space
			// and hence lower the limit, so the storeforward can resume
			if (fileSize >= dbSizeLimitBytesCompact) {
				long start = 0;
				long end = 0;
				if (_logger.isInfoEnabled()) {
					start = System.currentTimeMillis();
				}

				// Counted before compacting only so the row count can be logged.
				int dataCount = count();
				long fileSizePrev = fileSize;
				compactDataStore();
				if (_logger.isInfoEnabled()) {
					_logger.info(_resources.getString("CleanupThread.database.rowcount", dataCount));
				}
				// re-get the db file size after compact
				fileSize = getPersistenceSize();
				if (_logger.isInfoEnabled()) {
					end = System.currentTimeMillis();
					_logger.info(_resources.getString("CleanupThread.database.compacted", fileSize, fileSizePrev,
							getPersistenceName(sfConfig), (end - start)));
				}
			}

			if (dbSizeLimitBytes > 0) {
				// A size between the resume and full limits keeps the previous state, so writes do
				// not toggle on and off near the limit.
				if (!dbFull && fileSize >= dbSizeLimitBytes)
					dbFull = true;
				else if (dbFull && fileSize <= dbWriteResumeLimitBytes)
					dbFull = false;

			}
			return fileSize;
		}
	}

}
