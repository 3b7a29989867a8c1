package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import rankserver.RankServer;

/**
 * Job: the online menu (挑战 in the right-soft-key menu) against the ranking stand-in on a free port:
 * log in, upload the party's score, choose an opponent, duel, query the points.
 */
public class OnlineTest {
	/**
	 * Kept in a field so stopServer can reach it after a failed assertion.
	 */
	private RankServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Presses FIRE for a menu row, waits for the server's answer in a message box, and closes it. */
	private static String answer(String what) {
		// FIRE picks the row, and the reply arrives in a message box; the second FIRE closes that
		// box. The method returns only after replyPending clears, so the next key reaches the
		// menu.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(what, () -> BattleUi.serverReply != null, 5000);
		String reply = BattleUi.serverReply;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the box closed", () -> !BattleUi.replyPending, 5000);
		return reply;
	}

	@Test
	public void uploadChooseDuelQuery() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reports.
		server = RankServer.start(0);
		// Posts an entry for 对手甲 with score 5, which is the opponent and the score the test later
		// expects.
		server.answer("/upload", "对手甲", "5");
		GameHarness.toCoverMenu();
		// Set before the new game starts, so the online menu connects to this server.
		GameMIDlet.config.put("RankHost", "127.0.0.1:" + server.getPort());
		GameHarness.newGameInPlay();

		GameHarness.press(GameHarness.SOFT_RIGHT);
		// Gives the menu time to open before the keys that move in it.
		GameHarness.sleep(1200);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP); // 挑战
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the login", () -> BattleUi.myName.length() > 0, 5000);
		// 登录成功 (its box may come a frame after the name: a press may fall before it)
		GameHarness.pressUntil(GameHarness.FIRE, "the login box closed", () -> BattleUi.loggedIn && !BattleUi.replyPending, 10);
		String me = BattleUi.myName;

		String uploaded = answer("the upload's answer"); // 积分上传
		int score = GameLoop.playScreen.readValue(32);
		assertTrue(uploaded, uploaded.startsWith("积分上传成功"));
		assertTrue(server.answer("/list", "对手甲", "").contains(me + " " + score));

		GameHarness.press(GameHarness.DOWN); // 选择对手
		GameHarness.press(GameHarness.FIRE);
		// Waits for the opponent list to show before FIRE picks its first row.
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the opponent", () -> BattleUi.enemyName.equals("对手甲"), 5000);
		assertEquals(5, BattleUi.enemyScore);

		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN); // 查询积分
		String points = answer("the points");
		assertTrue(points, points.startsWith(me + "：积分" + score));

		GameHarness.press(GameHarness.UP); // 挑战对手
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the duel", () -> BattleUi.inBattle && BattleManager.instance != null
				&& BattleManager.instance.enemySide != null && BattleManager.instance.enemySide.units[0].hp > 0, 10000);
		Combatant enemy = BattleManager.instance.enemySide.units[0];
		// With the enemy at 1 HP, one hit ends the duel, so 40 FIRE presses are enough to reach
		// its end.
		enemy.hp = 1; // a short duel
		GameHarness.pressUntil(GameHarness.FIRE, "the duel's end", () -> !BattleUi.inBattle, 40);
		assertTrue(BattleUi.battleWon);
	}
}
