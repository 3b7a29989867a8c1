/*
 * Each test starts a new game on HostMIDlet and runs BattleScreen.runSkillMenu on a daemon thread.
 * It presses FIRE along the menu path named in the step comments, waits for the party's state to
 * change, then presses the right soft key until the menu thread ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs, from the in-game menu: equipping in 人物 (the stats follow), and composing gems (inlay: VillageRoadTest). */
public class EquipGemTest {
	@Test
	public void equipAnItem() throws Exception {
		GameHarness.newGameOnHost();
		Hero hero = GameLoop.playerState.partyMembers[0];
		Inventory bag = GameLoop.playerState;
		bag.addStockItem(0, 1); // 木剑, attack 4-8, in place of 青锋剑 (7-12 and a 6-6 gem)
		int attack = hero.baseAttack;
		// The menu loop blocks its thread, so it runs on its own thread while the keys come from
		// this one.
		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		GameHarness.fire(); // 人物
		GameHarness.fire(); // the hero
		GameHarness.fire(); // 武器
		GameHarness.fire(); // 替换
		GameHarness.fire(); // 木剑
		GameHarness.fire(); // yes
		GameHarness.waitFor("the new weapon", () -> hero.equipSlots[0] == 0, 3000);
		// baseAttack follows the minimum attack: 青锋剑's 7 plus its gem's 6 makes 13, and 木剑 gives
		// 4, so it drops by 9.
		assertEquals(attack - 9, hero.baseAttack);
		assertEquals(1, bag.getItemCount((byte) 0, (short) 1, true));
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 8);
	}

	@Test
	public void composeGems() throws Exception {
		GameHarness.newGameOnHost();
		Inventory bag = GameLoop.playerState;
		bag.addStockItem(124, 3); // three 一级攻魄 compose into one 二级攻魄 (125)
		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		// Four DOWN steps from the top reach 合成.
		for (int i = 0; i < 4; i++) {
			GameHarness.step(GameHarness.DOWN);
		}
		GameHarness.fire(); // 合成
		GameHarness.fire(); // the gems
		GameHarness.fire(); // 一级攻魄
		GameHarness.fire(); // yes
		GameHarness.fire(); // 合成
		GameHarness.waitFor("the composed gem", () -> bag.getItemCount((byte) 0, (short) 125, true) == 1, 3000);
		// All three 一级攻魄 are used up, and there is now one 二级攻魄.
		assertEquals(0, bag.getItemCount((byte) 0, (short) 124, true));
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 8);
	}
}
