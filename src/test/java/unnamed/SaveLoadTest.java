/*
 * Checks saving and loading through the menus. A new game saves to slot 1 from the system tab of
 * the in-game menu, then loads that slot in game and again from the cover menu's 继续游戏. Gold and
 * vars[20] mark the saved state: both are changed after saving and must come back on each load.
 * The slot list's stage name and date must be filled in when saving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: save to a slot from the in-game menu (with date and stage name), then load it back from the
 * in-game menu and from the cover menu.
 */
public class SaveLoadTest {
	/** Right soft key, then 系统 (the last tab), then a row of the system menu. */
	private static void openSystemMenu(int row) {
		// The sleep lets the menu open; UP from the first tab wraps to 系统, the last one.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.sleep(1200);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void saveThenLoadInGameAndFromTheCoverMenu() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay();
		// A marker that no play changes, so a load is known to have restored it.
		GameLoop.vars[20] = 42;
		int gold = GameLoop.playerState.getGold();

		openSystemMenu(0); // 即时存档 → the slot list
		GameHarness.press(GameHarness.FIRE); // slot 1
		GameHarness.press(GameHarness.FIRE); // 游戏保存成功
		// slotEmpty[0] turns false only when slot 1 has been written.
		GameHarness.waitFor("the saved slot", () -> !GameLoop.slotEmpty[0], 5000);
		assertEquals("青石村", GameLoop.slotNames[0]);
		// The date is stored as year-month-day hours:minutes.
		assertTrue(GameLoop.slotDates[0], GameLoop.slotDates[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// In-game 读取进度 (the system menu is still open after saving).
		GameLoop.playerState.addGold(500);
		GameLoop.vars[20] = 0;
		// The system menu is still open, so one DOWN from 即时存档 reaches 读取进度; the two FIREs open
		// the slot list and pick slot 1.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// The 500 gold added after saving must be gone and the marker back at 42.
		GameHarness.waitFor("the loaded game", () -> GameLoop.playerState.getGold() == gold && GameLoop.vars[20] == 42, 5000);
		GameHarness.waitFor("the level running again", () -> GameHarness.stageTicks(500) > 2, 5000);

		// 退出游戏 → the cover menu, then 继续游戏.
		GameLoop.playerState.addGold(700);
		// Row 3 of the system menu is 退出游戏; the FIRE after it answers the confirm.
		openSystemMenu(3);
		GameHarness.press(GameHarness.FIRE); // 是否确定退回主菜单?
		GameHarness.waitFor("the cover menu", () -> GameLoop.mode == GameLoop.MODE_COVER, 5000);
		GameHarness.sleep(500);
		// DOWN from 开始游戏 reaches 继续游戏; the two FIREs open it and load slot 1.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the game loaded from the cover menu", () -> GameLoop.mode == GameLoop.MODE_PLAY
				&& GameLoop.playerState != null && GameLoop.playerState.getGold() == gold, 5000);
		assertEquals(42, GameLoop.vars[20]);
	}
}
