/*
 * Stands in for BattleScreen's renderer and GameScreen.instance while a Callable runs. It draws as
 * the real canvas does and adds every string and single character to drawn, so a test can search
 * the text a panel showed. record swaps the recorder in, and its finally block puts the real
 * canvas back even when the Callable throws.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas as BattleScreen's renderer, noting each text and digit it draws, so a test
 * sees what a panel shows (e.g. "金钱：10" on the reward panel).
 */
public class RecordingScreen extends GameScreen {
	/**
	 * Text is appended in drawing order with nothing between calls, so digits drawn one at a time
	 * join into a number.
	 */
	final StringBuffer drawn = new StringBuffer();

	/** A copy of the real canvas's state; GameScreen.instance stays the real canvas. */
	RecordingScreen(GameScreen real) throws Exception {
		// Every instance field, including private ones, is copied from the real canvas, so drawing
		// uses its images, fonts and sizes. Static fields are already shared.
		for (Field field : GameScreen.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(this, field.get(real));
			}
		}
		// Puts the real canvas back in instance after construction, so it names the real canvas
		// whatever constructing this subclass did to it.
		GameScreen.instance = real;
	}

	/** Draws with BattleScreen and BattleUi through a recorder while run runs, and gives what it drew. */
	static String record(Callable<?> run) throws Exception {
		GameScreen real = BattleScreen.renderer;
		RecordingScreen recorder = new RecordingScreen(real);
		// Both fields are set because BattleScreen draws through renderer and the other code draws
		// through GameScreen.instance.
		BattleScreen.renderer = GameScreen.instance = recorder;
		try {
			run.call();
		} finally {
			// In finally, so an exception from run cannot leave the recorder installed for later
			// tests.
			BattleScreen.renderer = GameScreen.instance = real;
		}
		return recorder.drawn.toString();
	}

	public void drawStringColor(Graphics g, String text, int x, int y, int anchor, int color) {
		// Recorded first, then drawn as usual, so the screen still shows the text.
		drawn.append(text);
		super.drawStringColor(g, text, x, y, anchor, color);
	}

	public void drawCharAligned(Graphics g, char ch, int x, int y, int anchor, boolean useGlyphs) {
		drawn.append(ch);
		super.drawCharAligned(g, ch, x, y, anchor, useGlyphs);
	}
}
