package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: a paid item (真元礼包, item 7) from the left-soft-key shop: the billing stand-in refuses it
 * through the game's message boxes and nothing is paid; once the test sets it paid, it pays its
 * reward once (not again when the next level starts).
 */
public class PurchaseTest {
	private static int potions() {
		return GameLoop.playerState.getItemCount((byte) 1, (short) GameLoop.BAG_ITEM_ID, true);
	}

	/** Buys from the shop row already selected: offer (confirm), then the outcome's message box. */
	private static void buy() {
		// The three FIREs follow the screens in order: the offer, its confirm, and the box with
		// the outcome; the sleep lets that box close.
		GameHarness.fire(); // the row → the SDK's offer
		GameHarness.fire(); // 确定
		GameHarness.fire(); // the outcome
		GameHarness.sleep(300);
	}

	@Test
	public void refusedThenPaidWithItsRewardOnce() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();
		Inventory bag = GameLoop.playerState;
		int gold = bag.getGold(), cash = bag.getCash(), revive = potions();

		GameHarness.press(GameHarness.SOFT_LEFT); // the shop of paid items
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.DOWN);
		// Two DOWN presses from the first row reach 真元礼包.
		GameHarness.press(GameHarness.DOWN); // 真元礼包
		buy();
		assertEquals(0, GameLoop.messages.counts[7]);
		assertEquals(gold, bag.getGold());
		assertEquals(cash, bag.getCash());

		GameLoop.messages.setPaid(7);
		buy();
		GameHarness.waitFor("the purchase", () -> GameLoop.messages.counts[7] == 1, 5000);
		assertEquals(gold + 2000, bag.getGold());
		assertEquals(cash + 600, bag.getCash());
		assertEquals(revive + 3, potions());

		GameHarness.press(GameHarness.SOFT_RIGHT); // leave the shop
		// The level must be running again before enterLevel, so the level change is not made while
		// the shop still holds the game.
		GameHarness.waitFor("the level running", () -> GameHarness.stageTicks(500) > 2, 5000);
		Stage before = GameLoop.playScreen;
		// Starting a level is where unpaid purchases are granted, so the amounts asserted after it
		// prove the reward is not paid twice.
		GameLoop.enterLevel(1, -1, -1, -1);
		GameHarness.waitFor("the next level", () -> GameLoop.playScreen != before && GameHarness.stageTicks(500) > 2, 10000);
		assertEquals(gold + 2000, GameLoop.playerState.getGold());
		assertEquals(cash + 600, GameLoop.playerState.getCash());
	}
}
