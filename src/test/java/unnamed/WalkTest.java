/*
 * Starts a new game and walks the hero through 青石村 with held keys, checking his position and
 * facing, and that the rock stops him at y 128. Key code 57, the character '9', toggles flying
 * through a purchase offer. The first try is refused, so AnimationSet.globalMode stays 0. After
 * setPaid(3) the same key sets it to 2. Over rock, 57 keeps him flying; over open ground it lands
 * him (mode 0).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the main actor walks with the direction keys and stops where the map is blocked (rock above
 * y 128 in 青石村); fly mode (key 9, a paid item the billing stand-in refuses until the test pays it)
 * crosses the rock, and lands only on open ground.
 */
public class WalkTest {
	/** Key 9 (fly) when the purchase offer comes: confirm it, then read the outcome away. */
	private static void flyKeyWithPurchase() {
		// Two FIRE presses: one answers the offer, the other closes the outcome.
		GameHarness.press(57);
		GameHarness.fire(); // 确定 on the offer
		GameHarness.fire(); // the outcome
		GameHarness.pressUntil(GameHarness.FIRE, "the level running", () -> GameHarness.stageTicks(300) > 2, 5);
	}

	@Test
	public void walkStopsAtBlockedTilesAndFlyingCrossesThem() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();
		GameHarness.holdUntil(GameHarness.RIGHT, "walking right", () -> GameHarness.hero().x >= 140);
		assertEquals(240, GameHarness.hero().y);
		assertEquals("faces right", 3, GameHarness.hero().facing);

		GameHarness.holdUntil(GameHarness.UP, "walking up", () -> GameHarness.hero().y <= 128);
		GameHarness.holdUntil(GameHarness.UP, "pushing against the rock", () -> GameHarness.stageTicks(600) > 2);
		assertEquals("stops at the blocked row", 128, GameHarness.hero().y);

		flyKeyWithPurchase(); // refused: unpaid
		assertEquals(0, AnimationSet.globalMode);
		// setPaid covers only the next purchase of item 3.
		GameLoop.messages.setPaid(3);
		flyKeyWithPurchase();
		assertEquals(2, AnimationSet.globalMode);
		GameHarness.holdUntil(GameHarness.UP, "flying over the rock", () -> GameHarness.hero().y < 100);

		GameHarness.press(57); // no landing on rock
		assertEquals(2, AnimationSet.globalMode);
		GameHarness.holdUntil(GameHarness.DOWN, "flying back", () -> GameHarness.hero().y >= 160);
		GameHarness.press(57);
		assertEquals(0, AnimationSet.globalMode);
		assertTrue(GameHarness.hero().y >= 160);
	}
}
