/*
 * Fights whole battles through BattleManager on a worker thread. Meanwhile the test thread watches
 * BattleScreen's private pendingMessage and presses keys, until the battle ends or a time limit
 * passes. play and answer are shared with BattleRulesTest. arena builds both sides the way
 * startBattle does, calling its private steps by reflection, without starting the battle loop. The
 * volatile statics carry the battle's outcome, and any throwable, from the worker thread back to
 * the test thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: a battle (script opcode 63) fought through the command menu to its result. */
public class BattleTest {
	/**
	 * result is written by the battle thread in fight and read by the test once that thread has
	 * ended.
	 */
	static volatile int result;
	private static volatile Throwable failure;

	/** What the program sets up before a stage can start a battle: data files, a new game, a stage. */
	@BeforeClass
	public static void newGame() throws Exception {
		GameHarness.newGameOnHost();
		GameLoop.playScreen = new Stage();
	}

	/** Runs the battle code on a thread of its own, as the stage's script does, and answers it (see answer). */
	static void play(Runnable battle, int... menuKeys) throws Exception {
		// failure is cleared first so that an earlier run's failure is not reported again.
		failure = null;
		Thread thread = new Thread(() -> {
			try {
				battle.run();
			} catch (Throwable e) {
				// Anything thrown on the worker would otherwise just end that thread. It is kept
				// here and rethrown below as an AssertionError on the test thread.
				failure = e;
			}
		});
		Field banner = BattleScreen.class.getDeclaredField("pendingMessage");
		banner.setAccessible(true);
		// The banner and battleResult are reset before the thread starts, so answer does not react
		// to a message or result left by the previous battle.
		banner.set(null, null);
		BattleManager.battleResult = 0;
		thread.start();
		// Nothing stops answer early here, so it runs until the thread ends or 25 seconds pass.
		// The assertFalse below then reports a battle that is stuck.
		answer(thread::isAlive, () -> false, 25000, menuKeys);
		assertFalse("the battle still runs", thread.isAlive());
		if (failure != null) {
			throw new AssertionError(failure);
		}
	}

	/**
	 * Answers a battle while it runs and stop does not hold: each time the hero's command menu is up
	 * (the banner shows his name) menuKeys, and FIRE on the other waits (target, item list, reward screens).
	 */
	static void answer(BooleanSupplier running, BooleanSupplier stop, long millis, int... menuKeys) throws Exception {
		Field banner = BattleScreen.class.getDeclaredField("pendingMessage");
		banner.setAccessible(true);
		// The banner equals the first party member's name only while the player's command menu is
		// up.
		String hero = GameLoop.playerState.partyMembers[0].name;
		long end = System.currentTimeMillis() + millis;
		while (running.getAsBoolean() && !stop.getAsBoolean() && System.currentTimeMillis() < end) {
			if (hero.equals(banner.get(null))) {
				// All menuKeys are sent each time the menu comes up, so the hero repeats the same
				// command every turn.
				for (int key : menuKeys) {
					GameHarness.press(key);
				}
			} else if (banner.get(null) != null || BattleManager.battleResult != 0) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.sleep(50); // loading, or between turns
			}
		}
	}

	static void fight(int flags, int... menuKeys) throws Exception {
		// fight always uses formation 0, with the given flags passed through.
		play(() -> result = new BattleManager().startBattle((short) 0, flags, 0), menuKeys);
	}

	/** The sides startBattle sets up (formation 0 against the party), without its loop. */
	static BattleManager arena() throws Exception {
		BattleManager manager = new BattleManager();
		BattleManager.inBattle = true;
		BattleManager.battleFlags = 0;
		BattleScreen.initPanels();
		GameLoop.playerState.startTurn();
		EnemyFormation enemies = new EnemyFormation((short) 0);
		enemies.startTurn();
		// The formation's first unit is replaced by a CharacterUnit built from the first monster
		// that GameLoop.loadMonsters returns.
		enemies.units[0] = new CharacterUnit(GameLoop.loadMonsters(enemies.unitIds)[0]);
		manager.playerSide = GameLoop.playerState;
		manager.enemySide = enemies;
		// The private steps are invoked in this order, before the units are placed and their stats
		// restored.
		for (String step : new String[] { "buildUnitList", "loadUnitImages" }) {
			Method method = BattleManager.class.getDeclaredMethod(step);
			method.setAccessible(true);
			method.invoke(manager);
		}
		manager.playerSide.placeUnits(BattleManager.PLAYER_POSITIONS);
		enemies.placeUnits(BattleManager.ENEMY_POSITIONS);
		for (int i = 0; i < manager.units.length; i++) {
			// Each unit's battle stats are restored from the fresh set-up, just as they are before
			// a fight.
			manager.units[i].restoreStats();
		}
		return manager;
	}

	@Test
	public void attackUntilVictoryPaysRewardsAndLevelsUp() throws Exception {
		Inventory party = GameLoop.playerState;
		Hero hero = party.partyMembers[0];
		hero.power = 0;
		hero.level = 3; // one short of priceTable[0]
		// Gold and 真元 are set to fixed amounts so that the bandit's rewards can be checked as
		// exact sums. The count of item 2 is taken first so that the dropped 回气散 shows as one
		// more.
		party.setGold(65);
		// The cash is moved to 50 by adding the difference from its current value.
		party.addCash(50 - party.getCash());
		int potions = party.countItem(1, 2);
		// record captures the text drawn during the fight, so the reward panel's line can be
		// checked.
		String drawn = RecordingScreen.record(() -> {
			fight(0, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE); // up, down: 攻击 from the last command (攻击/技能/物品)
			return null;
		});
		assertEquals(BattleManager.RESULT_WIN, result);
		assertEquals("gold of 山贼", 65 + 10, party.getGold());
		assertEquals("真元 of 山贼", 50 + 30, party.getCash());
		assertTrue("the reward panel shows the battle's gold and 真元, not the purse", drawn.contains("战斗奖励：金钱：10真元：30"));
		assertEquals("its 回气散", potions + 1, party.countItem(1, 2));
		assertEquals("5 exp: level 0 -> 1", 1, hero.power);
		assertEquals(3 + 5 - 4, hero.level);
		assertTrue(hero.ready);
	}

	@Test
	public void aLostScriptedBattleEndsInDefeatAndRestoresTheParty() throws Exception {
		Hero hero = GameLoop.playerState.partyMembers[0];
		hero.hp = 1;
		GameLoop.vars[0] = 14; // past the trial stage, whose defeats revive for free
		try {
			fight(0x40, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE); // 0x40: monsters always hit, take no damage
		} finally {
			GameLoop.vars[0] = 0;
		}
		assertEquals(BattleManager.RESULT_LOSE, result);
		assertTrue(hero.ready);
		// A defeat leaves the hero ready and at full HP.
		assertEquals(hero.maxHp, hero.hp);
	}

	@Test
	public void aFallInTheTrialPhaseRevivesThePartyWithANotice() throws Exception {
		Hero hero = GameLoop.playerState.partyMembers[0];
		hero.hp = 1;
		// The dodge rate and the three bonuses are saved here and put back in the finally block,
		// because later tests share the same hero.
		int dodge = hero.rawDodgeRate;
		short[] bonuses = { hero.attackMinBonus, hero.attackMaxBonus, hero.critRateBonus };
		hero.rawDodgeRate = -100000; // the dodge rate a battle starts with: the bandit's first blow fells him
		hero.restoreStats(); // and his own blows (20-25, never critical) leave the bandit's 60 HP standing until it strikes
		// Each bonus is moved by the gap between the wanted value and the current base, so the
		// hero's attack becomes 20 to 25 with no crit chance.
		hero.attackMinBonus += 20 - hero.baseAttack;
		hero.attackMaxBonus += 25 - hero.baseCritBonus;
		hero.critRateBonus -= hero.baseCritRate;
		String drawn;
		try {
			drawn = RecordingScreen.record(() -> {
				fight(0, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE);
				return null;
			});
		} finally {
			hero.rawDodgeRate = dodge;
			hero.attackMinBonus = bonuses[0];
			hero.attackMaxBonus = bonuses[1];
			hero.critRateBonus = bonuses[2];
		}
		// After the free revival the party fights on and wins.
		assertEquals(BattleManager.RESULT_WIN, result);
		assertTrue("its notice waits for a key before the fight goes on", drawn.contains("试玩阶段免费复活"));
	}
}
