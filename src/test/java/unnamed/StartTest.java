package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the game starts, shows the splash and the music question, and reaches the cover menu. */
public class StartTest {
	@Test
	public void startReachesTheCoverMenu() {
		GameHarness.startGame();
		GameHarness.waitFor("the game loop", () -> GameLoop.canvas != null, 10000);
		GameHarness.sleep(2000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the music answer", () -> GameUtils.soundOn, 5000);
		assertEquals(50, GameUtils.soundVolume);
		GameHarness.waitFor("the menu tables", () -> BattleScreen.menuIndexes != null, 5000);
		assertEquals(GameLoop.MODE_COVER, GameLoop.mode);
	}
}
