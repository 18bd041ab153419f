/*
 * Reads a named class-path resource whole into a byte array and wraps it for typed reads, and
 * gives one-shot record store helpers that each open a store, do one operation and close it again.
 * createStore and addRecord open with create set, so either one makes a missing store. readRecord
 * and setRecord open without it and need the store to exist already. The int helpers use
 * big-endian order, as DataOutputStream does.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Jar resources and record stores. A resource is read whole into memory, so read and skip on the
 * returned stream take all they ask. The record store calls swallow their errors.
 */
public final class ResourceLoader {

	public static final DataInputStream openStream(String name) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		// A missing resource gives null rather than an exception, so callers must check before
		// reading.
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	public static final boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores yet, hence the null check.
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].equals(name))
				return true;
		}
		return false;
	}

	public static final boolean hasStore(String name) {
		return storeExists(name);
	}

	public static final void createStore(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	public static final void addRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	public static final byte[] readRecord(String name, int id) {
		try {
			// A missing store or an unknown record id throws here, and the catch turns that into
			// null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static final void setRecord(String name, int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking each byte with 255 stops sign extension: bytes 0, 0, 1, 2 give 258, and without
		// the masks a byte of -1 would set every higher bit.
		return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
	}

	public static final byte[] intToBytes(int value) {
		// The inverse of bytesToInt: 258 gives 0, 0, 1, 2.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
