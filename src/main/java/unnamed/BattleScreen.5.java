package unnamed;

import javax.microedition.lcdui.Graphics;
import java.util.Vector;

public class BattleScreen {
    public static byte[] menuIndexes;
    public static int textColor = 4792320;
    public static int textWidth = 0;
    public static int textHeight = 0;
    /**
     * Read at class initialisation, so GameLoop.canvas must already be set before this class is
     * first used.
     */
    public static GameScreen renderer = GameLoop.canvas;
    private static Graphics canvas = BattleScreen.renderer.getGraphics();
    public static byte[] menuSlots = null;
    public static String[] menuLabels = {"即时存档", "读取进度", "游戏设置", "退出游戏"};
    private static byte[] menuActions = null;
    public static Hero[] menuItems = null;
    public static final byte[] typeCodes = {0, 1, 2, 3, 4, 5, 6, 8};
    private static AnimationSet backdrop = null;
    public static short[] unlockedIds = new short[0];
    public static short[] unlockedCounts = new short[0];

    public static void flushScreen() {
        renderer.flush();
        // Limits the frame rate after each flush, so every menu loop runs at the same pace.
        GameLoop.limitFrameRate();
    }

    public static void initMenuTables() {
        // Must run before the menu loops, which index menuSlots and menuActions and start out
        // null.
        menuIndexes = new byte[]{0, 1, 2, 3, 5};
        menuSlots = new byte[]{0, 1, 2, 3};
        menuActions = new byte[]{4, 6, 1, 2, 0, 5, 3};
    }

    public static boolean runMainMenu() {
        GameScreen.resetTouch();
        int[] cursor = {0, 0};
        boolean running = true;
        boolean result = false;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, cursor)) {
                result = handleMenuAction(canvas, (int) menuSlots[cursor[1]]);
                // A true result from the chosen action ends the menu and is returned to the
                // caller.
                running = !result;
            } else if (!moveCursorBounded(cursor, menuSlots.length, menuSlots.length, true, 0, -1)
                    && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawMainMenu(canvas, menuSlots, menuLabels, cursor[1], 0);
            flushScreen();
        }
        return result;
    }

    public static void runMenuLoop() {
        int[] cursor = {0, 0};
        AnimationSet menuTarget = new AnimationSet("/a_bazhe", 0, true);
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, cursor)) {
                handleAction(canvas, cursor[1]);
            } else if (!moveCursor(cursor, 4, menuActions.length, 0)
                    && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawActionMenu(canvas, menuTarget, menuActions, menuTexts, 4, cursor[0], cursor[1], 0);
            flushScreen();
        }
    }

    public static void buildPartyList() {
        int index = 0;
        Vector members = new Vector();
        for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
            // Members with status 3 are left out. Order is kept.
            if (GameLoop.playerState.partyMembers[i].status != 3) {
                members.addElement(GameLoop.playerState.partyMembers[i]);
            }
        }
        menuItems = new Hero[members.size()];
        for (; index < menuItems.length; index++) {
            menuItems[index] = (Hero) members.elementAt(index);
        }
    }

    public static void releasePartyAssets() {
        GameUtils.clearArray(menuItems);
        GameUtils.resetImageSet(2);
        renderer.unloadFont(0);
        renderer.unloadFont(1);
    }

    public static void runSkillMenu() {
        buildPartyList();
        BattleScreen.backdrop = new AnimationSet("a_xuan", 0, true);
        AnimationSet frameSet = BattleScreen.backdrop;
        playAnimation(canvas, typeCodes, 0, frameSet, 0);
        boolean running = true;
        int sel = 0;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, sel)) {
                // The loop ends when dispatchAction reports true.
                running = !dispatchAction(typeCodes[sel]);
            } else if (GameScreen.isKeyRepeated(1)) {
                sel--;
                // Selection wraps at both ends of typeCodes.
                sel = GameUtils.wrapRange(sel, 0, typeCodes.length - 1);
            } else if (GameScreen.isKeyRepeated(16)) {
                sel++;
                sel = GameUtils.wrapRange(sel, 0, typeCodes.length - 1);
            } else if (GameScreen.isLayerTouched(0)) {
                sel = GameScreen.getTouchedIndex();
            } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawTypeSelector(canvas, typeCodes, sel, frameSet, 0);
            flushScreen();
        }
        fadeInFrame(canvas, typeCodes, sel, frameSet, 0);
    }

    private static boolean runEquipMenu() {
        GameScreen.resetTouch();
        int frame = 0;
        int heroIndex = 0;
        boolean running = true;
        boolean selectHero = true;
        boolean selectCandidate = false;
        boolean showSet = false;
        int[] candidateCursor = {0, -1};
        // Reads menuItems[0], so buildPartyList must have produced at least one member.
        Hero hero = menuItems[0];
        int[] slotCursor = {0, -1};
        EquipItem[] equipped = hero.getEquipments();
        EquipItem[] candidates = null;
        int candidateRows;
        // Screens 220 or more high get two candidate rows, smaller ones get one.
        if (BattleUi.HEIGHT >= 220) {
            candidateRows = 2;
        } else {
            candidateRows = 1;
        }
        while (running) {
            GameScreen.updateKeys();
            if (selectHero) {
                if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, heroIndex) || GameScreen.isLayerTouched(1)) {
                    slotCursor[1] = 0;
                    selectHero = false;
                } else if (GameScreen.isKeyPressed(64)) {
                    heroIndex = GameUtils.wrapRange(heroIndex - 1, 0, menuItems.length - 1);
                    hero = menuItems[heroIndex];
                } else if (GameScreen.isKeyPressed(4)) {
                    heroIndex = GameUtils.wrapRange(heroIndex + 1, 0, menuItems.length - 1);
                    hero = menuItems[heroIndex];
                } else if (GameScreen.isLayerTouched(0)) {
                    heroIndex = GameScreen.getTouchedIndex();
                    hero = menuItems[heroIndex];
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else if (!selectCandidate) {
                if (GameScreen.isActionTriggered() || GameScreen.isIndexInGrid(1, slotCursor, 2)) {
                    // While the set panel is open, the action only closes it. continue skips
                    // drawing for this pass.
                    if (showSet) {
                        showSet = false;
                        continue;
                    }
                    EquipItem selected = hero.getEquipped(slotCursor[1]);
                    // With an empty slot only one option is offered, so cases 1 to 3 are reached
                    // only for an equipped item.
                    switch (chooseByText(selected == null ? "装备" : "替换|卸下|镶嵌|套装属性", true)) {
                        case 0:
                            candidateCursor[0] = 0;
                            candidateCursor[1] = 0;
                            candidates = hero.listEquipCandidates(slotCursor[1]);
                            selectCandidate = true;
                            break;
                        case 1:
                            // Index -1 unequips the slot. Both arrays are re-read so the display
                            // follows the change.
                            hero.equipItem(slotCursor[1], -1);
                            equipped = hero.getEquipments();
                            candidates = hero.listEquipCandidates(slotCursor[1]);
                            break;
                        case 2:
                            // Inlaying is blocked until GameLoop.inlayUnlocked is set. Stats are
                            // restored after inlaying.
                            if (!GameLoop.inlayUnlocked) {
                                showMessage("时机未到");
                                break;
                            }
                            inlayGems(selected, -1, hero, slotCursor[1]);
                            hero.restoreStats();
                            break;
                        case 3:
                            buildSetBonusText(menuItems[heroIndex], menuItems[heroIndex].equipSlots[slotCursor[1]]);
                            showSet = true;
                            break;
                        default:
                            break;
                    }
                } else if (!moveCursorWrapped(slotCursor, 3, 2, 6, 1, -1)
                        && (GameScreen.isCancelPressed() || GameScreen.isLayerTouched(0))) {
                    if (showSet) {
                        showSet = false;
                    } else {
                        slotCursor[1] = -1;
                        selectHero = true;
                    }
                }
            } else {
                if (GameScreen.isActionTriggered() || GameScreen.isIndexInGrid(2, candidateCursor, 6)) {
                    EquipItem chosen = pickEquipAt(candidates, candidateCursor);
                    // An item the hero cannot use shows the hero's errorMessage and stays in
                    // candidate mode.
                    if (!hero.canUseSkill(chosen)) {
                        showMessage(hero.errorMessage);
                        GameScreen.releaseKeys();
                        continue;
                    }
                    String[] previewText = hero.previewItem(chosen, slotCursor[1]);
                    if (confirmOptions(canvas, hero, previewText, true)) {
                        // Maps the candidate cursor to the player's inventory index before
                        // equipping.
                        int index = GameLoop.playerState.getLastIndex(candidateCursor[1]);
                        hero.equipItem(slotCursor[1], index);
                        equipped = hero.getEquipments();
                        candidates = hero.listEquipCandidates(slotCursor[1]);
                        selectCandidate = false;
                    }
                    GameScreen.releaseKeys();
                    continue;
                }
                if (!moveCursorWrapped(candidateCursor, candidateRows, 6, candidates.length, 2, -1)
                        && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0))) {
                    selectCandidate = false;
                }
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawEquipScreen(canvas, heroIndex, 0, selectHero, selectCandidate, (byte) slotCursor[1], 1,
                    candidateCursor, candidateRows, 6, candidates, 2, 3, frame);
            if (showSet) {
                BattleUi.drawSetBonus(canvas, equipped[slotCursor[1]], frame);
            }
            frame++;
            flushScreen();
        }
        // Always returns false.
        return false;
    }

    public static int countBonusItems() {
        return unlockedCounts.length + unlockedIds.length;
    }

    private static boolean runItemList() {
        GameScreen.resetTouch();
        int[] cursor = {0, 0};
        EquipItem[] source = collectAvailableItems();
        int sourceCount = countListed(source);
        sortByFlags(source, countFlagged(source));
        // The panel shrinks by however much the screen is below 220. A height of 200 gives 130.
        int panelH = 150 - Math.max(220 - BattleUi.HEIGHT, 0);
        int itemH = Math.max(19, GameScreen.screenHeight + 2);
        // With panelH 150 and itemH 19: (150 - 10) / 21 = 6 rows, capped at the list length.
        int visibleRows = Math.min((panelH - 12 + 2) / (itemH + 2), source.length);
        boolean running = true;
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, cursor)) {
                // Only tasks whose taskOpened flag is set can be selected. Others show a message.
                if (cursor[1] < source.length && GameLoop.taskOpened[source[cursor[1]].taskIndex]) {
                    EquipItem selected = source[cursor[1]];
                    GameScreen.resetTouch();
                    selectTarget(selected);
                } else {
                    showMessage("任务未开启");
                }
            } else if (!moveCursorBounded(cursor, visibleRows, Math.max(visibleRows, source.length), true, 0, 0)
                    && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawTaskList(canvas, source, sourceCount, cursor[0], cursor[1], frame, panelH, itemH, visibleRows, 0, 0);
            flushScreen();
            frame++;
        }
        return false;
    }

    private static void runAchievementList() {
        GameScreen.resetTouch();
        EquipItem[] source = ItemTable.getConsumablesByKind(6);
        int sourceCount = countListed(source);
        // A null or empty list shows a message and no loop runs.
        if (source != null && source.length > 0) {
            sortEquipByState(source);
            int[] cursor = {0, 0};
            EquipItem selected = source[cursor[1]];
            int rewardCount = countRewardSlots(selected);
            int panelH = 66 - Math.max(0, 220 - BattleUi.HEIGHT);
            int itemH = Math.max(19, GameScreen.screenHeight + 2);
            // With itemH 19: 65 / 20 = 3 rows.
            int visibleRows = Math.min(65 / (1 + itemH), source.length);
            boolean selectItem = true;
            // With a text height of 18 or less: 49 / 19 = 2 reward rows.
            int rewardRows = 49 / (Math.max(18, GameScreen.screenHeight) + 1);
            int visibleRewards = Math.min(rewardRows, rewardCount);
            int rewardOffset = 0;
            int frame = 0;
            boolean running = true;
            while (running) {
                GameScreen.updateKeys();
                if (selectItem) {
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, cursor)
                            || GameScreen.isTouchAt(1, 0) || GameScreen.isScrollTouched(1)) {
                        selectItem = false;
                    } else if (moveCursorBounded(cursor, visibleRows, source.length, true, 0, 0)) {
                        // A new selection recounts its rewards and resets scrolling and animation.
                        selected = source[cursor[1]];
                        rewardCount = countRewardSlots(selected);
                        visibleRewards = Math.min(rewardRows, rewardCount);
                        rewardOffset = 0;
                        frame = 0;
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                        running = false;
                    }
                } else {
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(1, 0)) {
                        // Claiming does not end this pass, so scroll keys are still handled in the
                        // same frame.
                        claimAchievementReward(selected);
                    }
                    if (GameScreen.isKeyRepeated(1)) {
                        // The upper bound is rewardCount - visibleRewards, so it is 0 when every
                        // reward fits.
                        rewardOffset = GameUtils.wrapRange(rewardOffset - 1, 0, rewardCount - visibleRewards);
                    } else if (GameScreen.isKeyRepeated(16)) {
                        rewardOffset = GameUtils.wrapRange(rewardOffset + 1, 0, rewardCount - visibleRewards);
                    } else if (GameScreen.isScrollTouched(1)) {
                        rewardOffset = GameScreen.getScrollPosition(1);
                    } else if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()
                            && !GameScreen.isLayerTouched(0) && !GameScreen.isScrollTouched(0)) {
                        if (GameScreen.isLayerTouched(0)) {
                            cursor[1] = GameScreen.getTouchedIndex() + cursor[0];
                            selectItem = true;
                        }
                    } else {
                        selectItem = true;
                    }
                }
                GameScreen.releaseKeys();
                BattleUi.drawHud(canvas);
                BattleUi.drawAchievementList(GameLoop.graphics, selectItem, source, sourceCount, cursor[0], cursor[1], 64,
                        itemH, visibleRows, 0, 0, panelH, visibleRewards, rewardCount, rewardOffset, 1, 1, frame);
                flushScreen();
                frame++;
            }
        } else {
            showMessage("当前没有成就数据");
        }
    }

    private static boolean confirmBuyWithCash() {
        int remaining = GameLoop.phaseDurations[GameLoop.growthPhase] - GameLoop.growthProgress;
        // Cost is two per remaining unit. 30 units left costs 60.
        int cost = remaining * 2 / 1;
        boolean bought = false;
        String query = new StringBuffer().append("催熟需要").append(cost).append("个真元，是否使用真元催熟？").toString();
        // Short-circuit order matters: cash is taken only after the player confirms, and the
        // reward is applied only if payCash succeeds.
        if (waitConfirm(canvas, query) && GameLoop.playerState.payCash(cost)) {
            applyTierReward(remaining);
            bought = true;
        }
        return bought;
    }

    private static void showRewardScreen() {
        // Rewards are granted inside the drawing loop below, once per picked entry, before the
        // player dismisses the panel.
        int[] rewards = pickRewardIndexes();
        // Height is one row of glyphHeight + 10 per reward plus 48. With glyphHeight 12 and 3
        // rewards: 22 * 3 + 48 = 114.
        int panelH = (GameScreen.glyphHeight + 10) * rewards.length + 40 - 10 + 18;
        int panelX = BattleUi.CENTER_X - 88;
        int panelY = BattleUi.CENTER_Y - panelH / 2;
        BattleUi.drawBorderedGradient(canvas, panelX, panelY, 176, panelH);
        int y = panelY + 18;
        renderer.drawStringCenteredColor(canvas, "获得的物品：", BattleUi.CENTER_X, y, 3940623, GameScreen.textAnchor);
        int lineW = 0;
        // The first pass only measures, so the item column can be centred on the widest line. Type
        // 2 is measured as a money label and the others by item name, each plus 21 for the icon.
        for (int i = 0; i < rewards.length; i++) {
            int level = Math.min(GameLoop.flowerLevel, GameLoop.rewardTable.length - 1);
            byte type = (byte) GameLoop.rewardTable[level][GameLoop.growthPhase - 1][rewards[i]][0];
            short id = GameLoop.rewardTable[level][GameLoop.growthPhase - 1][rewards[i]][1];
            int width;
            if (type == 2) {
                width = GameScreen.overlayImage.stringWidth(new StringBuffer().append("金钱").append(id).toString()) + 21;
            } else {
                EquipItem item = ItemTable.getItem(type, id);
                width = GameScreen.overlayImage.stringWidth(item.name) + 21;
            }
            lineW = Math.max(width, lineW);
        }
        int lineX = BattleUi.CENTER_X - lineW / 2;
        int lineY = y + 12 + 10;
        for (int i = 0; i < rewards.length; i++) {
            int level = Math.min(GameLoop.flowerLevel, GameLoop.rewardTable.length - 1);
            byte type = (byte) GameLoop.rewardTable[level][GameLoop.growthPhase - 1][rewards[i]][0];
            short id = GameLoop.rewardTable[level][GameLoop.growthPhase - 1][rewards[i]][1];
            int lines = BattleUi.drawRewardItem(canvas, type, id, lineX, lineY, 156);
            // grant the reward: 0 stock item, 1 bag item, 2 gold
            switch (type) {
                case 0:
                    GameLoop.playerState.addStockItem(id, 1);
                    break;
                case 1:
                    GameLoop.playerState.addBagItem(id, 1);
                    break;
                case 2:
                    // For type 2 the id column holds the gold amount, not an item id.
                    GameLoop.playerState.addGold(id);
                    break;
                default:
                    break;
            }
            // Advances by however many lines drawRewardItem reports, so wrapped names do not
            // overlap the next entry.
            lineY += lines * GameScreen.glyphHeight + 10;
        }
        flushScreen();
        boolean waiting = true;
        // The screen is not redrawn here, so the panel stays as flushed above until action or
        // cancel is pressed.
        while (waiting) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) {
                waiting = false;
            }
            GameScreen.releaseKeys();
        }
        GameScreen.resetKeys();
    }

    // picks distinct reward entries by weight for the current growth phase
    private static int[] pickRewardIndexes() {
        // Draws distinct indexes into the phase's reward pool, each pick weighted by column 2 of
        // the entry, with the level clamped to the last table row. growthPhase must be at least 1
        // here, and the pick count must not exceed the pool size, or the shrinking candidate array
        // runs out of entries.
        int level = Math.min(GameLoop.flowerLevel, GameLoop.rewardTable.length - 1);
        int pool = GameLoop.rewardTable[level][GameLoop.growthPhase - 1].length;
        int[] picked = new int[GameLoop.rewardCounts[level][GameLoop.growthPhase - 1]];
        // Filled with -1 so that unfilled slots never match a real pool index in containsInt. Left
        // as 0, entry 0 would be excluded before it was picked.
        GameUtils.fillInts(picked, -1);
        for (int i = 0; i < picked.length; i++) {
            // Holds exactly pool - i entries because i distinct indexes have already been taken.
            // With a pool of 5 and two picks made, 3 candidates remain.
            int[] remaining = new int[pool - i];
            int idx = 0;
            for (int j = 0; j < pool; j++) {
                if (!GameUtils.containsInt(j, picked)) {
                    remaining[idx] = j;
                    idx++;
                }
            }
            int[] weights = new int[remaining.length];
            for (int j = 0; j < weights.length; j++) {
                weights[j] = GameLoop.rewardTable[level][GameLoop.growthPhase - 1][remaining[j]][2];
            }
            picked[i] = remaining[GameUtils.pickWeighted(weights)];
        }
        return picked;
    }

    private static void advanceLevel() {
        GameLoop.growthActive = true;
        GameLoop.growthProgress = 0;
        // The first call only sets up the flower and returns without any tier reward.
        if (!GameLoop.flowerInitialized) {
            GameLoop.flowerLevel = 0;
            GameLoop.flowerStage = 0;
            GameLoop.growthPhase = 0;
            GameLoop.growthProgress = 0;
            GameLoop.pendingGrowth = 0;
            GameLoop.growthActive = true;
            GameLoop.flowerInitialized = true;
            return;
        }
        // When the phase passes the last duration it wraps to 0 and the stage advances. Finishing
        // stagesPerLevel stages raises the level. The level index is clamped, so flowerLevel may
        // grow past the table.
        if (GameLoop.growthPhase >= GameLoop.phaseDurations.length) {
            GameLoop.growthPhase = 0;
            GameLoop.flowerStage++;
            int level = Math.min(GameLoop.flowerLevel, GameLoop.stagesPerLevel.length - 1);
            if (GameLoop.flowerStage >= GameLoop.stagesPerLevel[level]) {
                GameLoop.flowerStage = 0;
                GameLoop.flowerLevel++;
                showMessage("七巧花升级了");
            }
        }
        applyTierReward(GameLoop.pendingGrowth);
    }

    private static EquipItem[] collectItemList() {
        int i = 0;
        Vector temp = new Vector();
        // Entries are pushed only for stock items, so lastItemIndexes maps list positions 0..n-1
        // back to stock positions. Bag items added later have no entry.
        Inventory.lastItemIndexes.removeAllElements();
        for (int i2 = 0; i2 < GameLoop.playerState.stockItemIds.length; i2++) {
            short[] attrs = GameLoop.playerState.getItemAttrs(i2);
            EquipItem item = ItemTable.createItem(GameLoop.playerState.stockItemIds[i2], attrs);
            if (item.extraD > 0) {
                // reqLevel is overwritten with the owned count so the list can show it. Only items
                // with extraD > 0 are listed.
                item.reqLevel = GameLoop.playerState.stockItemCounts[i2];
                temp.addElement(item);
                Inventory.lastItemIndexes.addElement(new Integer(i2));
            }
        }
        for (; i < GameLoop.playerState.bagItemIds.length; i++) {
            EquipItem item2 = ItemTable.getItem(1, GameLoop.playerState.bagItemIds[i]);
            if (item2.extraD > 0) {
                item2.reqLevel = GameLoop.playerState.bagItemCounts[i];
                temp.addElement(item2);
            }
        }
        return GameUtils.toSpriteArray(temp);
    }

    private static boolean runHeroSelect() {
        GameScreen.resetTouch();
        boolean running = true;
        boolean onCarousel = true;
        int playerIdx = 0;
        Hero hero = menuItems[0];
        int[] cursor = {0, -1};
        EquipItem[] items = hero.getSkills();
        EquipItem selected = null;
        int panelH;
        if (BattleUi.HEIGHT >= 220) {
            panelH = 111;
        } else {
            panelH = 89;
        }
        int itemH = Math.max(19, GameScreen.screenHeight);
        // 111 gives (111 - 10) / 21 = 4 rows with itemH 19, and 89 gives 3.
        int visibleRows = (panelH - 12 + 2) / (2 + itemH);
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            if (onCarousel) {
                if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, playerIdx)) {
                    cursor[1] = 0;
                    selected = pickEquipAt(items, cursor);
                    frame = 0;
                    onCarousel = false;
                } else if (GameScreen.isLayerTouched(1)) {
                    cursor[1] = GameScreen.getTouchedIndex();
                    selected = pickEquipAt(items, cursor);
                    frame = 0;
                    onCarousel = false;
                } else if (GameScreen.isKeyRepeated(64)) {
                    playerIdx = GameUtils.wrapRange(playerIdx - 1, 0, menuItems.length - 1);
                    items = menuItems[playerIdx].getSkills();
                } else if (GameScreen.isKeyRepeated(4)) {
                    playerIdx = GameUtils.wrapRange(playerIdx + 1, 0, menuItems.length - 1);
                    items = menuItems[playerIdx].getSkills();
                } else if (GameScreen.isLayerTouched(0)) {
                    playerIdx = GameScreen.getTouchedIndex();
                    items = menuItems[playerIdx].getSkills();
                }
            } else if (!GameScreen.isActionTriggered() && !GameScreen.isTouchInLayer(1, cursor)) {
                if (moveCursorBounded(cursor, visibleRows, Math.max(items.length, visibleRows), true, 1, -1)) {
                    selected = pickEquipAt(items, cursor);
                    frame = 0;
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                    cursor[0] = 0;
                    cursor[1] = -1;
                    onCarousel = true;
                }
            } else if (selected != null && selected.kind == 1) {
                // Only a selected skill of kind 1 opens the inventory screen.
                InventoryItemScr(canvas, menuItems, playerIdx, selected);
            }
            GameScreen.releaseKeys();
            // Graphics are fetched again each frame instead of reusing the one cached at class
            // load.
            canvas = GameLoop.canvas.getGraphics();
            BattleUi.drawHud(canvas);
            BattleUi.drawSkillScreen(canvas, menuItems, playerIdx, items, cursor[0], cursor[1], panelH, itemH,
                    visibleRows, frame, 0, 1);
            flushScreen();
            frame++;
        }
        return false;
    }

    public static byte[] encodeChars(String text) {
        // One output byte per input char. Digits map to 1..10 ('7' becomes 8), space to 0, and the
        // listed symbols to 11..16. Three other code points share codes 11 and 12. Any other char
        // gives ch - 47 truncated to a byte.
        byte[] output = new byte[text.length()];
        for (int i = 0; i < output.length; i++) {
            int ch = text.charAt(i);
            switch (ch) {
                case ' ':
                    output[i] = 0;
                    break;
                case '%':
                    output[i] = 15;
                    break;
                case '+':
                    output[i] = 12;
                    break;
                case '-':
                    output[i] = 13;
                    break;
                case '.':
                    output[i] = 16;
                    break;
                case '/':
                    output[i] = 11;
                    break;
                case ':':
                    output[i] = 14;
                    break;
                case 26292:
                    output[i] = 11;
                    break;
                case 36991:
                    output[i] = 12;
                    break;
                case 38378:
                    output[i] = 11;
                    break;
                default:
                    ch -= 48;
                    output[i] = (byte) (ch + 1);
                    break;
            }
        }
        return output;
    }

    public static int measureText(String str) {
        int w = 0;
        int i = 0;
        while (i < str.length()) {
            // skip "#n" color codes
            if (str.charAt(i) == '#') {
                i += 2;
                continue;
            }
            w += GameScreen.overlayImage.charWidth(str.charAt(i));
            i++;
        }
        return w;
    }

    private static byte pickDirection(byte current, int region) {
        // Starts at 1, so the branches that only break send the state to 1: state 5 under key 16,
        // 3 under key 64, 2 under key 4. With no key or hit, current is returned unchanged.
        byte next = 1;
        if (GameScreen.isKeyPressed(1)) {
            switch (current) {
                case 1:
                case 2:
                case 3:
                    current = 5;
                    break;
                case 4:
                    current = 1;
                    break;
                default:
                    break;
            }
        } else if (GameScreen.isKeyPressed(16)) {
            switch (current) {
                case 1:
                case 2:
                case 3:
                    next = 4;
                    break;
                case 5:
                    break;
                default:
                    next = current;
                    break;
            }
            current = next;
        } else if (GameScreen.isKeyPressed(64)) {
            switch (current) {
                case 1:
                case 4:
                case 5:
                    next = 2;
                    break;
                case 3:
                    break;
                default:
                    next = current;
                    break;
            }
            current = next;
        } else if (GameScreen.isKeyPressed(4)) {
            switch (current) {
                case 1:
                case 4:
                case 5:
                    next = 3;
                    break;
                case 2:
                    break;
                default:
                    next = current;
                    break;
            }
            current = next;
        } else if (GameScreen.isLayerTouched(region)) {
            byte hit = (byte) GameScreen.getTouchedIndex();
            // Hit 5 is refused while in battle and the direction stays as it was.
            if (BattleUi.inBattle && hit == 5) {
                showMessage("当前不可使用破");
            } else {
                current = hit;
            }
        }
        return current;
    }

    /**
     * Each channel moves linearly from start to end, and integer division truncates. From 0 to
     * 0xFF0000 at stage 1 of 2, red is 127. totalStages must be non-zero. A stage outside
     * 0..totalStages can carry into the next channel, because the channels are added rather than
     * masked.
     */
    public static int lerpColor(int stage, int totalStages, int startColor, int endColor) {
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int b1 = startColor & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int b2 = endColor & 255;
        return (((((r2 - r1) * stage) / totalStages) + r1) << 16) + (((((g2 - g1) * stage) / totalStages) + g1) << 8) + ((((b2 - b1) * stage) / totalStages) + b1);
    }

    private static int countRewardSlots(EquipItem item) {
        int count = 0;
        if (item != null) {
            int found = 0;
            for (int i = 0; i < item.rewardIds.length; i++) {
                // Only ids inside the consumable table count, and only skill ids inside the equip
                // table. Negative ids count as empty.
                if (item.rewardIds[i] >= 0 && item.rewardIds[i] < ItemTable.consumableCount) {
                    found++;
                }
            }
            for (int i = 0; i < item.rewardSkills.length; i++) {
                if (item.rewardSkills[i] >= 0 && item.rewardSkills[i] < ItemTable.equipCount) {
                    found++;
                }
            }
            count = found;
        }
        return count;
    }

    private static int computeCost(EquipItem selected, boolean includeSlots) {
        int sum;
        // A null item costs 0. Only category 0 adds slot costs, and only when includeSlots is set.
        // It then adds the tierCap of each in-range slotted kind-8 item.
        if (selected != null) {
            sum = selected.tierCap;
            if (selected.category == 0 && includeSlots) {
                short[] slots = selected.getSlotIds();
                if (slots != null) {
                    for (int i = 0; i < slots.length; i++) {
                        short slotId = slots[i];
                        if (slotId >= 0 && slotId < ItemTable.equipCount) {
                            EquipItem slot = ItemTable.getItem(0, slotId);
                            if (slot.kind == 8) {
                                sum += slot.tierCap;
                            }
                        }
                    }
                }
            }
        } else {
            sum = 0;
        }
        return sum;
    }

    // handles an inline text code at index and returns how many characters it takes
    private static int applyTextCode(String text, int mode, int width, int height, int index) {
        int skip = 0;
        switch (text.charAt(index)) {
            case '#': {
                // One decimal digit after '#' selects the colour. A '#' at the end of text has no
                // digit to read and throws.
                int colorIndex = Integer.parseInt(text.substring(index + 1, index + 2), 10);
                textColor = GameLoop.textColors[colorIndex];
                skip = 2;
                break;
            }
            case '@':
                // '@' resets to colour 0 and uses three chars, itself and the two after it.
                textColor = GameLoop.textColors[0];
                skip = 3;
                break;
            case '|':
                // Mode 0 moves a '|' break into textWidth, any other mode into textHeight, each
                // set to one less than the given size.
                if (mode == 0) {
                    textWidth = width - 1;
                } else {
                    textHeight = height - 1;
                }
                skip = 1;
                break;
            default:
                break;
        }
        return skip;
    }

    public static int computeOffset(int[] cursor, int visibleRows) {
        // Example: cursor {2, 7} with 3 visible rows gives 7 - 6 = 1.
        return cursor[1] - cursor[0] * visibleRows;
    }
}
