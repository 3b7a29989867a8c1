/*
 * Tests how Stage reads its stage pack and how its script reader runs command lists. Script code
 * is built by hand: cmd writes one command as a byte-size word, then the opcode and its operands,
 * and join concatenates such arrays. Each script test loads the array into a Stage's scriptCode,
 * sets scriptPos to 0 and commandsStopped to false, then calls runBlock. Blocks that wait for a
 * key run on a harness thread while the test presses FIRE. All tests share the game started once
 * in startEmulator, so GameLoop.vars and the strings appended to playScreen carry over from one
 * test to the next. The pack tests read /s0 raw and write a second pack, s9, beside it on the
 * class path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage-pack loading and the script reader: every opcode branch takes exactly its operands. */
public class StagePackTest {
	/**
	 * Prefix that every list handed to runBlock here starts with, ahead of its command count; for
	 * example TRUE, {8} and then eight commands.
	 */
	private static final short[] TRUE = { 1, 0 };

	/**
	 * Runs once for the whole class, so every test works on the same GameLoop state: playScreen,
	 * its strings and vars.
	 */
	@BeforeClass
	public static void startEmulator() throws Exception {
		GameHarness.newGameOnHost(); // the new game's party, whose actors a stage takes, and level 1 loaded
	}

	/** A command as the reader reads it: size word (bytes after it), opcode, operands. */
	private static short[] cmd(int... opAndOperands) {
		// The size word counts the bytes after itself, so it covers the opcode and the operands
		// but not its own two bytes. For example, cmd(36, 0, 0) gives {6, 36, 0, 0}.
		short[] c = new short[opAndOperands.length + 1];
		c[0] = (short) (2 * opAndOperands.length);
		for (int i = 0; i < opAndOperands.length; i++) {
			c[i + 1] = (short) opAndOperands[i];
		}
		return c;
	}

	/**
	 * The first pass sums the lengths and the second copies each part in order. n is reused as the
	 * write offset.
	 */
	private static short[] join(short[]... parts) {
		int n = 0;
		for (int i = 0; i < parts.length; i++) {
			n += parts[i].length;
		}
		short[] all = new short[n];
		n = 0;
		for (int i = 0; i < parts.length; i++) {
			System.arraycopy(parts[i], 0, all, n, parts[i].length);
			n += parts[i].length;
		}
		return all;
	}

	@Test
	public void loadStageReadsEachRecordOfThePackToItsEnd() throws Exception {
		// The asserts here expect ids 1 and 2 to read the first two records of /s0. The later
		// test's 91 and 92 read the pack s9, so the tens digit picks the pack and the units digit
		// the record, counting from 1.
		Stage first = Stage.loadStage(1, 360, 360);
		assertEquals("青石村", first.name);
		assertNotNull(first.map);
		assertTrue(first.actorCount > 0 && first.eventBlocks.length > 0);
		assertEquals("村外小路", Stage.loadStage(2, 360, 360).name);
		// readData takes exactly one record: the next record starts where it stops, the file ends after the last.
		DataInputStream in = new DataInputStream(GameUtils.class.getResourceAsStream("/s0"));
		// A pack opens with an unsigned short record count, followed by one 4-byte int offset per
		// record. With two records, 8 bytes are skipped and the stream sits at the first record.
		in.skipBytes(4 * in.readUnsignedShort());
		// The first record is read and dropped, so the next readData must start exactly at the
		// second record's first byte.
		new Stage().readData(in);
		Stage second = new Stage();
		second.readData(in);
		assertEquals("村外小路", second.name);
		// read() returning -1 proves the second record ends at the end of the file, with no bytes
		// left over.
		assertEquals(-1, in.read());
	}

	/** A record with no sprites, strings, actors, cutscenes or event tables. */
	private static ByteArrayOutputStream record(String name, int mapId, int zones) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF puts a two-byte length before the UTF-8 bytes, so readData has to take the name
		// back in that same form.
		out.writeUTF(name);
		out.writeShort(mapId);
		out.writeByte(0);
		out.writeByte(zones);
		out.write(new byte[zones + 8]); // each zone's layer 0, then four empty counts
		return bytes;
	}

	@Test
	public void aStageWithoutAMapOrWithoutZonesLoadsAndDraws() throws Exception {
		// noMap has map id -1 and one zone. noZones has map 0 and no zones, so its tail is only
		// the 8 bytes of empty counts.
		ByteArrayOutputStream noMap = record("无图", -1, 1), noZones = record("无区", 0, 0);
		// Writing s9 into the directory that holds /s0 lets loadStage find it as a class-path
		// resource. deleteOnExit removes it only when the JVM ends.
		File pack = new File(new File(GameUtils.class.getResource("/s0").toURI()).getParentFile(), "s9");
		pack.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(pack));
		// The header mirrors /s0's: a count of 2, then offsets 0 and noMap.size(). "无图" takes 2 +
		// 6 bytes, so the record is 8 + 2 + 1 + 1 + 9 = 21 bytes and the offsets are 0 and 21.
		out.writeShort(2);
		out.writeInt(0);
		out.writeInt(noMap.size());
		noMap.writeTo(out);
		noZones.writeTo(out);
		// Closing flushes the file before loadStage opens it.
		out.close();
		Stage stage = Stage.loadStage(91, 360, 360);
		assertEquals("无图", stage.name);
		// Drawing a stage with no map, or with no zones, must not throw. Loading alone would not
		// reach that code.
		stage.draw(GameLoop.graphics);
		stage = Stage.loadStage(92, 360, 360);
		assertEquals("无区", stage.name);
		stage.draw(GameLoop.graphics);
	}

	@Test
	public void skipArrayAndSkipToAgreeOnTheSizeWord() {
		Stage stage = new Stage();
		// a is {8, 1, 2, 3, 0, 7} and b is {6, 36, 0, 0}. The list {0, 2} + a + b + {99} is
		// therefore 2 + 6 + 4 + 1 = 13 shorts, and skipArray must stop at index 12, the 99.
		short[] a = cmd(1, 2, 3, 0, 7); // 4 operand shorts
		short[] b = cmd(36, 0, 0);
		short[] c = cmd(56, 0, 5);
		// Opcode 4's list: a word, a count, the commands; skipArray stops where the next word starts.
		stage.scriptCode = join(new short[] { 0, 2 }, a, b, new short[] { 99 });
		stage.scriptPos = 0;
		stage.skipArray();
		assertEquals(99, stage.scriptCode[stage.scriptPos]);
		// A cutscene's commands (word 0 skipped) fire at the track's key frames 0 and 1: skipping to frame 2
		// lands on the third command's size word.
		stage.scriptCode = join(new short[] { 0 }, a, b, c);
		short[][] tracks = { { 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, -1 } };
		stage.skipTo(tracks, 2);
		// The expected position is 1 + 6 + 4 = 11: word 0, then a and b, which puts it on c's size
		// word.
		assertEquals(1 + a.length + b.length, stage.scriptPos);
	}

	@Test
	public void eachOpcodeBranchTakesItsOperandsAndTheNextCommandLinesUp() throws Exception {
		// This works on the live playScreen rather than a fresh Stage. The appended "是|否" entry
		// stays in strings for the tests that follow.
		Stage stage = GameLoop.playScreen;
		int choices = stage.strings.length;
		stage.strings = java.util.Arrays.copyOf(stage.strings, choices + 1);
		stage.strings[choices] = "是|否";
		// The count 8 must equal the eight commands that follow. The two opcode-4 commands are
		// each one join, so each counts as one.
		short[] list = join(TRUE, new short[] { 8 },
				cmd(1, 2, 1, 0, 5), // vars[1] = 5
				cmd(1, 0, 2, 0, 9), // kind 0: not a variable, skipped
				cmd(3, 2, 3, 2, 1, 0, 2, 0, 3), // vars[3] = vars[1] * 3
				// opcode 4: a word, the condition, then each list as a word, a count and commands
				join(cmd(4, 0, 0, 2, 3, 0, 0, 15, 0, 1), cmd(1, 2, 4, 0, 1), new short[] { 0, 1 }, cmd(1, 2, 4, 0, 2)), // vars[3] == 15: vars[4] = 1
				join(cmd(4, 0, 2, 0, 0, 1), cmd(1, 2, 5, 0, 1), new short[] { 0, 1 }, cmd(1, 2, 5, 0, 2)), // empty OR: vars[5] = 2
				cmd(37, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0), // kind 0: the choice menu is skipped
				cmd(37, 2, 7, 0, 0, 0, 0, 0, 0, 0, choices), // kind 2: the menu shows 是 / 否
				cmd(1, 2, 8, 0, 7)); // vars[8] = 7 only if everything before lined up
		// -1 in vars 2, 6 and 7 shows a write that a kind-0 command skipped. vars[8] starts at 0,
		// so a 7 there proves the last command was reached.
		GameLoop.vars[2] = -1;
		GameLoop.vars[6] = -1;
		GameLoop.vars[7] = -1;
		GameLoop.vars[8] = 0;
		stage.scriptCode = list;
		stage.scriptPos = 0;
		stage.commandsStopped = false;
		// The kind-2 choice menu blocks until a key arrives, so runBlock runs on its own thread.
		// This thread presses FIRE up to 40 times and stops as soon as that thread ends.
		Thread runner = GameHarness.runOnThread(() -> stage.runBlock());
		for (int i = 0; i < 40 && runner.isAlive(); i++) {
			GameHarness.press(GameHarness.FIRE); // picks the menu's first choice
		}
		// The 5 s cap means a stuck block fails the scriptPos assert rather than hanging the run.
		runner.join(5000);
		// Ending exactly at list.length shows that every branch consumed its own operands and no
		// more.
		assertEquals(list.length, stage.scriptPos);
		// vars[3] = vars[1] * 3 = 15 makes the first opcode-4 condition hold, so its first list
		// sets vars[4] to 1, not 2. vars[7] is 0 because FIRE picks the menu's first choice.
		int[] expected = { 5, -1, 15, 1, 2, -1, 0, 7 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("vars[" + (i + 1) + "]", expected[i], GameLoop.vars[i + 1]);
		}
	}

	/** The leftmost and rightmost x of the screen's pure white pixels (typed letters' fill), or null. */
	private static int[] whiteSpan() {
		// getRGB fills the array row by row with a scan length of 360, so index i is pixel (i %
		// 360, i / 360).
		int[] rgb = new int[360 * 360];
		GameHarness.screen().getRGB(rgb, 0, 360, 0, 0, 360, 360);
		int left = 360, right = -1;
		for (int i = 0; i < rgb.length; i++) {
			// The mask drops alpha, so only RGB 0xFFFFFF counts.
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				left = Math.min(left, i % 360);
				right = Math.max(right, i % 360);
			}
		}
		return right < 0 ? null : new int[] { left, right };
	}

	@Test
	public void verticalTypedTextStandsInItsOwnColumns() throws Exception {
		Stage stage = GameLoop.playScreen;
		int text = stage.strings.length;
		stage.strings = java.util.Arrays.copyOf(stage.strings, text + 1);
		stage.strings[text] = "A|B"; // opcode 28, mode 1: two columns of one letter, right to left
		stage.scriptCode = join(TRUE, new short[] { 1 }, cmd(28, 0, 1, 0, text));
		stage.scriptPos = 0;
		stage.commandsStopped = false;
		Thread runner = GameHarness.runOnThread(() -> stage.runBlock());
		// The span is measured only after white first appears and a further 1.5 s, so the typing
		// has finished.
		GameHarness.waitFor("the letters typed", () -> whiteSpan() != null, 5000);
		GameHarness.sleep(1500);
		// With a font height of 16, say, left is (360 - 32) / 2 = 164. The leftmost white must lie
		// in [164, 180) and the rightmost in [180, 196): one letter per column.
		int cell = GameScreen.fontHeight, left = (360 - 2 * cell) / 2; // the box shrinks to its two columns
		int[] span = whiteSpan();
		// FIRE closes the text only after the span is read, so the runner thread ends and does not
		// block the tests after this one.
		for (int i = 0; i < 20 && runner.isAlive(); i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertTrue("letters from x " + span[0] + " to " + span[1], span[0] >= left && span[0] < left + cell && span[1] >= left + cell && span[1] < left + 2 * cell);
	}

	@Test
	public void scriptsSpawnPastTheTenSpareSlotsAndTheFrameStillDraws() throws Exception {
		// This runs on a freshly loaded stage 1 on the test thread, with no keys pressed, so
		// twenty opcode-19 commands must finish without input.
		Stage stage = Stage.loadStage(1, 360, 360);
		int before = stage.actorCount;
		short[][] list = new short[21][];
		list[0] = join(TRUE, new short[] { 20 });
		for (int i = 1; i <= 20; i++) {
			list[i] = cmd(19, 0, 4, 0, 0, 0, 20 * i, 0, 160); // a copy of the village head (actor 4) at (20 i, 160)
		}
		stage.scriptCode = join(list);
		stage.scriptPos = 0;
		stage.commandsStopped = false;
		stage.runBlock();
		// Each opcode 19 adds exactly one actor, twenty in all, which goes past the ten spare
		// slots the test name counts.
		assertEquals(before + 20, stage.actorCount);
		stage.draw(GameLoop.graphics);
		// drawCount is read after one draw. At least 20 means the spawned copies were reached by
		// the draw loop.
		assertTrue("the copies are drawn", stage.drawCount >= 20);
	}
}
