package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: in the in-game menu's 经脉, 真元升级 raises a skill one level and takes its cost in 真元. */
public class SkillUpgradeTest {
	@Test
	public void anUpgradeRaisesTheSkillAndPaysItsCost() throws Exception {
		GameHarness.newGameOnHost();
		GameLoop.unlockedC = true; // the 经脉 tutorial is done
		Hero hero = GameLoop.playerState.partyMembers[0];
		hero.power = 5; // 追风剑法·二重 needs level 5
		GameLoop.playerState.addCash(100);
		int cost = ItemTable.getItem(2, 1).skillCost;
		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		GameHarness.step(GameHarness.DOWN);
		GameHarness.step(GameHarness.DOWN);
		GameHarness.fire(); // 经脉
		GameHarness.fire(); // the hero
		GameHarness.fire(); // the cell of 追风剑法
		GameHarness.fire(); // 真元升级
		GameHarness.fire(); // yes
		GameHarness.waitFor("the upgrade", () -> GameUtils.containsShort(1, hero.skillIds), 3000);
		assertTrue(cost > 0);
		assertEquals(100 - cost, GameLoop.playerState.getCash());
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 8);
	}
}
