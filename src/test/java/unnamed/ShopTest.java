package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the shop a stage script opens (op 65) sells potions for gold; the bag's 出售 sells one back. */
public class ShopTest {
	@Test
	public void buyThenSell() throws Exception {
		GameHarness.newGameOnHost();
		Inventory bag = GameLoop.playerState;
		bag.addGold(100);
		Thread shop = GameHarness.runOnThread(() -> BattleScreen.runEquipList(GameLoop.graphics, 1));
		GameHarness.fire(); // 金疮药, 20 each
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
}
