/*
 * Walks the hero through 青石村 with held keys and talks with FIRE. The village head's text must
 * leave the gold unchanged. The chest must pay 1000 gold and two of item 0 once, and a second talk
 * must pay nothing. The east edge leads to 村外小路 and its west edge back. textShown finds the story
 * box by sampling one screen pixel. readAway presses FIRE until the level ticks again, since the
 * text box holds the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the scripts of 青石村 answer the player: 5 by the village head shows his text, 5 by the chest
 * gives two of item 0 and 1000 gold, and the east edge leads to 村外小路, whose west edge leads back.
 */
public class ScriptEventTest {
	/** Whether the story text box (light paper, over the map's green) covers the bottom of the screen. */
	private static boolean textShown() {
		// Samples the pixel at x 340, half the panel width above y 357, where the box is drawn.
		int[] rgb = new int[1];
		GameHarness.screen().getRGB(rgb, 0, 1, 340, 357 - BattleScreen.panelWidth / 2, 1, 1);
		// The paper needs red above 0xC0 and green above 0xA0; the map's green has too little red
		// to pass.
		return (rgb[0] >> 16 & 0xFF) > 0xC0 && (rgb[0] >> 8 & 0xFF) > 0xA0;
	}

	/** 5 where the hero stands: the script's text shows and holds the level until it is read away. */
	private static void talk() {
		// A text already showing here would make the wait below pass without this FIRE.
		assertEquals(false, textShown());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the text", ScriptEventTest::textShown, 5000);
		readAway();
	}

	private static void readAway() {
		// Up to 10 presses, since a script can show more than one page.
		GameHarness.pressUntil(GameHarness.FIRE, "the level running", () -> GameHarness.stageTicks(300) > 2, 10);
	}

	@Test
	public void talkOpenTheChestAndChangeLevelAndBack() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();
		Inventory bag = GameLoop.playerState;
		int gold = bag.getGold();
		int potions = bag.countItem(1, 0);

		// These coordinates put the hero at the village head; the chest is further right.
		GameHarness.holdUntil(GameHarness.RIGHT, "to the village head", () -> GameHarness.hero().x >= 190);
		GameHarness.holdUntil(GameHarness.UP, "to the village head", () -> GameHarness.hero().y <= 192);
		talk();
		assertEquals(gold, bag.getGold());

		GameHarness.holdUntil(GameHarness.RIGHT, "to the chest", () -> GameHarness.hero().x >= 290);
		talk();
		assertEquals(gold + 1000, bag.getGold());
		assertEquals(potions + 2, bag.countItem(1, 0));
		// The chest is now empty, so this talk pays nothing.
		talk(); // now empty
		assertEquals(gold + 1000, bag.getGold());

		// Moving the hero close to the edge shortens the walk; only the edge crossing is under
		// test.
		GameHarness.hero().x = 580; // near the east edge: the walk there is WalkTest's and takes long
		GameHarness.holdUntil(GameHarness.RIGHT, "the east edge", () -> GameHarness.inLevel("村外小路"));
		readAway(); // its first-entry text
		// A new level entered from the east starts near its west end, and the way back starts near
		// 青石村's east end at the same y of 240.
		assertTrue("enters at its west end", GameHarness.hero().x >= 40 && GameHarness.hero().x < 60);
		GameHarness.holdUntil(GameHarness.LEFT, "the west edge", () -> GameHarness.inLevel("青石村"));
		assertTrue("enters at the east end", GameHarness.hero().x > 560 && GameHarness.hero().x <= 580);
		assertEquals(240, GameHarness.hero().y);
		assertEquals(potions + 2, GameLoop.playerState.countItem(1, 0));
	}
}
