/*
 * Plays one new game through the first two maps with key presses, and checks the results in
 * GameLoop flags and vars and in the party's Inventory. The four tests are not independent: a_
 * starts the game, and b_, c_ and d_ each continue from where the hero stands and what the bag
 * holds after the previous one. Running one alone or reordering them breaks the coordinates and
 * counts they assume. Walking uses holdUntil on the hero's x or y, talks and menus use fixed key
 * sequences with sleeps, and RecordingScreen.record captures the text drawn during a block so it
 * can be searched for strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs a new game reaches through the stage pack, played with keys only in one game, step after
 * step (the methods run in name order): the village head's task 50 is listed in 任务 and paid once
 * the bandit is gone; in 村外小路 the trial phase ends, the people there teach inlay, 经脉, 七巧花
 * and the lottery, after which 镶嵌 in 人物, 经脉, the * key and the lottery work; and the
 * challenger's fight is lost: refusing to revive ends it in defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageRoadTest {
	/** The map runs: its frames go on for a while (a menu's closing animation is past, so a key lands on the map). */
	private static boolean levelRunning() {
		return GameHarness.stageTicks(800) > 5;
	}

	/** The gems (123 to 152) the party holds in stock. */
	private static int gemsInStock(Inventory bag) {
		int total = 0;
		// This covers ids 123 to 152 inclusive, 30 ids, counting items of kind 0 in stock.
		for (short id = 123; id <= 152; id++) {
			total += bag.getItemCount((byte) 0, id, true);
		}
		return total;
	}

	/** Presses each key once the game takes it, leaving the screen time to put up the tip that may follow it. */
	private static void keys(int... codes) {
		for (int code : codes) {
			// FIRE goes through fire() and every other key through step(). Each key is followed by
			// a 400 ms pause so a tip can appear before the next key.
			if (code == GameHarness.FIRE) {
				GameHarness.fire();
			} else {
				GameHarness.step(code);
			}
			GameHarness.sleep(400);
		}
	}

	/** Back from a menu or a tutorial to the map (its last tip, then the screen, closes on the right soft key). */
	private static void leave() {
		// The right soft key is pressed at most 12 times, until the map's frames are running
		// again.
		GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "back on the map", VillageRoadTest::levelRunning, 12);
	}

	/** 5 by a person, then 5 again: their talk is read and what their script opens next comes up. */
	private static void talk() {
		keys(GameHarness.FIRE);
		GameHarness.sleep(1200); // the text is typed out
		keys(GameHarness.FIRE);
	}

	/** The right soft key's tab menu (人物 行囊 经脉 技能 合成 任务 成就 挑战 系统) at the tab index. */
	private static void openTab(int index) {
		keys(GameHarness.SOFT_RIGHT);
		// index is the number of DOWN presses from the first tab: 0 is 人物, 2 is 经脉, 5 is 任务.
		for (int i = 0; i < index; i++) {
			keys(GameHarness.DOWN);
		}
		keys(GameHarness.FIRE);
	}

	/** The battle a talk started, to its result or to the revive question: 攻击 on each of the hero's turns. */
	private static void fight() throws Exception {
		// The fight waits up to 10 s for the battle to begin.
		GameHarness.waitFor("the battle", () -> BattleManager.inBattle, 10000);
		// Keys are repeated while in battle for up to 60 s, stopping early when battleResult
		// becomes 2, the revive question.
		BattleTest.answer(() -> BattleManager.inBattle, () -> BattleManager.battleResult == 2, 60000,
				GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE); // 攻击 from the last command
		// Either the battle is over or it is paused at result 2, so d_ can still answer the revive
		// question.
		assertTrue("the battle still runs", !BattleManager.inBattle || BattleManager.battleResult == 2);
	}

	@Test
	public void a_theVillageHeadsTaskIsListedThenPaidOnceTheBanditIsGone() throws Exception {
		// Only this method starts a game; the later methods rely on it having run first.
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();
		Inventory bag = GameLoop.playerState;
		GameHarness.holdUntil(GameHarness.RIGHT, "to the village head", () -> GameHarness.hero().x >= 190);
		GameHarness.holdUntil(GameHarness.UP, "to the village head", () -> GameHarness.hero().y <= 192);
		keys(GameHarness.FIRE);
		GameHarness.pressUntil(GameHarness.FIRE, "his talk read", VillageRoadTest::levelRunning, 5);
		// Index 50 in visitedFlags is the village head's task 50.
		assertTrue("op 81 opened 初入江湖", GameLoop.visitedFlags[50]);
		String list = RecordingScreen.record(() -> {
			openTab(5); // 任务
			return null;
		});
		assertTrue(list, list.contains("初入江湖"));
		// Before the bandit is beaten, the entry must not yet carry the completed mark.
		assertFalse(list.contains("初入江湖（已完成）"));
		leave();

		GameHarness.holdUntil(GameHarness.RIGHT, "to the chest", () -> GameHarness.hero().x >= 290);
		keys(GameHarness.FIRE);
		GameHarness.pressUntil(GameHarness.FIRE, "the chest", VillageRoadTest::levelRunning, 5);
		// This is an exact 1000, so the new game's starting gold plus the chest must total 1000.
		assertEquals(1000, bag.getGold());
		GameHarness.holdUntil(GameHarness.DOWN, "to the bandit", () -> GameHarness.hero().y >= 330);
		talk();
		fight();
		assertEquals(BattleManager.RESULT_WIN, BattleManager.battleResult);
		GameHarness.pressUntil(GameHarness.FIRE, "the bandit gone", VillageRoadTest::levelRunning, 8);
		assertEquals(1, GameLoop.vars[4]);
		// The bandit's 30 真元 is what b_ later spends 20 of, leaving 10.
		assertEquals("his 真元", 30, bag.getCash());

		// Gold is captured after the bandit, so the check isolates the 100 paid by the village
		// head.
		int gold = bag.getGold();
		GameHarness.holdUntil(GameHarness.UP, "back to the village head", () -> GameHarness.hero().y <= 192);
		GameHarness.holdUntil(GameHarness.LEFT, "back to the village head", () -> GameHarness.hero().x <= 210);
		keys(GameHarness.FIRE);
		GameHarness.pressUntil(GameHarness.FIRE, "the reward read", VillageRoadTest::levelRunning, 8);
		assertTrue("op 82 paid 初入江湖", GameLoop.clearedFlags[50]);
		assertEquals(gold + 100, bag.getGold());
		// Talking to him a second time must leave gold at gold + 100.
		keys(GameHarness.FIRE); // once paid, always paid
		GameHarness.pressUntil(GameHarness.FIRE, "his talk read", VillageRoadTest::levelRunning, 5);
		assertEquals(gold + 100, bag.getGold());
	}

	@Test
	public void b_thePeopleOfTheRoadTeachInlayMeridiansTheFlowerAndTheLottery() throws Exception {
		Inventory bag = GameLoop.playerState;
		// x is set directly to 580, skipping the walk. This relies on the position a_ left the
		// hero in.
		GameHarness.hero().x = 580; // near the east edge
		GameHarness.holdUntil(GameHarness.RIGHT, "the east edge", () -> GameHarness.inLevel("村外小路"));
		GameHarness.pressUntil(GameHarness.FIRE, "its first-entry text read", VillageRoadTest::levelRunning, 5);
		// vars[0] becomes 14 when the first entry to 村外小路 ends the trial phase.
		assertEquals("the trial phase is over", 14, GameLoop.vars[0]);

		GameHarness.holdUntil(GameHarness.RIGHT, "to the smith", () -> GameHarness.hero().x >= 140);
		GameHarness.holdUntil(GameHarness.UP, "to the smith", () -> GameHarness.hero().y <= 195);
		talk(); // his tutorial: the first cell, 镶嵌, the gem, yes, and its tips
		GameHarness.pressUntil(GameHarness.FIRE, "the inlay tutorial", () -> GameLoop.inlayTutorialDone, 14);
		leave();
		// Item 88 of kind 0 must be in stock exactly once after the tutorial.
		assertEquals("天工剑 with the gem, to keep", 1, bag.getItemCount((byte) 0, (short) 88, true));

		GameHarness.holdUntil(GameHarness.DOWN, "to the path", () -> GameHarness.hero().y >= 240);
		GameHarness.holdUntil(GameHarness.RIGHT, "to the doctor", () -> GameHarness.hero().x >= 510);
		GameHarness.holdUntil(GameHarness.UP, "to the doctor", () -> GameHarness.hero().y <= 195);
		talk(); // its tips, the hero, then 内功心法 (level 1): 真元升级 for 20 of the bandit's 30 真元, yes, 习得内功心法
		keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.FIRE,
				GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
		GameHarness.waitFor("the 经脉 tutorial", () -> GameLoop.upgradeTutorialDone, 3000);
		assertTrue(GameUtils.containsShort(22, bag.partyMembers[0].skillIds));
		// 30 真元 from the bandit minus the 20 for 真元升级 leaves 10.
		assertEquals(10, bag.getCash());
		leave();

		GameHarness.holdUntil(GameHarness.DOWN, "to the pedlar", () -> GameHarness.hero().y >= 300);
		int gold = bag.getGold();
		talk(); // the lottery's tutorial: its tip, a cell for 300, the prize, then leave
		keys(GameHarness.FIRE, GameHarness.FIRE);
		// The wait ends as soon as gold drops below its value before the talk, meaning the cell
		// was paid for.
		GameHarness.waitFor("the draw", () -> bag.getGold() < gold, 3000);
		leave();
		assertTrue("the lottery tutorial", GameLoop.lotteryTutorialDone);

		GameHarness.holdUntil(GameHarness.UP, "to the path", () -> GameHarness.hero().y <= 240);
		GameHarness.holdUntil(GameHarness.LEFT, "to the gardener", () -> GameHarness.hero().x <= 120);
		GameHarness.holdUntil(GameHarness.DOWN, "to the gardener", () -> GameHarness.hero().y >= 300);
		talk(); // the flower's tutorial pays its own 真元催熟
		keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE); // 真元催熟, yes
		GameHarness.pressUntil(GameHarness.FIRE, "the flower planted", () -> GameLoop.guideFinished, 6);
		// Phase 0, with cash still 10, shows the tutorial paid for its own 真元催熟.
		assertEquals(0, GameLoop.flowerPhase);
		assertEquals(10, bag.getCash());
		leave();
	}

	@Test
	public void c_theirJobsOpenAfterTheTutorials() throws Exception {
		Inventory bag = GameLoop.playerState;
		Hero hero = bag.partyMembers[0];

		// the * key: 七巧花 grows on a material (5 growth, the first phase's length) and is harvested
		int owned = GameHarness.ownedCount(bag), gold = bag.getGold();
		// Material 111 is added so the flower has something to grow on.
		bag.addStockItem(111, 1);
		// 42 is the character code of '*'.
		keys(42, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // 普通培育, the material, yes
		GameHarness.waitFor("the phase full", () -> !GameLoop.flowerGrowing, 3000);
		assertEquals(1, GameLoop.flowerPhase);
		GameHarness.pressUntil(GameHarness.FIRE, "the next phase", () -> GameLoop.flowerGrowing, 5); // 收获
		assertEquals(0, bag.getItemCount((byte) 0, (short) 111, true));
		// A harvest yields either one more owned item or more gold, so the sum must be exactly 1
		// either way.
		assertEquals(1, GameHarness.ownedCount(bag) - owned + (bag.getGold() > gold ? 1 : 0)); // one harvest
		leave();

		// 镶嵌 in 人物: 天罡武魄 (attack 6) out of the weapon, the first gem listed in (prizes may come first)
		int gems = gemsInStock(bag), attack = hero.baseAttack;
		openTab(0); // 人物
		keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE); // the hero, 武器, 镶嵌
		keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE); // the socket with 天罡武魄, 卸下
		GameHarness.waitFor("the gem back in stock", () -> gemsInStock(bag) == gems + 1, 3000);
		keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // the socket, 镶嵌, the gem, yes
		GameHarness.waitFor("a gem inlaid", () -> gemsInStock(bag) == gems, 3000);
		leave();
		// After inlaying, this entry must hold exactly one id, and that id is the gem whose
		// minAttack is checked below.
		short[] socket = GameLoop.skillTable[0][0];
		assertEquals(1, socket.length);
		// For example, with attack 40 and a new gem of minAttack 4, baseAttack must be 40 - 6 + 4
		// = 38.
		assertEquals(attack - 6 + ItemTable.getItem(0, socket[0]).minAttack, hero.baseAttack);

		// 经脉: 真元升级 raises 追风剑法 one level for its cost
		hero.power = 5; // 追风剑法·二重 needs level 5
		bag.addCash(100);
		// The cost is read from item kind 2, entry 1, before the upgrade, so the cash drop can be
		// checked exactly.
		int cash = bag.getCash(), cost = ItemTable.getItem(2, 1).skillCost;
		openTab(2); // 经脉
		keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // the hero, 追风剑法, 真元升级, yes
		// Skill id 1 appearing in skillIds marks the raised level.
		GameHarness.waitFor("the upgrade", () -> GameUtils.containsShort(1, hero.skillIds), 3000);
		assertEquals(cash - cost, bag.getCash());
		leave();

		// the lottery, from the pedlar again: one prize for 300
		GameHarness.holdUntil(GameHarness.UP, "to the path", () -> GameHarness.hero().y <= 240);
		GameHarness.holdUntil(GameHarness.RIGHT, "to the pedlar", () -> GameHarness.hero().x >= 510);
		GameHarness.holdUntil(GameHarness.DOWN, "to the pedlar", () -> GameHarness.hero().y >= 300);
		owned = GameHarness.ownedCount(bag);
		// This is the gold expected after paying 300 for one cell.
		gold = bag.getGold() - 300;
		talk();
		keys(GameHarness.FIRE); // the middle cell
		// These are effectively final copies, so the lambda below can read them.
		int before = owned, paid = gold;
		GameHarness.waitFor("the prize", () -> GameHarness.ownedCount(bag) > before || bag.getGold() > paid, 5000);
		// One prize: either one new owned item or a rise in gold, never both.
		assertEquals(1, GameHarness.ownedCount(bag) - owned + (bag.getGold() > gold ? 1 : 0));
		leave();
	}

	@Test
	public void d_theChallengersFightIsLostAfterTheReviveQuestion() throws Exception {
		// d_ starts from where c_ left the hero, beside the pedlar.
		GameHarness.holdUntil(GameHarness.UP, "to the path", () -> GameHarness.hero().y <= 240);
		GameHarness.holdUntil(GameHarness.LEFT, "to the challenger", () -> GameHarness.hero().x <= 430);
		talk();
		String drawn = RecordingScreen.record(() -> {
			fight();
			GameHarness.sleep(500);
			// The right soft key answers no to the revive question, so the loss stands.
			keys(GameHarness.SOFT_RIGHT); // 取消: no revive
			GameHarness.pressUntil(GameHarness.FIRE, "the defeat", () -> !BattleManager.inBattle, 10);
			GameHarness.sleep(1000);
			return null;
		});
		assertTrue(drawn.contains("复活全队，需使用一个复活药，是否使用？"));
		assertTrue(drawn.contains("我方战败"));
		assertTrue(drawn.contains("胜败乃兵家常事，大侠请重新来过。"));
		// A lost fight with no revive returns the game to the cover menu.
		assertEquals("back to the cover", GameLoop.MODE_COVER, GameLoop.mode);
	}
}
