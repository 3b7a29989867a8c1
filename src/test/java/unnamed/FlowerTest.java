package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job: 七巧花 cultivation, the flower the C key opens: its tutorial (stage op 105), growing and harvest. */
public class FlowerTest {
	@Test
	public void flowerGrowsOnAMaterialAndIsHarvested() throws Exception {
		GameHarness.newGameOnHost();
		GameLoop.guideFinished = true; // planted: the C key opens it
		GameLoop.progressC = 0; // first phase, 5 to grow
		Inventory bag = GameLoop.playerState;
		int owned = GameHarness.ownedCount(bag), gold = bag.getGold();
		bag.addStockItem(111, 1); // a material worth 5 growth
		Thread flower = GameHarness.runOnThread(() -> BattleScreen.runCultivateScreen(GameLoop.graphics));
		GameHarness.fire(); // 普通培育|真元催熟
		GameHarness.fire(); // 普通培育: the materials
		GameHarness.fire(); // the material
		GameHarness.fire(); // yes
		GameHarness.waitFor("the phase full", () -> !GameLoop.progressFlag, 3000);
		assertEquals(1, GameLoop.progressC);
		// 收获, then closes the harvest (its box comes a frame later: a press may fall before it)
		GameHarness.pressUntil(GameHarness.FIRE, "the next phase", () -> GameLoop.progressFlag, 5);
		assertEquals(0, GameLoop.progressD);
		assertEquals(0, bag.getItemCount((byte) 0, (short) 111, true)); // the material is used up
		assertEquals(1, GameHarness.ownedCount(bag) - owned + (bag.getGold() > gold ? 1 : 0)); // one harvest from the first pool
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the flower", () -> !flower.isAlive(), 6);
	}

	@Test
	public void flowerTutorialPaysItsOwnRipeningAndPlantsTheFlower() throws Exception {
		GameHarness.newGameOnHost();
		assertFalse(GameLoop.guideFinished);
		Thread tutorial = GameHarness.runOnThread(() -> BattleScreen.runMenuAction(GameLoop.graphics, 0, 0)); // stage op 105
		GameHarness.sleep(1000); // the tip comes once the screen is drawn
		GameHarness.fire(); // closes 请点击培育
		GameHarness.fire();
		GameHarness.step(GameHarness.DOWN);
		GameHarness.fire(); // 真元催熟, 100 真元 for the last phase
		GameHarness.fire(); // yes
		GameHarness.waitFor("the phase full", () -> !GameLoop.progressFlag, 3000);
		assertEquals(0, GameLoop.playerState.getCash());
		// closes 请点击收获, 收获, closes the harvest (the tip comes a frame later: a press may fall before it)
		GameHarness.pressUntil(GameHarness.FIRE, "the flower planted", () -> GameLoop.guideFinished, 5);
		assertEquals(0, GameLoop.progressC);
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "leaving the flower", () -> !tutorial.isAlive(), 4); // 请点击退出, leave
	}
}
