/*
 * Runs the game's main thread and holds almost all global game state in static fields: constant
 * tables, save-slot metadata, counters and flags. run shows a splash screen and a sound prompt,
 * loads the data files and the flags record, then loops. Each pass either builds a Stage through
 * runPlaying and blocks inside it, or runs the cover menu, depending on mode. enterLevel,
 * loadGame, setMode and destroy stop the stage or change mode and running so the loop picks its
 * next branch. Saves go to one RecordStore: records 1 to 3 hold the slots and record 4 holds the
 * global flags, and every reader must consume fields in exactly the order its writer produced
 * them.
 */
package unnamed;

import com.x6game.t11.XMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Singleton Runnable. getInstance creates it through the private constructor, which builds the
 * GameScreen canvas, loads /e into vars and creates messages before run is started on a thread.
 */
public class GameLoop implements Runnable {
	public static final int screenWidth = 65;
	public static final int screenHeight = 80;

	public static final int MODE_PLAY = 0; // 游戏模式
	public static final int MODE_COVER = 1; // 封面模式

//------------------------ 游戏配置数据 -----------------------------------------
	/* 游戏配置数据文件路径 */
	public static final String dataItemPath = "/e";
	public static final String dataArmPath = "/a";
	public static final String dataSkillPath = "/b";
	public static final String dataStatePath = "/s";
	public static final String dataMapPath = "/m";

	/**
	 * loadDataFiles passes the three .bin tables to ItemTable.loadTable with index 1 for this
	 * file, 0 for ArmData.bin and 2 for SkillData.bin.
	 */
	private static final String dataItemBinPath = "/ItemData.bin";
	/**
	 * Action code for saveSlot and writeSaveSlot that writes only the global flags record.
	 * applyReward uses it so that a changed unlock reaches storage at once, without waiting for a
	 * slot save.
	 */
	public static final byte ACTION_FLAGS = 2;
	private static final String dataArmBinPath = "/ArmData.bin";
	private static final String dataSkillBinPath = "/SkillData.bin";

	/* 角色、怪物相关数据文件 */
	private static final String dataMonsterBinPath = "/MonsterData.bin";
	private static final String dataMateBinPath = "/MateData.bin";
	public static final String dataEnemyTeamPath = "/EnemyTeam.bin";
	/**
	 * Despite the .png extension, readIntArrayResource parses this file as an int count followed
	 * by that many unsigned shorts, which become monsterOffsets.
	 */
	private static final String dataMonsterImagePath = "/MonsterData.png";

	/* 存档 */
	public static final String saveName = "Save65bmv";
	public static final int SAVE_SLOT_COUNT = 3; // 存档条数
	/**
	 * RecordStore ids start at 1, so slots 0..2 live in records 1..3. This global record is added
	 * fourth on first use, so its id is 4.
	 */
	public static final int SAVE_STATE_SLOT = 4; // 全局状态存档的记录号
	/* 存档行为 */
	public static final byte ACTION_SAVE = 1; // 存档

	public static final int ROLE_DEF_COUNT = 6;
	public static final int TEAM_DEF_COUNT = 5;
	public static final int EQUIP_DEF_COUNT = 26;
	public static final int ITEM_DEF_COUNT = 45;
	public static final short WEIGHT_LOW = 88;
	public static final short WEIGHT_HIGH = 125;
	public static final int SKILL_DEF_COUNT = 20;
	public static final int STATE_DEF_COUNT = 10;
	public static final int MAP_DEF_COUNT = 10;
	public static final int SHOP_DEF_COUNT = 15;
	public static final int TASK_DEF_COUNT = 10;
	public static final int CHEST_DEF_COUNT = 10;
	public static final int EVENT_DEF_COUNT = 50;
	public static final int GOLD_STEP = 1000;
	public static final int GOLD_BONUS = 1000;
	public static final int PARTY_MAX = 16;
	/**
	 * Item added to the bag three at a time by rewards 4 and 7, both in applyReward and per
	 * purchase in grantPurchaseRewards.
	 */
	public static final int BAG_ITEM_ID = 104;

	public static final int CASH_REWARD = 600;
	public static final int FUNCTION_BUTTON_COUNT = 28;
	public static final int OPTION_NONE = 0;
	public static final int OPTION_ONE = 1;
	public static final int OPTION_TWO = 2;
	public static final int OPTION_THREE = 3;
	public static final int SHOP_PACK_LIMIT = 100;
	public static final int SHOP_MODE_RESTORE = 2;
	public static final int STAMINA_LIMIT = 40;
	public static final int STAMINA_LIMIT_RANGED = 80;
	public static final int SHOP_CATEGORY_COUNT = 14;
	public static final int STATE_TYPE_COUNT = 8;
	public static final int CP_TYPE_COUNT = 17;
	public static final int DEFAULT_PRICE = 0;
	public static final int TIER_ONE_LIMIT = 100;
	public static final int TIER_TWO_LIMIT = 100;
	public static final int TIER_THREE_LIMIT = 1000;
	public static final int TIER_FOUR_LIMIT = 200;
	public static final int DEFAULT_POINTS = 33;

	public static final int WEAPON_UNLOCK_COUNT = 1;
	public static final int WEAPON_UNLOCK_LIMIT = 2;

	public static final String textOne = "会心一击！";
	public static final String textTwo = "横断千军！！！";
	public static final String textThree = "你就这么点本事么？";
	public static final String textFour = "我怎么可能输？";
	public static final String textFive = "你的功力差得远了";
	public static final String textSix = "练一百年再来挑战吧";
	public static final int TITLE_TYPE_COUNT = 5;
//-------------------------------------------------------------------------------

	private static int frameCounter; // 当前模式下的帧计数
	/**
	 * Only limitFrameRate reads and updates this value; run's own loop paces itself with a
	 * separate 80 ms deadline.
	 */
	private static long lastFrameTime; // 最后一帧更新结束时的毫秒数

	/**
	 * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
	 * obtain the object.
	 */
	private static GameLoop instance = null;

	/**
	 * Created in the constructor; every drawing and flush in this class goes through it together
	 * with graphics.
	 */
	public static GameScreen canvas = null;

	public static javax.microedition.lcdui.Graphics graphics = null;

	/**
	 * Its counts array is indexed by purchase id and read alongside purchaseCounts: writeSaveData
	 * stores it, and grantPurchaseRewards pays out the difference between the two.
	 */
	public static XMessage messages = null;

	/**
	 * loadItemTable replaces this array with one sized from /e. readSaveData hands the existing
	 * array to GameUtils.readInts, so /e must already have been loaded before a slot is read.
	 */
	public static int[] vars = null; // 脚本变量，初值来自 /e，随存档保存

	/**
	 * run's loop switches on this value each pass; setMode is the usual way to change it, because
	 * it also resets frameCounter.
	 */
	public static int mode = MODE_COVER;

	/**
	 * Cleared only by destroy. Once it is false, run finishes its current pass, leaves the loop
	 * and shuts down the MIDlet.
	 */
	private static boolean running = true;

	public static int loopCount = 0;

	/**
	 * Level number passed to Stage.loadStage. It is stored as one byte in slot records, so it must
	 * stay within -128..127 to survive a save and a load.
	 */
	public static int level = 0;
	/**
	 * These three values are applied to the main actor once the next stage is built: x, y and an
	 * action id. A value of -1 means keep what the stage sets up. runPlaying consumes each one and
	 * resets it to -1.
	 */
	private static int pendingLevelX = -1;
	private static int pendingLevelY = -1;
	private static int pendingLevelFlag = -1;
	/**
	 * Current stage. runPlaying assigns it and blocks in its run method; enterLevel, loadGame and
	 * destroy stop it through its flags.
	 */
	public static Stage playScreen = null;

	/**
	 * Roster read from MateData.bin by loadMates. setMode(MODE_COVER) sets it to null so that the
	 * next load allocates a fresh array instead of refilling the old one.
	 */
	public static Hero[] mates = null;
	public static EnemyFormation[] enemyTeams = null;

	/**
	 * Player inventory and party. It is rebuilt by resetGame and readSaveData, and set to null
	 * when returning to the cover screen.
	 */
	public static Inventory playerState = null;
	public static int[] monsterOffsets = null; // MonsterData.bin文件内各怪物数据偏移量数组

	/**
	 * Zero-based slot most recently loaded or saved. It is passed to BattleScreen.chooseSaveSlot
	 * as the initial selection.
	 */
	public static int saveSlotIndex = 0;
	/**
	 * The slot arrays below are indexed 0..2. The static initializer fills them from stored
	 * records, and writeSaveSlot updates the entry it writes.
	 */
	public static String[] slotTitles = new String[SAVE_SLOT_COUNT];
	public static String[] slotNames = new String[SAVE_SLOT_COUNT];
	public static boolean[] slotEmpty = new boolean[SAVE_SLOT_COUNT];
	public static boolean extraFlag = false;
	public static String[] slotDates = new String[SAVE_SLOT_COUNT];

	/**
	 * Three 120-entry flag tables. resetGame clears them, and they are saved and restored with
	 * writeBooleans and readBooleans in visited, cleared, seen order.
	 */
	public static boolean[] visitedFlags = new boolean[120];
	public static boolean[] clearedFlags = new boolean[120];
	public static boolean[] seenFlags = new boolean[120];

	public static int purchaseCountA = 0;
	public static int purchaseCountB = 0;
	public static int purchaseCountC = 0;
	/**
	 * Copy of messages.counts as of the last payout, so that each purchase is rewarded once.
	 * readSaveData resizes it to the length stored in the save.
	 */
	public static int purchaseCounts[] = new int[20];

	/**
	 * Stored in the flags record in C, B, A order, and read back in the same order.
	 */
	public static int bonusCounterA = 0;
	public static int bonusCounterB = 0;
	public static int bonusCounterC = 0;

	public static int battleCount = 0;
	public static int battlesWon = 0;
	public static int battlesFled = 0;

	public static int reviveCount = 0;

	public static int statCounterE = 0;
	public static int statCounterF = 0;

	public static boolean statFlag = false;
	public static int pendingCount = 0;
	public static int playCount = 0;

	/* 属性值 */
	public static String playerNameText = "";
	public static int statByteA = 0;
	public static int statByteB = 0;
	public static String stateText = "";

	/**
	 * The six values below are reset by resetCounters and saved by writeCounters.
	 */
	public static int flowerLevel = 0;
	public static int flowerStage = 0;
	public static int flowerPhase = 0;
	public static int flowerGrowth = 0;
	public static int flowerStartGrowth = 0;
	public static boolean flowerGrowing = true;

	/**
	 * -1 marks a free entry. Entries fill from the front, and countEquippedItems stops counting at
	 * the first -1.
	 */
	public static short[] equippedItems = new short[6]; // 装备物品记录
	public static boolean inlayTutorialDone = false;
	public static boolean lotteryTutorialDone = false;
	public static boolean upgradeTutorialDone = false;
	public static boolean fourthTutorialDone = false;
	public static int rewardCash = 0;

	/* 其他界面使用的状态 */
	public static int hintIndex = 0; // 载入画面显示的提示下标
	public static boolean statsDirty = false; // 角色属性已变化
	public static boolean guideFinished = false; // 七巧花已种下（首次收获的引导已走完）
	public static boolean pointsLocked = false;
	/* 没有数据的表 */
	public static int[] stagesPerLevel = new int[1];

	/* 全局技能表数据 */
	public static final short[][][] skillTable = { { {}, {}, {}, {}, {}, {}, {}, {} }, { {}, {}, {}, {}, {}, {}, {}, {} },
			{ {}, {}, {}, {}, {}, {}, {}, {} }, { {}, {}, {}, {}, {}, {}, {}, {} } };
	/**
	 * Reward 1 sets this to 2. It is stored as a single byte in the flags record.
	 */
	public static int stageIndex = 1;
	public static int stageCount = 1;
	/* stage table of BattleScreen.nextIndex / advanceStage */
	public static short[] stageTable = new short[0];
	public static int[] stageSizes = new int[1];
	public static int stageProgress = 0;
	public static boolean stageActive = false;
	public static int stageOverflow = 0;
	/**
	 * flagA is set by reward 3 and flagB by reward 5. Both are written to the flags record
	 * immediately and restored by readGameFlags.
	 */
	public static boolean flagA = false;
	public static boolean flagB = false;
	public static int gold = 9000;
	/**
	 * One hundred levels, all zeroed by resetGame and saved in every slot record.
	 */
	public static short[] skillLevels = new short[100];
	public static final short[] powerThresholds = { 120, 120, 121 };
	/**
	 * Reward 9 raises this to the largest entry of powerThresholds. It is saved as a short in the
	 * flags record.
	 */
	public static short maxPower = powerThresholds[0];

	/* 内部角色数据表--------------------------------------------------------------------- */

	public static final short[][][] skillGroups = { { { 1 }, { 8, 9, 10, 11, 12, 13, 14, 6, 15, 16, 17 } },
			{ { 1 }, { 0, 3, 6, 7, 15, 16, 17, 33 } }, { { 0 }, { 1, 2, 3, 11, 12, 18, 19 } },
			{ { 0 }, { 29, 30, 31, 41, 42, 43, 53, 54, 55, 62, 63, 64, 70, 71 } },
			{ { 1 }, { 0, 1, 3, 4, 6, 7, 15, 16, 17, 33 } }, { { 0 }, { 4, 5, 6, 13, 14, 15, 20, 21, 22 } },
			{ { 0 }, { 32, 33, 34, 35, 44, 45, 46, 47, 56, 57, 65, 66, 67, 72, 73, 74 } },
			{ { 1 }, { 1, 2, 4, 5, 6, 7, 15, 16, 17, 33 } }, { { 0 }, { 7, 8, 16, 17, 23, 24 } },
			{ { 0 }, { 36, 37, 38, 39, 48, 49, 50, 51, 58, 59, 60, 68, 69, 70, 75, 76 } },
			{ { 0 }, { 9, 88, 93, 87, 91, 97 } }, { { 1 }, { 18, 19, 20, 21, 22, 23 } }, { { 1 }, { 35 } } };
	public static final String hintTexts[] = { "战斗商店出售特药", "特级药品不耗出手", "注意存档减少损失", "普通药品消耗出手", "有害状态需即解除", "战斗中可购买药品", "关闭音乐提高效率", "建议关闭音乐游戏", "随身商店便捷非凡", "护甲可以吸收伤害", "开启宝箱消耗钥匙", "天工坊中出售钥匙", "武魄镶嵌增强属性", "低级武魄合成高级", "极品武魄附加技能", "技能修炼至关重要", "怒气技能无视闪避", "多种方法提高功力", "通天阁供挑战提升", "特殊任务时限影响", "完美结局需要细心", "多种方法可获真元", "镶嵌武魄可以取下", "城市商人出售装备", "九命盘中暗藏玄机", "七巧花育世间奇物", "遁甲丹可逃脱战斗", "三级闪魄可以加速", "四级暴魄可以破甲", "抗魄抵抗不良属性", "七巧花结出问心石", "随身商店出售武魄", "A键：剧情提示", "B键：御剑飞行", "C键：七巧花" };
	public static final int priceTable[] = { 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 250, 275, 300, 325, 350, 400, 450, 500, 550, 600, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 2600, 2800, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100, 5400, 5700, 6000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 38000, 40000, 42000, 44000, 46000, 48000, 50000, 52000, 54000, 56000, 100000, 102000, 104000, 106000, 108000, 110000, 112000, 114000, 116000, 118000, 210000, 220000, 230000, 240000, 250000, 260000, 270000, 280000, 290000, 300000, 640000, 680000, 720000, 760000, 800000, 840000, 880000, 920000, 980000, 999999 };
	public static final String regionNames[][] = { { "", "", "丞浆", "", "" }, { "", "周荣", "中庭", "幽门", "" }, { "曲泽", "大横", "膻中", "商曲", "曲垣" },
			{ "", "血海", "曲骨", "气穴", "" }, { "", "商丘", "", "大赫", "" }, { "", "太白", "", "涌泉", "" } };

	public static final short[][][][] equipPlans = {
			{ { { -1, -1, -1 }, { -1, -1, -1 }, { 0, -1, 0 }, { -1, -1, -1 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { 21, -1, 0 }, { 5, 2, 1 }, { 22, -1, 0 }, { -1, -1, -1 } },
					{ { -1, 10, -1 }, { 52, -1, 0 }, { 15, 7, 2 }, { 32, 8, 0 }, { 27, 8, 0 } },
					{ { -1, -1, -1 }, { 133, -1, 0 }, { 10, 12, 1 }, { 42, 13, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { 20, 17, 4 }, { -1, 17, 5 }, { 47, 18, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { 55, -1, -1 }, { -1, -1, -1 }, { 37, 23, 0 }, { -1, -1, -1 } } },
			{ { { -1, -1, -1 }, { -1, -1, -1 }, { 57, -1, 0 }, { -1, -1, -1 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { 112, -1, 0 }, { 62, 2, 1 }, { 22, -1, 0 }, { -1, -1, -1 } },
					{ { -1, 6, 0 }, { 119, 6, 1 }, { 67, 7, 2 }, { 32, 8, 0 }, { 27, 8, 0 } },
					{ { -1, -1, -1 }, { -1, 11, 1 }, { 134, 12, 0 }, { 42, 13, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { -1, 16, 0 }, { -1, -1, -1 }, { 47, 18, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { -1, 21, 0 }, { -1, -1, -1 }, { 37, 23, 0 }, { -1, -1, -1 } } },
			{ { { -1, -1, -1 }, { -1, -1, -1 }, { 72, -1, 0 }, { -1, -1, -1 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { 82, -1, 0 }, { 77, 2, 1 }, { 22, -1, 0 }, { -1, -1, -1 } },
					{ { -1, 6, 0 }, { 86, 6, 2 }, { 135, 7, 0 }, { 32, 8, 0 }, { 27, 8, 0 } },
					{ { -1, -1, -1 }, { 107, -1, 0 }, { -1, 12, 0 }, { 42, 13, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { -1, 16, 0 }, { -1, -1, -1 }, { 47, 18, 0 }, { -1, -1, -1 } },
					{ { -1, -1, -1 }, { -1, 21, 0 }, { -1, -1, -1 }, { 37, 23, 0 }, { -1, -1, -1 } } } };

	public static final short[] emptyShortsA = {};
	public static final short[] emptyShortsB = {};
	public static final short[] emptyShortsC = {};
	public static final short[] emptyShortsD = {};
	public static final short[][] emptyShortRows = {};
	/* 技能表的初始内容，由snapshotSkills复制到skillTable */
	public static final short[][][] skillTemplate = {
			{ { 123 }, {}, {}, {}, {}, {}, {}, {} },
			{ { 123 }, {}, {}, {}, {}, {}, {}, {} },
			{ { 123 }, {}, {}, {}, {}, {}, {}, {} },
			{ {}, {}, {}, {}, {}, {}, {}, {} } };

	/* 角色相关数值 */
	public static int roleColors[] = { 3086336, 16711680, 1535497, 2188769, 12263905, 12934924 };
	public static int roleCount = 7;
	public static int progressLimit = 10;
	public static final String[] roleHeadNames = { "a_rolehead01", "a_rolehead02", "a_rolehead03", "a_rolehead04",
			"a_rolehead05", "a_rolehead06", "a_rolehead07" }; // 角色头像图片名
	/* 全局关卡数据表 */
	public static final int stageData[][][] = { { { 0, 0, 1, 2, 1, 1, 1, 1, 2 }, { 3, 125, 18, 500, 19, 33, 20, 41, 200 },
			{ 9000, 10, 10, 15, 11, 18, 11, 20, 5 }, { 12, 15, 17, 14, 17, 16, 17, 17, 14 }, { 0 } },
			{ { 0, 0, 1, 2, 1, 1, 1, 1, 2 }, { 117, 130, 18, 400, 19, 33, 20, 41, 200 },
					{ 5, 10, 1000, 800, 1200, 1800, 1200, 2000, 1800 },
					{ 12, 15, 17, 14, 17, 16, 17, 17, 14 }, { 300 } },
			{ { 0, 0, 1, 2, 1, 1, 1, 1, 2 }, { 117, 135, 20, 400, 21, 33, 22, 41, 200 },
					{ 5, 10, 1000, 800, 1200, 1800, 1200, 2000, 1800 },
					{ 12, 15, 17, 14, 17, 16, 17, 17, 14 }, { 300 } } };
	public static final int specialItemIds[][] = { { 58, 59, 101 } };
	public static final int itemIdGroups[][] = { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 124, 129, 134, 139, 144, 149, 162 },
			{ 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
					55, 56, 57, 58, 59, 60 },
			{ 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 104 } };
	public static final int levelValues[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	/**
	 * resetCounters sets flowerPhase to the last index of this array; with four entries that index
	 * is 3.
	 */
	public static final int rewardSteps[] = { 5, 10, 25, 50 };
	public static final short shopTable[][][][] = {
			{ { { 1, 1, 2000 }, { 2, 120, 3000 }, { 1, 4, 2000 }, { 1, 40, 1000 }, { 1, 33, 1000 } },
					{ { 1, 2, 2000 }, { 1, 5, 2000 }, { 2, 150, 2300 }, { 1, 41, 2000 }, { 1, 33, 2000 } },
					{ { 0, 123, 1000 }, { 0, 128, 1000 }, { 0, 155, 1000 }, { 1, 5, 1200 }, { 1, 41, 1600 },
							{ 2, 400, 1500 }, { 2, 300, 1600 }, { 1, 4, 1600 }, { 0, 129, 50 } },
					{ { 0, 133, 1500 }, { 0, 138, 1500 }, { 0, 155, 1500 }, { 1, 7, 1500 }, { 2, 1000, 1500 },
							{ 1, 13, 1500 }, { 0, 134, 50 } } },
			{ { { 1, 2, 1000 }, { 2, 220, 2000 }, { 1, 4, 2000 }, { 1, 40, 2000 }, { 1, 33, 2000 } },
					{ { 1, 2, 2000 }, { 1, 5, 2000 }, { 2, 150, 2000 }, { 1, 41, 2000 }, { 1, 33, 2000 } },
					{ { 0, 133, 1000 }, { 0, 138, 1000 }, { 0, 155, 1000 }, { 1, 2, 1200 }, { 1, 41, 1600 },
							{ 2, 400, 1500 }, { 2, 380, 1600 }, { 1, 4, 1600 }, { 0, 124, 100 } },
					{ { 0, 143, 1500 }, { 0, 148, 1500 }, { 0, 155, 1500 }, { 1, 7, 1500 }, { 2, 1500, 1500 },
							{ 1, 11, 1500 }, { 1, 14, 1500 }, { 0, 139, 100 } } },
			{ { { 1, 5, 2000 }, { 2, 400, 2000 }, { 1, 4, 2000 }, { 1, 41, 2000 }, { 1, 33, 2000 } },
					{ { 1, 2, 2000 }, { 1, 5, 2000 }, { 2, 600, 2000 }, { 1, 41, 2000 }, { 1, 33, 2000 },
							{ 0, 128, 2000 } },
					{ { 0, 133, 1000 }, { 0, 138, 1000 }, { 0, 155, 1000 }, { 1, 2, 1200 }, { 1, 41, 1600 },
							{ 2, 400, 1500 }, { 2, 300, 1600 }, { 1, 4, 1600 }, { 0, 124, 100 } },
					{ { 0, 143, 1500 }, { 0, 148, 1500 }, { 0, 155, 1500 }, { 1, 7, 1500 }, { 2, 1500, 1500 },
							{ 1, 11, 1500 }, { 1, 14, 1500 }, { 0, 139, 100 } } },
			{ { { 1, 5, 2000 }, { 2, 600, 2000 }, { 2, 137, 10 }, { 1, 41, 2000 }, { 1, 20, 1000 } },
					{ { 2, 300, 1000 }, { 1, 5, 2000 }, { 2, 600, 2000 }, { 1, 41, 2000 }, { 1, 21, 1000 },
							{ 1, 21, 1000 } },
					{ { 0, 124, 2000 }, { 0, 125, 400 }, { 0, 129, 1000 }, { 1, 27, 3000 }, { 2, 700, 1000 },
							{ 2, 300, 1000 } },
					{ { 0, 140, 300 }, { 0, 131, 50 }, { 0, 134, 500 }, { 0, 144, 500 }, { 1, 14, 1000 },
							{ 2, 600, 1500 }, { 2, 2000, 1000 } } },
			{ { { 2, 300, 1000 }, { 2, 700, 1000 }, { 2, 300, 1000 }, { 1, 20, 1000 }, { 2, 300, 2000 },
					{ 1, 41, 1000 }, { 1, 18, 1000 } },
					{ { 1, 18, 900 }, { 2, 1000, 2000 }, { 1, 20, 1000 }, { 2, 1000, 1000 }, { 1, 41, 1000 },
							{ 0, 132, 1 } },
					{ { 0, 140, 500 }, { 2, 1200, 2000 }, { 1, 19, 1000 }, { 0, 146, 1 }, { 2, 1000, 2000 },
							{ 2, 1500, 2000 }, { 1, 14, 1000 } },
					{ { 0, 131, 500 }, { 0, 137, 1 }, { 0, 142, 1 }, { 2, 3000, 900 }, { 1, 29, 6000 },
							{ 0, 94, 1 }, { 2, 2000, 1500 }, { 0, 134, 1000 } } },
			{ { { 0, 124, 900 }, { 2, 800, 1500 }, { 2, 400, 1500 }, { 2, 450, 1500 }, { 2, 500, 1500 },
					{ 1, 41, 1000 }, { 1, 19, 1000 } },
					{ { 2, 1000, 2000 }, { 2, 2000, 900 }, { 2, 1000, 2000 }, { 0, 129, 1000 }, { 2, 900, 2000 },
							{ 1, 41, 1000 } },
					{ { 2, 1500, 2000 }, { 2, 1000, 2000 }, { 1, 18, 1000 }, { 1, 19, 1000 }, { 1, 20, 2000 },
							{ 2, 1200, 2000 } },
					{ { 2, 1500, 2000 }, { 2, 1200, 2000 }, { 0, 130, 100 }, { 0, 134, 1000 }, { 2, 1000, 2000 },
							{ 2, 5000, 100 }, { 0, 127, 1 }, { 0, 129, 1000 }, { 0, 137, 1 } } },
			{ { { 1, 20, 1000 }, { 1, 41, 1000 }, { 1, 1, 1000 }, { 2, 800, 1500 }, { 2, 650, 1200 }, { 0, 130, 100 },
					{ 1, 19, 1000 } },
					{ { 0, 1, 2000 }, { 0, 2, 2000 }, { 1, 1, 1000 }, { 1, 2, 5000 }, { 0, 130, 200 },
							{ 1, 41, 1000 } },
					{ { 1, 18, 1000 }, { 1, 19, 1000 }, { 1, 20, 1500 }, { 1, 21, 1000 }, { 2, 1100, 1500 },
							{ 2, 1300, 1000 }, { 0, 142, 10 } },
					{ { 2, 2500, 1000 }, { 0, 127, 1 }, { 0, 125, 10 }, { 0, 130, 10 }, { 0, 135, 50 },
							{ 2, 1500, 2000 }, { 0, 140, 10 }, { 0, 140, 500 }, { 0, 145, 500 }, { 0, 150, 500 },
							{ 0, 129, 1000 }, { 0, 132, 10 }, { 0, 137, 10 }, { 0, 147, 10 }, { 0, 152, 10 } } } };
	public static final short growthRates[][] = { { 1, 1, 1, 2 }, { 1, 1, 1, 2 }, { 1, 1, 2, 2 }, { 1, 2, 2, 2 },
			{ 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 } };
	public static final String skillDescriptions[] = { "七巧花第一阶段，成长度满时则可收获",
			"七巧花第二阶段，成长度满时则可收获", "七巧花第三阶段，成长度满时则可收获", "七巧花第四阶段，成长度满时则可收获" }; // 七巧花各阶段说明
	public static final short specialSkillIds[] = { 153, 154, 155, 156, 157 };
	public static final int rareTypeIds[] = { 3, 6 };
	public static final int lockedItemIds[] = { 3, 9, 14, 20, 21, 53 };
	/**
	 * grantPurchaseRewards adds count copies of each of these six ids per new purchase of id 8;
	 * applyReward case 8 adds one of each.
	 */
	public static final short bonusItemIds[] = { 125, 130, 135, 140, 145, 150 }; // 购买奖励中发放的物品列表
	public static final short equipSlots[][] = { { 0, -1, -1, 0, -1, -1, -1, 0, -1, 125, -1 },
			{ -1, -1, 58, -1, -1, -1, -1, 57, -1 }, { -1, -1, -1, 73, -1, -1, -1, -1, -1, 78, -1 } };
	public static final short equipTable[][] = { { 2, 14, 14, 19, 3, 4, 4, 9, 124 }, { 61, 66, 66, 71, 71, 71 },
			{ 76, 116, 81, 81, 82, 81 } };
	public static final int levelThresholdA[] = { 200, 800, 1500, 3000, 5000, 10000, 16000, 22000 };
	public static final int levelThresholdB[] = { 150, 800, 1000, 1500, 2000, 3000, 5000, 7000 };
	public static final String factionNames[][] = { { "江湖豪侠", "逍遥游侠", "江湖隐侠", "北宋名侠", "风尘奇侠", "无双豪侠", "名震江湖", "泽被苍生", "武林至尊" },
			{ "", "初露头角", "初露头角", "江湖少侠", "灵义煞星", "罕逢敌手", "罗刹斗神", "至尊剑仙", "七巧无双" },
			{ "", "诀言阁主", "诀言阁主", "一枝独秀", "江湖楚秀", "逍遥云雨", "飘渺商羽", "绝色霓裳", "北冥游仙" } }; // 称号名称数组
	public static final int colorPairs[][] = { { 16777215, 8931074 }, { 16777215, 8931074 }, { 1535497, 9955072 },
			{ 1535497, 9955072 }, { 2188769, 5522 }, { 2188769, 5522 }, { 12263905, 2887869 }, { 12263905, 2887869 },
			{ 12934924, 6750212 } }; // 配色方案
	public static final int menuIdsA[] = { 60, 61, 62, 63, 64, 65, 66, 67 };
	public static final int menuIdsB[] = { 68, 69, 70, 71, 72, 73, 74, 75 };

	/**
	 * 解锁指定的付费项目，成功时发放奖励
	 * @param itemId 付费项目号
	 */
	public static boolean tryUseItem(int itemId) {
		// itemId indexes both messages.counts and the 20-entry purchaseCounts. The reward is
		// applied only when GameUtils.unlockPurchase reports success, and the result is returned
		// unchanged.
		boolean unlocked = GameUtils.unlockPurchase(itemId);
		if (unlocked) {
			applyReward(itemId);
			// Paid now: grantPurchaseRewards must not pay this purchase again.
			purchaseCounts[itemId] = messages.counts[itemId];
		}
		return unlocked;
	}

	/**
	 * 切换运行模式
	 * 
	 * @param newMode
	 *            GameLoop.MODE_PLAY or GameLoop.MODE_COVER
	 */
	public static void setMode(int newMode) {
		// Going to the cover screen drops the player and roster so that the next resetGame or
		// loadGame builds them anew. frameCounter restarts for every mode change, even a change to
		// the same mode.
		if (newMode == MODE_COVER) {
			playerState = null;
			mates = null;
		}
		frameCounter = 0;
		mode = newMode;
	}

	/**
	 * 构建全局状态存档字节数组
	 * 
	 * @param slot
	 *            存档记录号
	 * @return 字节数组
	 */
	private static byte[] buildSaveBytes(int slot) {
		byte[] data = null;
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bas);
			// Only SAVE_STATE_SLOT produces content; any other slot gives an empty array. If
			// writing throws, data stays null and the exception is only printed.
			switch (slot) {
			case SAVE_STATE_SLOT:
				writeGameFlags(ds);
				break;
			default:
				break;
			}
			data = bas.toByteArray();
			ds.close();
			bas.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/** 发放付费项目的奖励 */
	public static void applyReward(int rewardType) {
		// Cases 1, 3, 5 and 9 change values kept in the flags record, so they persist it at once
		// through saveSlot(ACTION_FLAGS). The other cases change only playerState, which reaches
		// storage with the next slot save. Unknown ids do nothing. Every case except 5 needs
		// playerState to be non-null.
		switch (rewardType) {
		default:
			break;
		case 1:
			stageIndex = 2;
			playerState.addGold(2000);
			saveSlot(ACTION_FLAGS);
			break;
		case 2:
			playerState.addGold(2000);
			break;
		case 3:
			playerState.addGold(2000);
			flagA = true;
			saveSlot(ACTION_FLAGS);
			break;
		case 4:
			playerState.addGold(2000);
			playerState.addBagItem(BAG_ITEM_ID, 3);
			break;
		case 5:
			flagB = true;
			saveSlot(ACTION_FLAGS);
			break;
		case 6:
			// The cash amount comes from the rewardCash field, which starts at 0, rather than from
			// a constant.
			playerState.addCash(rewardCash);
			playerState.addGold(1000);
			break;
		case 7:
			playerState.addCash(600);
			playerState.addGold(2000);
			playerState.addBagItem(BAG_ITEM_ID, 3);
			break;
		case 8:
			for (int i = 0; i < bonusItemIds.length; i++) {
				playerState.addStockItem(bonusItemIds[i], 1);
			}
			playerState.addGold(1000);
			break;
		case 9:
			// Only ever raises maxPower and never lowers it. With thresholds 120, 120 and 121, a
			// maxPower of 120 becomes 121, while 130 stays 130.
			for (int i = 0; i < powerThresholds.length; i++) {
				if (GameLoop.maxPower < powerThresholds[i]) {
					GameLoop.maxPower = powerThresholds[i];
				}
			}
			playerState.addGold(2000);
			saveSlot(ACTION_FLAGS);
			break;
		}
	}

	/**
	 * 等待一段时间
	 * 
	 * @param mil
	 *            毫秒
	 */
	public static void spinWait(long mil) {
		// Busy-waits with yields instead of sleeping, so the thread stays runnable. A zero or
		// negative mil returns at once.
		long time = System.currentTimeMillis() + mil;
		while (time > System.currentTimeMillis()) {
			Thread.yield();
		}
	}

	/**
	 * 等待一段时间，或直到指定按键被按下
	 * 
	 * @param mil
	 *            毫秒，小于0时一直等待
	 * @param key
	 *            要检测的按键（不大于0时不检测按键）
	 */
	public static void waitWithKeyCheck(long mil, int key) {
		// Releasing and polling before the loop discards any press made before the wait began.
		GameScreen.releaseKeys();
		GameScreen.updateKeys();
		long time = System.currentTimeMillis() + mil;
		boolean waiting = true;
		while (waiting) {
			GameScreen.updateKeys();
			// A key of 0 or less is never checked, so only the timeout can end the wait.
			if (key > 0 && GameScreen.isKeyPressed(key)) {
				GameScreen.releaseKeys();
				break;
			}
			Thread.yield();
			GameScreen.releaseKeys();
			// Each pass takes at least 80 ms, so the deadline is checked only about that often.
			// For example, mil = 200 gives three polls, ending near 240 ms.
			spinWait(80L);
			// With a negative mil only the key can end the loop, so a negative mil combined with
			// key <= 0 never returns.
			waiting = (mil < 0) ? true : System.currentTimeMillis() < time;
		}
	}

	/**
	 * 将游戏当前状态写入输出流
	 * 
	 * @param out
	 *            DataOutputStream
	 * @throws IOException
	 */
	private static void writeSaveData(DataOutputStream out) throws IOException {
		// The field order here is the slot record format; readSaveData reads back in exactly this
		// order. In the record, this data follows the date and name that writeSaveSlot writes
		// first.
		GameUtils.writeInts(out, vars);
		// Without a main actor, -1, -1, -1 is written. readSaveData puts these into the pending
		// values, where -1 tells runPlaying to keep the stage's own placement.
		if (playScreen.mainActor != null) {
			out.writeShort(playScreen.mainActor.x);
			out.writeShort(playScreen.mainActor.y);
			out.writeShort(playScreen.mainActor.facing);
		} else {
			out.writeShort(-1);
			out.writeShort(-1);
			out.writeShort(-1);
		}

		// Mode kind and level are written as single bytes, keeping only the low 8 bits, and read
		// back with readByte as signed values.
		out.writeByte(AnimationSet.globalMode);

		out.writeByte(level);
		out.writeUTF(playerNameText);

		out.writeByte(statByteA);
		out.writeByte(statByteB);
		out.writeUTF(stateText);

		GameUtils.writeShorts(out, skillLevels);
		System.out.println("---------------------------------");
		System.out.println("存储付费次数记录");
		for (int i = 0; i < messages.counts.length; i++) {
			System.out.println("i = " + i + ", count = " + messages.counts[i]);
		}
		// The length comes first so that readSaveData can size purchaseCounts before filling it.
		out.writeInt(messages.counts.length);
		GameUtils.writeInts(out, messages.counts);
		out.writeInt(purchaseCountA);
		out.writeInt(purchaseCountB);
		out.writeInt(purchaseCountC);
		out.writeBoolean(guideFinished);
		out.writeInt(battlesFled);
		out.writeInt(reviveCount);
		out.writeInt(statCounterE);
		out.writeInt(statCounterF);
		// playerState writes a block of its own. Its layout must stay in step with
		// Inventory.readState, or every field after it is misread.
		playerState.writeState(out);
		GameUtils.writeBooleans(out, visitedFlags);
		GameUtils.writeBooleans(out, clearedFlags);
		GameUtils.writeBooleans(out, seenFlags);
		writeCounters(out);
		writeTutorialFlags(out);
		GameUtils.writeShorts(out, equippedItems);
		out.writeInt(battleCount);
		out.writeInt(battlesWon);
		out.writeBoolean(statFlag);
		out.writeInt(playCount);
		out.writeUTF(BattleUi.enemyName);
		out.writeInt(BattleUi.enemyScore);
		out.writeUTF(BattleUi.myName);
	}

	/**
	 * 从存档中读取指定记录的游戏数据
	 * 
	 * @param recordID
	 *            存档记录号
	 * @param rms
	 *            存档
	 * @return 是否读取成功
	 * @throws IOException
	 */
	private static boolean loadSlot(int recordID, javax.microedition.rms.RecordStore rms) throws javax.microedition.rms.RecordStoreException, IOException {
		boolean done = false;
		if (rms.getNumRecords() >= recordID) {
			byte[] data = rms.getRecord(recordID);
			// A record of one byte or less is the placeholder added on first use for an empty
			// slot. It counts as no save and leaves done false.
			if (data != null && data.length > 1) {
				ByteArrayInputStream bas = new ByteArrayInputStream(data);
				DataInputStream ds = new DataInputStream(bas);
				switch (recordID) {
				case SAVE_STATE_SLOT:
					readGameFlags(ds);
					break;
				default:
					// The date and name prefix written by writeSaveSlot is skipped; the slot list
					// gets its metadata from the static initializer and writeSaveSlot instead.
					ds.readUTF();
					ds.readUTF();
					readSaveData(ds);
					break;
				}
				ds.close();
				bas.close();
				done = true;
			}
		}
		return done;
	}

	/**
	 * Reads an int count followed by that many unsigned shorts, so every value lies in 0..65535.
	 * If opening the resource or reading the count fails, null is returned; a later failure
	 * returns the partly filled array.
	 */
	public static int[] readIntArrayResource(String filepath) {
		DataInputStream ds;
		int values[] = null;
		try {
			ds = new DataInputStream(MIDPHelper.b(filepath.getClass(), filepath));
			values = new int[ds.readInt()];
			for (int i = 0; i < values.length; i++) {
				values[i] = ds.readUnsignedShort();
			}
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return values;
	}

	/**
	 * 等待一段时间,直到用户按任意键
	 * 
	 * @param mil
	 *            毫秒
	 */
	public static void waitForKeyOrTimeout(long mil) {
		GameScreen.releaseKeys();
		GameScreen.updateKeys();
		long time = System.currentTimeMillis() + mil;
		// Ends on any key or after mil ms, whichever comes first, checking roughly every 80 ms.
		while (!GameScreen.isAnyKeyPressed() && System.currentTimeMillis() < time) {
			GameScreen.updateKeys();
			Thread.yield();
			GameScreen.releaseKeys();
			spinWait(80L);
		}
	}

	/**
	 * 从输入流中读取数据到游戏
	 * 
	 * @param in
	 *            DataInputStream
	 * @throws IOException
	 */
	private static void readSaveData(DataInputStream in) throws IOException {

		// A fresh Inventory and a roster reloaded from MateData.bin are built first, then saved
		// values are laid over them, so anything not in the save keeps its data-file default.
		playerState = newPlayerState();
		mates = loadMates();
		GameUtils.readInts(in, vars);

		// The saved actor x, y and facing become pending values that runPlaying applies after
		// building the stage for the loaded level.
		pendingLevelX = in.readShort();
		pendingLevelY = in.readShort();
		pendingLevelFlag = in.readShort();

		AnimationSet.globalMode = in.readByte();

		level = in.readByte();
		playerNameText = in.readUTF();

		statByteA = in.readByte();
		statByteB = in.readByte();
		stateText = in.readUTF();

		GameUtils.readShorts(in, skillLevels);

		// purchaseCounts is reallocated to the stored length. grantPurchaseRewards later pays any
		// difference between it and the current messages.counts.
		purchaseCounts = new int[in.readInt()];
		GameUtils.readInts(in, purchaseCounts);
		System.out.println("---------------------------------");
		System.out.println("加载付费次数记录");
		for (int i = 0; i < messages.counts.length; i++) {
			System.out.println("i = " + i + ", count = " + purchaseCounts[i]);
		}
		purchaseCountA = in.readInt();
		purchaseCountB = in.readInt();
		purchaseCountC = in.readInt();
		guideFinished = in.readBoolean();
		battlesFled = in.readInt();
		reviveCount = in.readInt();
		statCounterE = in.readInt();
		statCounterF = in.readInt();
		playerState.readState(in);
		GameUtils.readBooleans(in, visitedFlags);
		GameUtils.readBooleans(in, clearedFlags);
		GameUtils.readBooleans(in, seenFlags);
		readCounters(in);
		readTutorialFlags(in);
		GameUtils.readShorts(in, equippedItems);
		battleCount = in.readInt();
		battlesWon = in.readInt();
		statFlag = in.readBoolean();
		playCount = in.readInt();
		BattleUi.enemyName = in.readUTF();
		BattleUi.enemyScore = in.readInt();
		BattleUi.myName = in.readUTF();
	}

	/**
	 * 将游戏全局状态数据写入输出流
	 * 
	 * @param ds
	 *            输出流
	 * @throws IOException
	 */
	private static void writeGameFlags(DataOutputStream ds) throws IOException {
		// Field order must match readGameFlags; the bonus counters are stored in C, B, A order, and
		// stageIndex is cut to a byte.
		ds.writeBoolean(flagA);
		ds.writeBoolean(flagB);
		ds.writeShort(maxPower);
		ds.writeByte(stageIndex);

		ds.writeInt(bonusCounterC);
		ds.writeInt(bonusCounterB);
		ds.writeInt(bonusCounterA);

		for (int index = 0; index < BattleScreen.menuCounts.length; index++) {
			ds.writeInt(BattleScreen.menuCounts[index]);
		}
		ds.writeInt(pendingCount);
	}

	/**
	 * messages must exist before writeSaveData or grantPurchaseRewards read messages.counts; the
	 * constructor calls this method last.
	 */
	private void initMessages() {
		messages = new DJMessageAdapter();
		GameLoop.messages.init();
	}

	/** 从e数据文件读取物品偏移表 */
	private static void loadItemTable() {
		// /e starts with a short count followed by that many shorts, which are sign-extended into
		// vars. Each call replaces vars entirely, discarding any script values held so far.
		try {
			DataInputStream ds;
			int itemListSize;
			ds = new DataInputStream(MIDPHelper.b(dataItemPath.getClass(), dataItemPath));
			itemListSize = ds.readShort();
			vars = new int[itemListSize];
			for (int i = 0; i < itemListSize; i++) {
				vars[i] = ds.readShort();
			}
			ds.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * drawError
	 */
	private void drawError() {
		// Covers the 360-pixel square, shows the message with an exit label at the bottom right,
		// flushes the screen and blocks until any key is pressed.
		canvas.drawRect(graphics, 0, 0, 360, 360, 0, true);
		canvas.drawStringColor(graphics, "请使用真机运行游戏", BattleUi.CENTER_X, BattleUi.CENTER_Y, GameScreen.anchorMiddle, 16777215);
		canvas.drawStringColor(graphics, "退出", 350, 350, GameScreen.anchorBottomRight, 16777215);
		canvas.flush();
		waitForKey();
	}

//------------------------------------------------------------------------------------------------
	/**
	 * 限制帧率
	 */
	public static void limitFrameRate() {
		try {
			// Aims for frames about 60 ms apart. If 20 ms have passed since lastFrameTime, it
			// sleeps 40. The value goes through GameUtils.clampRange with bounds 0 and 80 before
			// Thread.sleep.
			Thread.sleep(GameUtils.clampRange((int) (60L - (System.currentTimeMillis() - lastFrameTime)), 0, 80));
			lastFrameTime = System.currentTimeMillis();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 等待用户按任意键
	 */
	public static void waitForKey() {
		GameScreen.releaseKeys();
		GameScreen.updateKeys();
		// There is no timeout: the thread stays here until a key is pressed.
		while (!GameScreen.isAnyKeyPressed()) {
			GameScreen.updateKeys();
			Thread.yield();
			GameScreen.releaseKeys();
			spinWait(80L);
		}
	}

	/**
	 * 显示开机画面
	 */
	public static void showSplash() {
		// If run has not fetched graphics yet, repaint is requested before getGraphics is called.
		if (graphics == null) {
			canvas.repaint();
			graphics = canvas.getGraphics();
		}
		final javax.microedition.lcdui.Image img = GameUtils.loadImage("/u_x6.png");
		final javax.microedition.lcdui.Image img2 = GameUtils.loadImage("/u_x6_2011.png");
		graphics.setColor(0);// 清屏
		graphics.fillRect(0, 0, 360, 360);
		// Anchor 3 is Graphics.HCENTER | VCENTER. Both images are centred at x 180, and the second
		// is centred at y 359 minus its height, which keeps it clear of the bottom edge.
		graphics.drawImage(img, 180, 180, 3);
		graphics.drawImage(img2, 180, 360 - img2.getHeight() - 1, 3);
		canvas.flush();
		// The splash stays up for at most 1.5 seconds, or until the player presses a key.
		waitForKeyOrTimeout(1500L);
	}

	/**
	 * 显示文字选择来开启或关闭音乐效果
	 */
	public static void showMusicPrompt() {
		// Redraws the prompt until the player answers: confirm turns sound on at volume 50, and
		// cancel sets volume 0 and turns sound off. There is no timeout.
		boolean stop = false;
		while (!stop) {
			GameScreen.updateKeys();
			if (GameScreen.isActionTriggered()) {
				GameUtils.soundOn = true;
				GameUtils.soundVolume = 50;
				stop = true;
			} else if (GameScreen.isCancelPressed()) {
				GameUtils.soundVolume = 0;
				GameUtils.soundOn = false;
				stop = true;
			}
			GameScreen.releaseKeys();
			canvas.drawRect(graphics, 0, 0, 360, 360, 0, true);
			canvas.drawStringColor(graphics, "是否开启音乐？", BattleUi.CENTER_X, 170, GameScreen.anchorTopCenter, 16777215);
			canvas.drawStringColor(graphics, "是", 10, 350, GameScreen.anchorBottomLeft, 16777215);
			canvas.drawStringColor(graphics, "否", 350, 350, GameScreen.anchorBottomRight, 16777215);
			BattleScreen.flushScreen();
		}
	}

//------------------------------------------------------------------------------------------------
	/**
	 * 进入关卡
	 */
	public static void startLevel() {
		// Enters the current level with the pending values, for example after readSaveData has
		// filled them. enterLevel stops the current stage, so playScreen must be non-null.
		GameLoop.enterLevel(level, pendingLevelX, pendingLevelY, pendingLevelFlag);
	}

	/**
	 * 进入游戏场景
	 */
	public static void runPlaying() {
		try {
			canvas.setDefaultSoftKeyArea();
			playScreen = new Stage();
			// If building the stage throws, playScreen is the empty stage set just above.
			playScreen = Stage.loadStage(level, 360, 360);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		// Each pending value overrides the stage's own start and is then reset to -1, so a later
		// rebuild of the same level keeps the stage's placement.
		if (playScreen.mainActor != null) {
			// 重新设置主角位置
			if (pendingLevelX != -1) {
				playScreen.mainActor.x = pendingLevelX;
				pendingLevelX = -1;
			}
			if (pendingLevelY != -1) {
				playScreen.mainActor.y = pendingLevelY;
				pendingLevelY = -1;
			}
			if (pendingLevelFlag != -1) {
				playScreen.mainActor.setAction(pendingLevelFlag, true);
				// Action ids 8 and above select kind 2 and lower ids select kind 0. For example, a
				// saved facing of 9 restores flight on load.
				if (pendingLevelFlag >= 8) {
					AnimationSet.globalMode = 2;
				} else {
					AnimationSet.globalMode = 0;
				}
				pendingLevelFlag = -1;
			}
			// Kind 2 (flight) gives the main actor speed 8 and the flying action state; any other kind
			// resets the actor's state.
			if (AnimationSet.globalMode == 2) {
				playScreen.mainActor.speed = 8;
				playScreen.mainActor.actionState = AnimationSet.flyActionState;
			} else {
				playScreen.mainActor.resetAction();
			}
		}
		// 主循环
		try {
			// Blocks until the stage stops running (enterLevel, loadGame and destroy clear its
			// running flag), then control returns to the main loop.
			playScreen.run();
		} catch (Exception e) {
			GameUtils.logError("runPlaying ", e);
			e.printStackTrace();
			waitForKey();
		}
	}

	/**
	 * 从数据文件中加载相关数据到内存中
	 */
	private void loadDataFiles() {
		// Called once from run. monsterOffsets must be loaded before loadMonsters runs, because it
		// skips unselected monsters by offset differences.
		ItemTable.loadTable(dataArmBinPath, 0);
		ItemTable.loadTable(dataItemBinPath, 1);
		ItemTable.loadTable(dataSkillBinPath, 2);
		monsterOffsets = readIntArrayResource(dataMonsterImagePath); // MonsterData.png中记录了MonsterData.bin内各怪物数据的偏移量
	}

	/** 取队伍成员数据 */
	private static Hero[] loadMates() {
		// The count from the file is used only when mates is null; otherwise the existing array
		// and its Hero objects are refilled in place. On an IOException the loop stops and the
		// array is returned as far as it was filled.
		DataInputStream ds = new DataInputStream(MIDPHelper.b(dataMateBinPath.getClass(), dataMateBinPath));
		try {
			short count = ds.readShort();
			if (mates == null) {
				mates = new Hero[count];
			}
			for (int index = 0; index < mates.length; index++) {
				if (mates[index] == null) {
					mates[index] = new Hero();
				}
				mates[index].readState(ds);
				// A member whose id is 0 is marked inRoster.
				if (mates[index].id == 0) {
					mates[index].inRoster = true;
				}
			}
			ds.close();
		} catch (IOException ex) {
		}
		return mates;
	}

	/**
	 * 取主角属性
	 * 
	 * @return
	 */
	private static Inventory newPlayerState() {
		// Sets the playerState field as well as returning it, so callers that assign the result
		// store the same object twice.
		playerState = new Inventory();
		playerState.loadInitialData();
		return playerState;
	}

	/**
	 * 初始化所有数据到默认值
	 */
	public static void resetGame() {
		// Restores every new-game default: the /e variables, the skill table, a fresh Inventory
		// and roster, then counters and flags. Finally it reloads the flags record, so stored
		// unlocks survive starting a new game.
		loadItemTable();
		AnimationSet.globalMode = 0;
		level = 0;
		stateText = "";
		snapshotSkills();
		playerState = newPlayerState();
		loadMates();
		// The first four roster entries become the party. mates must hold at least four entries,
		// or arraycopy throws.
		playerState.partyMembers = new Hero[4];
		System.arraycopy(GameLoop.mates, 0, playerState.partyMembers, 0, playerState.partyMembers.length);

		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
		purchaseCountA = 0;
		purchaseCountB = 0;
		purchaseCountC = 0;
		resetCounters();
		resetTutorialFlags();
		// -1 marks every equipment entry free, so countEquippedItems returns 0.
		GameUtils.fillShorts(equippedItems, (short) -1);
		for (int i = 0; i < playerState.partyMembers.length; i++) {
			Hero hero = playerState.partyMembers[i];
			hero.restoreStats();
			hero.resetForBattle();
			hero.ready = true;
		}

		for (int i = 0; i < visitedFlags.length; i++) {
			visitedFlags[i] = false;
		}
		for (int i = 0; i < clearedFlags.length; i++) {
			clearedFlags[i] = false;
		}
		for (int i = 0; i < seenFlags.length; i++) {
			seenFlags[i] = false;
		}
		battlesFled = 0;
		reviveCount = 0;
		battleCount = 0;
		battlesWon = 0;
		statFlag = false;
		pendingCount = 0;
		playCount = 0;
		guideFinished = false;

		try {
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(GameLoop.saveName, true);
			loadSlot(SAVE_STATE_SLOT, rms);
			rms.closeRecordStore();
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * 按付费次数记录与上次记录之差发放奖励，并更新记录
	 */
	private static void grantPurchaseRewards() {

		// Ids 1 and 3 pay only when the first purchase appears. Ids 2, 4, 6, 7 and 8 pay for each
		// purchase not yet recorded. For example, counts[2] = 3 with purchaseCounts[2] = 1 adds 2
		// × 2000 = 4000 gold.
		if (messages.counts[1] > 0 && purchaseCounts[1] == 0) {
			playerState.setGold(playerState.getGold() + 2000);
		}
		if (messages.counts[2] > purchaseCounts[2]) {
			int count = messages.counts[2] - purchaseCounts[2];
			playerState.setGold(count * 2000 + playerState.getGold());
		}
		if (messages.counts[3] > 0 && purchaseCounts[3] == 0) {
			playerState.setGold(playerState.getGold() + 2000);
		}
		if (messages.counts[4] > purchaseCounts[4]) {
			int count = messages.counts[4] - purchaseCounts[4];
			playerState.setGold(playerState.getGold() + count * 2000);
			playerState.addBagItem(BAG_ITEM_ID, count * 3);
		}
		if (messages.counts[5] > 0 && purchaseCounts[5] == 0) {

		}
		if (messages.counts[6] > purchaseCounts[6]) {
			int count = messages.counts[6] - purchaseCounts[6];
			playerState.addGold(count * 1000);
		}
		if (messages.counts[7] > purchaseCounts[7]) {
			int count = messages.counts[7] - purchaseCounts[7];
			playerState.addCash(count * 600);
			playerState.addGold(count * 2000);
			playerState.addBagItem(BAG_ITEM_ID, count * 3);
		}
		if (messages.counts[8] > purchaseCounts[8]) {
			int count = messages.counts[8] - purchaseCounts[8];
			for (int i = 0; i < GameLoop.bonusItemIds.length; i++) {
				playerState.addStockItem(GameLoop.bonusItemIds[i], count);
			}
			playerState.addGold(count * 1000);
		}
		// Copying the counts makes the next call see no difference. run calls this method on every
		// MODE_PLAY pass, before runPlaying. purchaseCounts must be at least as long as
		// messages.counts.
		System.arraycopy(messages.counts, 0, purchaseCounts, 0, messages.counts.length);
	}

	/** 选择存档并读取 */
	public static boolean loadGame() {
		boolean done = false;
		try {
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(GameLoop.saveName, true);
			// On first use the store gets three one-byte slot placeholders, then the flags record;
			// otherwise the stored flags are reloaded before the chooser is shown.
			if (rms.getNumRecords() <= 0) {
				for (int index = 0; index < GameLoop.SAVE_SLOT_COUNT; index++) {
					rms.addRecord(new byte[] { (byte) 0 }, 0, 1);
				}
				byte data[] = buildSaveBytes(SAVE_STATE_SLOT);
				rms.addRecord(data, 0, data.length);
			} else {
				loadSlot(SAVE_STATE_SLOT, rms);
			}
			// Returns a zero-based slot, or a negative value when the player cancels; cancelling
			// closes the store and returns false.
			int recordID = BattleScreen.chooseSaveSlot(true, saveSlotIndex, slotEmpty, slotDates,
					slotNames);
			if (recordID <= -1) {
				rms.closeRecordStore();
			} else {
				saveSlotIndex = recordID;
				// Slot index 0..2 maps to record id 1..3.
				recordID++;
				boolean loaded = loadSlot(recordID, rms);
				try {
					// Stops the running stage so that its run method returns control to run's
					// loop. This happens whether or not the load succeeded.
					if (playScreen != null) {
						playScreen.scriptDone = true;
						playScreen.commandsStopped = true;
						playScreen.running = false;
						playScreen.eventIds = null;
					}
				} catch (Exception ex) {
					return loaded;
				}
				done = loaded;
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
			;
		}
		return done;
	}

	/** 重置属性值 */
	private static void resetCounters() {
		// Returns the flower fields to the start of a new game, with flowerPhase at the last index
		// of rewardSteps.
		GameLoop.flowerLevel = 0;
		GameLoop.flowerStage = 0;
		GameLoop.flowerPhase = rewardSteps.length - 1;
		GameLoop.flowerGrowth = 0;
		GameLoop.flowerStartGrowth = 0;
		GameLoop.flowerGrowing = true;
	}

	/** 取当前装备的装备数量 */
	public static int countEquippedItems() {
		int number = 0;
		for (int i = 0; i < GameLoop.equippedItems.length; i++) {
			// Counts only the leading entries that are not negative. For example, {4, 7, -1, 9, …}
			// gives 2, because counting stops at the first -1.
			if (GameLoop.equippedItems[i] >= 0) {
				number++;
			} else {
				break;
			}
		}
		return number;
	}

	/** 重置状态标记 */
	private static void resetTutorialFlags() {
		GameLoop.inlayTutorialDone = false;
		GameLoop.lotteryTutorialDone = false;
		GameLoop.upgradeTutorialDone = false;
		GameLoop.fourthTutorialDone = false;
	}

	/** 用初始内容重建技能表 */
	public static void snapshotSkills() {
		// Each inner list gets a fresh array copied from skillTemplate, so later edits to
		// skillTable never change the template. skillTable must have the template's 4 × 8 shape.
		for (int index = 0; index < skillTemplate.length; index++) {
			for (int skillIndex = 0; skillIndex < skillTemplate[index].length; skillIndex++) {
				skillTable[index][skillIndex] = new short[skillTemplate[index][skillIndex].length];
				System.arraycopy(skillTemplate[index][skillIndex], 0, skillTable[index][skillIndex], 0,
						skillTemplate[index][skillIndex].length);
			}
		}
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * 取GameLoop实例对象
	 * 
	 * @return
	 */
	public static GameLoop getInstance() {
		// The first call runs the constructor's setup of the canvas, font, /e variables and
		// messages.
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	/**
	 * 书写指定类型的游戏当前数据到存档中
	 * 
	 * @param action
	 *            动作类型
	 * @param recordID
	 *            对应存档槽号，为-1时不写入
	 */
	public static void writeSaveSlot(byte action, int recordID) {
		try {
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(GameLoop.saveName, true);
			// Same first-use layout as loadGame: three slot placeholders, then the global flags
			// record.
			if (rms.getNumRecords() <= 0) {
				for (int index = 0; index < GameLoop.SAVE_SLOT_COUNT; index++) {
					rms.addRecord(new byte[] { (byte) 0 }, 0, 1);
				}
				byte[] data = buildSaveBytes(SAVE_STATE_SLOT);
				rms.addRecord(data, 0, data.length);
			}

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bas);
			int id = recordID;
			switch (action) {
			// Slot index recordID (0..2) is written to record recordID + 1. The record holds the
			// date and name first, then the writeSaveData fields, and the slot arrays are updated
			// to match.
			case ACTION_SAVE:
				if (recordID != -1) {
					saveSlotIndex = recordID;
					slotEmpty[recordID] = false;
					slotDates[recordID] = GameUtils.currentTimeText();
					slotNames[recordID] = playScreen.name;
					out.writeUTF(slotDates[recordID]);
					out.writeUTF(slotNames[recordID]);
					id++;
					writeSaveData(out);
				}
				break;
			// The flags always go to record 4, whatever recordID was passed in.
			case ACTION_FLAGS:
				writeGameFlags(out);
				id = SAVE_STATE_SLOT;
				break;
			default:
				break;
			}
			// When id is still -1, as with ACTION_SAVE and a recordID of -1, no record is written.
			if (id != -1) {
				out.flush();
				byte[] data = bas.toByteArray();
				rms.setRecord(id, data, 0, data.length);
				rms.closeRecordStore();
			}
			out.close();
			bas.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 切换关卡并设置主角位置
	 */
	public static void enterLevel(int newLevel, int newX, int newY, int newFlag) {
		// Stops the current stage's loop so that runPlaying returns, and run's next pass then
		// follows the new mode. Level 0 with all three values at -1 means return to the cover
		// screen. For example, enterLevel(3, 40, 60, 2) switches to MODE_PLAY, and runPlaying
		// places the actor at (40, 60) with action 2.
		playScreen.scriptDone = true;
		playScreen.commandsStopped = true;
		playScreen.running = false;
		GameLoop.level = newLevel;
		GameLoop.pendingLevelX = newX;
		GameLoop.pendingLevelY = newY;
		GameLoop.pendingLevelFlag = newFlag;
		if (newLevel == 0 && newX == -1 && newY == -1 && newFlag == -1) {
			GameLoop.setMode(MODE_COVER);
		} else {
			GameLoop.setMode(MODE_PLAY);
		}
	}

	/**
	 * 从输入流中读取游戏全局状态数据
	 * 
	 * @param ds
	 *            DataInputStream
	 */
	private static void readGameFlags(DataInputStream ds) {
		try {
			// Reads in the same order as writeGameFlags. stageIndex comes back as a signed byte.
			GameLoop.flagA = ds.readBoolean();
			GameLoop.flagB = ds.readBoolean();
			GameLoop.maxPower = ds.readShort();
			GameLoop.stageIndex = ds.readByte();

			GameLoop.bonusCounterC = ds.readInt();
			GameLoop.bonusCounterB = ds.readInt();
			GameLoop.bonusCounterA = ds.readInt();

			// Reads one int for each current entry of BattleScreen.menuCounts, so that array's
			// length must match the length used when the record was written.
			for (int index = 0; index < BattleScreen.menuCounts.length; index++) {
				BattleScreen.menuCounts[index] = ds.readInt();
			}
			GameLoop.pendingCount = ds.readInt();
		} catch (Exception ex) {
			// On a short or corrupt record, fields read before the failure keep their new values,
			// and only bonusCounterC is reset.
			GameLoop.bonusCounterC = 0;
		}
	}

	/**
	 * 将属性值写入输出流
	 * 
	 * @param ds
	 *            输出流
	 * @throws IOException
	 */
	private static void writeCounters(DataOutputStream ds) throws IOException {
		// Five ints followed by one boolean, read back in the same order by readCounters.
		ds.writeInt(GameLoop.flowerLevel);
		ds.writeInt(GameLoop.flowerStage);
		ds.writeInt(GameLoop.flowerPhase);
		ds.writeInt(GameLoop.flowerGrowth);
		ds.writeInt(GameLoop.flowerStartGrowth);
		ds.writeBoolean(GameLoop.flowerGrowing);
	}

	/**
	 * 从MonsterData.bin读取指定的怪物数据
	 * 
	 * @param selectedIds
	 *            要读取的怪物ID列表
	 * @return 怪物数组，未选中的为null
	 */
	public static CharacterUnit[] loadMonsters(short selectedIds[]) {
		DataInputStream ds;
		// Stays empty if opening the file or reading its count fails with an IOException.
		CharacterUnit[] monsters = new CharacterUnit[0];
		try {
			ds = new DataInputStream(MIDPHelper.b(dataMonsterBinPath.getClass(), dataMonsterBinPath));
			short count = ds.readShort();
			monsters = new CharacterUnit[count];
			for (int index = 0; index < count; index++) {
				// Selected monsters are parsed with readState. Others are skipped by the byte gap
				// to the next offset; for example, offsets 0, 120, 300 mean monster 0 is skipped
				// by 120 bytes. The last monster has no next offset, so no skip follows it, and
				// nothing is read after it anyway.
				if (GameUtils.containsShort((short) index, selectedIds)) {
					if (monsters[index] == null) {
						monsters[index] = new CharacterUnit();
						monsters[index].readState(ds);
					}
				} else {
					// 未包含，跳过该怪物数据
					monsters[index] = null;
					if (index < monsterOffsets.length - 1) {
						ds.skipBytes(monsterOffsets[index + 1] - monsterOffsets[index]);
					}
				}
			}
			ds.close();
		} catch (IOException ex) {
		}
		return monsters;
	}

	/**
	 * 从输入流中读取属性值
	 * 
	 * @param ds
	 *            DataInputStream
	 * @throws IOException
	 */
	private static void readCounters(DataInputStream ds) throws IOException {
		// Must mirror writeCounters exactly: five ints, then the growing flag.
		GameLoop.flowerLevel = ds.readInt();
		GameLoop.flowerStage = ds.readInt();
		GameLoop.flowerPhase = ds.readInt();
		GameLoop.flowerGrowth = ds.readInt();
		GameLoop.flowerStartGrowth = ds.readInt();
		GameLoop.flowerGrowing = ds.readBoolean();
	}

	/**
	 * 将状态标记写入输出流
	 * 
	 * @param ds
	 *            DataOutputStream
	 * @throws IOException
	 */
	private static void writeTutorialFlags(DataOutputStream ds) throws IOException {
		// Order must match readTutorialFlags.
		ds.writeBoolean(GameLoop.inlayTutorialDone);
		ds.writeBoolean(GameLoop.lotteryTutorialDone);
		ds.writeBoolean(GameLoop.upgradeTutorialDone);
		ds.writeBoolean(GameLoop.fourthTutorialDone);
	}

	/**
	 * 应用结束的方法
	 */
	public static void destroy() {
		// Stops the stage loop and clears running. run finishes its current pass, then shuts down
		// the MIDlet and releases the reference to it.
		if (playScreen != null) {
			playScreen.commandsStopped = true;
			playScreen.running = false;
		}
		GameLoop.running = false;
	}

	/**
	 * 从输入流中读取状态标记
	 * 
	 * @param ds
	 *            DataInputStream
	 * @throws IOException
	 */
	private static void readTutorialFlags(DataInputStream ds) throws IOException {
		// Must mirror writeTutorialFlags: four booleans in the same order.
		GameLoop.inlayTutorialDone = ds.readBoolean();
		GameLoop.lotteryTutorialDone = ds.readBoolean();
		GameLoop.upgradeTutorialDone = ds.readBoolean();
		GameLoop.fourthTutorialDone = ds.readBoolean();
	}

	/**
	 * Writes each of the 4 × 8 skill lists as an int length followed by its shorts. readSkillTable
	 * reverses this and reallocates each list to the stored length.
	 */
	public static void writeSkillTable(DataOutputStream ds) throws IOException {
		for (int index = 0; index < skillTable.length; index++) {
			for (int x = 0; x < skillTable[index].length; x++) {
				int size = skillTable[index][x].length;
				ds.writeInt(size);
				for (int j = 0; j < size; j++) {
					ds.writeShort(skillTable[index][x][j]);
				}
			}
		}
	}

	/**
	 * 将物品加入装备记录末尾
	 * 
	 * @param itemId 物品下标，要求 0 <= itemId < ItemTable.equipCount
	 */
	public static void addItem(short itemId) {
		// Ids outside the equipment range are ignored, and so is any id once all six entries are
		// used; a valid id is placed in the first free entry.
		if (itemId >= 0 && itemId < ItemTable.equipCount && countEquippedItems() < GameLoop.equippedItems.length) {
			int freeIndex = countEquippedItems();
			GameLoop.equippedItems[freeIndex] = itemId;
		}
	}

	/**
	 * 从输入流中读取技能表
	 * 
	 * @param in
	 *            DataInputStream
	 * @throws IOException
	 */
	public static void readSkillTable(DataInputStream in) throws IOException {
		// The outer 4 × 8 shape comes from the current skillTable, not from the stream; only the
		// inner lengths are read.
		for (int i = 0; i < skillTable.length; i++) {
			for (int j = 0; j < skillTable[i].length; j++) {
				int length = in.readInt();
				GameLoop.skillTable[i][j] = new short[length];
				for (int k = 0; k < length; k++) {
					GameLoop.skillTable[i][j][k] = in.readShort();
				}
			}
		}
	}

	/**
	 * 写存档
	 * 
	 * @param action
	 *            动作类型
	 */
	public static int saveSlot(byte action) {
		int slot = 0;
		// ACTION_SAVE asks the player for a slot and returns -1 without writing if the player
		// cancels. ACTION_FLAGS always targets record 4.
		switch (action) {
		case ACTION_SAVE:
			slot = BattleScreen.chooseSaveSlot(false, saveSlotIndex, slotEmpty, slotDates, slotNames);
			if (slot < 0) {
				return -1;
			}
			BattleScreen.showMessage("#1游戏#0保存成功");
			break;
		case ACTION_FLAGS:
			slot = SAVE_STATE_SLOT;
			break;
		}
		writeSaveSlot(action, slot);
		return slot;
	}

	/**
	 * 等待一段时间
	 * 
	 * @param timeout
	 *            毫秒
	 */
	public static void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	static {
		// Runs when the class loads. It marks all three slots empty, then reads the date and name
		// prefix of every slot record longer than one byte. One-byte placeholders keep the
		// no-record label, and any failure leaves the defaults in place.
		try {
			// 根据存档记录判断各存档是否存在
			for (int index = 0; index < GameLoop.SAVE_SLOT_COUNT; index++) {
				slotEmpty[index] = true;
				slotTitles[index] = "";
				slotDates[index] = "";
				slotNames[index] = "无记录";
			}
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(GameLoop.saveName, true);
			if (rms.getNumRecords() > 1) {
				if (rms.getNumRecords() > 1) {
					for (int index = 0; index < GameLoop.SAVE_SLOT_COUNT; index++) {
						if (rms.getRecord(index + 1).length > 1) {
							ByteArrayInputStream bas = new ByteArrayInputStream(rms.getRecord(index + 1));
							DataInputStream in = new DataInputStream(bas);
							GameLoop.slotDates[index] = in.readUTF();
							GameLoop.slotNames[index] = in.readUTF();
							GameLoop.slotEmpty[index] = false;
							in.close();
							bas.close();
						}
					}
				}
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * The canvas and its font come first, then /e fills vars, then messages is created; run and
	 * the save code rely on all of these already being set.
	 */
	private GameLoop() {
		canvas = new GameScreen();
		canvas.loadFont(0);
		graphics = canvas.getGraphics();
		GameUtils.noop();
		loadItemTable();
		canvas.measureFont(GameScreen.defaultFont);
		initMessages();
	}

	/**
	 * 游戏主循环。<br>
	 * 该线程启动后，会不断循环进行画面更新处理。
	 */
	@Override
	public void run() {
		// Startup order: splash screen and sound prompt, cover mode, data files and menu tables,
		// then the flags record.
		graphics = canvas.getGraphics();
		showSplash();
		showMusicPrompt();
		GameLoop.setMode(GameLoop.MODE_COVER); // 进入封面菜单
		loadDataFiles();
		BattleScreen.initMenuTables();
		// The settings and unlocks kept in the flags record hold from the start (the cover menu's settings).
		try {
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(GameLoop.saveName, true);
			loadSlot(SAVE_STATE_SLOT, rms);
			rms.closeRecordStore();
		} catch (Exception ex) {
		}
		while (running) {
			// Each pass lasts at least 80 ms. runPlaying blocks for a whole stage, so in play mode
			// a single pass spans the stage's lifetime.
			long frameEnd = System.currentTimeMillis() + 80L;
			switch (GameLoop.mode) {
			case MODE_PLAY:
				// Pending purchase rewards are paid before the stage is built, so they apply to
				// the playerState used in that stage.
				GameLoop.grantPurchaseRewards();
				runPlaying();
				break;
			case MODE_COVER:
				BattleScreen.runCoverMenu(GameLoop.graphics);
				break;
			}
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
			frameCounter++;
		}
		// Reached only after destroy has cleared running; the MIDlet is shut down and its static
		// reference dropped.
		GameMIDlet.midlet.shutdown(true);
		GameMIDlet.midlet = null;
	}

}
