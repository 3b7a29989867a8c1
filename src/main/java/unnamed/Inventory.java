/*
 * Holds the player's bag of consumables, stock of gear, gold, cash and party as a Battle subclass,
 * and turns battle spoils into holdings. The bag keeps ids in bagItemIds with counts in
 * bagItemCounts, and addBagItem merges by id. The stock keeps parallel stockItemIds,
 * stockItemCounts and stockItemAttrs, where one id may repeat with different modifier arrays, so
 * each add or remove must change all three at the same index. During a battle applyReward builds
 * up pending gold, cash, drop ids and per-hero pending exp, settleBattle pays them out, and
 * placeUnits clears them when the next battle starts. Many methods act on GameLoop.playerState
 * rather than this instance, and writeState and readState share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Inventory extends Battle {
	/**
	 * Sizes the roster vector and the partyMembers array that readState rebuilds; addPartyMember
	 * sets inRoster only while fewer than PARTY_SIZE - 1 (3) members are active.
	 */
	public static final int PARTY_SIZE = 4;

	/**
	 * Member id left out by getNonPlayerMembers and never given inRoster by addPartyMember.
	 */
	public static final int PLAYER_ID = 3;

	/**
	 * Cap for every bag and stock count; getItemCount with bag false returns the room left below
	 * it.
	 */
	public static final int MAX_COUNT = 999;

	/**
	 * Consumable ids, index-aligned with bagItemCounts; an entry leaves both arrays when its count
	 * falls to zero.
	 */
	public short[] bagItemIds;

	public short[] bagItemCounts;

	/**
	 * The first partyCount slots are the party; later slots hold heroes that addPartyMember swaps
	 * in and removePartyMember parks, and writeState saves every slot.
	 */
	public Hero[] partyMembers;

	public int partyCount;

	/**
	 * Changed through setGold, so each change also reaches EquipItem.markMatching.
	 */
	private int gold = 0;

	private int cash = 0;

	/**
	 * Gear ids, index-aligned with stockItemCounts and stockItemAttrs; the same id can appear in
	 * several entries that differ in modifiers.
	 */
	public short[] stockItemIds = null;

	public short[] stockItemCounts = null;

	/**
	 * One short[] per stock entry; an empty array means no modifiers, and addStockItemWithAttrs
	 * turns null or all-negative arrays into that.
	 */
	public Vector stockItemAttrs = null;

	/**
	 * Spoils summed by applyReward, paid out by settleBattle and reset to zero by placeUnits.
	 */
	public short pendingGold;

	public short pendingCash = 0;

	/**
	 * Consumable drops, one id per successful roll, duplicates kept until settleBattle counts
	 * them.
	 */
	public short[] pendingItemIds;

	/**
	 * Gear drops, kept the same way as pendingItemIds.
	 */
	public short[] pendingStockIds;

	/**
	 * Stock index of each item in the list last built by findItems or listSellableItems, so
	 * getLastIndex maps a list position back to a stock entry; static, so one list is shared by
	 * every instance.
	 */
	static public Vector lastItemIndexes = new Vector();

	/**
	 * An item applies only if it restores a stat the hero is short of (hp, mp or rage), or if its
	 * revives flag is set.
	 */
	private boolean canApplyItem(EquipItem item, Hero hero) {
		boolean applies = (item.hpPercent > 0 || item.hpAmount > 0) && hero.hp < hero.maxHp;
		if (!applies)
			applies = (item.mpPercent > 0 || item.mpAmount > 0) && hero.mp < hero.maxMp;
		if (!applies)
			applies = (item.ragePercent > 0 || item.rageAmount > 0) && hero.rage < hero.maxRage;
		if (!applies)
			applies = item.revives;
		return applies;
	}

	// Unlocks a kind-6 entry once every id it lists is owned or worn by the party.
	private void triggerLinkedEffects(short id) {
		// Ids outside the equipment table cannot be linked, so nothing is checked.
		if (id < 0 || id >= ItemTable.equipCount)
			return;
		// The owned pool is the shared stock ids plus the equip slots of each non-player member;
		// stock counts are not read, so one owned copy is enough.
		short[] items = GameLoop.playerState.stockItemIds;
		Hero[] allies = GameLoop.playerState.getNonPlayerMembers();
		for (int i = 0; i < allies.length; i++) {
			items = GameUtils.concatShorts(items, allies[i].equipSlots);
		}
		items = GameUtils.sortedShorts(items, true);
		EquipItem[] addOns = ItemTable.getEquipmentByKind(6);
		for (int i = 0; i < addOns.length; i++) {
			if (GameUtils.containsShort(id, addOns[i].altAttrs)) {
				// If the linked entry is already in GameLoop.equippedItems the whole scan ends, so
				// later kind-6 entries are not checked for this id.
				if (GameUtils.containsShort(addOns[i].itemId, GameLoop.equippedItems))
					return;
				int found = GameUtils.intersectShorts(addOns[i].altAttrs, items).length;
				// The min never changes the outcome, so this is found >= altAttrs.length: an entry
				// listing 3 ids unlocks when 3 are found and stays locked with 2.
				if (Math.min(addOns[i].altAttrs.length, found) >= addOns[i].altAttrs.length) {
					GameLoop.addItem(addOns[i].itemId);
					// After adding the entry, markMatching runs with kind 3 and the new equipped
					// count.
					EquipItem.markMatching((byte) 3, GameLoop.countEquippedItems(), 0, 0);
				}
			}
		}
	}

	private void writeItemAttrs(DataOutputStream dos) throws IOException {
		// Layout: an int entry count, then for each entry an int length and that many shorts;
		// readItemAttrs reads the same layout.
		dos.writeInt(stockItemAttrs.size());
		for (int i = 0; i < stockItemAttrs.size(); i++) {
			short[] modifiers = (short[]) stockItemAttrs.elementAt(i);
			dos.writeInt(modifiers.length);
			for (int k = 0; k < modifiers.length; k++)
				dos.writeShort(modifiers[k]);
		}
	}

	private void readItemAttrs(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		// Replaces the whole vector, so entries from before the load are dropped.
		stockItemAttrs = new Vector(size);
		for (int i = 0; i < size; i++) {
			int length = dis.readInt();
			short[] modifiers = new short[length];
			for (int k = 0; k < modifiers.length; k++)
				modifiers[k] = dis.readShort();
			stockItemAttrs.addElement(modifiers);
		}
	}

	/**
	 * Sums basePrice over table-1 items of kinds 6 or 4 whose id is set in GameLoop.visitedFlags;
	 * a null list gives 0, and getCombatPower adds the sum.
	 */
	private int getEquipBonus() {
		int total = 0;
		EquipItem[] items = ItemTable.getItemsByKinds(1, new byte[] { 6, 4 });
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (GameLoop.visitedFlags[items[i].itemId])
					total += items[i].basePrice;
			}
		}
		return total;
	}

	@Override
	public void placeUnits(int[][] terrain) {
		super.placeUnits(terrain);
		// applyReward only adds to these, so they must start from zero for each battle.
		pendingGold = 0;
		pendingCash = 0;
		pendingItemIds = null;
		pendingStockIds = null;
		// The party as it enters the battle is what rollbackParty returns to.
		commitParty();
	}

	@Override
	public void startTurn() {
		// Turn order uses every roster member, ready or not, with the first two swapped as
		// getActiveMembers does.
		units = getActiveMembers(false);
		// slotIndex takes the unit's turn-order index, and unitIds records each unit's id in the
		// same order.
		for (int i = 0; i < units.length; i++)
			units[i].slotIndex = i;
		unitIds = new short[units.length];
		for (int i = 0; i < units.length; i++)
			unitIds[i] = units[i].id;
	}

	/**
	 * Passes true for both filters of collectItems, so only the kind test limits the bag items
	 * returned.
	 */
	public EquipItem[] getAllItems(byte[] kinds) {
		return listItems(kinds, true);
	}

	/**
	 * Returns false only when a purchase cannot be paid, and true after any sale or paid purchase;
	 * qty 3 at unitPrice 50 moves 150 gold either way.
	 */
	public boolean tradeItem(EquipItem item, boolean sell, int qty, int unitPrice,
			boolean needParty) {
		boolean success = false;
		byte category = item.category;
		Inventory ps = GameLoop.playerState;
		// On a sale, gold is credited before the goods are removed. Unequipping category-0 gear (when
		// needParty is false) returns each slot id to stock as one item.
		if (sell) {
			ps.addGold(unitPrice * qty);
			if (category == 0) {
				if (!needParty) {
					short[] slotIds = item.getSlotIds();
					if (slotIds != null) {
						for (int i = 0; i < slotIds.length; i++)
							ps.addStockItem(slotIds[i], 1);
					}
				}
				// The sold entry is the one whose modifiers equal the item's slot ids, so a plain
				// entry and a modified one of the same id are kept apart.
				ps.removeItemByAttrs(item.itemId, item.getSlotIds(), qty);
			} else
				ps.removeBagItem(item.itemId, qty);
			BattleScreen.showDialog(GameLoop.graphics, "售出#1" + item.name + "#0" + qty
					+ "个!|获得#1" + (unitPrice * qty) + "#0钱!", 20, 0);
		} else {
			// payGold shows its own message on a shortfall, so nothing is added and false is
			// returned.
			if (!ps.payGold(unitPrice * qty))
				return success;
			// Category-0 goods go to the gear stock, anything else to the bag.
			if (category == 0)
				ps.addStockItem(item.itemId, qty);
			else
				ps.addBagItem(item.itemId, qty);
			BattleScreen.showDialog(GameLoop.graphics, "获得#1" + item.name + "#0" + qty
					+ "个!", 20, 0);
		}
		return true;
	}

	/**
	 * Only members whose inRoster flag is set join the roster. With requirePlayer, they must also be
	 * ready.
	 */
	public Hero[] getActiveMembers(boolean requirePlayer) {
		// Reads partyCount from this instance but members from GameLoop.playerState.
		Vector roster = new Vector(PARTY_SIZE);
		for (int i = 0; i < partyCount; i++) {
			if (GameLoop.playerState.partyMembers[i].inRoster) {
				if (!requirePlayer || GameLoop.playerState.partyMembers[i].ready)
					roster.addElement(GameLoop.playerState.partyMembers[i]);
			}
		}
		Hero[] members = new Hero[roster.size()];
		for (int i = 0; i < roster.size(); i++)
			members[i] = (Hero) roster.elementAt(i);
		// liveCount is updated as a side effect of every roster build.
		liveCount = (short) members.length;
		// With two or more members the first two trade places: roster A, B, C comes back as B, A,
		// C.
		if (liveCount >= 2) {
			Hero first = members[0];
			members[0] = members[1];
			members[1] = first;
		}
		return members;
	}

	public void addBagItem(int itemId, int qty) {
		// Ids outside the consumable table and non-positive amounts are ignored.
		if (itemId < 0 || itemId >= ItemTable.consumableCount || qty <= 0)
			return;
		// A null bag is made empty first so the lookup and append below work.
		if (bagItemIds == null) {
			bagItemIds = new short[0];
			bagItemCounts = new short[0];
		}
		int idx = GameUtils.indexOfShort(itemId, bagItemIds);
		if (idx >= 0) {
			bagItemCounts[idx] += qty;
			// Capped at MAX_COUNT: 995 owned plus 10 leaves 999.
			bagItemCounts[idx] = (short) GameUtils.clampRange(bagItemCounts[idx], 0,
					MAX_COUNT);
		} else {
			bagItemIds = GameUtils.appendShort(bagItemIds, (short) itemId);
			// A new id is appended at the end with its amount clamped to 0..999.
			int kept = GameUtils.clampRange(qty, 0, MAX_COUNT);
			bagItemCounts = GameUtils.appendShort(bagItemCounts, (short) kept);
		}
	}

	public void removeBagItem(int itemId, int qty) {
		if (itemId < 0 || itemId >= ItemTable.consumableCount || qty <= 0)
			return;
		int idx = GameUtils.indexOfShort(itemId, bagItemIds);
		if (idx >= 0) {
			// Clamped at zero, so taking 5 from 3 leaves 0 and the entry is removed.
			bagItemCounts[idx] -= qty;
			bagItemCounts[idx] = (short) GameUtils.clampRange(bagItemCounts[idx], 0,
					MAX_COUNT);
			if (bagItemCounts[idx] <= 0) {
				// Both arrays lose the same index, which keeps ids and counts aligned; later
				// entries shift down by one.
				bagItemIds = GameUtils.removeShortAt(bagItemIds, idx);
				bagItemCounts = GameUtils.removeShortAt(bagItemCounts, idx);
			}
		}
	}

	public void addStockItem(int itemId, int qty) {
		// Adds to the entry with no modifiers, since null becomes an empty array.
		addStockItemWithAttrs(itemId, (short[]) null, qty);
	}

	public int countItem(int type, int itemId) {
		int total = 0;
		switch (type) {
		// Type 0 adds the first matching stock entry's count and one for each mate wearing the id;
		// type 1 gives the bag count; any other type gives 0.
		case 0: {
			int idx = GameUtils.indexOfShort(itemId, stockItemIds);
			if (idx >= 0)
				total = stockItemCounts[idx];
			for (int i = 0; i < GameLoop.mates.length; i++) {
				if (GameUtils.containsShort(itemId, GameLoop.mates[i].equipSlots))
					total++;
			}
			break;
		}
		case 1: {
			int idx = GameUtils.indexOfShort(itemId, bagItemIds);
			if (idx >= 0)
				total = bagItemCounts[idx];
			break;
		}
		}
		return total;
	}

	public int getItemCount(byte type, short itemId, boolean bag) {
		int total = 0;
		switch (type) {
		case 0: {
			int idx = GameUtils.indexOfShort(itemId, stockItemIds);
			if (idx >= 0)
				total = stockItemCounts[idx];
			break;
		}
		case 1: {
			int idx = GameUtils.indexOfShort(itemId, bagItemIds);
			if (idx >= 0)
				total = bagItemCounts[idx];
			break;
		}
		}
		// With bag false the result is the space left: 990 owned gives 9; an unknown type gives
		// 999.
		if (!bag)
			total = MAX_COUNT - total;
		return total;
	}

	public void applyReward(CharacterUnit unit, Hero killer) {
		if (pendingItemIds == null)
			pendingItemIds = new short[0];
		// Sized for every drop succeeding; only the filled prefix is copied into merged below.
		short[] expanded = new short[pendingItemIds.length + unit.dropItemIds.length];
		GameUtils.arraycopy(pendingItemIds, 0, expanded, 0, pendingItemIds.length);
		short added = 0;
		for (int i = 0; i < unit.dropItemIds.length; i++) {
			// Each drop rolls on its own. dropItemChances[i] (and dropGearChances[i] below) act as the
			// percentage to beat.
			if (GameUtils.randomBelow(99) < unit.dropItemChances[i])
				expanded[pendingItemIds.length + added++] = unit.dropItemIds[i];
		}
		short[] merged = new short[pendingItemIds.length + added];
		GameUtils.arraycopy(expanded, 0, merged, 0, merged.length);
		pendingItemIds = merged;
		if (pendingStockIds == null)
			pendingStockIds = new short[0];
		short[] expandedStock = new short[pendingStockIds.length + unit.dropGearIds.length];
		GameUtils.arraycopy(pendingStockIds, 0, expandedStock, 0, pendingStockIds.length);
		short stockAdded = 0;
		for (int i = 0; i < unit.dropGearIds.length; i++) {
			if (GameUtils.randomBelow(99) < unit.dropGearChances[i])
				expandedStock[pendingStockIds.length + stockAdded++] = unit.dropGearIds[i];
		}
		merged = new short[pendingStockIds.length + stockAdded];
		GameUtils.arraycopy(expandedStock, 0, merged, 0, merged.length);
		pendingStockIds = merged;
		// These locals shadow the gold and cash fields and hold this unit's share only.
		int gold = unit.rewardGold, cash = unit.rewardCash;
		// A party above the unit's power earns less: rewardGold 100, a gap of 2 and progressLimit
		// 10 take away 100*2*10/100 = 20, leaving 80 before the stageCount multiplier.
		if (averageLevel > unit.power) {
			gold -= (unit.rewardGold * (averageLevel - unit.power) * GameLoop.progressLimit) / 100;
			cash -= (unit.rewardCash * (averageLevel - unit.power) * GameLoop.progressLimit) / 100;
		}
		gold *= GameLoop.stageCount;
		cash *= GameLoop.stageCount;
		pendingGold += gold;
		pendingCash += cash;
		// Exp goes only to ready roster members.
		Hero[] targets = getActiveMembers(true);
		int exp = GameLoop.stageIndex * unit.level;
		// The killer first takes DEFAULT_POINTS percent, then shares the rest evenly; at 30, exp
		// 100 gives the killer 30 plus 70/3 = 23 with three targets, and the remainder of 1 is
		// lost.
		if (killer != null) {
			int topShare = (exp * GameLoop.DEFAULT_POINTS) / 100;
			killer.pendingExp += topShare;
			exp -= topShare;
		}
		int even = exp / targets.length;
		for (int i = 0; i < targets.length; i++)
			targets[i].pendingExp += even;
	}

	public void settleBattle() {
		if (pendingStockIds == null)
			pendingStockIds = new short[0];
		if (pendingItemIds == null)
			pendingItemIds = new short[0];
		// Only ready members are paid, the same set applyReward split exp among.
		Hero[] party = getActiveMembers(true);
		int[] expArr = new int[party.length];
		for (int i = 0; i < party.length; i++) {
			expArr[i] = party[i].pendingExp;
			// A member whose power is the last index of priceTable gets no exp and is shown 0.
			if (party[i].power == GameLoop.priceTable.length - 1) {
				System.out.println("升顶了不给经验");
				expArr[i] = 0;
			}
			System.out.println("expArr[" + i + "] =======" + expArr[i]);
			// pendingExp is cleared after use so it cannot be paid twice.
			party[i].addExp(expArr[i], true);
			party[i].pendingExp = 0;
		}
		// At least 1 gold is always paid, even when no unit gave any.
		if (pendingGold <= 0)
			pendingGold = 1;
		if (pendingGold > 0)
			addGold(pendingGold);
		if (pendingCash > 0)
			addCash(pendingCash);
		short[] itemsAll = GameUtils.sortedShorts(pendingStockIds, false);
		short[] itemsNoDup = GameUtils.sortedShorts(pendingStockIds, true);
		// itemNum[j] counts how many entries of the full list equal the j-th entry of the list
		// sorted with flag true, and each of those ids is then added once with that count.
		short[] itemNum = new short[itemsNoDup.length];
		for (int i = 0; i < itemsAll.length; i++) {
			for (int j = 0; j < itemsNoDup.length; j++) {
				if (itemsAll[i] == itemsNoDup[j])
					itemNum[j]++;
			}
		}
		for (int i = 0; i < itemsNoDup.length; i++)
			addStockItem(itemsNoDup[i], itemNum[i]);
		pendingItemIds = GameUtils.sortedShorts(pendingItemIds, false);
		short[] cItemAll = GameUtils.sortedShorts(pendingItemIds, false);
		short[] cItemNoDup = GameUtils.sortedShorts(pendingItemIds, true);
		short[] cItemNum = new short[cItemNoDup.length];
		for (int i = 0; i < cItemAll.length; i++) {
			for (int j = 0; j < cItemNoDup.length; j++) {
				if (cItemAll[i] == cItemNoDup[j])
					cItemNum[j]++;
			}
		}
		// Negative ids and zero counts are left out of what is paid and shown.
		Vector rewardIdx = new Vector();
		for (int i = 0; i < cItemNoDup.length; i++) {
			if (cItemNoDup[i] < 0 || cItemNum[i] <= 0)
				continue;
			rewardIdx.addElement(new Integer(i));
		}
		short[] rewardIds = new short[rewardIdx.size()];
		short[] rewardCnt = new short[rewardIdx.size()];
		for (int i = 0; i < rewardIdx.size(); i++) {
			int idx = ((Integer) rewardIdx.elementAt(i)).intValue();
			rewardIds[i] = cItemNoDup[idx];
			rewardCnt[i] = cItemNum[idx];
		}
		for (int i = 0; i < rewardIds.length; i++)
			addBagItem(rewardIds[i], rewardCnt[i]);
		// Receives gear ids and counts, consumable ids and counts, the paid members and the exp
		// each one got.
		BattleScreen.runRewardScreen(GameLoop.graphics, itemsNoDup, itemNum,
				rewardIds, rewardCnt, party, expArr);
	}

	public int getGold() {
		return gold;
	}

	public int getCash() {
		return cash;
	}

	public void addGold(int amount) {
		setGold(gold + amount);
	}

	public void addCash(int amount) {
		// Unlike addGold, this skips markMatching.
		cash += amount;
	}

	public boolean payGold(int amount) {
		boolean success = false;
		// On a shortfall gold is unchanged and false is returned.
		if (gold < amount)
			BattleScreen.showMessage("您的金钱不足");
		else {
			setGold(gold - amount);
			success = true;
		}
		// Set on success and on failure.
		BattleScreen.pendingRefresh = true;
		return success;
	}

	public boolean payCash(int amount) {
		boolean success = false;
		if (cash < amount)
			BattleScreen.showMessage("您的真元不足。");
		// While cash is short, GameLoop.tryUseItem(7) is called again after each true result; the
		// loop ends once cash covers the amount or a call returns false.
		while (cash < amount && GameLoop.tryUseItem(7)) {
			if (cash < amount)
				BattleScreen.showMessage("真元还是不足。");
		}
		// Cash is taken only if the loop ended with enough; otherwise it stays untouched and false
		// is returned.
		if (cash >= amount) {
			cash -= amount;
			success = true;
		}
		return success;
	}

	public void setGold(int amount) {
		gold = amount;
		// Each gold change, through addGold or payGold, passes the new total to markMatching with
		// kind 4.
		EquipItem.markMatching((byte) 4, getGold(), 0, 0);
	}

	public void setCash(int amount) {
		cash = amount;
	}

	public int getLastIndex(int idx) {
		// Positions outside the last list give -1.
		if (idx >= 0 && idx <= lastItemIndexes.size() - 1)
			return ((Integer) lastItemIndexes.elementAt(idx)).intValue();
		return -1;
	}

	public EquipItem[] getUsableItems(byte[] kinds) {
		// includeMates true keeps specialSkillIds entries in the list.
		return findItems(kinds, true);
	}

	public EquipItem[] collectItems(byte[] kinds, boolean markKinds,
			boolean includeSell) {
		Vector buffer = new Vector();
		for (int i = 0; i < bagItemIds.length; i++) {
			EquipItem item = ItemTable.getItem(1, bagItemIds[i]);
			// With markKinds false, kind-0 and kind-2 items stay only when usable; with
			// includeSell false, kind-0 items with rewardFlag set are dropped.
			if (GameUtils.containsByte(item.kind, kinds)
					&& (markKinds || (item.kind != 0
							&& item.kind != 2 || item.usable))
					&& (includeSell || item.kind != 0
							|| !item.rewardFlag)) {
				// Each returned item carries its bag count in reqLevel.
				item.reqLevel = bagItemCounts[i];
				buffer.addElement(item);
			}
		}
		return GameUtils.toItemArray(buffer);
	}

	public EquipItem[] listItems(byte[] kinds, boolean includeSellable) {
		return collectItems(kinds, true, includeSellable);
	}

	public EquipItem[] findItems(byte[] kinds, boolean includeMates) {
		// Rebuilt on every call, so indexes from an earlier list no longer apply.
		lastItemIndexes.removeAllElements();
		Vector buffer = new Vector();
		for (int i = 0; i < stockItemIds.length; i++) {
			short[] attrs = (short[]) stockItemAttrs.elementAt(i);
			EquipItem item = ItemTable.createItem(stockItemIds[i], attrs);
			// includeMates false leaves out ids listed in GameLoop.specialSkillIds.
			if (GameUtils.containsByte(item.kind, kinds)
					&& (includeMates || !GameUtils.containsShort(item.itemId,
							GameLoop.specialSkillIds))) {
				item.reqLevel = stockItemCounts[i];
				buffer.addElement(item);
				lastItemIndexes.addElement(new Integer(i));
			}
		}
		return GameUtils.toItemArray(buffer);
	}

	public void addStockItemWithAttrs(int itemId, short[] modifiers, int qty) {
		// Non-positive amounts and negative ids are ignored.
		if (qty <= 0 || itemId < 0)
			return;
		if (modifiers != null) {
			boolean allNegative = true;
			for (int i = 0; i < modifiers.length; i++) {
				if (modifiers[i] >= 0) {
					allNegative = false;
					break;
				}
			}
			// An empty or all-negative array counts as no modifiers, so {-1, -1} joins the plain
			// entry of that id.
			if (allNegative)
				modifiers = new short[0];
		} else
			modifiers = new short[0];
		// When the ids are null the attrs vector is cleared too, so both start aligned at zero
		// entries.
		if (stockItemIds == null) {
			stockItemIds = new short[0];
			if (stockItemAttrs == null)
				stockItemAttrs = new Vector();
			else
				stockItemAttrs.removeAllElements();
		}
		// Merges into the entry with the same id and equal modifiers, capped at 999.
		for (int i = 0; i < stockItemIds.length; i++) {
			if (itemId == stockItemIds[i]) {
				short[] other = (short[]) stockItemAttrs.elementAt(i);
				if (GameUtils.equalsShorts(other, modifiers)) {
					stockItemCounts[i] += qty;
					stockItemCounts[i] = (short) GameUtils.clampRange(
							stockItemCounts[i], 0, MAX_COUNT);
					return;
				}
			}
		}
		// A new entry is appended to all three lists; only this path reaches triggerLinkedEffects,
		// since a merge returns first.
		stockItemIds = GameUtils.appendShort(stockItemIds, (short) itemId);
		stockItemCounts = GameUtils.appendShort(stockItemCounts, (short) qty);
		stockItemAttrs.addElement(modifiers);
		triggerLinkedEffects((short) itemId);
	}

	public void removeItemByAttrs(short itemId, short[] modifiers, int qty) {
		// Ids outside the equipment table and non-positive amounts are ignored.
		if (itemId < 0 || itemId >= ItemTable.equipCount || qty <= 0)
			return;
		// Null matches the entry stored with an empty array.
		if (modifiers == null)
			modifiers = new short[0];
		for (int i = 0; i < stockItemIds.length; i++) {
			if (itemId == stockItemIds[i]) {
				short[] other = (short[]) stockItemAttrs.elementAt(i);
				if (GameUtils.equalsShorts(modifiers, other)) {
					stockItemCounts[i] -= qty;
					stockItemCounts[i] = (short) GameUtils.clampRange(stockItemCounts[i],
							0, MAX_COUNT);
					// An entry at zero leaves all three lists at the same index, keeping them
					// aligned.
					if (stockItemCounts[i] <= 0) {
						stockItemIds = GameUtils.removeShortAt(stockItemIds, i);
						stockItemAttrs.removeElementAt(i);
						stockItemCounts = GameUtils.removeShortAt(stockItemCounts, i);
					}
					// Only the first entry with this id and equal modifiers is changed.
					return;
				}
			}
		}
	}

	public void removeStockItem(short itemId, int qty) {
		// Removes from the entry with no modifiers.
		removeItemByAttrs(itemId, (short[]) null, qty);
	}

	public void removeStockEntry(int index, int qty) {
		// Taking more than the entry holds does nothing: count 2 with qty 3 is ignored rather than
		// clamped.
		if (index < 0 || index >= stockItemIds.length || qty <= 0
				|| qty > stockItemCounts[index])
			return;
		stockItemCounts[index] -= qty;
		if (stockItemCounts[index] <= 0) {
			stockItemIds = GameUtils.removeShortAt(stockItemIds, index);
			stockItemCounts = GameUtils.removeShortAt(stockItemCounts, index);
			stockItemAttrs.removeElementAt(index);
		}
	}

	public EquipItem getItemEntry(int index) {
		EquipItem item = null;
		// Gives null for a bad index or an id outside the equipment table.
		if (index >= 0 && index < stockItemIds.length && stockItemIds[index] >= 0
				&& stockItemIds[index] < ItemTable.equipCount) {
			short[] attrs = (short[]) stockItemAttrs.elementAt(index);
			item = ItemTable.createItem(stockItemIds[index], attrs);
		}
		return item;
	}

	public short[] getItemAttrs(int index) {
		return (short[]) stockItemAttrs.elementAt(index);
	}

	public boolean hasPartyMember(int id) {
		boolean found = false;
		// Ids at or above the array length are never found; otherwise only the first partyCount
		// slots are searched.
		if (id >= 0 && id < partyMembers.length) {
			for (int i = 0; i < partyCount; i++) {
				if (partyMembers[i].id == id)
					return true;
			}
		}
		return found;
	}

	public boolean useHealingItem(EquipItem item) {
		boolean success = false;
		// The check uses the first party member only, and a refusal shows its lastMissReason.
		if (!partyMembers[0].canUseSkill(item))
			BattleScreen.showMessage(partyMembers[0].lastMissReason);
		else {
			String msg = "获得：|";
			if (item.giftGold > 0) {
				msg = "获得：|" + String.valueOf(item.giftGold) + "银两|";
				addGold(item.giftGold);
			}
			if (item.rewardCounts != null) {
				for (int i = 0; i < item.rewardCounts.length; i++) {
					// Entries with ids outside the consumable table or non-positive counts are
					// skipped and not listed.
					if (item.rewardIds[i] >= 0 && item.rewardIds[i] < ItemTable.consumableCount
							&& item.rewardCounts[i] > 0) {
						EquipItem ci = ItemTable.getItem(1, item.rewardIds[i]);
						msg += (ci.name + "X" + item.rewardCounts[i] + "|");
						addBagItem(item.rewardIds[i], item.rewardCounts[i]);
					}
				}
			}
			if (item.rewardSkills != null) {
				for (int i = 0; i < item.rewardSkills.length; i++) {
					if (item.rewardSkills[i] >= 0 && item.rewardSkills[i] < ItemTable.equipCount) {
						EquipItem eq = ItemTable.getItem(0, item.rewardSkills[i]);
						// The gear name is prefixed with # and the colour slot for its colorIndex.
						int tempColor = BattleScreen.colorSlot(eq.colorIndex);
						msg += ("#" + String.valueOf(tempColor) + eq.name + "X1|");
						addStockItem(item.rewardSkills[i], 1);
					}
				}
			}
			// One of the used item is removed once all rewards are granted.
			removeBagItem(item.itemId, 1);
			BattleScreen.showMessage(msg);
			success = true;
		}
		return success;
	}

	public boolean useOnPicked(EquipItem item) {
		boolean applied = false;
		// Works on the character BattleScreen has active; with none, nothing happens and false is
		// returned.
		Hero target = BattleScreen.getActiveCharacter();
		if (target != null) {
			if (target.canUseSkill(item)) {
				target.useItemEffect(this, item);
				applied = true;
				GameLoop.playerState.removeBagItem(item.itemId, 1);
			}
			// lastMissReason is shown whether the item applied or not.
			BattleScreen.showMessage(target.lastMissReason);
		}
		return applied;
	}

	public boolean useItem(EquipItem item) {
		boolean applied = true;
		Hero[] targets = null;
		// Items with targetScope 2 go, after a list choice, to every non-player member.
		if (item.targetScope == 2) {
			if (BattleScreen
					.showManualBuy(GameLoop.graphics, BattleScreen.menuItems))
				targets = GameLoop.playerState.getNonPlayerMembers();
		} else {
			// Category-1, kind-0 items that restore anything are offered with the multi-target
			// choice.
			boolean multiTarget = item.category == 1
					&& item.kind == 0
					&& (item.hpPercent > 0 || item.hpAmount > 0 || item.mpPercent > 0
							|| item.mpAmount > 0 || item.ragePercent > 0 || item.rageAmount > 0);
			Hero singleTarget = BattleScreen.selectMenuItem(multiTarget);
			// A non-ready target is refused unless the item revives.
			if (singleTarget != null && !item.revives && !singleTarget.ready) {
				BattleScreen.showDialog(GameLoop.graphics, singleTarget.name
						+ "已经阵亡", 15, 0);
			} else if (singleTarget != null)
				targets = new Hero[] { singleTarget };
		}
		if (targets == null || targets.length <= 0)
			applied = false;
		else {
			// rewardFlag items apply to every target without canApplyItem and always consume one
			// item.
			if (item.rewardFlag) {
				String msg = "";
				for (int i = 0; i < targets.length; i++) {
					targets[i].useItemEffect(GameLoop.playerState, item);
					msg += (targets[i].lastMissReason + "|");
				}
				GameLoop.playerState.removeBagItem(item.itemId, 1);
				BattleScreen.showMessage(msg);
			} else {
				// Stats before use are kept for animateStats; one item is consumed only if some
				// target passed canApplyItem and useItemEffect returned true.
				int[] prevHp = new int[targets.length];
				int[] prevMp = new int[targets.length];
				boolean changed = false;
				for (int i = 0; i < targets.length; i++) {
					prevHp[i] = targets[i].hp;
					prevMp[i] = targets[i].mp;
					if (canApplyItem(item, targets[i])
							&& targets[i].useItemEffect(GameLoop.playerState, item))
						changed = true;
				}
				if (!changed) {
					BattleScreen.showMessage("当前无需使用该物品");
					applied = false;
				} else {
					BattleScreen.animateStats(targets, prevHp, prevMp);
					GameLoop.playerState.removeBagItem(item.itemId, 1);
				}
			}
		}
		return applied;
	}

	public Hero[] getNonPlayerMembers() {
		Vector roster = new Vector();
		// Keeps party order and reads GameLoop.playerState, not this instance.
		for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
			if (GameLoop.playerState.partyMembers[i].id != PLAYER_ID)
				roster.addElement(GameLoop.playerState.partyMembers[i]);
		}
		Hero[] members = new Hero[roster.size()];
		for (int i = 0; i < members.length; i++)
			members[i] = (Hero) roster.elementAt(i);
		roster.removeAllElements();
		return members;
	}

	public EquipItem[] listSellableItems() {
		lastItemIndexes.removeAllElements();
		Vector buffer = new Vector();
		for (int i = 0; i < stockItemIds.length; i++) {
			// Only stock ids listed in GameLoop.specialSkillIds are returned, built without
			// modifiers and with their counts in reqLevel.
			if (GameUtils.containsShort(stockItemIds[i], GameLoop.specialSkillIds)) {
				EquipItem item = ItemTable.createItem(stockItemIds[i], (short[]) null);
				item.reqLevel = stockItemCounts[i];
				buffer.addElement(item);
				lastItemIndexes.addElement(new Integer(i));
			}
		}
		return GameUtils.toItemArray(buffer);
	}

	public void loadInitialData() {
		// Bag and stock come from GameLoop's starting arrays through copyShorts, with one attrs
		// row per entry of emptyShortRows, and the party starts as one member.
		bagItemIds = GameUtils.copyShorts(GameLoop.emptyShortsA);
		bagItemCounts = GameUtils.copyShorts(GameLoop.emptyShortsB);
		stockItemIds = GameUtils.copyShorts(GameLoop.emptyShortsC);
		stockItemAttrs = new Vector(GameLoop.emptyShortRows.length);
		for (int i = 0; i < GameLoop.emptyShortRows.length; i++) {
			short[] copy = GameUtils.copyShorts(GameLoop.emptyShortRows[i]);
			stockItemAttrs.addElement(copy);
		}
		stockItemCounts = GameUtils.copyShorts(GameLoop.emptyShortsD);
		partyCount = 1;
	}

	public int getCombatPower() {
		int power = 0;
		// GameLoop.vars[0] sets the members counted: below 8 only mates[0], below 17 mates[0] and
		// mates[1], otherwise every party member; at 10, two mates are summed.
		if (GameLoop.vars[0] < 8)
			power = GameLoop.mates[0].calcPowerScore();
		else if (GameLoop.vars[0] < 17) {
			for (int i = 0; i < 2; i++)
				power += GameLoop.mates[i].calcPowerScore();
		} else {
			for (int i = 0; i < GameLoop.playerState.partyCount; i++)
				power += GameLoop.playerState.partyMembers[i].calcPowerScore();
		}
		// The equip bonus is added and the total capped at 99999.
		return Math.min(99999, getEquipBonus() + power);
	}

	@Override
	public Combatant findUnit(int keepFlag) {
		// Candidates are units not yet done this turn whose canAct accepts keepFlag; with none,
		// null is returned without a prompt.
		Vector buffer = new Vector(3);
		for (int i = 0; i < units.length; i++) {
			if (!units[i].turnDone && units[i].canAct(keepFlag))
				buffer.addElement(units[i]);
		}
		Combatant[] candidates = new Combatant[buffer.size()];
		for (int i = 0; i < buffer.size(); i++)
			candidates[i] = (Combatant) buffer.elementAt(i);
		Combatant ret;
		if (buffer.size() <= 0)
			ret = null;
		else {
			BattleScreen.setPendingMessage("选择出手人物");
			// searchForward is turned off only for the selection and set back to true afterwards.
			GameScreen.searchForward = false;
			Combatant[] picked = BattleScreen.selectUnit(candidates, 1, false);
			GameScreen.searchForward = true;
			ret = picked == null ? null
					: (picked.length > 0 ? picked[0] : null);
		}
		return ret;
	}

	/**
	 * The field order here must match readState. An IOException is passed on to the caller.
	 */
	public void writeState(DataOutputStream dos) throws IOException {
		try {
			// Layout: short bag size with id and count pairs, short stock size with id and count
			// pairs, modifiers, skill table, int gold, int cash, byte partyCount, a byte id per
			// slot, then each member's own data.
			dos.writeShort(bagItemIds.length);
			for (int i = 0; i < bagItemIds.length; i++) {
				dos.writeShort(bagItemIds[i]);
				dos.writeShort(bagItemCounts[i]);
			}
			dos.writeShort(stockItemIds.length);
			for (int i = 0; i < stockItemIds.length; i++) {
				dos.writeShort(stockItemIds[i]);
				dos.writeShort(stockItemCounts[i]);
			}
			writeItemAttrs(dos);
			GameLoop.writeSkillTable(dos);
			dos.writeInt(gold);
			dos.writeInt(cash);
			dos.writeByte(partyCount);
			// Every slot is written, not just partyCount, and readState reads PARTY_SIZE ids, so
			// partyMembers must hold PARTY_SIZE entries.
			for (int i = 0; i < partyMembers.length; i++)
				dos.writeByte(partyMembers[i].id);
			for (int i = 0; i < partyMembers.length; i++)
				partyMembers[i].save(dos);
		} catch (IOException ex) {
			throw ex;
		}
	}

	public void addPartyMember(short roleId) {
		// A member already in the party changes nothing.
		for (int i = 0; i < partyCount; i++) {
			if (partyMembers[i].id == roleId)
				return;
		}
		Hero[] active = getActiveMembers(false);
		// The newcomer gets the inRoster flag, which puts it in the active roster, only while fewer
		// than 3 members are active. The player id never gets it.
		if (active.length < Inventory.PARTY_SIZE - 1)
			GameLoop.mates[roleId].inRoster = true;
		else
			GameLoop.mates[roleId].inRoster = false;
		if (roleId == PLAYER_ID)
			GameLoop.mates[roleId].inRoster = false;
		// The member's map actor is turned on even when inRoster stays false.
		GameLoop.playScreen.memberActors[roleId].active = true;
		// Move the new member into the first slot after the current party.
		if (roleId != partyMembers[partyCount].id) {
			// The newcomer is searched for only past partyCount, then swapped into slot
			// partyCount.
			int memberIndex = 0;
			for (int i = partyCount; i < partyMembers.length; i++) {
				if (roleId == partyMembers[i].id) {
					memberIndex = i;
					break;
				}
			}
			Hero swap = partyMembers[partyCount];
			partyMembers[partyCount] = partyMembers[memberIndex];
			partyMembers[memberIndex] = swap;
		}
		partyCount++;
		// 重新排序
		for (int i = 0; i < partyCount; i++) {
			// After the join the party is bubble-sorted by ascending id, so ids 3, 1 become 1, 3
			// and a leader set earlier by setPartyLeader can move.
			for (int j = partyCount - 1; j > i; j--) {
				if (partyMembers[j].id < partyMembers[j - 1].id) {
					Hero swap = partyMembers[j];
					partyMembers[j] = partyMembers[j - 1];
					partyMembers[j - 1] = swap;
				}
			}
		}
	}

	public void removePartyMember(short roleId) {
		int memberIndex = findPartyIndex(roleId);
		// The actor is turned off even when the id is not in the party.
		GameLoop.playScreen.memberActors[roleId].active = false;
		if (memberIndex >= 0) {
			Hero removed = partyMembers[memberIndex];
			// Later members move up and the removed one goes to the slot just past the shrunk
			// party: A, B, C without A becomes B, C, A with partyCount 2.
			for (int i = memberIndex; i < partyCount - 1; i++)
				partyMembers[i] = partyMembers[i + 1];
			partyMembers[partyCount - 1] = removed;
			partyCount--;
			refreshAll();
		}
	}

	/**
	 * Keeps each member's life, hp, mp and rage as the state rollbackParty returns to. Battle start
	 * and script battles with flag 0x400 commit.
	 */
	public void commitParty() {
		for (int i = 0; i < partyCount; i++)
			partyMembers[i].saveState();
	}

	// A lost script battle without flag 0x400 puts the party back as it was at the last commit.
	public void rollbackParty() {
		// Like commitParty, only the first partyCount slots are restored.
		for (int i = 0; i < partyCount; i++)
			partyMembers[i].restoreState();
	}

	/**
	 * Moves the member with this id to the front of the party, where it leads the map actors; the
	 * others keep their order. An id not in the party changes nothing.
	 */
	public void setPartyLeader(int roleId) {
		int memberIndex = findPartyIndex((short) roleId);
		// Index 0 or -1 changes nothing; otherwise A, B, C with C chosen becomes C, A, B.
		if (memberIndex > 0) {
			Hero leader = partyMembers[memberIndex];
			for (int i = memberIndex; i > 0; i--)
				partyMembers[i] = partyMembers[i - 1];
			partyMembers[0] = leader;
		}
	}

	/**
	 * Searches only the first partyCount slots and gives -1 when absent.
	 */
	public int findPartyIndex(short roleId) {
		int index = -1;
		for (int i = 0; i < partyCount; i++) {
			if (partyMembers[i].id == roleId) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Reads the layout written by writeState. An IOException is passed on to the caller, and any
	 * fields read so far stay in place.
	 */
	public void readState(DataInputStream dis) throws IOException {
		try {
			// Both the bag and the stock arrays are replaced by new arrays of the saved length.
			bagItemIds = new short[dis.readShort()];
			bagItemCounts = new short[bagItemIds.length];
			for (int i = 0; i < bagItemIds.length; i++) {
				bagItemIds[i] = dis.readShort();
				bagItemCounts[i] = dis.readShort();
			}
			stockItemIds = new short[dis.readShort()];
			stockItemCounts = new short[stockItemIds.length];
			for (int i = 0; i < stockItemIds.length; i++) {
				stockItemIds[i] = dis.readShort();
				stockItemCounts[i] = dis.readShort();
			}
			// The modifier vector is replaced too, and must hold one row per stock entry read
			// above.
			readItemAttrs(dis);
			GameLoop.readSkillTable(dis);
			gold = dis.readInt();
			cash = dis.readInt();
			// partyCount is read first, then PARTY_SIZE id bytes however large partyCount is.
			partyCount = dis.readByte();
			short[] ids = new short[Inventory.PARTY_SIZE];
			for (int i = 0; i < ids.length; i++)
				ids[i] = (short) dis.readByte();
			partyMembers = new Hero[Inventory.PARTY_SIZE];
			for (int i = 0; i < partyMembers.length; i++) {
				// Each slot takes the GameLoop.mates entry for its saved id, which then loads its
				// own saved state.
				partyMembers[i] = GameLoop.mates[ids[i]];
				partyMembers[i].loadState(dis);
			}
		} catch (IOException ex) {
			throw ex;
		}
	}

}
