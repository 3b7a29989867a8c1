/*
 * Drives the game to the cover menu, then checks that the music answer turned sound on at volume
 * 50 and that mode is MODE_COVER.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the game starts, shows the splash and the music question, and reaches the cover menu. */
public class StartTest {
	@Test
	public void startReachesTheCoverMenu() {
		GameHarness.toCoverMenu();
		GameHarness.waitFor("the music answer", () -> GameUtils.soundOn, 5000);
		assertEquals(50, GameUtils.soundVolume);
		assertEquals(GameLoop.MODE_COVER, GameLoop.mode);
	}
}
