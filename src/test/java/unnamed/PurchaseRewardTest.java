/*
 * Calls GameLoop.applyReward and the private grantPurchaseRewards directly on a game reset before
 * each test. grantPurchaseRewards pays for the difference between messages.counts (bought) and
 * purchaseCounts (already paid). Once-only items pay only if nothing was paid before; counted
 * items pay for each new purchase. After paying, purchaseCounts is brought up to counts, so a
 * second call pays nothing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the purchase rewards: applyReward per item, and grantPurchaseRewards' once-only and per-count items. */
public class PurchaseRewardTest {
	private static Inventory bag;

	@BeforeClass
	public static void newGame() throws Exception {
		GameHarness.newGameOnHost();
	}

	@Before
	public void noPurchases() {
		GameLoop.resetGame();
		bag = GameLoop.playerState;
		// Zeroing both arrays leaves no purchase and nothing paid, so each test sets only the
		// counts it checks.
		java.util.Arrays.fill(GameLoop.messages.counts, 0);
		java.util.Arrays.fill(GameLoop.purchaseCounts, 0);
	}

	private static void grant() throws Exception {
		// grantPurchaseRewards is private and static, so it is reached by reflection and invoked
		// with a null target.
		Method grant = GameLoop.class.getDeclaredMethod("grantPurchaseRewards");
		grant.setAccessible(true);
		grant.invoke(null);
	}

	private static int potions() {
		return bag.getItemCount((byte) 1, (short) GameLoop.BAG_ITEM_ID, true);
	}

	@Test
	public void applyRewardPaysTheRefundAndStoresUnlocks() throws Exception {
		int gold = bag.getGold(), cash = bag.getCash();
		// Item 6 adds rewardCash to the cash as well as paying its gold.
		GameLoop.rewardCash = 350; // the skill refund BattleScreen computes before item 6
		GameLoop.applyReward(6);
		assertEquals(cash + 350, bag.getCash());
		assertEquals(gold + 1000, bag.getGold());

		// Item 1 moves stageIndex to 2 and pays 2000 gold, for 3000 in total with item 6's 1000.
		// It also writes its multiplier into byte 4 of the flags record.
		GameLoop.applyReward(1);
		assertEquals(2, GameLoop.stageIndex);
		assertEquals(gold + 3000, bag.getGold());
		RecordStore rms = RecordStore.openRecordStore(GameLoop.saveName, true);
		assertEquals("stored experience multiplier", 2, rms.getRecord(GameLoop.SAVE_STATE_SLOT)[4]);
		rms.closeRecordStore();
	}

	@Test
	public void onceOnlyItemsPayOnceAndCountedItemsPayEachNewPurchase() throws Exception {
		int[] counts = GameLoop.messages.counts;
		// counts[1] = 2 with purchaseCounts[1] = 1: once-only and already paid, so nothing is
		// paid.
		counts[1] = 2; // once-only, bought before the last save: nothing more
		GameLoop.purchaseCounts[1] = 1;
		counts[3] = 1; // once-only, new: 2000
		// 3 bought minus 1 paid gives 2 new, and 2 × 2000 = 4000.
		counts[2] = 3; // per count, 2 new: 4000
		GameLoop.purchaseCounts[2] = 1;
		counts[4] = 2; // per count: 2 x (2000 and 3 revive potions)
		counts[8] = 1; // gem pack: one of each gem, 1000
		int gold = bag.getGold(), revive = potions();
		grant();
		// 0 + 2000 + 4000 + 4000 + 1000 = 11000 gold, and 2 × 3 revive potions gives 6.
		assertEquals(gold + 2000 + 4000 + 4000 + 1000, bag.getGold());
		assertEquals(revive + 6, potions());
		for (int i = 0; i < GameLoop.bonusItemIds.length; i++) {
			assertEquals(1, bag.getItemCount((byte) 0, GameLoop.bonusItemIds[i], true));
		}
		// After the grant, every counted purchase is marked as paid.
		assertArrayEquals(counts, java.util.Arrays.copyOf(GameLoop.purchaseCounts, counts.length));

		grant(); // the next level start pays nothing again
		assertEquals(gold + 11000, bag.getGold());
		assertEquals(revive + 6, potions());
	}
}
