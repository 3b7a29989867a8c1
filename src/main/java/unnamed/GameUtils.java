/*
 * Static helpers plus a little shared state. One Random serves every random helper, image sets
 * cache loaded pictures by path, and the sound fields track at most one Player at a time. Music
 * must go through playSound and stopSound so the old Player is closed before a new one is made.
 * onHide and resume work as a pair to stop music when the screen is hidden and start it again
 * later. The loaders print a message and return an empty string, a blank image or no music instead
 * of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers of the game: maths and random numbers, arrays, save streams, text wrapping,
 * images, music, vibration and the paid-item unlock.
 */
public class GameUtils {
	/**
	 * Shared by randomRange and pickWeighted.
	 */
	private static final Random random = new Random();

//------------------------ 数学、随机数、矩形 -----------------------------------------
	/** v kept within lo..hi, both ends included. */
	public static int clampRange(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** One step below lo goes to hi, one step above hi goes to lo. */
	public static int wrapRange(int v, int lo, int hi) {
		// Unlike clampRange, a value past one end jumps to the other: with lo 0 and hi 4, -1 gives
		// 4 and 5 gives 0. Values further out behave the same, so 9 also gives 0.
		return v < lo ? hi : (v > hi ? lo : v);
	}

	/** Uniform random value between lo and hi, both ends included (also when hi < lo). */
	public static int randomRange(int lo, int hi) {
		// randomRange(5, 2) takes the minimum 2 and a spread of |2 - 5| + 1 = 4, so nextInt(4)
		// yields 0..3 and the result is 2..5.
		return Math.min(lo, hi) + random.nextInt(Math.abs(hi - lo) + 1);
	}

	/** Uniform random value in 0..n, n included: randomBelow(99) has 100 outcomes. */
	public static int randomBelow(int n) {
		return randomRange(0, n);
	}

	/** a / b rounded up. */
	public static int ceilDiv(int a, int b) {
		// Meant for a >= 0 and b > 0: ceilDiv(7, 3) = 9 / 3 = 3, and ceilDiv(6, 3) = 8 / 3 = 2.
		return (a + b - 1) / b;
	}

	/** Index i picked with probability weights[i] / sum of weights (0 when all are 0). */
	public static int pickWeighted(int[] weights) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
		}
		if (sum <= 0) {
			return 0;
		}
		// r falls in 0..sum-1, and subtracting the weights in turn finds the bucket it lands in.
		// With weights {1, 0, 3} the sum is 4: r 0 gives index 0, and r 1..3 pass the empty bucket
		// and give index 2. So with non-negative weights, a zero weight is never picked.
		int r = random.nextInt(sum);
		for (int i = 0; i < weights.length; i++) {
			r -= weights[i];
			if (r < 0) {
				return i;
			}
		}
		// The sum bound makes r go negative inside the loop for non-negative weights; this return
		// only keeps the method complete.
		return weights.length - 1;
	}

	/** Whether (px,py) lies in the rectangle with corners (x1,y1) and (x2,y2), edges included. */
	public static boolean pointInRect(int px, int py, int x1, int y1, int x2, int y2) {
		return px >= x1 && px <= x2 && py >= y1 && py <= y2;
	}

//------------------------ 数组 -----------------------------------------
	public static short[] copyShorts(short[] a) {
		short[] copy = new short[a.length];
		System.arraycopy(a, 0, copy, 0, a.length);
		return copy;
	}

	public static int[] copyInts(int[] a) {
		int[] copy = new int[a.length];
		System.arraycopy(a, 0, copy, 0, a.length);
		return copy;
	}

	/** A new array one longer, with v last. */
	public static short[] appendShort(short[] a, short v) {
		short[] result = new short[a.length + 1];
		System.arraycopy(a, 0, result, 0, a.length);
		result[a.length] = v;
		return result;
	}

	/** A new array without element i; the later elements move down by one. */
	public static short[] removeShortAt(short[] a, int i) {
		short[] result = new short[a.length - 1];
		// i must be 0..length-1. The first copy takes the i elements before it and the second copy
		// the length - i - 1 after it, so {4,5,6} with i 1 gives {4,6}.
		System.arraycopy(a, 0, result, 0, i);
		System.arraycopy(a, i + 1, result, i, a.length - i - 1);
		return result;
	}

	public static short[] concatShorts(short[] a, short[] b) {
		short[] result = new short[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static EquipItem[] concat(EquipItem[] a, EquipItem[] b) {
		EquipItem[] result = new EquipItem[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** First index of v in a, -1 when absent. */
	public static int indexOfShort(int v, short[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	public static boolean containsShort(int v, short[] a) {
		return indexOfShort(v, a) >= 0;
	}

	public static boolean containsInt(int v, int[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsByte(int v, byte[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return true;
			}
		}
		return false;
	}

	/** The elements of a that also occur in b, in a's order. */
	public static short[] intersectShorts(short[] a, short[] b) {
		short[] result = new short[0];
		for (int i = 0; i < a.length; i++) {
			if (containsShort(a[i], b)) {
				// Each match grows the result by one copy, so duplicates in a are kept: {1,1,2}
				// against {1} gives {1,1}.
				result = appendShort(result, a[i]);
			}
		}
		return result;
	}

	/** An ascending sorted copy of a; with unique, each value is kept once. */
	public static short[] sortedShorts(short[] a, boolean unique) {
		short[] sorted = copyShorts(a);
		// Insertion sort on the copy, so the input array is left unchanged and equal values keep
		// their order.
		for (int i = 1; i < sorted.length; i++) {
			short v = sorted[i];
			int j = i - 1;
			for (; j >= 0 && sorted[j] > v; j--) {
				sorted[j + 1] = sorted[j];
			}
			sorted[j + 1] = v;
		}
		if (!unique) {
			return sorted;
		}
		short[] result = new short[0];
		for (int i = 0; i < sorted.length; i++) {
			// After sorting, equal values sit next to each other, so comparing with the previous
			// one drops repeats: {3,1,3} sorts to {1,3,3} and gives {1,3}.
			if (i == 0 || sorted[i] != sorted[i - 1]) {
				result = appendShort(result, sorted[i]);
			}
		}
		return result;
	}

	/** Same length and same elements; two nulls are equal, null and an array are not. */
	public static boolean equalsShorts(short[] a, short[] b) {
		if (a == null || b == null) {
			// Reached only when at least one is null, so a == b is true only when both are null.
			return a == b;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static void fillShorts(short[] a, short v) {
		for (int i = 0; i < a.length; i++) {
			a[i] = v;
		}
	}

	public static void fillArray(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			a[i] = v;
		}
	}

	public static void fillBooleans(boolean[] a, boolean v) {
		for (int i = 0; i < a.length; i++) {
			a[i] = v;
		}
	}

	/** Sets every element to null; a null array is left alone. */
	public static void clearArray(Object[] a) {
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				a[i] = null;
			}
		}
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/** The Vector's elements, in order, as an item array. */
	public static EquipItem[] toItemArray(Vector v) {
		EquipItem[] result = new EquipItem[v.size()];
		// copyInto throws an ArrayStoreException if any element is not an EquipItem, so the Vector
		// must hold only items.
		v.copyInto(result);
		return result;
	}

//------------------------ 存档流 -----------------------------------------
	// Elements only, no length in front: the caller writes or knows the length, and read* fills
	// the array it is given.
	public static void writeInts(DataOutputStream out, int[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public static void readInts(DataInputStream in, int[] a) throws IOException {
		// Reads exactly a.length values. A shorter stream ends in an EOFException that goes to the
		// caller.
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
	}

	public static void writeShorts(DataOutputStream out, short[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public static void readShorts(DataInputStream in, short[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
	}

	public static void writeBooleans(DataOutputStream out, boolean[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	public static void readBooleans(DataInputStream in, boolean[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readBoolean();
		}
	}

//------------------------ 文字 -----------------------------------------
	/** A rate in hundredths of a percent: 1250 gives "12.50%", -150 gives "-1.50%". */
	public static String formatPercent(int hundredths) {
		int abs = Math.abs(hundredths);
		// The fraction is padded to two digits by hand. For 1205, the whole part is 12 and the
		// remainder 5 is below 10, so ".0" then "5" makes "12.05%".
		return (hundredths < 0 ? "-" : "") + abs / 100 + (abs % 100 < 10 ? ".0" : ".") + abs % 100 + "%";
	}

	/** Chinese numeral for 0..99: 3 gives "三", 12 gives "十二", 20 gives "二十". */
	public static String chineseDigit(int n) {
		String digits = "零一二三四五六七八九";
		if (n < 10) {
			return digits.substring(n, n + 1);
		}
		// From 10 to 19 the tens digit is left out, and a zero ones digit is dropped: 15 gives
		// "十五" and 40 gives "四十".
		return (n >= 20 ? digits.substring(n / 10, n / 10 + 1) : "") + "十" + (n % 10 != 0 ? digits.substring(n % 10, n % 10 + 1) : "");
	}

	/**
	 * Splits text at delim, then wraps each part to maxWidth pixels of the default font. The
	 * in-line codes ("#" + digit colour, "@" + two chars reset) stay in the lines but take no
	 * width and are never cut off the text they precede. A delim at the very end gives no empty
	 * last line.
	 */
	public static String[] wrapSplit(String text, char delim, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		// End of the last character drawn: a wrap breaks there, so codes go with the text after them.
		int drawnEnd = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == delim) {
				// A delimiter ends the line without being included, and the width count starts
				// over for the next part.
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
			} else if (c == '#' || c == '@') {
				// Skips a code without measuring it: '#' covers itself and one digit, '@' itself
				// and two characters. The min stops a code cut short at the end of the text from
				// running past it, and the -1 offsets the loop's i++.
				i = Math.min(i + (c == '#' ? 2 : 3), text.length()) - 1;
			} else {
				int w = GameScreen.defaultFont.charWidth(c);
				// width > 0 forces at least one character per line, so a character wider than
				// maxWidth gets a line of its own instead of an empty line.
				if (width > 0 && width + w > maxWidth) {
					// The break is at drawnEnd, not at i, so codes between the last drawn
					// character and this one move to the new line. For example, "ab#1c" with room
					// for two characters gives "ab" and "#1c".
					lines.addElement(text.substring(start, drawnEnd));
					start = drawnEnd;
					width = 0;
				}
				width += w;
				drawnEnd = i + 1;
			}
		}
		// The isEmpty test makes an empty text give a single empty line instead of an empty array.
		if (start < text.length() || lines.isEmpty()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Splits at '|' only, without wrapping. */
	public static String[] splitPipe(String s) {
		// No width sum can reach Integer.MAX_VALUE, so only '|' breaks lines; codes still stay in
		// the parts.
		return wrapSplit(s, '|', Integer.MAX_VALUE);
	}

	/** The integers held in a stage string; any character other than a digit or a minus sign before one separates them. */
	public static int[] parseIntList(String s) {
		int[] values = new int[0];
		int i = 0;
		while (i < s.length()) {
			// A minus sign counts only when a digit follows it. The digit scan starts one further,
			// and if no digit comes, the sign is skipped as a separator. So "a-12,3" gives {-12,
			// 3}, "3-4" gives {3, -4}, and "5-" gives {5}.
			int digits = s.charAt(i) == '-' ? i + 1 : i;
			int end = digits;
			while (end < s.length() && Character.isDigit(s.charAt(end))) {
				end++;
			}
			if (end > digits) {
				int[] grown = new int[values.length + 1];
				System.arraycopy(values, 0, grown, 0, values.length);
				grown[values.length] = Integer.parseInt(s.substring(i, end));
				values = grown;
				i = end;
			} else {
				i++;
			}
		}
		return values;
	}

	/**
	 * String id of the resource "/StringData.bin": the strings stored one after another as writeUTF entries
	 * (no count, no other header), read as they are stored; id n is the n-th entry, from 0.
	 * A missing file or entry gives "" and prints what is missing.
	 */
	public static String getStringResource(byte id) {
		InputStream stream = MIDPHelper.b(GameUtils.class, "/StringData.bin");
		if (stream == null) {
			System.out.println("missing resource /StringData.bin");
			return "";
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			// The first readUTF gives entry 0 and each loop pass replaces it with the next, so id
			// n reads n + 1 entries from the start on every call. A negative byte id runs no loop
			// and gives entry 0.
			String text = in.readUTF();
			for (int i = 0; i < id; i++) {
				text = in.readUTF();
			}
			return text;
		} catch (IOException e) {
			System.out.println("missing string " + id + " in /StringData.bin");
			return "";
		} finally {
			// Closing in finally releases the stream both after a successful read and after
			// running out of entries.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** The date and time now, as "2011-05-08 14:03", for the save-slot list. */
	public static String currentTimeText() {
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// A field below 10 gets its leading zero by choosing a separator with a 0 attached. The
		// month is shifted by one because Calendar months start at 0.
		return c.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day
				+ (hour < 10 ? " 0" : " ") + hour + (minute < 10 ? ":0" : ":") + minute;
	}

	/** Platform name handed to the SMS SDK (GameBridge.getPlatformName). */
	public static String defaultText = "";

//------------------------ 图片 -----------------------------------------
	/** Cached images per set, by path; set 2 holds what loadImageSet2 loads. */
	private static Hashtable[] imageSets = { new Hashtable(), new Hashtable(), new Hashtable() };

	/**
	 * Loads an image from the class path. A missing or unreadable picture prints its path and
	 * gives a blank (transparent) 40x40 image, so callers never get null.
	 */
	public static Image loadImage(String path) {
		InputStream stream = MIDPHelper.b(GameUtils.class, path);
		try {
			if (stream != null) {
				// If createImage throws IOException on unreadable data, the stream is still closed
				// and the method falls through to the placeholder.
				return Image.createImage(stream);
			}
		} catch (IOException e) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		System.out.println("missing image " + path);
		// A new int array is all zeros, and a zero ARGB pixel with alpha processing is fully
		// transparent.
		return Image.createRGBImage(new int[40 * 40], 40, 40, true);
	}

	/** loadImage, kept in set 2 until resetImageSet(2). */
	public static Image loadImageSet2(String path) {
		// Keyed by the exact path string. A failed load caches the blank placeholder too, so a
		// missing file is not tried again until the set is reset.
		Image image = (Image) imageSets[2].get(path);
		if (image == null) {
			image = loadImage(path);
			imageSets[2].put(path, image);
		}
		return image;
	}

	/** Drops the cached images of one set. */
	public static void resetImageSet(int set) {
		imageSets[set].clear();
	}

	/** A w x h image of one colour, every pixel (alpha & 0xFF000000) | (rgb & 0xFFFFFF). */
	public static Image createColorImage(int alpha, int rgb, int w, int h) {
		int[] pixels = new int[w * h];
		// Only the top byte of alpha is used, so it must already be shifted: 0x80000000 gives
		// about half opacity, while a plain 128 gives 0 and an invisible image.
		int color = (alpha & 0xFF000000) | (rgb & 0xFFFFFF);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = color;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** The image with its opacity scaled to alpha percent; 100 returns it unchanged. */
	public static Image fadeImage(Image img, int alpha) {
		if (alpha >= 100) {
			return img;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// >>> 24 takes the alpha byte without spreading the sign bit. The byte is then scaled
			// by alpha/100 and put back: alpha 255 at 40 percent becomes 255 * 40 / 100 = 102.
			pixels[i] = ((pixels[i] >>> 24) * alpha / 100 << 24) | (pixels[i] & 0xFFFFFF);
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * Copies the srcW-wide pixel block src into dst (dstW wide) at (dx,dy). With skipTransparent
	 * only non-zero pixels are copied, so earlier layers show through.
	 */
	public static void copyTile(int[] dst, int dstW, int[] src, int srcW, int dx, int dy, boolean skipTransparent) {
		for (int i = 0; i < src.length; i++) {
			if (!skipTransparent || src[i] != 0) {
				// Pixel i of src is at row i / srcW and column i % srcW, moved by dx and dy. With
				// srcW 3, i 4 lands at (dx + 1, dy + 1). Nothing is clipped, so the block must fit
				// inside dst.
				dst[(dy + i / srcW) * dstW + dx + i % srcW] = src[i];
			}
		}
	}

	/** Opaque colour pos/size of the way from "from" to "to" (as BattleScreen.lerpColor). */
	public static int blendColor(int pos, int size, int from, int to) {
		return 0xFF000000 | BattleScreen.lerpColor(pos, size, from, to);
	}

	public static void gcAndSleep(int ms) {
		// Asks for a collection, then pauses the calling thread; an interrupt just ends the pause
		// early.
		System.gc();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

//------------------------ 声音、暂停、震动 -----------------------------------------
	public static boolean soundOn;
	/** 0..100; 0 keeps the music silent. */
	public static int soundVolume;
	/** The current track and whether it loops, kept while the music is stopped. */
	public static int soundId;
	public static boolean soundLoop;
	/** Track to resume after the screen was hidden (-1: none) and its loop flag. */
	public static int resumeTrack = -1;
	public static boolean resumeLoop;
	private static Player player;

	/**
	 * Makes track id the current one and plays it when soundVolume is above 0. Track n is the
	 * MIDI resource "/music" + n + ".mid"; a missing file prints its path and plays nothing.
	 */
	public static void playSound(int id, boolean loop) {
		// The old Player is closed first. The track and loop flag are stored before the volume
		// check, so a silent setting still remembers what replaySound should start later.
		stopSound();
		soundId = id;
		soundLoop = loop;
		if (soundVolume <= 0) {
			return;
		}
		String path = "/music" + id + ".mid";
		InputStream stream = MIDPHelper.b(GameUtils.class, path);
		if (stream == null) {
			System.out.println("missing sound " + path);
			return;
		}
		try {
			// MMAPI gives controls only on a realized Player and refuses setLoopCount on a started
			// one, so realize comes first and start last. A loop count of -1 repeats forever.
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			setVolume(soundVolume);
			player.start();
		} catch (Exception e) {
			System.out.println("cannot play " + path + ": " + e);
			// Closing on failure sets player back to null, so later calls see no music playing.
			stopSound();
		}
	}

	/** Stops the music; the current track is kept for replaySound. */
	public static void stopSound() {
		if (player != null) {
			// A closed Player cannot be restarted, so every replay builds a new one through
			// playSound.
			player.close();
			player = null;
		}
	}

	/** Sets the playing track's volume (0..100). */
	public static void setVolume(int v) {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(v);
			}
		}
	}

	/** Plays the current track again unless it is playing. */
	public static void replaySound() {
		// A Player that finished its single play is no longer STARTED, so this also starts a
		// finished one-shot track again.
		if (player == null || player.getState() != Player.STARTED) {
			playSound(soundId, soundLoop);
		}
	}

	/** The screen was hidden: remembers the playing track (or -1) and stops the music. */
	public static void onHide() {
		// Read before stopSound clears player. A stopped or silent track records -1, so resume
		// plays nothing.
		resumeTrack = player != null && player.getState() == Player.STARTED ? soundId : -1;
		resumeLoop = soundLoop;
		stopSound();
	}

	/** Plays track id again (-1: nothing) once the game is no longer paused. */
	public static void resume(int id, boolean loop) {
		// A negative id is the -1 left by onHide. While the game is paused, the music stays off.
		if (id >= 0 && !GameScreen.paused) {
			playSound(id, loop);
		}
	}

	/** Vibrates for ms milliseconds when the vibration setting (BattleScreen.menuCounts[1]) is on. */
	public static void vibrate(int ms) {
		if (BattleScreen.menuCounts[1] == 1) {
			Display.getDisplay(GameMIDlet.instance).vibrate(ms);
		}
	}

//------------------------ 计费 -----------------------------------------
	/** SDK settings handed on by GameBridge. */
	public static boolean fixedLimitMode;
	public static int valueW;
	public static int valueX;

	/** Runs the billing SDK's purchase of itemId; true when it went through. */
	public static boolean unlockPurchase(int itemId) {
		return GameLoop.messages.purchase(itemId);
	}

//------------------------ 其他 -----------------------------------------
	public static void noop() {
	}

	public static void logError(String where, Throwable t) {
		// where is printed directly before the throwable's text with no separator, so callers add
		// their own.
		System.out.println(where + t);
	}
}
