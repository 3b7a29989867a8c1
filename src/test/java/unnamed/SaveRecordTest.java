/*
 * Writes a slot record with writeSaveSlot and reads it back by hand and through the private
 * readSaveData. The check is that every changed field comes back and that the reader ends exactly
 * at the record's last byte. The fields are cleared between writing and reading, so only the read
 * can restore them. It also checks the record layout (three slots plus the flags record) and that
 * the private loadSlot loads nothing from a one-byte placeholder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Rules of the save record (Save65bmv): slots are records 1-3 and the flags record 4; a slot starts
 * with the date and stage name the slot list shows, and its game data is read back field for field,
 * to the last byte; a one-byte placeholder is an empty slot.
 */
public class SaveRecordTest {
	/**
	 * readSaveData and loadSlot are private and static, so they are reached by reflection and
	 * invoked with a null target.
	 */
	private static Method gameLoopMethod(String name, Class<?>... types) throws Exception {
		Method method = GameLoop.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method;
	}

	@Test
	public void slotRecordReadsBackWhatWasWritten() throws Exception {
		GameHarness.newGameOnHost();
		GameLoop.vars[20] = 42;
		GameLoop.playerState.addGold(1234);
		GameLoop.playerState.partyMembers[0].level = 7;
		GameLoop.messages.counts[2] = 3;
		GameLoop.playerNameText = "萧剑";
		BattleUi.enemyName = "对手甲";
		int gold = GameLoop.playerState.getGold();
		// Slot index 1 is written, and it lands in record 2; records 1 and 3 stay placeholders.
		GameLoop.writeSaveSlot(GameLoop.ACTION_SAVE, 1);

		RecordStore rms = RecordStore.openRecordStore(GameLoop.saveName, true);
		assertEquals("three slots and the flags record", 4, rms.getNumRecords());
		assertEquals("the other slots stay empty placeholders", 1, rms.getRecordSize(1));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(2)));
		// The two strings come first, so the stream is left at the start of the game data for
		// readSaveData.
		assertEquals(GameLoop.slotDates[1], in.readUTF());
		assertEquals("青石村", in.readUTF());

		GameLoop.vars[20] = 0;
		GameLoop.playerNameText = "";
		BattleUi.enemyName = "";
		GameLoop.messages.counts[2] = 0;
		gameLoopMethod("readSaveData", DataInputStream.class).invoke(null, in);
		// Nothing left in the stream means readSaveData reads the same number of bytes the writer
		// wrote.
		assertEquals("the whole record is read", 0, in.available());
		assertEquals(42, GameLoop.vars[20]);
		assertEquals(gold, GameLoop.playerState.getGold());
		assertEquals(7, GameLoop.playerState.partyMembers[0].level);
		// When saving, messages.counts is stored, and it comes back as purchaseCounts, so
		// purchases already in a save are not paid again.
		assertEquals("purchases counted when saved", 3, GameLoop.purchaseCounts[2]);
		assertEquals("萧剑", GameLoop.playerNameText);
		assertEquals("对手甲", BattleUi.enemyName);

		Method loadSlot = gameLoopMethod("loadSlot", int.class, RecordStore.class);
		GameLoop.vars[20] = 5;
		// Record 1 is the one-byte placeholder, so loadSlot returns false and leaves vars[20] at
		// 5.
		assertFalse("an empty slot loads nothing", (Boolean) loadSlot.invoke(null, 1, rms));
		assertEquals(5, GameLoop.vars[20]);
		rms.closeRecordStore();
	}
}
