/*
 * Checks the item tables the game ships: the row count of each table, the fields of one equipment,
 * consumable and skill row, how getItemsByIds drops ids outside each table, and two refusals
 * (clearing a socket on an item without sockets, and composing a gem whose next level is no row).
 * All tests share one new game made once for the class. The compose test drives a private
 * BattleScreen method on its own thread and answers its dialogs with FIRE from the test thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the item tables: loading the shipped tables, and the item slips mended for issue 9. */
public class ItemTableTest {
	@BeforeClass
	public static void newGame() throws Exception {
		// Runs once for the whole class, so the gem stock and the changed bonusA in the compose
		// test stay in that shared game for any test run after it.
		GameHarness.newGameOnHost();
	}

	@Test
	public void theShippedTablesLoadEveryRowWithItsFields() {
		// These counts bound each table: equipment ids run 0 to 162, consumables 0 to 104, skills
		// 0 to 135.
		assertEquals(163, ItemTable.equipCount);
		assertEquals(105, ItemTable.consumableCount);
		assertEquals(136, ItemTable.skillCount);
		EquipItem gem = ItemTable.getItem(0, 124);
		assertEquals("一级攻魄", gem.name);
		assertEquals(8, gem.kind);
		assertEquals(124, gem.itemId);
		assertEquals(125, gem.bonusA); // composes into the next level
		assertEquals(3, gem.bonusB); // from three
		assertEquals(100, gem.buyPrice); // buy
		assertEquals(50, gem.sellPrice); // sell
		EquipItem potion = ItemTable.getItem(1, 0);
		assertEquals("金疮药", potion.name);
		assertEquals(1, potion.category);
		assertEquals(20, potion.buyPrice);
		EquipItem skill = ItemTable.getItem(2, 1);
		assertEquals("追风剑法·二重", skill.name);
		assertEquals(2, skill.category);
		assertEquals(5, skill.level); // a skill's required level
		assertEquals(40, skill.skillCost);
	}

	@Test
	public void getItemsByIdsBoundsEachTableByItsOwnCount() {
		// 104 is the last consumable; 120 is an equipment id but no consumable
		EquipItem[] items = ItemTable.getItemsByIds(1, new short[] { 104, 120, -1 });
		assertEquals(1, items.length);
		assertEquals("还魂丹", items[0].name);
		// In the skill table 135 < 136 is kept and 140 is dropped.
		assertEquals(1, ItemTable.getItemsByIds(2, new short[] { 135, 140 }).length);
	}

	@Test
	public void clearSlotOfAnItemWithoutSocketsRefuses() {
		EquipItem weapon = ItemTable.getItem(0, 88); // as the inlay tutorial hands it over
		assertFalse(weapon.clearSlot(0));
	}

	@Test
	public void aGemWhoseNextLevelIsNoRowCannotCompose() throws Exception {
		// Three gems are stocked because bonusB says a composition takes three.
		GameLoop.playerState.addStockItem(124, 3);
		EquipItem gem = ItemTable.getItem(0, 124);
		// tryComposeGem is private, so it is reached by reflection and invoked as a static method
		// with a null target.
		Method tryCompose = BattleScreen.class.getDeclaredMethod("tryComposeGem", EquipItem.class);
		tryCompose.setAccessible(true);
		// The lambda cannot assign locals, so both answers go through this array.
		boolean[] result = new boolean[2];
		// tryComposeGem waits on keys for its dialogs, so it runs on another thread while this one
		// presses FIRE.
		Thread asking = GameHarness.runOnThread(() -> {
			try {
				result[0] = (Boolean) tryCompose.invoke(null, gem);
				// equipCount is one past the last equipment row, so the gem now names a next level
				// that has no row.
				gem.bonusA = (short) ItemTable.equipCount;
				result[1] = (Boolean) tryCompose.invoke(null, gem);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		GameHarness.pressUntil(GameHarness.FIRE, "the answers", () -> !asking.isAlive(), 10);
		assertTrue(result[0]); // 是否用一级攻魄合成下一级？ confirmed
		assertFalse(result[1]); // 不可合成更高级的宝石
	}
}
