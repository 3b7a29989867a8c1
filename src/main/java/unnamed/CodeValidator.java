package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Checks the SMS command text that SmsConfigLoader downloads, and holds the text in use.
 */
public class CodeValidator {
	/** The SMS command text in use: record 1 of _SMS_ (a long time, then the text); null when none. */
	public static String loadedContent = null;

	/**
	 * Reads the text in use from _SMS_ at start-up, before SmsConfigLoader's thread opens the store
	 * (MicroEmulator's RecordStore does not count opens: a close here would close the loader's store).
	 */
	public static void loadStored() {
		try {
			RecordStore rms = RecordStore.openRecordStore(SmsConfigLoader.RECORD_STORE_NAME, true);
			if (rms.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
				in.readLong();
				loadedContent = in.readUTF();
				in.close();
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A command text is valid when it holds something besides blanks and has no control
	 * characters other than line breaks and tabs (so a binary reply is refused).
	 */
	public static boolean isValid(String text) {
		if (text == null || text.trim().length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < ' ' && c != '\n' && c != '\r' && c != '\t') {
				return false;
			}
		}
		return true;
	}
}
