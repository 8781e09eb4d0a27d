import javax.microedition.rms.RecordStore;

/** Saved data: each name is a record store whose record 1 holds the bytes. */
final class Storage {
	/** A name is valid once something has been saved under it. */
	static boolean isValid(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name))
				return true;
		}
		return false;
	}

	static byte[] readResource(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			return b == null ? new byte[0] : b;
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns 1 when the bytes were saved, 0 when not. */
	static int write(String name, byte[] bytes, int offset, int length, boolean create) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, create);
			if (rs.getNumRecords() == 0)
				rs.addRecord(bytes, offset, length);
			else
				rs.setRecord(1, bytes, offset, length);
			rs.closeRecordStore();
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}
}
