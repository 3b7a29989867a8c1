/*
 * Drives the tab menu of the in-game menu through its own thread to check two jobs. Looking at
 * party status (技能) must leave HP, MP, skill count and party size unchanged. An achievement is
 * made claimable by adding 5000 gold. Claiming it must pay 大还丹×2 once, and a second claim must pay
 * nothing. openTab starts the menu thread and moves to a tab the shorter way round; each test then
 * presses the right soft key until that thread ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs of the in-game menus: party status (技能) and achievements (the lottery: VillageRoadTest). */
public class MenuJobsTest {
	/** Opens the tab menu and the tab at index (人物 行囊 经脉 技能 合成 任务 成就 挑战 系统). */
	private static Thread openTab(int index) {
		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		// With nine tabs, index 3 takes 3 DOWN presses, while index 6 is past the half and takes 9
		// - 6 = 3 UP presses.
		boolean down = index <= BattleScreen.typeCodes.length / 2; // the shorter way round: the cursor wraps
		for (int i = 0; i < (down ? index : BattleScreen.typeCodes.length - index); i++) {
			GameHarness.step(down ? GameHarness.DOWN : GameHarness.UP);
		}
		GameHarness.fire();
		return menu;
	}

	@Test
	public void partyStatusLeavesThePartyAsItIs() throws Exception {
		GameHarness.newGameOnHost();
		Hero hero = GameLoop.playerState.partyMembers[0];
		// Values taken before the menu, to compare once it has closed.
		int hp = hero.hp, mp = hero.mp, skills = hero.getSkills().length;
		Thread menu = openTab(3); // 技能
		GameHarness.step(GameHarness.RIGHT); // the next member (wraps with one)
		GameHarness.fire(); // the skill list
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 6);
		assertEquals(1, GameLoop.playerState.partyCount);
		assertEquals(hp, hero.hp);
		assertEquals(mp, hero.mp);
		assertEquals(skills, hero.getSkills().length);
	}

	@Test
	public void claimAnAchievementOnce() throws Exception {
		GameHarness.newGameOnHost();
		Inventory bag = GameLoop.playerState;
		int pills = bag.getItemCount((byte) 1, (short) 1, true);
		// Adding the gold sets flag 63 as done; the assertion after it makes sure of that before
		// the menu opens.
		bag.addGold(5000); // 小有积蓄 (63) is done: gold reached 5000; its reward is 大还丹×2
		assertTrue(GameLoop.visitedFlags[63]);
		Thread menu = openTab(6); // 成就: the claimable one is listed first
		GameHarness.fire(); // to its rewards
		GameHarness.fire(); // claim
		// clearedFlags[63] marks the reward as claimed; the test waits on it because the menu
		// thread pays the reward.
		GameHarness.waitFor("the reward", () -> GameLoop.clearedFlags[63], 3000);
		assertEquals(pills + 2, bag.getItemCount((byte) 1, (short) 1, true));
		GameHarness.step(GameHarness.FIRE); // closes 成功领取奖励
		GameHarness.fire(); // again: 无法重复领取奖励
		GameHarness.step(GameHarness.FIRE);
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 6);
		// The refused second claim leaves the count at pills + 2.
		assertEquals(pills + 2, bag.getItemCount((byte) 1, (short) 1, true));
	}
}
