/*
 * Runs on a background thread to fetch a text by HTTP GET from the host named by the SmsHost
 * config entry. The raw bytes go into the static responseBytes. If the decoded text passes
 * CodeValidator.isValid, it is saved with the current time into the _SMS_ record store and
 * published in CodeValidator.loadedContent. Any exception during the fetch or the store clears
 * loadedContent.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SmsConfigLoader implements Runnable {
	public static String smsContent;
	private static final int TIMEOUT_MS = 60000;
	public static final String RECORD_STORE_NAME = "_SMS_";
	public static byte statusCode = 0;
	public static String channelCode = "C00000";
	public static String deviceId = "110222200000";
	public static String productId = "1000";
	/**
	 * Set by the constructor to the most recently created loader.
	 */
	public static SmsConfigLoader instance = null;
	private static String lastError = null;
	private static int retryCount = 0;
	public static boolean enabled = true;
	/**
	 * Shared by fetchResponse, which fills it or sets it to null on a non-200 response, and
	 * fetchAndStore, which reads it immediately afterwards.
	 */
	public static byte[] responseBytes = null;

	public SmsConfigLoader() {
		instance = this;
	}

	private static HttpConnection openConnection() throws IOException {
		try {
			// The path is fixed and only the host comes from configuration; an X-Online-Host
			// header is added to the request.
			HttpConnection connection = (HttpConnection) Connector.open("http://" + GameMIDlet.config.get("SmsHost") + "/sms/uptcmd.php");
			connection.setRequestProperty("X-Online-Host", "sms.gateway.example");
			return connection;
		} catch (Exception e) {
			throw e;
		}
	}

	private static void fetchResponse() throws IOException {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			httpConnection = openConnection();
			httpConnection.setRequestMethod("GET");
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != 200) {
				responseBytes = null;
				return;
			}
			inputStream = httpConnection.openInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads one byte at a time until the end of the stream, holding the whole body in
			// memory.
			while (true) {
				int byteValue = inputStream.read();
				if (byteValue != -1) {
					buffer.write(byteValue);
				} else {
					responseBytes = buffer.toByteArray();
					inputStream.close();
					buffer.close();
					// already closed, so the finally block leaves it alone
					inputStream = null;
					return;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
					throw e2;
				}
			}
			if (outputStream != null) {
				outputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.close();
			}
		}
	}

	private static void fetchAndStore() throws RecordStoreException, IOException {
		fetchResponse();
		if (responseBytes != null && !responseBytes.equals("")) {
			// Decoded with the platform's default character encoding.
			smsContent = new String(responseBytes);
			RecordStore recordStore = null;
			// The store is created on first use.
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			try {
				if (smsContent != null && !smsContent.equals("") && CodeValidator.isValid(smsContent)) {
					// Only one record is kept. A fresh store gets it through addRecord, which
					// assigns id 1 to the first record, and later runs overwrite record 1.
					if (recordStore.getNumRecords() < 1) {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(os);
						// Record layout: a long timestamp in milliseconds, followed by the text in
						// modified UTF-8.
						dos.writeLong(System.currentTimeMillis());
						dos.writeUTF(smsContent);
						dos.flush();
						byte[] data = os.toByteArray();
						recordStore.addRecord(data, 0, data.length);
						dos.close();
						os.close();
					} else {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(os);
						dos.writeLong(System.currentTimeMillis());
						dos.writeUTF(smsContent);
						dos.flush();
						byte[] data = os.toByteArray();
						recordStore.setRecord(1, data, 0, data.length);
						dos.close();
						os.close();
					}
					CodeValidator.loadedContent = smsContent;
				}
			} finally {
				// The store is closed even when validation or writing throws.
				recordStore.closeRecordStore();
			}
		}
	}

	@Override
	public void run() {
		try {
			fetchAndStore();
		} catch (Exception e) {
			// After a failed fetch or store, no loaded content remains.
			e.printStackTrace();
			CodeValidator.loadedContent = null;
		}
	}
}
