/*
 * Runs two shops on their own threads and answers them with keys. The first test buys two 金疮药 in
 * the potion shop (type 1), then sells one back through the bag of the in-game menu, checking gold
 * and count at each step. The second completes an armour set in the armour shop (type 3) while
 * only one set entry is free, and checks that the shop stays open and that the first set row takes
 * that entry. Each shop or menu is left with the right soft key until its thread ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the shop a stage script opens (op 65) sells potions for gold; the bag's 出售 sells one back. */
public class ShopTest {
	@Test
	public void buyThenSell() throws Exception {
		GameHarness.newGameOnHost();
		Inventory bag = GameLoop.playerState;
		// 100 gold: two potions at 20 leave 60, and selling one back for 10 gives 70.
		bag.addGold(100);
		// runEquipList blocks until the shop is left, so it gets its own thread.
		Thread shop = GameHarness.runOnThread(() -> BattleScreen.runEquipList(GameLoop.graphics, 1));
		GameHarness.fire(); // 金疮药, 20 each
		// DOWN raises the amount from one to two before FIRE buys.
		GameHarness.step(GameHarness.DOWN); // two of them
		GameHarness.fire();
		GameHarness.waitFor("the purchase", () -> bag.getGold() == 60, 3000);
		assertEquals(2, bag.getItemCount((byte) 1, (short) 0, true));
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the shop", () -> !shop.isAlive(), 5);

		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		GameHarness.step(GameHarness.DOWN);
		GameHarness.fire(); // 行囊
		GameHarness.step(GameHarness.RIGHT); // tab 物品
		GameHarness.fire(); // the first potion
		GameHarness.fire(); // its actions: 使用|出售
		GameHarness.step(GameHarness.DOWN);
		GameHarness.fire(); // 出售, one for 10
		GameHarness.fire();
		GameHarness.waitFor("the sale", () -> bag.getGold() == 70, 3000);
		assertEquals(1, bag.getItemCount((byte) 1, (short) 0, true));
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 6);
	}

	/** With 29 and 30 held, the armour shop's 31 completes a set whose two rows (25, 26) come due with one set entry of six free. */
	@Test
	public void buyingTheLastSetPieceWithOneSetEntryLeft() throws Exception {
		GameHarness.newGameOnHost();
		Inventory bag = GameLoop.playerState;
		bag.addGold(1000);
		bag.addStockItem(29, 1);
		bag.addStockItem(30, 1);
		// Entries 0 to 4 of equippedItems are filled with 27, so index 5 is the only free set
		// entry.
		java.util.Arrays.fill(GameLoop.equippedItems, 0, 5, (short) 27);
		Thread shop = GameHarness.runOnThread(() -> BattleScreen.runEquipList(GameLoop.graphics, 3)); // 29, 30, 31, ...
		// Two RIGHT presses move from 29 to 31 in the shop's row.
		GameHarness.step(GameHarness.RIGHT);
		GameHarness.step(GameHarness.RIGHT);
		GameHarness.fire(); // 31
		GameHarness.fire(); // one of it
		GameHarness.waitFor("the purchase", () -> bag.getItemCount((byte) 0, (short) 31, true) == 1, 3000);
		GameHarness.sleep(500);
		assertTrue("the shop stays open", shop.isAlive());
		// Set rows 25 and 26 both come due, but only one entry is free; row 25 takes it and the
		// shop must not fail.
		assertEquals("the first row takes the free entry", 25, GameLoop.equippedItems[5]);
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the shop", () -> !shop.isAlive(), 5);
	}
}
