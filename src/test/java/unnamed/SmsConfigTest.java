package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import smsserver.SmsConfigServer;

/**
 * Job: the SMS command text is fetched from the SMS-config stand-in (free port, the SmsHost setting)
 * and stored in RMS _SMS_; a text CodeValidator refuses is not stored, and a failed download clears
 * the text in use. Md5 hashes text one byte for each character.
 */
public class SmsConfigTest {
	private static String fetch(String text) throws Exception {
		SmsConfigServer server = SmsConfigServer.start(0, text);
		try {
			GameMIDlet.config.put("SmsHost", "127.0.0.1:" + server.getPort());
			new SmsConfigLoader().run();
		} finally {
			server.stop();
		}
		RecordStore rms = RecordStore.openRecordStore(SmsConfigLoader.RECORD_STORE_NAME, true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
		in.readLong();
		String stored = in.readUTF();
		rms.closeRecordStore();
		return stored;
	}

	@Test
	public void fetchedAndStoredRefusedNotStored() throws Exception {
		GameHarness.start("unnamed.HostMIDlet");
		GameHarness.waitFor("the MIDlet", () -> GameMIDlet.instance != null, 10000);
		assertEquals("10660000 X875", fetch("10660000 X875"));
		assertEquals("10660000 X875", CodeValidator.loadedContent);

		assertEquals("10660000 X875", fetch("\u0001\u0002\u0003"));
		assertEquals("10660000 X875", CodeValidator.loadedContent);

		assertEquals("10661111 Y9", fetch("10661111 Y9"));
		assertEquals("10661111 Y9", CodeValidator.loadedContent);

		SmsConfigServer gone = SmsConfigServer.start(0, "");
		GameMIDlet.config.put("SmsHost", "127.0.0.1:" + gone.getPort());
		gone.stop();
		new SmsConfigLoader().run();
		assertNull(CodeValidator.loadedContent);
	}

	@Test
	public void md5OfTextAbove255TakesEachCharacterAsOneByte() throws Exception {
		// 中 is U+4E2D: its byte is 0x2D, and nothing of it reaches the 'a' after it
		byte[] digest = MessageDigest.getInstance("MD5").digest(new byte[] { 0x2D, 'a' });
		assertEquals(String.format("%032x", new BigInteger(1, digest)), new Md5().hash("\u4e2da"));
	}
}
