package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of persistence using a filesystem-based queue (QueueFile from tape).
 * 
 */
public class TapePersistence extends AbstractPersistence {

	private static final String TAPE_FILE_EXTENSION = ".tape";

	private ObjectQueue<IPersistable> dataQueue = null;
	
	private File backingFile = null;

	private AtomicLong persistenceIdGenerator = null;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#initializePersistence()
	 */
	@Override
	void initializePersistence() {
		backingFile = getPersistenceFile(sfConfig);

		// Create the directory if it does not exist.
		File directory = backingFile.getParentFile();
		// QueueFile cannot create missing parent directories, so they are created here first. A
		// directory that already exists is left unchanged.
		directory.mkdirs();

		QueueFile queueFile = null;
		try {
			// The converter, which derives the key, is made before the queue file is opened, so a
			// failure there leaves no file open.
			@SuppressWarnings("rawtypes")
			PersistableConverter converter = new PersistableConverter( sfConfig.isDatabaseCompression(), sfConfig.isDatabaseEncryption(), sfConfig.getEncryptionPassword()==null ? sfConfig.getDatabasePassword() : sfConfig.getEncryptionPassword()  ); //TODO not clear why a password is provided if database encryption is false?
			queueFile = new QueueFile.Builder(backingFile).build();
			dataQueue = ObjectQueue.create(queueFile, converter);
			
			if ( dataQueue.isEmpty() ) {
				// No data in queue. Starting the persistence id with 1.
				persistenceIdGenerator = new AtomicLong( 1 );
			} else {
				// The ids in the queue can have gaps (a failed add, a remove of an entry that is
				// not the head) and need not be in order, so the next id is one past the highest.
				// Example: entries 40, 41 and 43 resume at 44.
				long nextPersistenceId = 1;
				for ( IPersistable storedObject : dataQueue ) {
					nextPersistenceId = Math.max( nextPersistenceId, storedObject.getPersistenceId() + 1 );
				}
				persistenceIdGenerator = new AtomicLong( nextPersistenceId );
			}
			_logger.debug( _resources.getString("StoreForwardImpl.persistence.file.created", backingFile.getAbsolutePath(), getDatastoreName() ) );

		} catch (IOException e) {
			String msg = _resources.getString("StoreForwardImpl.failed.to.create.persistence.file", getDatastoreName() );
			_logger.error( msg, e );
			// A queue file opened above is closed again, so a failed start leaves no file open.
			if ( queueFile != null ) {
				try {
					queueFile.close();
				} catch (IOException closeError) {
					_logger.warn( _resources.getString("StoreForwardImpl.failed.to.close.persistence.file", getDatastoreName() ), closeError );
				}
			}
			throw new StoreForwardException(msg, e);
		}
	}

	/**
	 * Close the database.
	 * 
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#closePersistence()
	 */
	@Override
	public void closePersistence() {
		// The base class runs its shutdown handling first. The queue is then closed under the same
		// lock that write, read and remove use.
		super.closePersistence();
		try {
			synchronized(this) {
				if ( dataQueue != null )  dataQueue.close();
			}
		} catch (IOException e) {
			_logger.warn( _resources.getString("StoreForwardImpl.failed.to.close.persistence.file", getDatastoreName() ), e );
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#renamePersistenceFileIfExists(com.ge.dspmicro.storeforward.impl.StoreForwardConfig)
	 */
	@Override
	public void renamePersistenceFileIfExists(StoreForwardConfig storeforwardConfig) {
		String persistenceName = getPersistenceName(storeforwardConfig);
		String queueFileName = persistenceName + TAPE_FILE_EXTENSION;
		File file = new File(queueFileName);
		if ( file.exists() ) {
			// Add a timestamp to the name
			String timestamp = new SimpleDateFormat( "MM-dd-yyyy_HHmmss" ).format( Calendar.getInstance().getTime() );
			String newFileName = persistenceName + timestamp + TAPE_FILE_EXTENSION;
			File newFile = new File(newFileName);
			if ( file.renameTo(newFile) ) {
				String msg = _resources.getString("StoreForwardImpl.rename.existing.database.file", newFileName, storeforwardConfig.getName() );
				_logger.warn( msg );
			} else {
				_logger.error( _resources.getString("StoreForwardImpl.failed.to.rename.existing.database.file", newFileName, storeforwardConfig.getName() ) );
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#write(com.ge.dspmicro.storeforward.api.IPersistable)
	 */
	@Override
	public long write(IPersistable data) {
		// The write guards return -1 in place of an id so callers can tell that nothing was
		// stored. Real ids start at 1.
		if ( shuttingDown ) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.write.shutdown", getDatastoreName() ) );
			return -1;
		}
		if ( dbFull ) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.write.full", getDatastoreName() ) );
			return -1;
		}
		if ( dataQueue == null ) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.write.notfound", getDatastoreName() ) );
			return -1;
		}
		if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.write", getDatastoreName()) );

		// The id is taken before the add and outside the lock. If the add fails, that id is lost,
		// leaving a gap in the sequence.
		long persistenceId = persistenceIdGenerator.getAndIncrement();
		data.setPersistenceId( persistenceId );
		try {
			synchronized(this) {
				dataQueue.add( data );
			}
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.write.success", persistenceId, getDatastoreName() ) );
			return persistenceId;
		} catch ( Exception e ) {
			_logger.error(  _resources.getString("TapePersistence.data.write.fail", getDatastoreName() ), e );
			return -1;
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#read(int)
	 */
	@Override
	public List<IPersistable> read(int count) {
		if ( shuttingDown ) { 
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.read.shutdown", getDatastoreName() ) );
			return new ArrayList<IPersistable>();
		}
		if ( dataQueue == null ) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.read.empty", getDatastoreName() ) );
			return new ArrayList<IPersistable>();
		}
		if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.read", count, getDatastoreName() ) );

		try {
			List<IPersistable> dataList = null;
			synchronized(this) {
				// peek(count) returns up to count entries from the head without removing them.
				// They stay in the queue until remove() is called with their ids.
				dataList = dataQueue.peek(count);
			}
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.read.success", dataList==null?0:dataList.size(), getDatastoreName() ) );
			return dataList;
		} catch ( Exception e ) {
			_logger.error(  _resources.getString("TapePersistence.data.read.fail", getDatastoreName() ), e );
			return new ArrayList<IPersistable>();
		}
	}

	/**
	 * Removes the given entry from the queue file, if it exists, returns number of entries removed.
	 * Expects either 1 or 0 (0 if entry didn't exist).
	 */
	@Override
	public synchronized int remove(long persistenceId) {
		if ( shuttingDown ) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove.shutdown", getDatastoreName() ) );
			return -1;
		}
		if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove", persistenceId, getDatastoreName() ) );
		// An empty or missing queue reports 0 removed. A shutdown in progress reports -1 instead.
		// The whole method holds the lock that write uses, so the queue cannot change between
		// the checks, the copy and the rebuild below.
		if ((dataQueue == null) || (dataQueue.isEmpty())) {
			// Nothing to remove.
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove.empty", getDatastoreName(), persistenceId ) );
			return 0;
		}
		try {
			// The usual case is that the caller removes the oldest entry, which sits at the
			// head, so this is an O(1) removal.
			IPersistable data = dataQueue.peek();
			if ( data.getPersistenceId() == persistenceId ) {
				dataQueue.remove();
				if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove.success", persistenceId, getDatastoreName() ) );
				// Item removed.
				return 1;
			}
			// Need to go over list and find the matching element. Not a common scenario.
			boolean found = false;
			// Constructing a new list for temporary operations.
			List<IPersistable> dataList = new ArrayList<IPersistable>( dataQueue.asList() );
			for ( IPersistable dataElement : dataList ) {
				if ( dataElement.getPersistenceId() == persistenceId ) {
					// Removing from the list inside a for-each loop is only valid because the loop
					// breaks straight away; continuing would throw
					// ConcurrentModificationException.
					dataList.remove( dataElement );
					found = true;
					break;
				}
			}
			if ( !found ) {

				if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove.notfound", persistenceId, getDatastoreName() ) );
				// Item not found.
				return 0;
			}

			// Update the dataQueue with the new set of elements.
			dataQueue.clear();
			for ( IPersistable dataElement : dataList ) {
				dataQueue.add( dataElement );
			}
			// Item was found and deleted.
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.remove.success", persistenceId, getDatastoreName() ) );
			return 1;
		} catch ( IOException e ) {
			String msg = _resources.getString("TapePersistence.data.remove.fail", persistenceId, getDatastoreName() );
			_logger.error( msg, e );
			throw new StoreForwardException( msg, e );
		}
	}

	/**
	 * Removes all entries from the queue.
	 */
	@Override
	public int removeAll() {
		if (shuttingDown) {
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.removeAll.shutdown", getDatastoreName() ) );
			return -1;
		}
		if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.removeAll", getDatastoreName() ) );
		if ( (dataQueue == null) || ( dataQueue.isEmpty() ) ) {
			// Nothing to remove.
			return 0;
		}
		try {
			synchronized(this) {
				dataQueue.clear();
			}
			if ( _logger.isDebugEnabled() )  _logger.debug( _resources.getString("TapePersistence.data.removeAll.success", getDatastoreName() ) );
		} catch ( IOException e ) {
			String msg = _resources.getString("TapePersistence.data.removeAll.fail", getDatastoreName() );
			_logger.error( msg, e );
			throw new StoreForwardException( msg, e );
		}
		// Always returns 0, even when entries were cleared.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#isFull()
	 */
	@Override
	public boolean isFull() {
		return dbFull;
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.storeforward.impl.AbstractPersistence#count()
	 */
	@Override
	public int count() {
		// A shutdown in progress is reported as -1, which callers have to tell apart from an empty
		// queue (0).
		if (shuttingDown) return -1;
		return dataQueue == null ? 0 : dataQueue.size();
	}


	@Override
	String getPersistenceName(StoreForwardConfig storeforwardConfig) {
		// Every character that is not a letter or digit is stripped from the configured name.
		// Names that differ only in such characters, like "a-b" and "ab", therefore share the same
		// file.
		String dbName = storeforwardConfig.getName().replaceAll("[^a-zA-Z0-9]", "");
		return STOREFORWARD_DIRECTORY + dbName;
	}


	private File getPersistenceFile(StoreForwardConfig storeforwardConfig) {
		String filePath = getPersistenceName(storeforwardConfig) + TAPE_FILE_EXTENSION;
		return new File(filePath);
	}

	@Override
	long getPersistenceSize() {
		// Reports the size on disk, which includes any space tape has preallocated. It returns 0
		// before initialisation.
		return backingFile == null ? 0 : backingFile.length();
	}

	/**
	 * Name of the datastore for messages, or "unknown" if no configuration is set.
	 */
	private String getDatastoreName() {
		return sfConfig == null ? "unknown" : sfConfig.getName();
	}
	
	
	/**
	 * Converts bytes to object. Used by tape framework.
	 *
	 * @param <T>
	 */
	private class PersistableConverter<T> implements ObjectQueue.Converter<T> {
		// Option to compress streams.
		private boolean compressData;
		// Option to encrypt streams.
		private boolean encryptData;
		// Secret key created based on supplied password.
		private SecretKeySpec secretKey;

		public PersistableConverter(boolean compressData, boolean encryptData, String encryptionPassword) {
			this.compressData = compressData;
			this.encryptData  = encryptData;
			// A key is derived only when encryption is on. A failure to derive it aborts
			// construction, and with it initialisation of the persistence.
			if ( this.encryptData )  {
				try {
					// Generate the secret key from password.
					secretKey = PersistenceUtils.generateSecretKey(encryptionPassword);
				} catch (Exception e) {
					String msg = _resources.getString("TapePersistence.data.keygen.fail");
					_logger.error(msg,  e );
					throw new StoreForwardException( msg, e );
				} 
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.squareup.tape2.ObjectQueue.Converter#from(byte[])
		 */
		@SuppressWarnings("unchecked")
		@Override
		public T from(byte[] bytes) throws IOException {
			byte[] data = bytes;
			try {
				// Decoding undoes the steps of toStream in reverse order, decrypting first and
				// then decompressing. Changing the order in only one of the two methods makes
				// stored data unreadable.
				if ( encryptData ) {
					// First decrypt the data.
					data = PersistenceUtils.decrypt(data, secretKey);
				}
				if ( compressData ) {
					// Then decompress the data.
					data = PersistenceUtils.decompress(data);
				}
				return (T) PersistenceUtils.convertFromBytes(data);
			} catch ( Exception e ) {
				String msg = _resources.getString("TapePersistence.data.deserialization.fail");
				_logger.error(msg, e);
				// Wrapped in an IOException because the tape converter contract only allows
				// IOException to be thrown.
				throw new IOException( msg, e );
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.squareup.tape2.ObjectQueue.Converter#toStream(java.lang.Object, java.io.OutputStream)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void toStream(T object, OutputStream bytes) throws IOException {
			// Convert object to bytes.
			try {
				byte[] objectInBytes = PersistenceUtils.convertToBytes((IPersistable) object);
				// Compression runs before encryption, because encrypted bytes do not compress.
				if ( compressData ) {
					// First compress the data.
					objectInBytes = PersistenceUtils.compress(objectInBytes);
				}
				if ( encryptData ) {
					// Then encrypt it.
					objectInBytes = PersistenceUtils.encrypt(objectInBytes, secretKey);
				}
				// Write to stream.
				DataOutputStream dataStream = new DataOutputStream(bytes);
				dataStream.write(objectInBytes);
				// Closing the wrapper also closes the stream passed in by tape.
				dataStream.close();
			} catch ( Exception e ) {
				String msg = _resources.getString( "TapePersistence.data.serialization.fail");
				_logger.error( msg, e );
				throw new IOException( msg, e );
			}
		}

	}

}
