/*
 * Runs one turn-based battle from start to finish. startBattle loads the player party and an enemy
 * formation, and when BattleUi.inBattle is set it copies party stats onto the enemies. It then
 * builds the shared units array, loads sprites and calls prepareBattle, runBattleLoop and
 * finishBattle in that order. The loop calls advanceTurn on each side in turn until battleResult
 * becomes nonzero; checkBattleEnd, called from finishTurn, sets that result from live counts and
 * flee flags. updateTurnOrder fills a ten-slot timeline that predicts which side acts next from
 * each side's turnEnd and step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import java.util.Hashtable;

public class BattleManager {
    // ---- shared state flags ----
    public static boolean inBattle = false;
    /**
     * Written only by startBattle, and only when the formation id it receives is not negative.
     */
    public static int lastFormationId = -1;

    /**
     * The three active slots are static and filled through the setters below. This class only
     * stores them and hands them back through the getters.
     */
    private static Hero activeHero = null;
    private static CharacterUnit activeEnemy = null;
    private static Combatant activeUnit = null;

    public static BattleManager instance;
    /**
     * Read only when FLAG_BIT_128 is set. Once playerSide.turns reaches this value, the battle
     * ends as a win.
     */
    public static int turnLimit;
    /**
     * Holds one of the RESULT_* values. While it is 0 the battle loop keeps running. prepareBattle
     * resets it at the start of each battle.
     */
    public static int battleResult = 0;
    /**
     * Bits tested in this class: 2 turns on fast mode for the player's advanceTurn, FLAG_BIT_4
     * blocks the enemy's pre-fight flee, FLAG_BIT_128 turns on the turn-limit win, and FLAG_BIT_64
     * or FLAG_BIT_1024 make finishBattle call refreshAll.
     */
    public static int battleFlags;

    // ---- asset identifiers ----
    public static final String ARROW_ASSET = "a_jiantou";
    public static final String EFFECT_ASSET = "f_effect";
    public static final String SELECT_ASSET = "a_xuanze";
    public static final String FRAME_ASSET = "f_kuang";

    // ---- battle result / side constants ----
    public static final int SIDE_PLAYER = 1;
    public static final int SIDE_ENEMY = 2;
    public static final int RESULT_WIN = 1;
    public static final int RESULT_LOSE = 2;
    public static final int RESULT_PLAYER_FLED = 3;
    public static final int RESULT_ENEMY_FLED = 4;
    public static final int RESULT_NONE = 0;

    public static final int MAX_ROUNDS = 9;
    public static final int FORMATION_COLUMNS = 3;
    public static final int FORMATION_ROWS = 3;
    public static final int INITIAL_STATE = 1;
    public static final int ATTACK_STATE = 2;
    public static final int TIMELINE_LENGTH = 10;
    public static final int HP_BAR_LENGTH = 10;
    public static final int GRID_SIZE = 10;
    public static final int PORTRAIT_WIDTH = 21;
    public static final int PORTRAIT_HEIGHT = 21;

    // ---- flag bit masks ----
    public static final int FLAG_BIT_4 = 1 << 2;
    public static final int FLAG_BIT_8 = 1 << 3;
    public static final int FLAG_BIT_16 = 1 << 4;
    public static final int FLAG_BIT_32 = 1 << 5;
    public static final int FLAG_BIT_64 = 1 << 6;
    public static final int FLAG_BIT_128 = 1 << 7;
    public static final int FLAG_BIT_256 = 1 << 8;
    public static final int FLAG_BIT_512 = 1 << 9;
    public static final int FLAG_BIT_1024 = 1 << 10;
    public static final int MAX_ORDER_SLOTS = 10;

    // ---- positions ----
    public static final int[][] PLAYER_POSITIONS = new int[][]{
            {295, 190},
            {259, 219},
            {302, 266}
    };
    public static final int[][] ENEMY_POSITIONS = new int[][]{
            {57, 136},
            {82, 172},
            {57, 201},
            {82, 248},
            {57, 280}
    };
    private static final int DEFAULT_MODE = 0;
    private static final int SPECIAL_STEP = 5;

    /**
     * Taken from GameLoop.graphics once, at construction. Some calls below read GameLoop.graphics
     * directly instead.
     */
    private Graphics canvas = GameLoop.graphics;

    /**
     * Records the enemy's turnStart when updateTurnOrder lines up the two sides. While it is
     * nonzero, that first alignment is not done again.
     */
    public long timeShift = 0;
    /**
     * timeline[i] is true when the player side acts in the i-th upcoming slot. updateTurnOrder
     * fills all ten entries.
     */
    public boolean[] timeline = new boolean[10];
    public boolean firstTurn = true;
    /**
     * Set true by startBattle when any loaded monster has isBoss.
     */
    public boolean hasBoss = false;

    /**
     * Player units come first, then enemy units, as buildUnitList adds them. drawBattle later
     * re-sorts this same array by screen y.
     */
    public Combatant[] units;
    public Battle playerSide;
    public Battle enemySide;

    /**
     * Set by setBanner. prepareBattle only forces an extra frame when bannerText is non-null and
     * not empty.
     */
    int bannerX;
    int bannerY;
    String bannerText = "";
    String bannerTitle = "";

    /**
     * Each new instance replaces the static instance. updateTurnOrder and prepareBattle work
     * through instance, so the most recently constructed object is the one whose sides they
     * change.
     */
    public BattleManager() {
        instance = this;
    }

    public static void setActiveEnemy(CharacterUnit enemy) {
        activeEnemy = enemy;
    }

    /**
     * Clears poison, stun, blind and effects on each player-side unit before handling the result.
     * A win calls settleBattle through a cast, so playerSide must be an Inventory when the result
     * is RESULT_WIN. Afterwards units, playerSide and enemySide are null, so drawBattle and
     * refreshUnits must not run again before the next startBattle.
     */
    private void finishBattle(int result) {
        GameLoop.battleCount++;
        Combatant.ultimateUsed = false;
        for (int i = 0; i < playerSide.units.length; i++) {
            Combatant unit = playerSide.units[i];
            unit.clearAllEffects();
            unit.restoreStats();
            unit.poisonDamage = 0;
            unit.poisonRounds = 0;
            unit.stunRounds = 0;
            unit.blindTurns = 0;
        }
        BattleScreen.runFrames(6);
        switch (result) {
            case RESULT_WIN:
                ((Inventory) playerSide).settleBattle();
                GameLoop.battlesWon++;
                break;
            case RESULT_LOSE:
                BattleScreen.showDialog(canvas, "我方战败", 10, 3);
                break;
            case RESULT_PLAYER_FLED:
                GameLoop.battlesFled++;
                BattleScreen.showDialog(canvas, "我方逃跑", 10, 3);
                break;
            case RESULT_ENEMY_FLED:
                BattleScreen.showDialog(canvas, "敌人逃跑", 10, 3);
                break;
        }

        // With neither flag set and a result other than a loss, each party member that is not
        // ready is reset and kept alive with exactly 1 hp and 1 mp.
        if ((battleFlags & FLAG_BIT_64) != 0 || (battleFlags & FLAG_BIT_1024) != 0) {
            playerSide.refreshAll();
        } else if (result != RESULT_LOSE) {
            for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
                if (!GameLoop.playerState.partyMembers[i].ready) {
                    GameLoop.playerState.partyMembers[i].resetForRound();

                    GameLoop.playerState.partyMembers[i].hp = 1;
                    GameLoop.playerState.partyMembers[i].mp = 1;
                }
            }
        }
        GameUtils.clearArray(units);
        units = null;

        playerSide.releaseUnits();
        enemySide.releaseUnits();
        playerSide = null;
        enemySide = null;
        BattleScreen.releasePanels();
        // The battle state is reset only outside BattleUi mode.
        if (!BattleUi.inBattle) {
            BattleScreen.resetBattleState();
        }
        GameUtils.playSound(2, true);
    }

    public static void setActiveHero(Hero hero) {
        activeHero = hero;
    }

    /**
     * Any unit that is not a Hero is cast to CharacterUnit, so another Combatant subclass throws
     * ClassCastException here.
     */
    public static void setActiveCombatant(Combatant unit) {
        if (unit instanceof Hero) setActiveHero((Hero) unit);
        else setActiveEnemy((CharacterUnit) unit);
    }

    public static void setActiveUnit(Combatant unit) {
        activeUnit = unit;
    }

    public static Hero getActiveHero() {
        return activeHero;
    }

    public static CharacterUnit getActiveEnemy() {
        return activeEnemy;
    }

    public static Combatant getActiveUnit() {
        return activeUnit;
    }

    /**
     * Body images are cached within one call under path plus faction, so units sharing both share
     * one SpriteImage. For example, path "/f_boss09" with faction 2 gives the key "/f_boss092". If
     * loading throws, the stack trace prints and no image is assigned, but the width and height
     * are still read. The six effect sprites and the marker and panel sprites are fresh copies of
     * three shared sets.
     */
    private void loadUnitImages() {

        Hashtable imageLookup = new Hashtable();
        AnimationSet effectSprites = new AnimationSet(EFFECT_ASSET, 0, true);
        AnimationSet markerSprites = new AnimationSet(ARROW_ASSET, 0, true);
        AnimationSet frameSprites = new AnimationSet(FRAME_ASSET, 0, true);

        for (int i = 0; i < units.length; i++) {
            Combatant unit = units[i];
            unit.bodySprite = new AnimationSet();
            String cacheKey = new StringBuffer().append(unit.path).append(unit.faction).toString();

            if (imageLookup.containsKey(cacheKey)) {
                unit.bodySprite.image = (SpriteImage) imageLookup.get(cacheKey);
            } else {
                try {
                    unit.bodySprite.image = new SpriteImage(unit.path, unit.faction, true);
                    imageLookup.put(cacheKey, unit.bodySprite.image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            unit.castSprite = effectSprites.copy();
            unit.skillSprite = effectSprites.copy();
            unit.hitSprite = effectSprites.copy();
            unit.poisonSprite = effectSprites.copy();
            unit.stunSprite = effectSprites.copy();
            unit.blindSprite = effectSprites.copy();
            unit.markerSprite = markerSprites.copy();
            unit.panelSprite = frameSprites.copy();
            unit.bodyWidth = (short) unit.bodySprite.getWidth();
            unit.bodyHeight = (short) unit.bodySprite.getHeight();
        }
    }

    /**
     * Example: with an enemy average level of 5 and a player average of 20, 5 + 10 < 20 holds, so
     * the enemy flees when GameUtils.randomBelow(99) returns less than 20 - 5 - 10 = 5.
     */
    private void runBattleLoop() {

        // a far weaker enemy side may flee before the fight starts
        if (enemySide.averageLevel + 10 < playerSide.averageLevel && (battleFlags & FLAG_BIT_4) == 0 && GameUtils.randomBelow(99) < playerSide.averageLevel - enemySide.averageLevel - 10) {
            battleResult = RESULT_ENEMY_FLED;
        } else {

            // Bit 2 has no named constant. It is passed only to the player's advanceTurn; the
            // enemy always gets true.
            boolean fastMode = (battleFlags & 2) != 0;
            boolean running = true;
            while (running) {
                playerSide.advanceTurn(enemySide, fastMode);
                // The turn limit is checked after the player's turn. Reaching it means the enemy
                // does not act that round.
                if ((battleFlags & FLAG_BIT_128) != 0 && playerSide.turns >= turnLimit) {
                    battleResult = RESULT_WIN;
                } else {
                    // The enemy acts only if the player's turn left the battle undecided.
                    if (battleResult == 0) {
                        enemySide.advanceTurn(playerSide, true);
                    }
                }
                // A frame is drawn and throttled only while the battle goes on. Once a result is
                // set, the loop exits after the optional closing panel.
                if (battleResult == 0) {
                    BattleScreen.drawMainFrame(canvas);
                    GameScreen.instance.flush();
                    GameLoop.limitFrameRate();
                } else {

                    if (BattleUi.inBattle) {
                        Combatant[] sideUnits;
                        String msg;
                        // For a loss or either flee the panel shows an enemy unit; for a win it
                        // shows a player unit.
                        if (battleResult != RESULT_WIN) {
                            sideUnits = enemySide.units;
                            msg = "练一百年再来挑战吧";
                        } else {
                            sideUnits = playerSide.units;
                            msg = "你的功力差得远了";
                        }
                        // Picks the lowest id on the side shown with the message. The array must
                        // not be empty, or sideUnits[0] throws.
                        Combatant topUnit = sideUnits[0];
                        for (int j = 0; j < sideUnits.length; j++) {
                            if (sideUnits[j].id < topUnit.id) {
                                topUnit = sideUnits[j];
                            }
                        }
                        BattleScreen.slideInPanel(GameLoop.graphics, topUnit, msg);
                    }
                    running = false;
                }
            }
        }
    }

    /**
     * The order of checks sets priority. If both sides are wiped out, the result is a loss, and a
     * flee counts only while both sides still have active units. When no condition matches,
     * battleResult is left unchanged.
     */
    private void checkBattleEnd() {

        if (playerSide.countActive() == 0) {
            battleResult = RESULT_LOSE;
        } else if (enemySide.countActive() == 0) {
            battleResult = RESULT_WIN;
        } else if (playerSide.fled) {
            battleResult = RESULT_PLAYER_FLED;
        } else if (enemySide.fled) {
            battleResult = RESULT_ENEMY_FLED;
        }
    }

    private void buildUnitList() {
        // Takes only the first liveCount units of each side, players first. Player units are made
        // visible, and animSteps -1 keeps damage numbers off them.
        units = new Combatant[playerSide.liveCount + enemySide.liveCount];
        int idx = 0;
        for (int i = 0; i < playerSide.liveCount; i++) {
            playerSide.units[i].hidden = false;
            units[idx] = playerSide.units[i];
            playerSide.units[i].animSteps = -1;
            idx++;
        }

        for (int i = 0; i < enemySide.liveCount; i++) {
            units[idx] = enemySide.units[i];
            idx++;
        }
    }

    /**
     * Blocks until the battle ends and returns battleResult. The drawLoadingFrame calls report
     * progress from 20 to 100 between loading stages.
     */
    public int startBattle(short formationId, int flags, int maxTurns) {
        inBattle = true;
        Combatant.ultimateUsed = false;
        // A negative formationId keeps the previous lastFormationId.
        if (formationId >= 0) lastFormationId = formationId;
        battleFlags = flags;
        turnLimit = maxTurns;
        BattleScreen.initPanels();
        BattleScreen.drawLoadingFrame(20);

        GameLoop.playerState.startTurn();
        BattleScreen.drawLoadingFrame(30);
        // The formation is built from formationId even when it is negative.
        EnemyFormation enemyFormation = new EnemyFormation(formationId);
        enemyFormation.startTurn();
        BattleScreen.drawLoadingFrame(40);
        CharacterUnit[] monsters = GameLoop.loadMonsters(GameUtils.sortedShorts(enemyFormation.unitIds, true));

        for (int i = 0; i < monsters.length; i++) {
            // Null entries from loadMonsters are skipped. The scan stops at the first boss.
            if (monsters[i] != null && monsters[i].isBoss) {
                hasBoss = true;
                break;
            }
        }

        for (int i = 0; i < enemyFormation.unitIds.length; i++) {
            // Values in unitIds index into the array returned by loadMonsters.
            enemyFormation.units[i] = new CharacterUnit(monsters[enemyFormation.unitIds[i]]);
            enemyFormation.units[i].clearAllEffects();
            enemyFormation.units[i].hp = enemyFormation.units[i].maxHp;
            enemyFormation.units[i].slotIndex = i;
            // Slot i copies party member i, so the party must have at least as many members as
            // unitIds. saveStats runs before capStats, and restoreSavedStats after the battle
            // undoes both for the same slots.
            if (BattleUi.inBattle) {
                Combatant base = GameLoop.playerState.partyMembers[i];
                base.saveStats();
                base.capStats();
                copyUnitStats(BattleUi.enemyName, (CharacterUnit) enemyFormation.units[i], GameLoop.playerState.partyMembers[i], BattleUi.iAmUnderdog);
            }
        }

        for (int i = 0; i < enemyFormation.unitIds.length; i++) {
            monsters[i] = null;
        }

        BattleScreen.drawLoadingFrame(50);
        // Both sides must be set before buildUnitList and loadUnitImages, which read them.
        playerSide = GameLoop.playerState;
        enemySide = enemyFormation;
        buildUnitList();
        BattleScreen.drawLoadingFrame(60);
        loadUnitImages();
        BattleScreen.drawLoadingFrame(70);
        GameLoop.playerState.placeUnits(PLAYER_POSITIONS);
        enemyFormation.placeUnits(ENEMY_POSITIONS);
        BattleScreen.drawLoadingFrame(80);

        // Runs after placement, so every unit begins at animation state 0 with restored stats.
        for (int i = 0; i < units.length; i++) {
            units[i].clearAllEffects();
            units[i].setAnimState(0);
            units[i].restoreStats();
        }

        BattleScreen.resetTips();
        BattleScreen.drawLoadingFrame(100);
        GameUtils.playSound(3, true);
        // prepareBattle sets up the turn order and clears the result before the loop reads it.
        // finishBattle then receives the final result.
        prepareBattle();
        runBattleLoop();
        finishBattle(battleResult);

        if (BattleUi.inBattle) {
            for (int i = 0; i < enemyFormation.unitIds.length; i++) {
                GameLoop.playerState.partyMembers[i].restoreSavedStats();
            }
        }
        GameScreen.resetKeys();
        inBattle = false;
        return battleResult;
    }

    public void setBanner(String title, int x, int y, String text) {
        bannerText = text;
        bannerTitle = title;
        bannerX = x;
        bannerY = y;
    }

    /**
     * Copies identity, position and most raw stats from the source. Attack and crit bonus are
     * scaled twice and floored at power * 2. Example: with enemyScore 50 and myScore 100,
     * scalePercent is 50; if the enemy is not stronger, an attack of 200 becomes 80, then 40, and
     * with power 30 the floor lifts it to 60. A maxHp of 400 gives 400 * 5 * 50 / 100 = 1000, with
     * 100 as the minimum.
     */
    public void copyUnitStats(String name, CharacterUnit enemy, Combatant source, boolean challenger) {
        int statPercent;
        int strongerBonus;
        enemy.name = source.name;
        enemy.shortName = source.name;
        enemy.id = source.id;

        // The sprite path depends only on the copied id: 0, 1, or any other value.
        if (enemy.id == 0) enemy.path = "/f_boss09";
        else if (enemy.id == 1) enemy.path = "/f_boss10";
        else enemy.path = "/f_boss11";

        enemy.faction = source.faction;
        if (source.bodySprite != null) enemy.bodySprite = source.bodySprite.copy();
        enemy.power = source.power;
        enemy.level = source.level;
        enemy.tag = source.tag;
        enemy.attackStyle = source.attackStyle;
        enemy.defenseStyle = source.defenseStyle;
        enemy.bodyWidth = source.bodyHeight;
        enemy.bodyHeight = source.bodyHeight;
        enemy.homeX = source.homeX;
        enemy.homeY = source.homeY;

        // Integer percent. A myScore of 0 throws ArithmeticException.
        int scalePercent = BattleUi.enemyScore * 100 / BattleUi.myScore;

        statPercent = BattleUi.enemyStronger ? 80 : 40;
        enemy.rawAttack = source.attack * statPercent / 100;
        enemy.rawAttack = enemy.rawAttack * scalePercent / 100;
        if (enemy.rawAttack < enemy.power * 2) enemy.rawAttack = enemy.power * 2;

        statPercent = BattleUi.enemyStronger ? 80 : 40;
        enemy.rawCritBonus = source.critBonus * statPercent / 100;
        enemy.rawCritBonus = enemy.rawCritBonus * scalePercent / 100;
        if (enemy.rawCritBonus < enemy.power * 2) enemy.rawCritBonus = enemy.power * 2;

        enemy.rawDefense = source.defense;
        enemy.rawDodgeRate = source.dodgeRate;
        enemy.rawCritRate = source.rawCritRate;
        enemy.baseMaxHp = source.maxHp * 5 * scalePercent / 100;
        enemy.baseMaxHp = Math.max(100, enemy.baseMaxHp);
        enemy.baseMaxMp = source.baseMaxMp;
        enemy.baseMaxRage = source.baseMaxRage;
        enemy.rawSpeedRate = source.rawSpeedRate;
        enemy.baseSpeedRate = enemy.rawSpeedRate;
        enemy.rawSpeed = source.rawSpeed;
        enemy.rawDamageReduction = source.rawDamageReduction;
        enemy.defenseDivisor = source.defenseDivisor;
        enemy.rawEvade = source.rawEvade;
        enemy.rawStunChance = source.rawStunChance;
        enemy.rawStunDuration = source.rawStunDuration;
        short sourceStunResist = source.rawStunResist;

        // A stronger enemy gains 75 here, in rawPoisonResist and in rawBlindResist. The sum is cast to
        // short.
        enemy.rawStunResist = (short) ((BattleUi.enemyStronger ? 75 : 0) + sourceStunResist);
        enemy.rawPoisonChance = source.rawPoisonChance;
        enemy.rawPoisonDuration = source.rawPoisonDuration;

        short sourcePoisonResist = source.rawPoisonResist;

        enemy.rawPoisonResist = (short) ((BattleUi.enemyStronger ? 75 : 0) + sourcePoisonResist);

        enemy.rawBlindChance = source.rawBlindChance;
        enemy.rawBlindDuration = source.rawBlindDuration;

        strongerBonus = BattleUi.enemyStronger ? 75 : 0;
        enemy.rawBlindResist = (short) (source.rawBlindResist + strongerBonus);
        // source.id indexes equipTable when the enemy is stronger and equipSlots otherwise. A copy
        // is taken in both cases.
        if (BattleUi.enemyStronger) enemy.skillIds = GameUtils.copyShorts(GameLoop.equipTable[source.id]);
        else enemy.skillIds = GameUtils.copyShorts(GameLoop.equipSlots[source.id]);
        enemy.triggerChances = new short[]{0};
        // Level and the drop arrays are reset after copying, so the mirrored unit starts at level
        // 0 with single-zero drops.
        enemy.level = 0;
        enemy.rewardGold = 0;
        enemy.rewardCash = 0;
        enemy.dropItemIds = new short[]{0};
        enemy.dropItemChances = new short[]{0};
        enemy.dropGearIds = new short[]{0};
        enemy.dropGearChances = new short[]{0};
    }

    /**
     * Advances both sides' phase, then works only while both steps are non-negative. On the first
     * call, with both turnStart values and timeShift at 0 and a smaller enemy step, the enemy
     * window is placed just before the player's turnEnd. Example: with player turnEnd 0 and enemy
     * step 6, enemy turnStart becomes -7 and turnEnd -1.
     */
    public void updateTurnOrder(boolean flushPlayerQueue) {
        if (playerSide != null && enemySide != null) {
            instance.playerSide.nextPhase();
            instance.enemySide.nextPhase();
            if (playerSide.step >= 0 && enemySide.step >= 0) {
                if (instance.playerSide.turnStart == 0L && instance.enemySide.turnStart == 0L && timeShift == 0L && instance.enemySide.step < instance.playerSide.step) {
                    instance.enemySide.turnStart = instance.playerSide.turnEnd - instance.enemySide.step - 1L;
                    instance.enemySide.turnEnd = instance.enemySide.turnStart + instance.enemySide.step;
                    timeShift = instance.enemySide.turnStart;
                }

                // Moves the player's window so that it ends one player step before the enemy's
                // turnStart.
                if (flushPlayerQueue) {
                    instance.playerSide.turnEnd = instance.enemySide.turnStart - instance.playerSide.step;
                    instance.playerSide.turnStart = instance.playerSide.turnEnd - instance.playerSide.step;
                    timeShift = instance.enemySide.turnStart;
                }

                long playerTick = playerSide.turnEnd;
                long enemyTick = enemySide.turnEnd;
                // Simulates ten actions by always moving the side with the earlier tick; a tie
                // goes to the player. Example: player turnEnd 10 with step 10 and enemy turnEnd 9
                // with step 6 give the order enemy, player, enemy, player.
                for (int i = 0; i < 10; i++) {
                    timeline[i] = playerTick <= enemyTick;
                    if (timeline[i]) playerTick += playerSide.step;
                    else enemyTick += enemySide.step;
                }
            }
        }
    }

    /**
     * Clears both turn windows and the result, then builds the order. Each turnEnd is then seeded
     * with its side's step, except that an enemy turnEnd already moved off 0 by the alignment is
     * kept.
     */
    public void prepareBattle() {
        instance.enemySide.turnStart = 0L;
        instance.playerSide.turnStart = 0L;
        instance.playerSide.turnEnd = 0L;
        instance.enemySide.turnEnd = 0L;
        battleResult = 0;

        instance.refreshTurnOrder();
        instance.playerSide.turnEnd = playerSide.step;
        if (instance.enemySide.turnEnd == 0L) {
            instance.enemySide.turnEnd = enemySide.step;
        }

        GameLoop.playScreen.runEvent(13);

        // A non-empty banner resets image set 2 and draws one frame at once.
        if (bannerText != null && bannerText.length() != 0) {
            GameUtils.resetImageSet(2);
            BattleScreen.setPendingMessage(null);
            BattleScreen.drawMainFrame(GameLoop.graphics);
        }
    }

    /**
     * An exchange sort orders units by ascending sprite y, so units lower on screen are drawn
     * later and overlap those above. The sort changes units itself, so touch-area indices follow
     * screen order rather than side order.
     */
    public void drawBattle() {

        int playerIndex = 0;

        for (int i = 0; i < units.length - 1; i++) {
            for (int j = i + 1; j < units.length; j++) {
                if (units[i].bodySprite.y > units[j].bodySprite.y) {
                    Combatant tmp = units[i];
                    units[i] = units[j];
                    units[j] = tmp;
                }
            }
        }

        for (int i = 0; i < units.length; i++) {
            units[i].draw(canvas);
        }

        for (int i = 0; i < units.length; i++) {
            Combatant unit = units[i];
            if (unit.animSteps > 0) {
                for (int h = 0; h < Combatant.hitCount; h++) {
                    String dmgLabel;
                    if (unit.dodgeFlags[h]) {
                        dmgLabel = "闪避";
                    } else {
                        // Gains keep a "+" so drawDamageNumber picks the heal strip.
                        dmgLabel = unit.damageBuffer[h] > 0 ? "+" + unit.damageBuffer[h] : String.valueOf(unit.damageBuffer[h]);
                    }
                    int dmgX = unit.homeX + (h % 2 == 1 ? 40 : 0);
                    // animSteps must stay between 1 and ANIM_STEPS.length. As it counts down, the
                    // index moves forward through ANIM_STEPS. Odd-numbered hits shift 40 px right,
                    // and each hit rises 28 px more, so hit 1 sits at +40 and -28.
                    int dmgY = unit.homeY - Math.abs(unit.bodySprite.getTopOffset()) - 20 - Combatant.ANIM_STEPS[Combatant.ANIM_STEPS.length - unit.animSteps] - h * 28;
                    BattleScreen.drawDamageNumber(canvas, dmgLabel, dmgX, dmgY, !unit.lastHitCritical);
                }
                // Each frame counts down once per unit. When the count reaches 0, the unit's whole
                // damage buffer is zeroed, ready for the next hits.
                unit.animSteps--;
                if (unit.animSteps <= 0) {
                    for (int d = 0; d < unit.damageBuffer.length; d++) {
                        unit.damageBuffer[d] = 0;
                    }
                }
            }
        }

        int enemyIndex = 0;
        // Heroes register in touch group 2 and all other units in group 3. Each group keeps its
        // own index counting from 0.
        for (int i = 0; i < units.length; i++) {
            if (units[i] instanceof Hero) {
                GameScreen.setTouchArea(2, playerIndex, units[i].homeX + units[i].bodySprite.getOffsetX(), units[i].homeY + units[i].bodySprite.getTopOffset(), units[i].bodyWidth, units[i].bodyHeight);
                playerIndex++;
            } else {
                GameScreen.setTouchArea(3, enemyIndex, units[i].homeX + units[i].bodySprite.getOffsetX(), units[i].homeY + units[i].bodySprite.getTopOffset(), units[i].bodyWidth, units[i].bodyHeight);
                enemyIndex++;
            }
        }
    }

    /**
     * Only ready units snap back to their home position. Both the sprite coordinates and
     * setPosition are updated.
     */
    public void refreshUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].ready) {
                units[i].bodySprite.needsRedraw = true;
                units[i].setAnimState(0);
                units[i].bodySprite.x = units[i].homeX;
                units[i].bodySprite.y = units[i].homeY;
                units[i].setPosition(units[i].homeX, units[i].homeY);
            }
        }
    }

    /**
     * Ready units return to animation state 0 before the end check, and the pending message is
     * cleared afterwards.
     */
    public void finishTurn() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].ready) {
                units[i].setAnimState(0);
            }
        }

        checkBattleEnd();
        BattleScreen.setPendingMessage(null);
    }

    /**
     * Rebuilds the timeline without moving the player's turn window.
     */
    public void refreshTurnOrder() {
        updateTurnOrder(false);
    }
}
