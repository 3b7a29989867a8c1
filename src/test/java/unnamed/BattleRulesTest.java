/*
 * Checks single battle rules on the sides that BattleTest.arena builds. Each test sets a
 * combatant's fields directly, then calls its attack, turn, skill or item method. Calls that may
 * wait for input go through BattleTest.play, which runs them on their own thread and answers every
 * wait with FIRE. All tests share GameLoop.playerState, so each one fixes the stats it depends on
 * before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules: damage, dodge and critical hits, turn order, skill, item and escape (BattleTest's set-up). */
public class BattleRulesTest {
	/**
	 * The game is set up once for the class, and each test rebuilds fresh sides with arena.
	 */
	@BeforeClass
	public static void newGame() throws Exception {
		BattleTest.newGame();
	}

	@Test
	public void damageIsCutByDefenseAndMissesOnDodgeUnlessStunned() throws Exception {
		BattleManager manager = BattleTest.arena();
		Combatant hero = manager.playerSide.units[0], enemy = manager.enemySide.units[0];
		enemy.damageReduction = 10;
		enemy.defense = 20;
		enemy.defenseDivisor = 10;
		// A very negative dodgeRate rules out a dodge, so every hit lands.
		enemy.dodgeRate = -1000000;
		enemy.hp = 60;
		hero.attackTarget(enemy, 50, false);
		assertEquals("(100 - 10 - 20 / 10) * 50 / 100 = 44", 16, enemy.hp);
		// A defense this high pushes the cut past the whole roll, yet the hit still takes 1 HP,
		// from 16 to 15.
		enemy.defense = 10000;
		hero.attackTarget(enemy, 50, false);
		assertEquals("a hit takes at least 1", 15, enemy.hp);
		// A huge dodgeRate makes the dodge certain: HP stays the same and dodgeFlags[0] records
		// the dodge.
		enemy.dodgeRate = 1000000;
		hero.attackTarget(enemy, 50, false);
		assertEquals("dodged", 15, enemy.hp);
		assertTrue(enemy.dodgeFlags[0]);
		// One stun round overrides the same dodge rate. With defense 0 the cut is 100 - 10 = 90%,
		// so a roll of 10 takes 9, from 15 to 6.
		enemy.stunRounds = 1;
		enemy.defense = 0;
		hero.attackTarget(enemy, 10, false);
		assertEquals("a stunned unit cannot dodge", 15 - 9, enemy.hp);
	}

	@Test
	public void poisonTakesHoldOnlyPastTheTargetsResist() throws Exception {
		BattleManager manager = BattleTest.arena();
		Combatant hero = manager.playerSide.units[0], enemy = manager.enemySide.units[0];
		// A poisonChance of 100 makes the roll succeed, so only the resist decides. Resist 100
		// leaves poisonRounds at 0, and resist 0 gives the 2 rounds of poisonDuration.
		hero.poisonChance = 100;
		hero.poisonDuration = 2;
		enemy.dodgeRate = -1000000;
		for (int resist : new int[] { 100, 0 }) {
			enemy.poisonResist = (short) resist;
			enemy.hp = 1000;
			enemy.poisonRounds = 0;
			BattleTest.play(() -> hero.attackTarget(enemy, 10, false), GameHarness.FIRE);
			assertEquals(resist > 0 ? 0 : 2, enemy.poisonRounds);
		}
	}

	@Test
	public void aPartyRevivedInTheTrialPhaseFinishesTheTurnThatFelledIt() throws Exception {
		BattleManager manager = BattleTest.arena();
		Combatant hero = manager.playerSide.units[0], enemy = manager.enemySide.units[0];
		// At 1 HP and unable to dodge, the hero falls to the enemy's turn. The party revives, and
		// takeTurn must still report 1 for a completed turn rather than a defeat.
		hero.hp = 1;
		hero.dodgeRate = -1000000;
		int[] turn = new int[1];
		BattleTest.play(() -> turn[0] = enemy.takeTurn(manager.enemySide, manager.playerSide, true), GameHarness.FIRE);
		assertTrue(hero.ready);
		assertEquals("the turn completes, not a defeat", 1, turn[0]);
		assertTrue(enemy.turnDone);
	}

	@Test
	public void aCriticalAttackAddsTheCritBonus() throws Exception {
		BattleManager manager = BattleTest.arena();
		Combatant hero = manager.playerSide.units[0], enemy = manager.enemySide.units[0];
		// critRate 0 never crits and 10000 always does. With attack and critBonus both 30 against
		// no defense, a plain hit takes 30 and a critical one takes 30 + 30 = 60.
		for (int critRate : new int[] { 0, 10000 }) {
			hero.attack = hero.critBonus = 30;
			hero.critRate = critRate;
			enemy.damageReduction = 0;
			enemy.defense = 0;
			enemy.dodgeRate = -1000000;
			enemy.maxHp = enemy.hp = 1000;
			BattleTest.play(() -> hero.attackAction(manager.playerSide, manager.enemySide, true), GameHarness.FIRE);
			assertEquals(critRate > 0 ? 1000 - 60 : 1000 - 30, enemy.hp);
			assertEquals(critRate > 0, enemy.lastHitCritical);
		}
	}

	@Test
	public void theSideWithTheShorterTurnIntervalActsMoreOften() throws Exception {
		// A smaller speedRate is the shorter interval. In the first row the enemy acts first and
		// the hero gets 3 of the ten slots, and in the second row the reverse holds with 7.
		int[][] paces = { { 10, 5, 3 }, { 5, 10, 7 } }; // hero, enemy, player turns of the next 10
		for (int[] pace : paces) {
			BattleManager manager = BattleTest.arena();
			manager.playerSide.units[0].speedRate = (short) pace[0];
			manager.enemySide.units[0].speedRate = (short) pace[1];
			manager.prepareBattle();
			int playerTurns = 0;
			for (boolean player : manager.timeline) {
				playerTurns += player ? 1 : 0;
			}
			// timeline[0] is true when the player's side holds the first slot.
			assertEquals(pace[0] < pace[1], manager.timeline[0]);
			assertEquals(pace[2], playerTurns);
		}
	}

	@Test
	public void aSkillCostsMpAndHitsHarderThanItsRoll() throws Exception {
		BattleManager manager = BattleTest.arena();
		Combatant hero = manager.playerSide.units[0], enemy = manager.enemySide.units[0];
		// Attack 20 with no crits makes the roll exactly 20. The skill then deals 20*130/100 + 8 =
		// 34, and 6 MP out of 70 leaves 64.
		hero.attack = hero.critBonus = 20;
		hero.critRate = 0;
		hero.mp = 70;
		enemy.damageReduction = 0;
		enemy.defense = 0;
		enemy.dodgeRate = -1000000;
		enemy.maxHp = enemy.hp = 1000;
		// the hero's one skill, 追风剑法·一重: 6 mp, roll * (100 + 30) / 100 + 8 to one enemy
		BattleTest.play(() -> hero.skillAction(manager.playerSide, manager.enemySide, true), GameHarness.FIRE);
		assertEquals(64, hero.mp);
		assertEquals(1000 - (20 * 130 / 100 + 8), enemy.hp);
	}

	@Test
	public void aPotionHealsUpToMaxHp() throws Exception {
		Combatant hero = BattleTest.arena().playerSide.units[0];
		EquipItem potion = ItemTable.getItem(1, 0); // 金疮药: +100
		hero.hp = 10;
		hero.useItemEffect(GameLoop.playerState, potion);
		assertEquals(110, hero.hp);
		// 5 below maxHp plus the potion's 100 is capped at maxHp.
		hero.hp = hero.maxHp - 5;
		hero.useItemEffect(GameLoop.playerState, potion);
		assertEquals(hero.maxHp, hero.hp);
	}
	@Test
	public void theEscapeItemEndsTheBattle() throws Exception {
		Inventory party = GameLoop.playerState;
		// Every bag entry that listItems returns is removed, so the escape item is the only one
		// the item list shows.
		EquipItem[] bag = party.listItems(new byte[] { 0, 2 }, false);
		for (int i = 0; i < bag.length; i++) {
			party.removeBagItem(bag[i].itemId, party.countItem(1, bag[i].itemId));
		}
		party.addBagItem(6, 1); // 遁甲丹
		BattleTest.fight(0, GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.FIRE); // 物品, then the only item
		// The battle is fled, and the single 遁甲丹 is used up.
		assertEquals(BattleManager.RESULT_PLAYER_FLED, BattleTest.result);
		assertEquals(0, party.countItem(1, 6));
	}
}
