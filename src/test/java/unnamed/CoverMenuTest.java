/*
 * Walks the real game's cover menu with key presses, counting DOWN and UP moves to reach each
 * entry. It checks that the game stays in MODE_COVER after help, the unavailable entry and a
 * declined exit, and that the link entry then ends the MIDlet. A listener on the emulator's
 * Message keeps the text of the last report, so the test can see what the platform was asked to
 * open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Job: the cover menu's system entries. 游戏帮助 shows the help text until the right soft key; the
 * platform service is refused by its stand-in and the menu stays; 退出游戏 asks first (declined:
 * the menu stays); a link entry hands its address (string 21) to the platform and ends the game.
 */
public class CoverMenuTest {
	private static volatile String requested;

	private static void move(int key, int times) {
		for (int i = 0; i < times; i++) {
			GameHarness.press(key);
		}
	}

	@Test
	public void helpPlatformServiceExitAndLink() {
		// The listener is registered before any key is pressed, so the report from the link entry
		// is not missed.
		Message.addListener((level, title, text, error) -> requested = text);
		GameHarness.toCoverMenu();
		assertTrue(GameUtils.getStringResource((byte) 0).startsWith("【操作】"));

		move(GameHarness.DOWN, 2); // 游戏帮助
		GameHarness.press(GameHarness.FIRE);
		move(GameHarness.DOWN, 3); // scrolls the help text, not the menu
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.DOWN); // 更多游戏
		GameHarness.press(GameHarness.FIRE); // not available here: the menu stays
		move(GameHarness.DOWN, 4); // 退出游戏
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_RIGHT); // 是否确定退出游戏？ no
		GameHarness.sleep(500);
		// The declined exit leaves the MIDlet running.
		assertTrue(GameMIDlet.midlet != null);
		assertEquals(GameLoop.MODE_COVER, GameLoop.mode);

		// Two UP moves from 退出游戏 reach 官方网站.
		move(GameHarness.UP, 2); // 官方网站
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the end of the game", () -> GameMIDlet.midlet == null, 5000);
		GameHarness.waitFor("the platform request", () -> requested != null, 5000);
		// The address handed over must end with the JAD's Tj1Url value followed by "site".
		assertTrue(requested, requested.endsWith(GameMIDlet.config.get("Tj1Url") + "site"));
	}
}
