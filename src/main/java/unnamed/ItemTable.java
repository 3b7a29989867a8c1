/*
 * Loads equipment, consumable and skill tables from length-prefixed binary resources and turns
 * single rows into EquipItem objects. loadTable reads each row through readBankEntry into the
 * staged arrays. activateBank then moves those arrays into the category's fields, and
 * releaseStaging drops the staging references. getItem copies one row into the shared static cur
 * fields, and buildItem then maps fixed positions of those arrays onto EquipItem fields, so the
 * two must run in that order and any later getItem call replaces the cur values. The query methods
 * loop over rows through getItem and collect matches with GameUtils helpers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * Holds the item tables for the three categories as parallel per-row arrays, and builds EquipItem
 * objects from a row on demand.
 */
public class ItemTable {
	/**
	 * Besides selecting a table, these three codes are used across the class as the plain integers
	 * 0, 1 and 2: loop starts, empty array lengths and buildItem layout numbers. Their values
	 * cannot change without changing those uses.
	 */
	public static final byte CATEGORY_EQUIPMENT = 0;
	public static final byte CATEGORY_CONSUMABLE = 1;
	public static final byte CATEGORY_SKILL = 2;
	/**
	 * Bit masks tested by matchesFlags, which a caller may combine; e.g. a mask of 6 selects rows
	 * of kind 1 and kind 2.
	 */
	public static final int FILTER_KIND_0 = 1;
	public static final int FILTER_KIND_1 = 2;
	public static final int FILTER_KIND_2 = 4;
	public static final int FILTER_KIND_3 = 8;
	public static final int FILTER_KIND_4 = 16;
	public static final int FILTER_KIND_0_EXTRA = 2048;
	public static final int FILTER_KIND_0_SPECIAL = 4194304;
	public static final int FILTER_KIND_1_SPECIAL = 8388608;
	public static final int FILTER_KIND_2_SPECIAL = 16777216;
	public static final int TYPE_B = 2;
	public static final int SUBTYPE_DEFAULT = 0;
	public static final int SUBTYPE_ALT = 1;
	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_4 = 4;
	public static final int SLOT_6 = 6;
	public static final byte KIND_CODE_0 = 0;
	public static final byte KIND_CODE_1 = 1;
	public static final byte KIND_CODE_2 = 2;
	public static final byte KIND_CODE_3 = 3;
	public static final byte KIND_CODE_4 = 4;
	public static final byte KIND_CODE_5 = 5;
	public static final byte KIND_CODE_6 = 6;
	public static final byte KIND_CODE_7 = 7;
	public static final int RANGE_0 = 0;
	public static final int RANGE_1 = 1;
	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;
	public static final int LEVEL_6 = 6;
	public static final byte ROLE_3 = 3;
	public static final byte ROLE_4 = 4;
	public static final byte ROLE_5 = 5;
	public static final byte ROLE_6 = 6;
	public static final byte GRADE_0 = 0;
	public static final byte GRADE_1 = 1;
	public static final byte GRADE_2 = 2;
	public static final byte GRADE_3 = 3;
	public static final byte GRADE_4 = 4;
	public static final byte GRADE_5 = 5;
	public static final byte GRADE_6 = 6;
	public static final byte GRADE_7 = 7;
	public static final byte SUB_4 = 4;
	public static final byte SUB_5 = 5;
	public static final byte SUB_6 = 6;
	public static final byte MODE_1 = 1;
	public static final byte MODE_3 = 3;
	public static final byte SCOPE_0 = 0;
	public static final byte SCOPE_1 = 1;
	public static final byte SCOPE_2 = 2;
	public static final byte SCOPE_3 = 3;
	public static final byte TAG_7 = 7;
	public static final byte TAG_8 = 8;
	public static final int TIER_0 = 0;
	public static final int TIER_1 = 1;
	public static final int TIER_2 = 2;
	public static final int TIER_3 = 3;
	public static final int STAGE_0 = 0;
	public static final int STAGE_1 = 1;
	public static final int STAGE_2 = 2;
	public static final int STAGE_3 = 3;
	public static final int STAGE_4 = 4;
	public static final int CLASS_0 = 0;
	public static final int CLASS_1 = 1;
	public static final int CLASS_2 = 2;
	public static final int CLASS_3 = 3;
	public static final int PHASE_0 = 0;
	public static final int PHASE_1 = 1;
	public static final int PHASE_2 = 2;
	public static final int PHASE_3 = 3;
	public static final int PHASE_4 = 4;
	public static final int PHASE_5 = 5;
	public static final int PHASE_6 = 6;
	public static final byte EFFECT_0 = 0;
	public static final byte EFFECT_1 = 1;
	public static final byte EFFECT_2 = 2;
	/**
	 * Hold the arrays of the row most recently chosen by getItem, and buildItem reads only these.
	 * They are static and shared by every caller, so each getItem call replaces them.
	 */
	public static short[] curShorts = null;
	public static int[] curInts = null;
	public static boolean[] curFlags = null;
	public static short[][] curShortArrays = (short[][]) null;
	public static byte[] curBytes = null;
	public static String[] curNames = null;
	public static byte[][] curByteArrays = (byte[][]) null;
	public static byte[] curKinds = null;
	/**
	 * Per-category tables: the outer index is the row (item id), and each inner array holds one
	 * value type of that row as readBankEntry read it. The count holds the row total from the
	 * resource header. The equipment and skill groups below follow the same layout.
	 */
	public static int consumableCount = 0;
	public static short[][] consumableShorts = (short[][]) null;
	public static int[][] consumableInts = (int[][]) null;
	public static boolean[][] consumableFlags = (boolean[][]) null;
	public static short[][][] consumableShortArrays = (short[][][]) null;
	public static byte[][] consumableBytes = (byte[][]) null;
	public static String[][] consumableNames = (String[][]) null;
	public static byte[][][] consumableByteArrays = (byte[][][]) null;
	public static byte[][] consumableKinds = (byte[][]) null;
	public static int equipCount = 0;
	public static short[][] equipShorts = (short[][]) null;
	public static int[][] equipInts = (int[][]) null;
	public static boolean[][] equipFlags = (boolean[][]) null;
	public static short[][][] equipShortArrays = (short[][][]) null;
	public static byte[][] equipBytes = (byte[][]) null;
	public static String[][] equipNames = (String[][]) null;
	public static byte[][][] equipByteArrays = (byte[][][]) null;
	public static byte[][] equipKinds = (byte[][]) null;
	public static int skillCount = 0;
	public static short[][] skillShorts = (short[][]) null;
	public static int[][] skillInts = (int[][]) null;
	public static boolean[][] skillFlags = (boolean[][]) null;
	public static short[][][] skillShortArrays = (short[][][]) null;
	public static byte[][] skillBytes = (byte[][]) null;
	public static String[][] skillNames = (String[][]) null;
	public static byte[][][] skillByteArrays = (byte[][][]) null;
	public static byte[][] skillKinds = (byte[][]) null;
	public static String[][] stagedLabels = (String[][]) null;
	public static byte[] stagedRaw = null;
	/**
	 * Filled row by row during loadTable and then handed to one category by activateBank; a
	 * completed load sets them back to null.
	 */
	public static short[][] stagedShorts = (short[][]) null;
	public static int[][] stagedInts = (int[][]) null;
	public static boolean[][] stagedFlags = (boolean[][]) null;
	public static short[][][] stagedShortArrays = (short[][][]) null;
	public static byte[][] stagedBytes = (byte[][]) null;
	public static String[][] stagedNames = (String[][]) null;
	public static byte[][][] stagedByteArrays = (byte[][][]) null;
	public static byte[][] stagedKinds = (byte[][]) null;
	/**
	 * The outer index follows the CATEGORY_ codes; the rows are padded with empty strings to 12,
	 * 12 and 10 entries.
	 */
	public static final String[][] categoryNames = { { "武器", "头盔", "铠甲", "饰品", "鞋子", "神器", "", "", "",
			"", "", "" }, { "恢复物品", "秘籍", "辅助物品", "任务物品", "江湖志", "任务", "", "", "", "", "", "" }, {
					"攻击技能", "辅助技能", "被动技能", "特殊技能", "", "", "", "", "", "" } };

	/**
	 * Copies the row's arrays into the shared cur fields, which buildItem then reads, so these
	 * assignments must come first. Every call builds a new EquipItem and overwrites the cur fields.
	 */
	public static EquipItem getItem(int table, int index) {
		// index must lie between 0 and the category's count minus one, otherwise the row lookups
		// throw ArrayIndexOutOfBoundsException.
		switch (table) {
		case CATEGORY_EQUIPMENT:
			curShorts = equipShorts[index];
			curInts = equipInts[index];
			curFlags = equipFlags[index];
			curShortArrays = equipShortArrays[index];
			curBytes = equipBytes[index];
			curNames = equipNames[index];
			curByteArrays = equipByteArrays[index];
			curKinds = equipKinds[index];
			break;

		case CATEGORY_CONSUMABLE:
			curShorts = consumableShorts[index];
			curInts = consumableInts[index];
			curFlags = consumableFlags[index];
			curShortArrays = consumableShortArrays[index];
			curBytes = consumableBytes[index];
			curNames = consumableNames[index];
			curByteArrays = consumableByteArrays[index];
			curKinds = consumableKinds[index];
			break;

		case CATEGORY_SKILL:
			curShorts = skillShorts[index];
			curInts = skillInts[index];
			curFlags = skillFlags[index];
			curShortArrays = skillShortArrays[index];
			curBytes = skillBytes[index];
			curNames = skillNames[index];
			curByteArrays = skillByteArrays[index];
			curKinds = skillKinds[index];
			break;
		}

		EquipItem result;

		if (table == CATEGORY_EQUIPMENT) {
			// For equipment, buildItem ignores its index argument, so curBytes[0] has no effect on
			// the fields read.
			result = buildItem(table, curBytes[0]);
			// A negative slotCount from the data becomes 0, so createItem's trimming loop always
			// aims at a length of zero or more.
			result.slotCount = (short) Math.max(0, result.slotCount);
			// equipment tooltip: name, description and the non-zero stats, comma separated
			StringBuffer sb = new StringBuffer();
			// The name and its comma are always written first, so the buffer is never empty when
			// the trailing comma is trimmed.
			sb.append(result.name).append(',');
			if (result.tipText != null && result.tipText.length() != 0) {
				sb.append(result.tipText);
				sb.append(',');
			}

			// Kinds 7 and 8 omit the level part.
			if (result.kind != 7 && result.kind != 8) {
				sb.append("等级:");
				sb.append(result.level);
				sb.append(',');
			}
			// The range is shown when either bound is non-zero; e.g. min 10 and max 12 append
			// "10-12".
			if (result.maxAttack != 0 || result.minAttack != 0) {
				sb.append("攻击");
				sb.append(result.minAttack);
				sb.append('-');
				sb.append(result.maxAttack);
				sb.append(',');
			}

			if (result.hpBonus != 0) {
				sb.append("生命+");
				sb.append(result.hpBonus);
				sb.append(',');
			}
			if (result.defenseBonus != 0) {
				sb.append("防御+");
				sb.append(result.defenseBonus);
				sb.append(',');
			}
			if (result.critBonus != 0) {
				sb.append("暴击+");
				// Crit and dodge are formatted through GameUtils.formatPercent; the other stats
				// are printed as raw numbers.
				sb.append(GameUtils.formatPercent(result.critBonus));
				sb.append(',');
			}
			if (result.dodgeBonus != 0) {
				sb.append("闪避+");
				sb.append(GameUtils.formatPercent(result.dodgeBonus));
				sb.append(',');
			}
			if (result.energyBonus != 0) {
				sb.append("精气+");
				sb.append(result.energyBonus);
				sb.append(',');
			}

			String tooltip = new String(sb);
			// Every part ends with a comma, so the last one is dropped. E.g. name X, empty
			// tipText, level 3, attack 10-12 and no other stats gives "X," then the level part
			// "3," and the attack part "10-12,". Trimming leaves the three parts joined by two
			// commas.
			if (tooltip.length() > 0 && tooltip.charAt(tooltip.length() - 1) == ',') {
				tooltip = tooltip.substring(0, tooltip.length() - 1);
			}

			// Kind 5 keeps its stored description, prefixed with the name and '|', in place of the
			// stat text. Kind 6 keeps tipText exactly as read. Every other kind gets the built
			// tooltip.
			if (result.kind == 5) {
				result.tipText = new StringBuffer().append(result.name).append('|').append(result.tipText).toString();
			} else if (result.kind != 6) {
				result.tipText = tooltip;
			}
		} else {
			// For consumables and skills the first kind byte is the buildItem layout number. Every
			// such layout also copies curKinds[0] into item.kind, so kind equals the layout used.
			result = buildItem(table, curKinds[0]);
			// category is set only on this path; equipment items are returned without assigning
			// it.
			result.category = (byte) table;
			if (result.category == CATEGORY_CONSUMABLE
					&& (result.kind == KIND_CODE_4 || result.kind == KIND_CODE_5)) {
				// Layouts 4 and 5 are the consumable layouts that carry reward arrays, which
				// normalizeItem filters against the loaded table sizes.
				normalizeItem(result);
			}
		}

		return result;
	}

	/**
	 * Field positions in the cur arrays are fixed per layout and must match the order the data
	 * file was written in. For equipment the index argument is not used. For consumables it picks
	 * one of layouts 0 to 6, and for skills one of 0 to 3. Any other code returns an EquipItem with
	 * none of these fields set.
	 */
	public static EquipItem buildItem(int table, int index) {
		// Fields the chosen layout does not name keep the values a new EquipItem starts with.
		EquipItem item = new EquipItem();
		switch (table) {
		case CATEGORY_EQUIPMENT:
			// Equipment reads curBytes from position 1; position 0 is the value getItem passes in
			// as index.
			item.level = curBytes[1];
			item.flagA = curBytes[2];
			item.itemId = curShorts[0];
			item.buyPrice = curShorts[1];
			item.sellPrice = curShorts[2];
			item.upgradeCost = curShorts[3];
			item.minAttack = curShorts[4];
			item.maxAttack = curShorts[5];
			item.hpBonus = curShorts[6];
			item.energyBonus = curShorts[7];
			item.defenseBonus = curShorts[8];
			item.critBonus = curShorts[9];
			item.dodgeBonus = curShorts[10];
			item.skillPower = curShorts[11];
			item.bonusA = curShorts[12];
			item.bonusB = curShorts[13];
			item.basePrice = curShorts[14];
			item.linkedSkill = curShorts[15];
			item.slotCount = curShorts[16];
			item.extraD = curShorts[17];
			item.attrs = curShortArrays[0];
			item.altAttrs = curShortArrays[1];
			item.name = curNames[0];
			item.tipText = curNames[1];
			item.kind = curKinds[0];
			item.attrTier = curKinds[1];
			item.attrGroup = curKinds[2];
			item.colorIndex = curKinds[3];
			break;

		case CATEGORY_CONSUMABLE:
			// The case labels reuse category and slot constants as the plain layout numbers 0 to
			// 6.
			switch (index) {
			case CATEGORY_EQUIPMENT:
				item.usable = curFlags[0];
				item.revives = curFlags[1];
				item.rewardFlag = curFlags[2];
				item.level = curBytes[1];
				item.targetCount = curBytes[2];
				item.hpPercent = curBytes[3];
				item.mpPercent = curBytes[4];
				item.ragePercent = curBytes[5];
				item.itemId = curShorts[0];
				item.buyPrice = curShorts[1];
				item.sellPrice = curShorts[2];
				item.upgradeCost = curShorts[3];
				item.hpAmount = curShorts[4];
				item.mpAmount = curShorts[5];
				item.rageAmount = curShorts[6];
				item.minAttack = curShorts[7];
				item.maxAttack = curShorts[8];
				item.hpBonus = curShorts[9];
				item.energyBonus = curShorts[10];
				item.defenseBonus = curShorts[11];
				item.critBonus = curShorts[12];
				item.dodgeBonus = curShorts[13];
				item.extraD = curShorts[14];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				item.targetScope = curKinds[1];
				break;

			case CATEGORY_CONSUMABLE:
				item.level = curBytes[1];
				item.itemId = curShorts[0];
				item.buyPrice = curShorts[1];
				item.sellPrice = curShorts[2];
				item.upgradeCost = curShorts[3];
				item.taughtSkill = curShorts[4];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				break;

			case CATEGORY_SKILL:
				item.usable = curFlags[0];
				item.curesStun = curFlags[1];
				item.curesPoison = curFlags[2];
				item.curesBlind = curFlags[3];
				item.escapes = curFlags[4];
				item.level = curBytes[1];
				item.targetCount = curBytes[2];
				item.itemId = curShorts[0];
				item.buyPrice = curShorts[1];
				item.sellPrice = curShorts[2];
				item.upgradeCost = curShorts[3];
				item.extraD = curShorts[4];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				item.targetScope = curKinds[1];
				break;

			case SLOT_3:
				item.level = curBytes[1];
				item.itemId = curShorts[0];
				item.buyPrice = curShorts[1];
				item.sellPrice = curShorts[2];
				item.upgradeCost = curShorts[3];
				item.extraD = curShorts[4];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				break;

			// Layouts 4, 5 and 6 each read three short arrays, in the order reward ids, reward
			// counts, reward skills.
			case SLOT_4:
				item.itemId = curShorts[0];
				item.giftGold = curShorts[1];
				item.giftExp = curShorts[2];
				item.extraB = curShorts[3];
				item.extraC = curShorts[4];
				item.rewardIds = curShortArrays[0];
				item.rewardCounts = curShortArrays[1];
				item.rewardSkills = curShortArrays[2];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				break;

			case 5:
				item.level = curBytes[1];
				item.itemId = curShorts[0];
				item.upgradeCost = curShorts[1];
				item.giftGold = curShorts[2];
				item.rewardIds = curShortArrays[0];
				item.rewardCounts = curShortArrays[1];
				item.rewardSkills = curShortArrays[2];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				break;

			case SLOT_6:
				item.itemId = curShorts[0];
				item.giftGold = curShorts[1];
				item.extraB = curShorts[2];
				// Layout 6 alone reads the int section; every other layout ignores curInts.
				item.minLevel = curInts[0];
				item.gridX = curInts[1];
				item.gridY = curInts[2];
				item.rewardIds = curShortArrays[0];
				item.rewardCounts = curShortArrays[1];
				item.rewardSkills = curShortArrays[2];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				item.elementType = curKinds[1];
				break;
			}
			break;

		case CATEGORY_SKILL:
			// Skill layouts 0 to 3; layouts 0 and 1 are the only ones in this method that read
			// curByteArrays and a third name.
			switch (index) {
			case CATEGORY_EQUIPMENT:
				item.stackable = curFlags[0];
				item.boss = curFlags[1];
				item.eventItem = curFlags[2];
				item.special = curFlags[3];
				item.hiddenFlag = curFlags[4];
				item.hasPayload = curFlags[5];
				item.steals = curFlags[6];
				item.active = curFlags[7];
				item.level = curBytes[1];
				item.casterMpPercent = curBytes[2];
				item.casterRagePercent = curBytes[3];
				item.casterHpPercent = curBytes[4];
				item.targetCount = curBytes[5];
				item.mode = curBytes[6];
				item.itemId = curShorts[0];
				item.upgradeCost = curShorts[1];
				item.pointsA = curShorts[2];
				item.casterMp = curShorts[3];
				item.casterRage = curShorts[4];
				item.casterHp = curShorts[5];
				item.pointsE = curShorts[6];
				item.pointsF = curShorts[7];
				item.statusChance = curShorts[8];
				item.statusDuration = curShorts[9];
				item.pointsM = curShorts[10];
				item.pointsN = curShorts[11];
				item.pointsO = curShorts[12];
				item.costA = curShorts[13];
				item.skillCost = curShorts[14];
				item.basePrice = curShorts[15];
				item.payload = curByteArrays[0];
				item.iconIds = curShortArrays[0];
				item.skillChain = curShortArrays[1];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.note = curNames[2];
				item.kind = curKinds[0];
				item.flagC = curKinds[1];
				item.targetScope = curKinds[2];
				item.statusEffect = curKinds[3];
				item.tagA = curKinds[4];
				item.tagB = curKinds[5];
				item.tagC = curKinds[6];
				break;

			case CATEGORY_CONSUMABLE:
				item.revives = curFlags[0];
				item.stackable = curFlags[1];
				item.boss = curFlags[2];
				item.eventItem = curFlags[3];
				item.special = curFlags[4];
				item.hiddenFlag = curFlags[5];
				item.hasPayload = curFlags[6];
				item.level = curBytes[1];
				item.casterMpPercent = curBytes[2];
				item.casterRagePercent = curBytes[3];
				item.casterHpPercent = curBytes[4];
				item.targetCount = curBytes[5];
				item.healHpPercent = curBytes[6];
				item.healMpPercent = curBytes[7];
				item.itemId = curShorts[0];
				item.upgradeCost = curShorts[1];
				item.pointsA = curShorts[2];
				item.casterMp = curShorts[3];
				item.casterRage = curShorts[4];
				item.casterHp = curShorts[5];
				item.healHp = curShorts[6];
				item.healMp = curShorts[7];
				item.pointsK = curShorts[8];
				item.pointsL = curShorts[9];
				item.pointsM = curShorts[10];
				item.pointsN = curShorts[11];
				item.pointsO = curShorts[12];
				item.costA = curShorts[13];
				item.skillCost = curShorts[14];
				item.basePrice = curShorts[15];
				item.payload = curByteArrays[0];
				item.iconIds = curShortArrays[0];
				item.skillChain = curShortArrays[1];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.note = curNames[2];
				item.kind = curKinds[0];
				item.flagC = curKinds[1];
				item.targetScope = curKinds[2];
				item.flagJ = curKinds[3];
				item.tagA = curKinds[4];
				item.tagB = curKinds[5];
				item.tagC = curKinds[6];
				break;

			// Layouts 2 and 3 share the stat positions 3 to 10 of curShorts with the equipment
			// layout's stat fields, but at different offsets.
			case TYPE_B:
				item.hasPayload = curFlags[0];
				item.level = curBytes[1];
				item.attackPercent = curBytes[2];
				item.maxHpPercent = curBytes[3];
				item.maxMpPercent = curBytes[4];
				item.itemId = curShorts[0];
				item.upgradeCost = curShorts[1];
				item.pointsA = curShorts[2];
				item.minAttack = curShorts[3];
				item.maxAttack = curShorts[4];
				item.hpBonus = curShorts[5];
				item.energyBonus = curShorts[6];
				item.defenseBonus = curShorts[7];
				item.critBonus = curShorts[8];
				item.dodgeBonus = curShorts[9];
				item.skillPower = curShorts[10];
				item.costA = curShorts[11];
				item.skillCost = curShorts[12];
				item.basePrice = curShorts[13];
				item.orderNo = curShorts[14];
				item.attrs = curShortArrays[0];
				item.skillChain = curShortArrays[1];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.note = curNames[2];
				item.kind = curKinds[0];
				break;

			case SLOT_3:
				item.rare = curFlags[0];
				item.hasPayload = curFlags[1];
				item.level = curBytes[1];
				item.attackPercent = curBytes[2];
				item.maxHpPercent = curBytes[3];
				item.maxMpPercent = curBytes[4];
				item.itemId = curShorts[0];
				item.upgradeCost = curShorts[1];
				item.pointsA = curShorts[2];
				item.minAttack = curShorts[3];
				item.maxAttack = curShorts[4];
				item.hpBonus = curShorts[5];
				item.energyBonus = curShorts[6];
				item.defenseBonus = curShorts[7];
				item.critBonus = curShorts[8];
				item.dodgeBonus = curShorts[9];
				item.skillPower = curShorts[10];
				item.basePrice = curShorts[11];
				item.orderNo = curShorts[12];
				item.attrs = curShortArrays[0];
				item.name = curNames[0];
				item.tipText = curNames[1];
				item.kind = curKinds[0];
				break;
			}
			break;
		}
		return item;
	}

	/**
	 * Returns null when itemId is outside 0 to equipCount - 1. For any kind other than 8, a null
	 * slotIds becomes an empty array. The loop then passes the last index to
	 * GameUtils.removeShortAt until the length no longer exceeds slotCount; e.g. five ids with
	 * slotCount 3 take two passes. After that, setSlotIds and applyAllBonuses run. Kind 8 items
	 * come back without those two calls.
	 */
	public static EquipItem createItem(short itemId, short[] slotIds) { EquipItem item; if (itemId >= CATEGORY_EQUIPMENT && itemId < equipCount) { item = getItem(CATEGORY_EQUIPMENT, itemId); if (item.kind != TAG_8) { if (slotIds == null) { slotIds = new short[CATEGORY_EQUIPMENT]; } for (; slotIds.length > item.slotCount; slotIds = GameUtils.removeShortAt(slotIds, slotIds.length - 1)) { } item.setSlotIds(slotIds); item.applyAllBonuses(); } } else { item = null; } return item; }

	private static void readBankEntry(int row, DataInputStream in, int category)
			throws IOException {
		// the leading byte ends up at index 0 of the byte row, ahead of the bytes read after it
		byte firstByte = in.readByte();
		// Each section begins with a one-byte signed count, so a section holds at most 127
		// entries. The sections must come in this order: flags, bytes, shorts, ints, byte arrays,
		// short arrays, strings, kinds.
		stagedFlags[row] = new boolean[in.readByte()];

		for (int k = 0; k < stagedFlags[row].length; k++) {
			stagedFlags[row][k] = in.readBoolean();
		}

		// The byte count excludes the leading byte read above, hence the extra slot and the loop
		// starting at 1.
		stagedBytes[row] = new byte[in.readByte() + 1];

		for (int k = 1; k < stagedBytes[row].length; k++) {
			stagedBytes[row][k] = in.readByte();
		}

		stagedBytes[row][0] = firstByte;
		stagedShorts[row] = new short[in.readByte()];

		for (int k = 0; k < stagedShorts[row].length; k++) {
			stagedShorts[row][k] = in.readShort();
		}

		stagedInts[row] = new int[in.readByte()];

		for (int k = 0; k < stagedInts[row].length; k++) {
			stagedInts[row][k] = in.readInt();
		}

		// Each nested array carries its own one-byte length before its elements.
		stagedByteArrays[row] = new byte[in.readByte()][];

		for (int k = 0; k < stagedByteArrays[row].length; k++) {
			stagedByteArrays[row][k] = new byte[in.readByte()];

			for (int i = 0; i < stagedByteArrays[row][k].length; i++) {
				stagedByteArrays[row][k][i] = in.readByte();
			}
		}

		stagedShortArrays[row] = new short[in.readByte()][];

		for (int k = 0; k < stagedShortArrays[row].length; k++) {
			stagedShortArrays[row][k] = new short[in.readByte()];

			for (int i = 0; i < stagedShortArrays[row][k].length; i++) {
				stagedShortArrays[row][k][i] = in.readShort();
			}
		}

		stagedNames[row] = new String[in.readByte()];

		for (int k = 0; k < stagedNames[row].length; k++) {
			// Strings use DataInputStream's modified UTF-8 with a two-byte length prefix.
			stagedNames[row][k] = in.readUTF();
		}

		stagedKinds[row] = new byte[in.readByte()];

		for (int k = 0; k < stagedKinds[row].length; k++) {
			stagedKinds[row][k] = in.readByte();
		}

	}

	/**
	 * An unknown category gives a count of 0 and so an empty array. Every row is built as a fresh
	 * EquipItem to test its kind.
	 */
	public static EquipItem[] getItemsByKinds(int category, byte[] allowedKinds) {
		int itemCount = 0;
		switch (category) {
		case CATEGORY_EQUIPMENT: {
			itemCount = equipCount;
			break;
		}

		case CATEGORY_CONSUMABLE: {
			itemCount = consumableCount;
			break;
		}

		case CATEGORY_SKILL: {
			itemCount = skillCount;
			break;
		}
		}

		Vector collected = new Vector<EquipItem>();

		for (int index = CATEGORY_EQUIPMENT; index < itemCount; ++index) {
			EquipItem item = getItem(category, index);
			// An item is kept when GameUtils.containsByte finds its kind among allowedKinds;
			// matches keep table order.
			if (GameUtils.containsByte(item.kind, allowedKinds)) {
				collected.addElement(item);
			}
		}

		return GameUtils.toItemArray(collected);
	}

	/**
	 * Negative ids are skipped without building an item. Each remaining id is built in the given
	 * order and kept when matchesFlags accepts it under filterMask.
	 */
	public static EquipItem[] getItemsByIdsAndFlags(int category, short[] itemIds, int filterMask) {
		// The capacity is set to itemIds.length, the most entries the result can reach.
		Vector result = new Vector<EquipItem>(itemIds.length);

		for (int index = CATEGORY_EQUIPMENT; index < itemIds.length; ++index) {
			if (itemIds[index] >= 0) {
				EquipItem item = getItem(category, itemIds[index]);
				if (matchesFlags(item, filterMask)) {
					result.addElement(item);
				}
			}
		}

		return GameUtils.toItemArray(result);
	}

	/**
	 * altSubtype false reads name slot 0 and true reads slot 1, which buildItem maps to name and
	 * tipText. Unlike getItem, this returns the stored strings without the equipment tooltip. An
	 * unknown category returns null.
	 */
	public static String getText(int category, int index, boolean altSubtype) {
		int subIndex = altSubtype ? CATEGORY_CONSUMABLE : CATEGORY_EQUIPMENT;
		String text = null;
		switch (category) {
		case CATEGORY_EQUIPMENT: {
			text = equipNames[index][subIndex];
			break;
		}

		case CATEGORY_CONSUMABLE: {
			text = consumableNames[index][subIndex];
			break;
		}

		case CATEGORY_SKILL: {
			text = skillNames[index][subIndex];
			break;
		}
		}

		return text;
	}

	/**
	 * Ids outside 0 to count - 1 are dropped. The bound is equipCount for category 0,
	 * consumableCount for 1 and skillCount for any other value.
	 */
	public static EquipItem[] getItemsByIds(int category, short[] itemIds) {
		Vector items = new Vector<EquipItem>();

		for (int index = CATEGORY_EQUIPMENT; index < itemIds.length; ++index) {
			if (itemIds[index] >= 0 && itemIds[index] < (category == CATEGORY_EQUIPMENT ? equipCount
						: category == CATEGORY_CONSUMABLE ? consumableCount : skillCount)) {
				items.addElement(getItem(category, itemIds[index]));
			}
		}

		return GameUtils.toItemArray(items);
	}

	/**
	 * Hands over the staged array references without copying, so staging and the category fields
	 * share the same arrays until releaseStaging clears the staged side. An unknown category
	 * changes nothing.
	 */
	public static void activateBank(int category) {
		switch (category) {
		case CATEGORY_EQUIPMENT: {
			equipShorts = stagedShorts;
			equipInts = stagedInts;
			equipFlags = stagedFlags;
			equipShortArrays = stagedShortArrays;
			equipBytes = stagedBytes;
			equipNames = stagedNames;
			equipByteArrays = stagedByteArrays;
			equipKinds = stagedKinds;
			break;
		}

		case CATEGORY_CONSUMABLE: {
			consumableShorts = stagedShorts;
			consumableInts = stagedInts;
			consumableFlags = stagedFlags;
			consumableShortArrays = stagedShortArrays;
			consumableBytes = stagedBytes;
			consumableNames = stagedNames;
			consumableByteArrays = stagedByteArrays;
			consumableKinds = stagedKinds;
			break;
		}

		case CATEGORY_SKILL: {
			skillShorts = stagedShorts;
			skillInts = stagedInts;
			skillFlags = stagedFlags;
			skillShortArrays = stagedShortArrays;
			skillBytes = stagedBytes;
			skillNames = stagedNames;
			skillByteArrays = stagedByteArrays;
			skillKinds = stagedKinds;
		}
		}

	}

	/**
	 * Only the outer arrays are created; each row stays null until readBankEntry fills it. A
	 * negative bankSize throws NegativeArraySizeException.
	 */
	public static void allocateBank(int bankSize) {
		stagedBytes = new byte[bankSize][];
		stagedShorts = new short[bankSize][];
		stagedInts = new int[bankSize][];
		stagedFlags = new boolean[bankSize][];
		stagedShortArrays = new short[bankSize][][];
		stagedKinds = new byte[bankSize][];
		stagedNames = new String[bankSize][];
		stagedByteArrays = new byte[bankSize][][];
	}

	/**
	 * Consumable kind equals the buildItem layout number, so each call selects rows of a single
	 * layout.
	 */
	public static EquipItem[] getConsumablesByKind(int kind) {
		Vector list = new Vector<EquipItem>();

		for (int index = CATEGORY_EQUIPMENT; index < consumableCount; ++index) {
			EquipItem item = getItem(CATEGORY_CONSUMABLE, index);
			if (item.kind == kind) {
				list.addElement(item);
			}
		}

		return GameUtils.toItemArray(list);
	}

	/**
	 * Equipment kind comes from curKinds[0] and does not select a layout, since equipment has just
	 * one.
	 */
	public static EquipItem[] getEquipmentByKind(int kind) {
		Vector list = new Vector<EquipItem>();

		for (int index = CATEGORY_EQUIPMENT; index < equipCount; ++index) {
			EquipItem item = getItem(CATEGORY_EQUIPMENT, index);
			if (item.kind == kind) {
				list.addElement(item);
			}
		}

		return GameUtils.toItemArray(list);
	}

	/**
	 * Kind 0 is accepted by any of the bits 1, 2048 or 4194304. Kind 1 is accepted by 2 or
	 * 8388608, kind 2 by 4 or 16777216, and kind 3 by 8. Any other kind never matches. E.g. a mask
	 * of 10 accepts kinds 1 and 3.
	 */
	private static boolean matchesFlags(EquipItem item, int flags) {
		return item.kind == CATEGORY_EQUIPMENT && (flags & FILTER_KIND_0) != 0
				|| item.kind == CATEGORY_CONSUMABLE && (flags & FILTER_KIND_1) != 0
				|| item.kind == CATEGORY_SKILL && (flags & FILTER_KIND_2) != 0
				|| item.kind == SLOT_3 && (flags & FILTER_KIND_3) != 0
				|| item.kind == CATEGORY_EQUIPMENT && (flags & FILTER_KIND_0_EXTRA) != 0
				|| item.kind == CATEGORY_EQUIPMENT && (FILTER_KIND_0_SPECIAL & flags) != 0
				|| item.kind == CATEGORY_CONSUMABLE && (FILTER_KIND_1_SPECIAL & flags) != 0
				|| item.kind == CATEGORY_SKILL && (FILTER_KIND_2_SPECIAL & flags) != 0;
	}

	/**
	 * Only layout-6 rows read elementType, so the kind check limits the tag comparison to them.
	 */
	public static EquipItem[] getConsumablesByTag(byte tag) {
		Vector result = new Vector<EquipItem>();

		for (int index = CATEGORY_EQUIPMENT; index < consumableCount; ++index) {
			EquipItem item = getItem(CATEGORY_CONSUMABLE, index);
			if (item.kind == SLOT_6 && item.elementType == tag) {
				result.addElement(item);
			}
		}

		return GameUtils.toItemArray(result);
	}

	/**
	 * Afterwards the category fields hold this class's only references to the loaded rows.
	 */
	public static void releaseStaging() {
		stagedBytes = (byte[][]) null;
		stagedShorts = (short[][]) null;
		stagedInts = (int[][]) null;
		stagedFlags = (boolean[][]) null;
		stagedShortArrays = (short[][][]) null;
		stagedKinds = (byte[][]) null;
		stagedNames = (String[][]) null;
		stagedByteArrays = (byte[][][]) null;
	}

	/**
	 * Repeats getItem's kind and category test, so it leaves any other item unchanged. Null reward
	 * id or skill arrays become empty. Entries of ids and counts are then compacted in pairs,
	 * keeping only those whose id is within the consumable table and whose count is positive.
	 */
	private static void normalizeItem(EquipItem item) {
		if (item.category == CATEGORY_CONSUMABLE
				&& (item.kind == KIND_CODE_4 || item.kind == KIND_CODE_5)) {
			if (item.rewardIds == null) {
				item.rewardIds = new short[CATEGORY_EQUIPMENT];
			}

			if (item.rewardSkills == null) {
				item.rewardSkills = new short[CATEGORY_EQUIPMENT];
			}

			// Worked example: ids {3, -1, 7}, counts {2, 5, 0} and consumableCount 10 keep only
			// the first pair, giving ids {3} and counts {2}.
			short[] validIds = new short[item.rewardIds.length];
			short[] validCounts = new short[item.rewardCounts.length];
			int validCount = CATEGORY_EQUIPMENT;

			int index;
			for (index = CATEGORY_EQUIPMENT; index < item.rewardIds.length; ++index) {
				if (item.rewardIds[index] >= 0
						&& item.rewardIds[index] < consumableCount
						&& item.rewardCounts[index] > 0) {
					validIds[validCount] = item.rewardIds[index];
					validCounts[validCount] = item.rewardCounts[index];
					++validCount;
				}
			}

			item.rewardIds = new short[validCount];
			GameUtils.arraycopy(validIds, CATEGORY_EQUIPMENT, item.rewardIds,
					CATEGORY_EQUIPMENT, validCount);
			item.rewardCounts = new short[validCount];
			GameUtils.arraycopy(validCounts, CATEGORY_EQUIPMENT, item.rewardCounts,
					CATEGORY_EQUIPMENT, validCount);
			short[] validSkills = new short[item.rewardSkills.length];
			// index is reused here as the number of reward skills kept so far.
			index = CATEGORY_EQUIPMENT;

			for (int skillIndex = CATEGORY_EQUIPMENT; skillIndex < item.rewardSkills.length; ++skillIndex) {
				// Reward skills are bounded by equipCount, not by skillCount.
				if (item.rewardSkills[skillIndex] >= 0
						&& item.rewardSkills[skillIndex] < equipCount) {
					validSkills[index] = item.rewardSkills[skillIndex];
					++index;
				}
			}

			item.rewardSkills = new short[index];
			GameUtils.arraycopy(validSkills, CATEGORY_EQUIPMENT, item.rewardSkills,
					CATEGORY_EQUIPMENT, index);
		}
	}

	/**
	 * Loads one category from the resource at path in a fixed order: count, staging allocation,
	 * every row, handover, then staging release.
	 */
	public static void loadTable(String path, int category) {
		// The stream is the one MIDPHelper.b returns for path; the finally block closes it on
		// every path out of the try.
		DataInputStream resource = new DataInputStream(MIDPHelper.b(path.getClass(),
				path));

		try {
			short count = resource.readShort();
			switch (category) {
			case CATEGORY_EQUIPMENT: {
				// The count is stored before any row is read. If an IOException stops the load,
				// the count already holds the new value, while the category keeps its previous
				// arrays and the staged arrays stay set.
				equipCount = count;
				break;
			}

			case CATEGORY_CONSUMABLE: {
				consumableCount = count;
				break;
			}

			case CATEGORY_SKILL: {
				skillCount = count;
			}
			}

			// A negative header count throws NegativeArraySizeException here, which the catch does
			// not handle, so it leaves the method after the stream is closed.
			allocateBank(count);

			for (int index = CATEGORY_EQUIPMENT; index < count; ++index) {
				readBankEntry(index, resource, category);
			}

			activateBank(category);
			releaseStaging();
		} catch (IOException ignored) {
		} finally {
			try {
				resource.close();
			} catch (IOException ignored) {
			}
		}

	}

	/**
	 * Searches only equipment and consumables and returns the first row whose name equals the
	 * argument exactly, or -1. Each probe goes through getItem, so the cur fields are left at the
	 * last row examined.
	 */
	public static int indexOfName(String name, int category) {
		int index = -1;
		if (category == CATEGORY_EQUIPMENT || category == CATEGORY_CONSUMABLE) {
			for (int idx = CATEGORY_EQUIPMENT; idx < (category == 0 ? equipCount
					: consumableCount); ++idx) {
				EquipItem item = getItem(category, idx);
				if (item.name.equals(name)) {
					return idx;
				}
			}
		}

		return index;
	}
}
