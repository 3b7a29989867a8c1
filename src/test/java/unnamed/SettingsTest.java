/*
 * Before the game reads its save store, writes a flags record as a previous run would have left
 * it: three empty slot placeholders and then record 4. It then checks that the stored maxPower and
 * settings are in force at the cover menu. Turning on 手机震动 through 游戏设置 must rewrite record 4 with
 * only that setting changed. flags builds the record byte for byte, so the stored record can be
 * compared whole.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job: settings kept after a restart. The flags record a previous run left (record 4 of Save65bmv)
 * is in force from the start; the cover menu's 游戏设置 changes one and stores it again, keeping the
 * unlocks stored beside it.
 */
public class SettingsTest {
	/** The flags record: flagA, flagB, maxPower, stageIndex, three bonus counters, the settings, pendingCount. */
	private static byte[] flags(int maxPower, int[] settings) throws Exception {
		// Layout: two booleans, a short maxPower, a byte stageIndex of 1, three ints of bonus
		// counters at 0, one int per setting, and a final int pendingCount of 0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(false);
		out.writeBoolean(true);
		out.writeShort(maxPower);
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (int i = 0; i < settings.length; i++) {
			out.writeInt(settings[i]);
		}
		out.writeInt(0);
		return bytes.toByteArray();
	}

	@Test
	public void settingsKeptAfterARestart() throws Exception {
		// Runs the full game, and the store is then filled while the game waits on the music
		// question.
		GameHarness.startGame();
		GameHarness.waitFor("the game loop", () -> GameLoop.canvas != null, 10000);
		RecordStore rms = RecordStore.openRecordStore(GameLoop.saveName, true); // as the last run left it
		// The placeholders take records 1 to 3, so the flags record added next becomes record 4.
		for (int i = 0; i < GameLoop.SAVE_SLOT_COUNT; i++) {
			rms.addRecord(new byte[] { 0 }, 0, 1);
		}
		byte[] last = flags(121, new int[] { 5, 0, 0, 1 });
		rms.addRecord(last, 0, last.length);
		rms.closeRecordStore();
		// Gives the game time to reach the music question before FIRE answers it.
		GameHarness.sleep(2000);
		GameHarness.press(GameHarness.FIRE); // music: yes
		GameHarness.waitFor("the cover menu", () -> BattleScreen.menuIndexes != null, 5000);
		// menuCounts[1] and [2] hold the stored settings 0 and 0, so waiting on them shows the
		// record was read.
		GameHarness.waitFor("the stored settings", () -> BattleScreen.menuCounts[1] == 0 && BattleScreen.menuCounts[2] == 0, 5000);
		assertEquals(121, GameLoop.maxPower);

		// Four DOWN presses from 开始游戏 reach 游戏设置.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN); // 游戏设置
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN); // 手机震动
		GameHarness.press(GameHarness.RIGHT); // on
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the changed setting", () -> BattleScreen.menuCounts[1] == 1, 5000);
		rms = RecordStore.openRecordStore(GameLoop.saveName, true);
		byte[] stored = rms.getRecord(GameLoop.SAVE_STATE_SLOT);
		rms.closeRecordStore();
		// Only settings[1] changes, from 0 to 1; maxPower, stageIndex and the other settings must
		// be stored exactly as they were.
		assertArrayEquals(flags(121, new int[] { 5, 1, 0, 1 }), stored);
	}
}
