package com.ge.dspmicro.storeforward.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		name = "com.ge.dspmicro.storeforward", 
		provide = { IStoreForward.class, IValidateRoute.class },
		designateFactory = StoreForwardImpl.Configuration.class, 
		configurationPolicy = ConfigurationPolicy.require)
/**
 * 
 * This class provides implementation for the IStoreForward interface
 * 
 *
 */
public class StoreForwardImpl implements IStoreForward, IValidateRoute {
	/** Logger instance */
	static Logger _logger = LoggerFactory.getLogger(StoreForwardImpl.class);

	/** I18n resource instance */
	static StoreForwardResources _resources = StoreForwardResources.getInstance();

	/** Unique Id of this service */
	private UUID id = UUID.randomUUID();

	/** Service config properties */
	StoreForwardConfig storeforwardConfig;

	/** Interface to perform security functions. */
	private ISecurityUtils securityUtils;

	/** Config admin service to update config properties */
	private ConfigurationAdmin configurationAdmin;

	/** Executor to restart forward thread periodically */
	private ScheduledThreadPoolExecutor scheduler;

	/** Thread to take data from the local store */
	ForwardThread forwardThread;

	/**
	 * Semaphore used to block the forward thread if persistent storage is
	 * empty. The number of permits in this semaphore equals the total number
	 * of rows in the persistence.
	 */
	DataSemaphore dataSemaphore;

	/**
	 * Semaphore used to block the forward thread when forward callback is not
	 * set.
	 */
	DataSemaphore forwardThreadSemaphore = new DataSemaphore(0);

	/** Persistent storage used by this service */
	IPersistence persistence;

	/**
	 * The callback function provided by the user of this service to send data
	 * out to remote endpoint
	 */
	IForwardCallback forwardCallback;

	//Default field for ping id for persistent objects
	static String KEY_PING_ID = "pingId"; 
	
	/**
	 * Open a database and start periodic forwarding to the endpoint.
	 * 
	 * @param ctx
	 *            Component context for the service
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		storeforwardConfig = new StoreForwardConfig(ctx.getProperties());
		String servicePid = (String)ctx.getProperties().get(Constants.SERVICE_PID);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Activating StoreForward service \""
					+ storeforwardConfig.getName() + "\"");
		}

		//Create persistent storage
		if (persistence == null) {
			// The persistence is created only once; a reactivation keeps an existing instance.
			PersistenceType persistenceType = storeforwardConfig.getPersistenceType();
			switch (persistenceType) {
				case H2_FILE:
					persistence = new H2Persistence(); 
					break;
				default:
					persistence = new TapePersistence();
					break;
			}
		}
		// Get password for H2 database
		initDatabasePassword(servicePid, ctx.getProperties() );

		// Get password for encryption and compression
		initDataEncryptionPassword(servicePid, ctx.getProperties());

		// Connect to the database
		try {
			// Passwords must be set on the config before this call, since the store is opened with
			// them.
			persistence.startPersistence(storeforwardConfig);
		} catch (SQLException e) {
			
			// Cleanup
			disposePersistence();
			
			String msg = _resources.getString(
					"StoreForwardImpl.failed.to.create.database",
					storeforwardConfig.getName());
			_logger.error(msg, e);
			throw new StoreForwardException(msg, e);
		}

		// Make sure the number of messages in the data stores equals the
		// number of permits in the semaphore
		int count = persistence.count();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Initial rows in the datastore: " + count );
		}
		// The permit count starts equal to the rows already stored; add, ping and remove keep it
		// in step, so the forward thread never waits while rows exist.
		dataSemaphore = new DataSemaphore(count);

		// Start a thread to periodically push data to the endpoint
		forwardThread = new ForwardThread();
		forwardThread.start();

		// Periodically check and if forward thread has ended, start another one
		// This is to make sure the forward thread is always running.
		scheduler = new ScheduledThreadPoolExecutor(1);
		// One worker only, so two checks can never start two forward threads at the same time.
		scheduler.setMaximumPoolSize(1);
		scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		// Runs immediately and then every 10 seconds; a forward thread that died from an uncaught
		// error is replaced within that period.
		scheduler.scheduleAtFixedRate( new ForkThread(), 0, 10, TimeUnit.SECONDS);
		
		//Bind service config to this bundle
		securityUtils.bindConfigurationToBundle(servicePid,
				ctx.getBundleContext().getBundle().getLocation());

		if (_logger.isDebugEnabled()) {
			_logger.debug("StoreForward service \""
					+ storeforwardConfig.getName() + "\" started.");
		}
	}

	/**
	 * Stop database connection and forwarding thread for this StoreForward
	 * instance
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {

		// Stop the scheduler first
		if (scheduler != null) {
			// The scheduler is stopped before the forward thread, otherwise its next run could
			// start a fresh forward thread after this one has been stopped.
			scheduler.shutdownNow();
		}

		// Stop forwarder thread
		if (forwardThread != null) {
			forwardThread.stopExecution();
		}

		disposePersistence();

		if (_logger.isDebugEnabled()) {
			_logger.debug("StoreForward service \""
					+ storeforwardConfig.getName() + "\" deactivated.");
		}
	}

	/**
	 * Disconnects from persistence
	 * 
	 */
	private void disposePersistence() {
		
		//Clean up memory storage
		if (persistence != null) {
			persistence.closePersistence();
			persistence = null;
		}
	}
	
	/**
	 * Initialize the password for the database from the secure store or the
	 * service configuration. If none is set, a new password is generated and
	 * stored encrypted in the service configuration property
	 * com.ge.dspmicro.storeforward.databasePassword.
	 * 
	 */
	private void initDatabasePassword( String servicePid, Dictionary<String, Object> configProps) {
		char[] decryptedPassword = null;
		try {
			decryptedPassword = securityUtils
					.getDecryptedConfigProperty(
							servicePid,
							"com.ge.dspmicro.storeforward.databasePassword");
		} catch( Exception e){
			
			//Cleanup
			disposePersistence();
		
			//Exceptions reading secure store are fatal
			String msg = _resources.getString(
					"StoreForwardImpl.database.password.read.fail",
					storeforwardConfig.getName());
			_logger.error(msg);
			throw new StoreForwardException(msg,e);
		}
		
		// Check to see if the password for the database has been stored
		if (decryptedPassword == null || decryptedPassword.length == 0) {
			
			//See if a password was provided in config properties
			//If so, then set this as database password and encrypt
			//first before storing in Database Password
			String plainPassword = (String)configProps.get("com.ge.dspmicro.storeforward.databasePassword");
			if (plainPassword != null && !plainPassword.isEmpty()) {
				
				// We need to encrypt the password using this service pid.
				securityUtils.encryptConfigProperty(
						servicePid,
						"com.ge.dspmicro.storeforward.databasePassword");
				
				storeforwardConfig.setDatabasePassword(plainPassword);

			} else {

				// Rename any stale database file.
				if (persistence != null) {
					// A new password is being generated, so an existing store file made under a
					// previous password is moved aside before it would be opened.
					persistence.renamePersistenceFileIfExists(storeforwardConfig);	
				}
				
				//Generate new database password
				storeforwardConfig.setDatabasePassword(UUID.randomUUID().toString());
				
				// Store the generated password encrypted in the service configuration.
				try {
					//Update configuration with new database password that is not yet encrypted
					org.osgi.service.cm.Configuration config = configurationAdmin.getConfiguration(servicePid);
					Dictionary<String,Object> properties = securityUtils.cloneConfigurationsProperties(config.getProperties());
					
					// The generated password is put in plain and then encrypted in the copied
					// properties before the configuration is updated, so it is stored encrypted.
					properties.put("com.ge.dspmicro.storeforward.databasePassword", storeforwardConfig.getDatabasePassword());
				
					securityUtils.encryptConfigPropertyWithStatus(
							properties,
							servicePid,
							"com.ge.dspmicro.storeforward.databasePassword");
							
					config.update(properties);
					
				} catch (IOException e) {
					
					//cleanup
					disposePersistence();

					//IO exception is fatal
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.update.database.password",
							storeforwardConfig.getName());
					_logger.error(msg, e);
					throw new StoreForwardException(msg, e);
				}
			}
		} else {
			// decryptedPassword is not null nor empty
			if (String.valueOf(decryptedPassword).contains(" ")) {

				//cleanup
				disposePersistence();

				//password with a space is fatal
				String msg = _resources.getString(
						"StoreForwardImpl.database.password.cannot.contain.space",
						storeforwardConfig.getName());
				_logger.error(msg);
				throw new StoreForwardException(msg);
			}
			storeforwardConfig.setDatabasePassword(String.valueOf(decryptedPassword));
		}
	}

	/**
	 * Initialize the password for encryption and compression from the secure
	 * store or the service configuration. An empty configured password is
	 * replaced by the database password.
	 *
	 */
	private void initDataEncryptionPassword( String servicePid, Dictionary<String, Object> configProps) {

		char[] decryptedFilePassword = null;
		// Get the decrypted password from secure store
		try {
			decryptedFilePassword = securityUtils
					.getDecryptedConfigProperty(
							servicePid,
							"com.ge.dspmicro.storeforward.encryptionPassword");

		} catch( Exception e) {
			
			//cleanup
			disposePersistence();
			
			//Exceptions reading secure store are fatal
			String msg = _resources.getString(
					"StoreForwardImpl.encryption.password.read.fail",
					storeforwardConfig.getName());
			_logger.error(msg);
			throw new StoreForwardException(msg,e);
		}
		
		if( decryptedFilePassword != null && decryptedFilePassword.length >0) {
			storeforwardConfig.setEncryptionPassword(String.valueOf(decryptedFilePassword));
		} else {
			// If not, check to see if user specified a password in the
			// configuration store for encryption
			String plainEncryptionPassword =
					(String) configProps.get("com.ge.dspmicro.storeforward.encryptionPassword");

			// No encryption password is configured, so data encryption gets no password.
			if (plainEncryptionPassword == null) {
				storeforwardConfig.setEncryptionPassword(null);
			} else if (plainEncryptionPassword.length() == 0) {
				// Use the service db password for file encryption
				try {
					//Update configuration with the encryption password that is not yet encrypted
					org.osgi.service.cm.Configuration config = configurationAdmin.getConfiguration(servicePid);
					Dictionary<String,Object> properties = securityUtils.cloneConfigurationsProperties(config.getProperties());
					
					// An empty configured value means the database password is reused as the
					// encryption password and stored encrypted in the configuration.
					properties.put("com.ge.dspmicro.storeforward.encryptionPassword", storeforwardConfig.getDatabasePassword());
				
					securityUtils.encryptConfigPropertyWithStatus(
							properties,
							servicePid,
							"com.ge.dspmicro.storeforward.encryptionPassword");
							
					config.update(properties);
					
					storeforwardConfig.setEncryptionPassword(storeforwardConfig.getDatabasePassword());
					
				} catch (IOException e) {
					
					//cleanup
					disposePersistence();

					//IO exception is fatal
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.update.encryption.password",
							storeforwardConfig.getName());
					_logger.error(msg, e);
					throw new StoreForwardException(msg, e);
				}
			} else {
				
				// Validate if the password has space before encrypting
				if (plainEncryptionPassword.contains(" ")) {
					
					//cleanup
					disposePersistence();

					//user specified password with a space is fatal
					String msg = _resources
							.getString(
									"StoreForwardImpl.encryption.password.cannot.contain.space",
									storeforwardConfig.getName());
					_logger.error(msg);
					throw new StoreForwardException(msg);
				}
				
				// User specified a password for encryption. Encrypt it
				// in the service configuration.
				securityUtils.encryptConfigProperty(servicePid, "com.ge.dspmicro.storeforward.encryptionPassword");
				storeforwardConfig.setEncryptionPassword(plainEncryptionPassword);
			}
		}
	}

	public UUID getId() {
		return id;
	}

	/**
	 * Get storeforward instance name
	 * 
	 * @return name - Name of the store forward instance
	 */
	public String getName() {
		return storeforwardConfig != null ? storeforwardConfig.getName() : null;
	}

	@Override
	public void setForwardCallback(IForwardCallback callback) {
		if (callback == null) {
			forwardCallback = null;

			// Set semaphore forward thread to block
			if (forwardThreadSemaphore.availablePermits() > 0) {
				// Drain every permit so the forward thread blocks on its next acquire until a
				// callback is set again.
				forwardThreadSemaphore.reducePermits(forwardThreadSemaphore
						.availablePermits());
			}

			_logger.info(_resources.getString(
					"StoreForwardImpl.unset.forward.callback", getName()));
		} else {
			// Forward thread will use this callback to forward data when
			// available.
			forwardCallback = callback;

			// if the forwardThreadSemaphore was not set, then release one to
			// unblock the forward thread
			if (forwardThreadSemaphore.availablePermits() == 0) {
				// At most one permit is released, so repeated calls with a callback do not pile up
				// permits.
				forwardThreadSemaphore.release();
			}

			_logger.info(_resources.getString(
					"StoreForwardImpl.set.forward.callback", getName()));
		}
	}

	/**
	 * Gets SecurityUtils OSGi service to support administration for encryption
	 * of config property fields
	 * 
	 * @param securityUtils
	 */
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	/**
	 * Gets ConfigurationAdmin OSGi service to modify this service's config store
	 * 
	 * @param configAdmin
	 */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configurationAdmin = configAdmin;
	}

	/** 
	 * Unsets ConfigurationAdmin OSGi service to modify this service's config store
	 */
	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		if(this.configurationAdmin == configAdmin ) {
			this.configurationAdmin = null;
		}
	}
	/**
	 * A class implements privileged authority for storing a object to local storage db
	 */
	private class PersistenceWritePrivilegedAction implements PrivilegedAction<Long> {

		private IPersistence persistence;
		private IPersistable data;
		
		
		public PersistenceWritePrivilegedAction(IPersistence persistence, IPersistable data) {
			this.persistence = persistence;
			this.data = data;
		}
		
		@Override
		public Long run() {
			return persistence.write(data);
		}
		
	}
	
	/**
	 * Persists the data. If the forward thread is waiting because of empty
	 * data store, then notify it of the new data.
	 */
	@Override
	public void add(IPersistable data) {
		
		//Adding data requires privileged authority
		long persistenceId = AccessController.doPrivileged(new PersistenceWritePrivilegedAction(this.persistence, data));
		
		// Make sure a thread waiting for data is resumed; a refused write (-1) stored no row
		if (persistenceId != -1) {
			dataSemaphore.release();
		}
	}

	/**
	 * Get and delete the oldest persisted data
	 * 
	 * @return Oldest persisted data
	 */
	@Override
	public IPersistable poll() {
		// Peek then remove is not atomic; another caller may take the same row between the two
		// steps.
		IPersistable result = peek();
		if (result != null) {
			remove(result.getPersistenceId());
		}
		return result;
	}
	
	/**
	 * Reads the oldest persisted object
	 */
	@Override
	public IPersistable peek() {

		List<IPersistable> result = peek(1);
		// Returns null when the store is empty.
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return  null;
	}
	
	/**
	 * Reads the oldest persisted objects
	 */
	@Override
	public List<IPersistable> peek(int count) {
		return persistence.read(count);
	}
	
	/**
	 * Get number of persisted data
	 * 
	 * @return Number of persisted data
	 */
	@Override
	public int count() {
		return persistence.count();
	}

	/**
	 * Remove the IPersistable with a specific ID
	 */
	@Override
	public int remove(long persistenceId) {
		int rows = persistence.remove( persistenceId);
		if (rows>0){
			// Permits are taken back only for rows actually deleted, so a remove of an unknown id
			// leaves the count unchanged.
			dataSemaphore.reducePermits(rows);
		}
		return rows;
	}
	
	/**
	 * Remove all the IPersistable from the local storage
	 */
	@Override
	public int removeAll() {
		int rows = count();
		persistence.removeAll();
		// The number removed is measured as the difference in row count, so rows written
		// concurrently between the two counts are not taken off the semaphore.
		int removed = rows - count();
		// Keep the semaphore permits equal to the number of rows
		if (removed > 0) {
			dataSemaphore.reducePermits(removed);
		}
		return removed;
	}

	@Override
	public IValidateRoute getValidateRoute() {
		return this;
	}

	@Override
	public UUID getRouteId() {
		return getId();
	}

	@Override
	public String getRouteName() {
		// Yields "null Route" when no configuration is set.
		return getName() + " Route";
	}

	@Override
	public void ping(IPingMessage pingMessage) {
		String storeHopName = "STOREFORWARD_STORE";
		String forwardHopName = "STOREFORWARD_FORWARD";
		PersistenceObject pingObj = new PersistenceObject();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(KEY_PING_ID, pingMessage.getPingId().toString());
		pingObj.setProperties(properties);
		// The ping row carries an empty payload; only its ping id property marks it.
		pingObj.setData(new ByteArrayInputStream( new byte[0] ));
		long persistenceId = 0;
		try {
			// Any error from the write is reported as a failed store hop rather than thrown to the
			// caller.
			persistenceId = AccessController.doPrivileged(new PersistenceWritePrivilegedAction(this.persistence, pingObj));
		} catch( Throwable e ){
			String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
			pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
			return;
		}
		
		// A persistence id of -1 marks a write that did not store the row.
		if( persistenceId == -1) {
			String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
			pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
			return;
		}

		// The stored ping row is counted like any other row
		dataSemaphore.release();
		
		String msg = _resources.getString("StoreForwardImpl.pong.success_to_write_database", getName());
		pingMessage.pong(storeHopName, PongMessage.PongStatus.COMPLETED, msg);
		
		if( forwardCallback == null) {
			msg = _resources.getString("StoreForwardImpl.pong.missing_forward_callback", getName());
			pingMessage.pong(forwardHopName, PongMessage.PongStatus.FAILED, msg);
			return;
		}
		
		// The ping message itself goes to the callback; the stored ping row is later removed by
		// the forward thread without forwarding.
		forwardCallback.forward(pingMessage);
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		//nop for this since there are no parameters
		return new ArrayList<ParameterDescription>();
	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		return new PingMessage(params, pongNotification);
	}

	/**
	 * A semaphore used to count the total number of records in data store.
	 */
	private class DataSemaphore extends Semaphore {
		private static final long serialVersionUID = 1L;

		public DataSemaphore(int permits) {
			super(permits);
		}

		@Override
		public void reducePermits(int reduction) {
			super.reducePermits(reduction);
		}

	}


	/**
	 * A thread class which will periodically start the forward thread in case
	 * if it has died.
	 */
	private class ForkThread extends Thread {
		public ForkThread() {
		}

		@Override
		public void run() {

			// Check to see if the forward thread is still running.
			if (forwardThread == null || !forwardThread.isAlive()) {

				String msg = _resources.getString(
						"ForkThread.restart.forward.thread", StoreForwardImpl.this.getName());
				_logger.info(msg);

				// Start the thread
				forwardThread = new ForwardThread();
				forwardThread.start();
			}
		}
	}

	/**
	 * A thread class that periodically checks for data stored locally and
	 * forwards it to the endpoint.
	 */
	private class ForwardThread extends Thread {
		private boolean active = true;

		public ForwardThread() {
		}

		/** Allow stopping this thread */
		public void stopExecution() {
			// Clearing the flag before interrupting ensures the interrupted wait returns to a loop
			// test that now ends the thread.
			active = false;

			interrupt();
		}

		@Override
		public void run() {

			int retryCount = 0;
			long lastPurgeTime = 0L;

			while (active) {

				// The callback is read without locking; it can be cleared between this check and
				// the forward call, which the catch around forward turns into a failed attempt.
				if (forwardCallback == null) {
					String msg = _resources.getString(
							"ForwardThread.missing.forward.callback", StoreForwardImpl.this.getName());
					_logger.info(msg);

					try {
						// Block here until a subscribe is done or thread is
						// stopped
						forwardThreadSemaphore.acquire();
					} catch (InterruptedException e) {
						// Possibly the stopExecution() was called or
						// the thread was interrupted. Check again.
						continue;
					}
				}

				try {
					// Wait for at least one stored row; the permit count mirrors the row count, so
					// this blocks while the store is empty and is returned at once, since the
					// thread only needs to know data exists.
					dataSemaphore.acquire();

				} catch (InterruptedException e) {
					continue;
				}
				// Put back the permit so other threads can get data also.
				dataSemaphore.release();

				boolean failed = false;
				int count = 0;

				try {
					// Check if we are still active
					if (!active || persistence == null) {
						// Persistence == null check is mainly to avoid
						// intermittent NPE. This field is set to null when the
						// service is shutting down.
						continue;
					}

					count = persistence.count();

					// If the purge on percentage is not zero and the persistent
					// storage is full, then remove some rows.
					int percentage = storeforwardConfig.getPurgeOnFullPercentage();
					// Purging runs only when a percentage is configured, the store reports full,
					// and the compact interval has passed since the last purge; with lastPurgeTime
					// at 0 the first full check purges at once.
					if (percentage > 0 && persistence.isFull() && ((System.currentTimeMillis() - lastPurgeTime) > storeforwardConfig.getCompactIntervalSec()*1000L)) {
						// Example: 2000 rows at 25 percent gives 2000 * 25 / 100 = 500 oldest rows
						// removed; integer division means fewer than 4 rows at 25 percent removes
						// none.
						int removeCount = count * percentage / 100;
						String msg = _resources.getString(
								"ForwardThread.purging.messages", removeCount);
						_logger.error(msg);

						for (int ind = 0; ind < removeCount; ind++) {
							IPersistable data = peek();
							remove(data.getPersistenceId());
							if (_logger.isDebugEnabled()){
								_logger.debug("Purging row with id " + data.getPersistenceId() );
							}
						}

						// Update last purge time
						lastPurgeTime = System.currentTimeMillis();
						// After a purge the loop starts over so the count is read again before
						// forwarding.
						continue;
					}

				} catch (Exception e) { //NOSONAR
					// Any failure reading the store skips this pass; the loop retries without
					// sleeping.
					continue;
				}

				// Rows are taken oldest first with peek, so each pass handles at most the rows
				// counted at its start.
				for (int i = 0; i < count; i++) {
					IPersistable data = peek();

					if (data == null) {
						continue;
					}
					
					// Ping objects are not forwarded, only removed
					if( data.getProperties() != null &&
							data.getProperties().get(KEY_PING_ID) != null ) {
						// Ping rows exist only to test the write path; they are deleted here and
						// never passed to the callback.
						remove(data.getPersistenceId());
						continue;
					}
					
					// Forward to the endpoint
					ForwardStatus status;
					try {
						status = forwardCallback.forward(data);
					} catch (Throwable e) { //NOSONAR
						String msg = _resources
								.getString(
										"ForwardThread.unexpected.exception",
										StoreForwardImpl.this.getName(), data.getPersistenceId());
						_logger.error(msg, e);
						failed = true;
						status = ForwardStatus.FAILED;
					}

					if (status == ForwardStatus.FAILED) {
						String msg = _resources.getString(
								"ForwardThread.failed.to.forward.data",
								data.getPersistenceId(), StoreForwardImpl.this.getName());
						_logger.error(msg);
						failed = true;
					} else if (status == ForwardStatus.FAILED_BUT_DELETE) {
						String msg = _resources.getString(
								"ForwardThread.failed.and.delete.data",
								data.getPersistenceId(), StoreForwardImpl.this.getName());
						_logger.info(msg);
						try {
							remove( data.getPersistenceId());
						} catch (Exception e) { //NOSONAR
						}
					} else if (status == ForwardStatus.SUCCESSFUL) {
						// Data was successfully forwarded, so delete the data.
						try {
							remove( data.getPersistenceId());
							retryCount = 0;
						} catch (Exception e) { //NOSONAR
						}
						
						if (_logger.isDebugEnabled()){
							_logger.debug("Data with id " + data.getPersistenceId()
									+ " in datastore " + StoreForwardImpl.this.getName() + " is successfully forwarded.");
						}
					}

					if (failed) {
						//check if we have reached the limit
						if( retryCount >=  storeforwardConfig.getMaxRetryLimit()){
							if (_logger.isDebugEnabled()){
								_logger.debug( "Jettisoning data with id: " + data.getPersistenceId() + " retryCount: " + retryCount);
							}
							try {
								remove( data.getPersistenceId());
							} catch (Exception e) { //NOSONAR
							}

							//reset the retries so far to zero
							retryCount = 0;
						} else {
							retryCount++;
						}

						//can't proceed any further
						break;
					}
				}

				if (failed) {
					// If forwarding failed, then sleep for sometime before
					// trying
					// to send again.
					try {
						// The interval is in seconds; example: forwardInterval 10 sleeps 10000 ms
						// before the next attempt.
						Thread.sleep(storeforwardConfig.getForwardInterval() * 1000);
					} catch (InterruptedException e) { // NOSONAR
						// Ignore
					}
				}
			}
		}

	}

	/** Service configuration attributes */
	@Meta.OCD(name = "%component.name", factory = true, localization = "OSGI-INF/l10n/bundle")
	interface Configuration {

		@Meta.AD(name = "%name.name", deflt = "", required = true, description = "%name.description", id = "com.ge.dspmicro.storeforward.name")
		String name();

		@Meta.AD(name = "%description.name", deflt = "", required = false, description = "%description.description", id = "com.ge.dspmicro.storeforward.description")
		String description();

		@Meta.AD(name = "%forwardInterval.name", deflt = "10", required = false, min = "1", description = "%forwardInterval.description", id = "com.ge.dspmicro.storeforward.forwardInterval")
		int forwardInterval();

		@Meta.AD(name = "%dbSizeLimitMB.name", deflt = "-1", required = false, min = "-1", description = "%dbSizeLimitMB.description", id = "com.ge.dspmicro.storeforward.dbSizeLimitMB")
		long dbSizeLimitMB();

		@Meta.AD(name = "%compactIntervalSec.name", deflt = "60", required = false, min = "30", description = "%compactIntervalSec.description", id = "com.ge.dspmicro.storeforward.compactIntervalSec")
		long compactIntervalSec();
		
		@Meta.AD(name = "%dbSizeLimitMBCompact.name", deflt = "1", required = false, min = "1", description = "%dbSizeLimitMBCompact.description", id = "com.ge.dspmicro.storeforward.dbSizeLimitMBCompact")
		long dbSizeLimitMBCompact();

		@Meta.AD(name = "%dbWriteResumeLimitMB.name", deflt = "-1", required = false, min = "-1", description = "%dbWriteResumeLimitMB.description", id = "com.ge.dspmicro.storeforward.dbWriteResumeLimitMB")
		long dbWriteResumeLimitMB();
		
		/**
		 * The default of -1 lies below the stated minimum of 0 and means no limit: StoreForwardConfig
		 * turns it into Integer.MAX_VALUE, so a failing row is retried without end.
		 */
		@Meta.AD(name = "%maxRetryLimit.name", deflt = "-1", required = false, min = "0", description = "%maxRetryLimit.description", id = "com.ge.dspmicro.storeforward.maxRetryLimit")
		int maxRetryLimit();

		/**
		 * Zero turns purging of a full store off.
		 */
		@Meta.AD(name = "%purgeOnFullPercentage.name", deflt = "0", required = false, min = "0", description = "%purgeOnFullPercentage.description", id = "com.ge.dspmicro.storeforward.purgeOnFullPercentage")
		int purgeOnFullPercentage();

		@Meta.AD(name = "%databaseEncryption.name", deflt = "false", required = false, description = "%databaseEncryption.description", id = "com.ge.dspmicro.storeforward.databaseEncryption")
		boolean databaseEncryption();
	
		@Meta.AD(name = "%databaseCompression.name", deflt = "false", required = false, description = "%databaseCompression.description", id = "com.ge.dspmicro.storeforward.databaseCompression")
		boolean databaseCompression();

		@Meta.AD(name = "%persistenceType.name", deflt = "", required = false, description = "%persistenceType.description", id = "com.ge.dspmicro.storeforward.persistenceType")
		PersistenceType persistenceType();
	}

}
