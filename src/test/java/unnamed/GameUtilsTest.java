/*
 * Checks GameUtils' helpers in isolation, along with GameLoop.limitFrameRate. Each test pins both
 * ends of a range and its edge cases. The stream test also fixes the exact byte layout the save
 * code builds on. The emulator is started only because wrapSplit measures text with one of its
 * fonts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameUtils that its callers depend on: clamp, wrap, random ranges, save streams, text wrapping. */
public class GameUtilsTest {
	@BeforeClass
	public static void startEmulator() {
		// wrapSplit measures with GameScreen.defaultFont, a font of the emulator.
		GameHarness.start("unnamed.HostMIDlet");
	}

	@Test
	public void clampRangeKeepsBothEndsInclusive() {
		assertEquals(0, GameUtils.clampRange(-1, 0, 9));
		assertEquals(0, GameUtils.clampRange(0, 0, 9));
		assertEquals(5, GameUtils.clampRange(5, 0, 9));
		assertEquals(9, GameUtils.clampRange(9, 0, 9));
		// 1010 is clamped to the upper bound of 999.
		assertEquals(999, GameUtils.clampRange(990 + 20, 0, 999)); // Inventory's stack limit
	}

	@Test
	public void frameSleepStaysWithin0To80() {
		// The first call sets a reference time, and the 200 ms sleep then overruns the budget.
		GameLoop.limitFrameRate();
		GameHarness.sleep(200);
		// An overrun frame sleeps 0 ms (bounds swapped to (80, 0) would always sleep 80).
		long start = System.currentTimeMillis();
		GameLoop.limitFrameRate();
		long overrun = System.currentTimeMillis() - start;
		assertTrue("overrun frame slept " + overrun + " ms", overrun < 50);
		// Right after a frame, the 60 ms budget is slept (a missing lower clamp would throw and sleep 0).
		start = System.currentTimeMillis();
		GameLoop.limitFrameRate();
		long quick = System.currentTimeMillis() - start;
		assertTrue("quick frame slept " + quick + " ms", quick >= 50);
	}

	@Test
	public void wrapRangeStepsPastAnEndToTheOtherEnd() {
		// One step below the range wraps to its top (-1 to 4), and one above wraps to its bottom
		// (5 to 0).
		assertEquals(4, GameUtils.wrapRange(-1, 0, 4));
		assertEquals(0, GameUtils.wrapRange(5, 0, 4));
		assertEquals(3, GameUtils.wrapRange(3, 0, 4));
		// A single-entry range (BattleScreen's reward list when every reward fits) stays put.
		assertEquals(0, GameUtils.wrapRange(1, 0, 0));
		assertEquals(0, GameUtils.wrapRange(-1, 0, 0));
	}

	@Test
	public void randomRangeAndRandomBelowReachBothEndsAndNothingOutside() {
		boolean[] seenRange = new boolean[3];
		boolean[] seenBelow = new boolean[2];
		boolean[] percentEnds = new boolean[2];
		// 20000 draws make it all but certain that each end appears. randomBelow(n) includes n, so
		// randomBelow(1) gives 0 or 1 and randomBelow(99) gives 0 to 99.
		for (int i = 0; i < 20000; i++) {
			int r = GameUtils.randomRange(-1, 1);
			assertTrue("randomRange(-1, 1) gave " + r, r >= -1 && r <= 1);
			seenRange[r + 1] = true;
			int b = GameUtils.randomBelow(1);
			assertTrue("randomBelow(1) gave " + b, b == 0 || b == 1);
			seenBelow[b] = true;
			int p = GameUtils.randomBelow(99);
			assertTrue("randomBelow(99) gave " + p, p >= 0 && p <= 99);
			percentEnds[0] |= p == 0;
			percentEnds[1] |= p == 99;
		}
		assertArrayEquals(new boolean[] { true, true, true }, seenRange);
		assertArrayEquals(new boolean[] { true, true }, seenBelow);
		assertArrayEquals(new boolean[] { true, true }, percentEnds);
		// Equal bounds always give that single value.
		assertEquals(2, GameUtils.randomRange(2, 2));
		assertEquals(0, GameUtils.randomBelow(0)); // a skill's statusChance can be 0
	}

	@Test
	public void streamHelpersWriteNoLengthAndReadBackWhatTheyWrote() throws Exception {
		int[] ints = { 1, -2, 70000 };
		short[] shorts = { -1, 300 };
		boolean[] flags = { true, false, true };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		GameUtils.writeInts(out, ints);
		GameUtils.writeShorts(out, shorts);
		GameUtils.writeBooleans(out, flags);
		out.writeByte(42);
		// Elements only: GameLoop.writeSaveData writes any length itself.
		assertEquals(3 * 4 + 2 * 2 + 3 + 1, bytes.size());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		int[] readInts = new int[3];
		short[] readShorts = new short[2];
		boolean[] readFlags = new boolean[3];
		GameUtils.readInts(in, readInts);
		GameUtils.readShorts(in, readShorts);
		GameUtils.readBooleans(in, readFlags);
		assertArrayEquals(ints, readInts);
		assertArrayEquals(shorts, readShorts);
		assertArrayEquals(flags, readFlags);
		// The trailing byte read back shows that each reader took exactly as many bytes as its
		// writer wrote.
		assertEquals(42, in.readByte());
	}

	@Test
	public void wrapSplitBreaksAtPipesAndAtThePixelWidth() {
		// 360 pixels is wide enough that only the pipe breaks the line. splitPipe gives no empty
		// entry after the trailing pipe.
		assertArrayEquals(new String[] { "ab", "cd" }, GameUtils.wrapSplit("ab|cd", '|', 360));
		assertArrayEquals(new String[] { "积分上传", "选择对手" }, GameUtils.splitPipe("积分上传|选择对手|"));
		String word = "abcdefghij";
		int width = 0;
		for (int i = 0; i < word.length(); i++) {
			// The word's width is summed character by character, so maxWidth is exactly one word
			// wide.
			width += GameScreen.defaultFont.charWidth(word.charAt(i));
		}
		// A line exactly maxWidth wide fits; colour codes take no width and go with the text after them.
		String[] lines = GameUtils.wrapSplit("#1" + word + word + "#2" + word + "|xyz", '|', width);
		// Two words do not fit, so the line breaks after the first word. "#2" goes with the third
		// word, and the pipe starts "xyz" on a line of its own.
		assertArrayEquals(new String[] { "#1" + word, word, "#2" + word, "xyz" }, lines);
	}
}
