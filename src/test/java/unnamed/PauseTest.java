/*
 * Checks pause and resume by calling the canvas's hideNotify and showNotify directly and pressing
 * keys. stageTicks shows whether the level is still running. More than 2 ticks in 600 ms means no
 * menu is holding the level, and 0 means a menu opened. While paused, the left soft key must open
 * nothing. Showing the canvas again must keep the pause. The first right soft key must only
 * resume, and only the next one opens the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: pause and resume. A hidden canvas pauses the game, which then takes no keys; showing it again
 * keeps the pause; the right soft key resumes without reaching the game, and later keys reach it.
 */
public class PauseTest {
	@Test
	public void pauseThenResumeWithTheRightSoftKey() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();

		// Called directly, as when the platform hides the canvas.
		GameLoop.canvas.hideNotify();
		assertTrue(GameScreen.paused);
		GameHarness.press(GameHarness.SOFT_LEFT); // would open the shop
		assertTrue("the level keeps running, no menu", GameHarness.stageTicks(600) > 2);
		GameLoop.canvas.showNotify();
		assertTrue(GameScreen.paused);

		GameHarness.press(GameHarness.SOFT_RIGHT); // 返回游戏
		assertFalse(GameScreen.paused);
		assertTrue("the resume key does not open the menu", GameHarness.stageTicks(600) > 2);

		GameHarness.press(GameHarness.SOFT_RIGHT);
		// Now that play has resumed, the key reaches the game, and its menu stops the level from
		// ticking.
		assertEquals("the next right soft key opens the menu", 0, GameHarness.stageTicks(600));
	}
}
