/*
 * Drives the bag of the in-game menu on its own thread to use a 金疮药 on the first hero. One test
 * starts the hero at 50 HP and expects 150 with one potion left; the other marks the hero fallen
 * and expects both potions and 0 HP to stay. usePotionOnFirstHero stocks the potions and sends the
 * keys; each test then leaves the menu with the right soft key until the menu thread ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: in the in-game menu's bag, 使用 on a 金疮药 heals the chosen hero by 100 and spends the potion;
 * on a fallen hero it is refused and kept.
 */
public class ItemUseTest {
	@Test
	public void aPotionHeals() throws Exception {
		GameHarness.newGameOnHost();
		Hero hero = GameLoop.playerState.partyMembers[0];
		// 50 plus the potion's 100 gives the 150 the test waits for.
		hero.hp = 50;
		Thread menu = usePotionOnFirstHero();
		GameHarness.waitFor("the heal", () -> hero.hp == 150, 3000);
		GameHarness.fire(); // closes the HP change
		// Two potions stocked minus the one used leaves one.
		GameHarness.waitFor("the potion spent", () -> GameLoop.playerState.getItemCount((byte) 1, (short) 0, true) == 1, 5000);
		assertEquals(150, hero.hp);
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 8);
	}

	@Test
	public void aPotionIsNotSpentOnAFallenHero() throws Exception {
		GameHarness.newGameOnHost();
		Hero hero = GameLoop.playerState.partyMembers[0];
		hero.hp = 0;
		// HP 0 together with ready false marks the hero as fallen.
		hero.ready = false;
		Thread menu = usePotionOnFirstHero(); // 已经阵亡
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the menu", () -> !menu.isAlive(), 8);
		// The refused use leaves both stocked potions.
		assertEquals(2, GameLoop.playerState.getItemCount((byte) 1, (short) 0, true));
		assertEquals(0, hero.hp);
	}

	/** With two 金疮药 in the bag, opens the menu and uses one on the first hero. */
	private static Thread usePotionOnFirstHero() {
		GameLoop.playerState.addBagItem(0, 2);
		// runSkillMenu blocks until the menu is left, so it gets its own thread, which the caller
		// waits on to end.
		Thread menu = GameHarness.runOnThread(() -> BattleScreen.runSkillMenu());
		GameHarness.step(GameHarness.DOWN);
		GameHarness.fire(); // 行囊
		GameHarness.step(GameHarness.RIGHT); // tab 物品
		GameHarness.fire(); // the potion
		GameHarness.fire(); // 使用|出售
		GameHarness.fire(); // 使用
		GameHarness.fire(); // on the first hero
		return menu;
	}
}
