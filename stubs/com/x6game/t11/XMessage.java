/*
 * Stand-in for the SMS billing SDK com.x6game.t11.XMessage (outside code, not part of the game).
 * It keeps the purchase count of each item in its own RMS store (getSaveName()), runs its
 * purchase dialog on the game thread through the adapter's callbacks, and answers every
 * purchase UNPAID: the purchase fails and nothing is counted. Only a test's own call to
 * setPaid(id) lets the next purchase of that item succeed.
 */
package com.x6game.t11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class XMessage {
	/** Item ids the SDK holds: 0 to ITEM_COUNT - 1. */
	public static final int ITEM_COUNT = 10;

	/** Times each item id has been bought (kept in the store getSaveName()). */
	public int[] counts = new int[ITEM_COUNT];
	/** Fee of each registered item (the second registerItem argument). */
	public int[] itemValues = new int[ITEM_COUNT];

	private String[][] offerTexts = new String[ITEM_COUNT][];
	private String[][] successTexts = new String[ITEM_COUNT][];
	private int[] oneTime = new int[ITEM_COUNT];
	private String[] refusalTexts = new String[ITEM_COUNT];
	private boolean[] paid = new boolean[ITEM_COUNT];

	/* The adapter callbacks this stand-in calls. */
	public abstract Graphics startFrame();
	public abstract void endFrame();
	public abstract void drawFrame();
	public abstract boolean hasFlag();
	public abstract boolean isReady();
	public abstract void initGame();
	public abstract void syncState();
	public abstract void showDialog(String title, String content, int buttons, int style);
	public abstract String getSaveName();

	/** Loads the purchase records, then lets the game register its items and read the records. */
	public void init() {
		try {
			RecordStore rms = RecordStore.openRecordStore(getSaveName(), true);
			if (rms.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					counts[i] = in.readInt();
				}
				in.close();
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initGame();
		syncState();
	}

	private void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(counts.length);
			for (int i = 0; i < counts.length; i++) {
				out.writeInt(counts[i]);
			}
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore rms = RecordStore.openRecordStore(getSaveName(), true);
			if (rms.getNumRecords() > 0) {
				rms.setRecord(1, data, 0, data.length);
			} else {
				rms.addRecord(data, 0, data.length);
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a paid item: id, fee, offer text, success text, one-time flag (1 = can be bought
	 * once), kind, confirm mode, and the text shown when it cannot be bought again.
	 */
	public void registerItem(int id, int fee, String[] offerText, String[] successText, int once, int kind, int confirmMode, String refusalText) {
		itemValues[id] = fee;
		offerTexts[id] = offerText;
		successTexts[id] = successText;
		oneTime[id] = once;
		refusalTexts[id] = refusalText;
	}

	/** Test hook: the next purchase of this item is answered as paid. */
	public void setPaid(int id) {
		paid[id] = true;
	}

	/**
	 * Runs the purchase dialog for an item. True only when the player confirmed and the payment
	 * was answered paid; the stand-in answers unpaid unless a test called setPaid(id).
	 */
	public boolean purchase(int id) {
		if (offerTexts[id] == null) {
			return false;
		}
		if (oneTime[id] != 0 && counts[id] > 0) {
			runDialog(refusalTexts[id], 1);
			return false;
		}
		if (!runDialog(join(offerTexts[id]), 2)) {
			return false;
		}
		if (!paid[id]) {
			runDialog("短信发送失败|未扣费", 1);
			return false;
		}
		paid[id] = false;
		counts[id]++;
		saveRecords();
		runDialog(join(successTexts[id]), 1);
		return true;
	}

	private static String join(String[] lines) {
		String text = "";
		for (int i = 0; i < lines.length; i++) {
			text = text + (i > 0 ? "|" : "") + lines[i];
		}
		return text;
	}

	/**
	 * One modal dialog on the caller's thread: the adapter's showDialog shows the game's message
	 * box and returns after a key; confirm (fire or left soft key) gives true, any other key false.
	 * A dialog with one button (OK) gives true either way.
	 */
	private boolean runDialog(String content, int buttons) {
		startFrame();
		drawFrame();
		showDialog("提示", content, 1, buttons == 2 ? 1 : 0);
		boolean confirm = isReady() || hasFlag();
		endFrame();
		return confirm || buttons == 1;
	}
}
