/*
 * Serializes an item into a flat byte layout and back, and offers GZIP compression and AES
 * encryption as separate byte-array steps for callers to chain. The reader depends on field order
 * rather than tags, so convertToBytes and convertFromBytes must change together. The key from
 * generateSecretKey is what encrypt and decrypt take, and decrypt expects the IV-first layout that
 * encrypt produces.
 */
package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns stored items into bytes and back, and compresses and encrypts those bytes for the tape
 * store.
 */
public class PersistenceUtils {

	/**
	 * CBC with PKCS5 padding always pads up to a whole 16-byte block, so 20 plain bytes become 32
	 * encrypted bytes, or 48 once the IV is added in front.
	 */
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	// The salt is fixed so that the same password gives the same key after a restart.
	private static final byte[] KEY_SALT = "com.ge.dspmicro.storeforward".getBytes(StandardCharsets.UTF_8);

	private PersistenceUtils() {
	}

	/**
	 * Writes the id, timestamp, properties and the whole payload of the item.
	 */
	public static byte[] convertToBytes(IPersistable data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(data.getPersistenceId());
		out.writeLong(data.getTimestamp());
		Map<String, String> properties = data.getProperties();
		// -1 marks null properties so the reader can tell null from an empty map. For one property
		// "name"="two" the header is 8+8+4 bytes, then 2+4 and 2+3 bytes for the two writeUTF
		// strings: 31 bytes before the payload. writeUTF needs non-null strings of at most 65535
		// encoded bytes.
		out.writeInt(properties == null ? -1 : properties.size());
		if (properties != null) {
			for (Map.Entry<String, String> property : properties.entrySet()) {
				out.writeUTF(property.getKey());
				out.writeUTF(property.getValue());
			}
		}
		// The payload has no length prefix and is read back as everything that is left, so it must
		// be written last. Its stream is read to the end.
		copy(data.getData(), out);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Reads an item written by convertToBytes.
	 */
	public static PersistenceObject convertFromBytes(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		PersistenceObject data = new PersistenceObject();
		data.setPersistenceId(in.readLong());
		data.setTimestamp(in.readLong());
		int size = in.readInt();
		// A count of -1 leaves properties null, while 0 gives an empty map.
		if (size >= 0) {
			Map<String, String> properties = new HashMap<String, String>();
			for (int i = 0; i < size; i++) {
				properties.put(in.readUTF(), in.readUTF());
			}
			data.setProperties(properties);
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		copy(in, payload);
		data.setData(new ByteArrayInputStream(payload.toByteArray()));
		return data;
	}

	public static byte[] compress(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(bytes);
		// Closing finishes the GZIP stream and writes its trailer. Taking the bytes before this
		// would give a truncated archive.
		zip.close();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(new GZIPInputStream(new ByteArrayInputStream(bytes)), out);
		return out.toByteArray();
	}

	/**
	 * Derives a 128 bit AES key from the password; the same password always gives the same key.
	 */
	public static SecretKeySpec generateSecretKey(String password) throws GeneralSecurityException {
		// 65536 PBKDF2 iterations and a 128-bit length give a 16-byte key, so the cipher runs as
		// AES-128.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), KEY_SALT, 65536, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * Encrypts with a new random IV, which leads the returned bytes.
	 */
	public static byte[] encrypt(byte[] bytes, SecretKeySpec key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call means the same bytes encrypt differently every time. The IV
		// travels in front of the ciphertext so that decrypt can find it.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(bytes);
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] decrypt(byte[] bytes, SecretKeySpec key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The first 16 bytes are taken as the IV and the rest as ciphertext. A wrong key or
		// altered bytes usually show up as a padding exception from doFinal.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
		return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
	}

	/**
	 * Copies until end of stream and closes neither stream, so callers close what they own.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[10240];
		int bytesRead;
		while ((bytesRead = in.read(buf)) != -1) {
			out.write(buf, 0, bytesRead);
		}
	}
}
