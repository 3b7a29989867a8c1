package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

public class BattleScreen {

    private static final int PANEL_SIZE = 360;

    public static byte[] menuOrder;
    public static AnimationSet[] teamSprites;
    public static AnimationSet speedSprite;
    private static Hero[] partyHeroes;
    private static Image batImage;
    private static short[][] cachedBoardCells;
    private static Image cachedBoardImage;
    public static Image cornerImage;
    public static GameScreen gameScreen = GameLoop.canvas;
    /**
     * This must stay declared after gameScreen, because static fields initialise in textual order
     * and this one reads gameScreen; GameLoop.canvas must also be set before this class first
     * loads.
     */
    private static Graphics screenGraphics = BattleScreen.gameScreen.getGraphics();
    private static final String[] typeNames = {"使用", "装备", "镶嵌", "出售", "升级"};
    public static int bg = 0;
    private static int batColor = 0;
    public static AnimationSet xuanzePanel = null;
    public static int messageTimer = 0;
    public static String[] messageTips = new String[5];
    public static int messageTipsCount = 0;
    public static int resultCounter = 0;
    private static boolean isWin = false;
    private static boolean isLose = false;
    private static int resultFrame = 0;
    public static int loadedBg = 0;
    public static byte updownAdd = 0;
    public static final short[][] bgRects = {
            {0, 129, 13, 10},
            {0, 141, 13, 11},
            {0, 151, 13, 8},
            {0, 162, 13, 9},
            {0, 172, 13, 9},
            {0, 182, 13, 8},
            {0, 192, 13, 8}
    };
    private static short selectedIndex = 0;
    public static int frameOffsetX = 0;
    public static int frameOffsetY = 0;
    public static int[] optionValues = {3, 1, 1, 1};

    public static void initPanels() {
        xuanzePanel = new AnimationSet("a_xuanze", 0, true);
        xuanzePanel.posX = 180;
        xuanzePanel.posY = 180;
        // Before stage 13 the selection panel starts on action 5, from then on action 0.
        int dangqianRole = GameLoop.stageProgress[0] < 13 ? 5 : 0;
        xuanzePanel.setAction(dangqianRole, true);
        xuanzePanel.active = true;

        teamSprites = new AnimationSet[10];
        for (int i = 0; i < teamSprites.length; i++) {
            teamSprites[i] = new AnimationSet("a_duiwu", 0, true);
        }
        speedSprite = new AnimationSet("a_duiwu", 0, true);
        speedSprite.setAction(2, true);

        Inventory inv = GameLoop.playerState;
        int partyCount = 0;
        for (int i = 0; i < inv.heroCount; i++) {
            // Counting stops once four party members are found, so partyHeroes never holds more
            // than four.
            if (GameLoop.playerState.heroes[i].inParty && partyCount <= 3) {
                partyCount++;
            }
        }
        partyHeroes = new Hero[partyCount];
        int k = 0;
        for (int i = 0; i < inv.heroCount; i++) {
            if (GameLoop.playerState.heroes[i].inParty && partyCount <= 3) {
                partyHeroes[k] = GameLoop.playerState.heroes[i];
                k++;
            }
        }

        int batnum = bg;
        // Background numbers outside 1 to 4 fall back to 1, so the colour table below is never
        // read at index 0.
        if (batnum < 1 || batnum > 4) {
            batnum = 1;
        }
        batImage = GameUtils.loadImageSet2("/b_bat" + batnum + ".png");
        batColor = (new int[]{0, 5777943, 5600906, 14734686, 14734686})[batnum];
        messageTimer = 0;
        messageTipsCount = 0;
    }

    public static void releasePanels() {
        batImage = null;
        partyHeroes = null;
        // Requires initPanels to have run, since every sprite is dereferenced here.
        xuanzePanel.release();
        xuanzePanel = null;
        for (int i = 0; i < teamSprites.length; i++) {
            teamSprites[i].release();
            teamSprites[i] = null;
        }
        teamSprites = null;
        speedSprite.release();
        speedSprite = null;
        // Releases image set 2, which holds the images loaded with loadImageSet2.
        GameUtils.resetImageSet(2);
    }

    public static void drawMessageTips() {
        // When the timer runs out the tip list is emptied; otherwise the timer drops by one per
        // drawn frame.
        if (messageTimer <= 0) {
            messageTipsCount = 0;
        } else {
            screenGraphics.setColor(16777215);
            for (int i = 0; i < messageTipsCount; i++) {
                // Tips are stacked one line apart starting at y 52; at most five fit in
                // messageTips.
                screenGraphics.drawString(messageTips[i], 5, GameScreen.lineHeight * i + 52, 0);
            }
            messageTimer--;
        }
    }

    public static void runItemSelectScreen() {
        EquipItem[] items = ItemTable.getItemsByIds(1, GameLoop.itemGroups[0][1]);
        int[] scrollRows = {0, 0};
        EquipItem item = itemAt(items, scrollRows);
        // At least 20 slots, one full 4 × 5 page, matching the grid size passed to the list
        // drawing.
        int count = Math.max(items.length, 20);
        int minQua = 0;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(0, scrollRows, 5)) {
                if (moveCursorWrapped(scrollRows, 4, 5, count, 0, -1)) {
                    item = itemAt(items, scrollRows);
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else if (item != null) {
                drawBattleScene(screenGraphics);
                BattleUi.drawItemList(screenGraphics, items, scrollRows[0], scrollRows[1], 4, 5, false, false, 0, minQua);
                tradeItem(item, false);
            }
            GameScreen.releaseKeys();
            drawBattleScene(screenGraphics);
            BattleUi.drawItemList(screenGraphics, items, scrollRows[0], scrollRows[1], 4, 5, true, false, 0, minQua);
            waitFrame();
            // minQua counts frames and is passed to the list drawing each frame.
            minQua++;
        }
        drawBattleScene(screenGraphics);
        waitFrame();
    }

    public static void resetBattleState() {
        resultCounter = 0;
        isWin = false;
        isLose = false;
        resultFrame = 0;
    }

    public static void reloadBackground() {
        // The image is reloaded only when the background changed; loadedBg is updated either way.
        if (loadedBg != bg) {
            batImage = GameUtils.loadImageSet2("/b_bat" + bg + ".png");
        }
        loadedBg = bg;
    }

    public static void drawBackground() {
        startPanelSlide((short) 0, (short) 0, (short) 360, (short) 360, (short) 10, updownAdd);
    }

    private static int computeBoardOffset() {
        return GameScreen.combineFlags(GameUtils.randomBelow(1) == 1, GameUtils.randomBelow(1) == 1);
    }

    public static void clearCaches() {
        cachedBoardImage = null;
        cachedBoardCells = null;
    }

    public static short getSelectedIndex() {
        return selectedIndex;
    }

    public static void runPointsMenu() {
        if (GameLoop.pointsLocked) {
            showMessage("时机未到，不可进入");
        } else {
            GameScreen.resetTouch();
            BattleUi.refreshLogin();
            int[] cursor = {0, 0};
            String[] items = GameUtils.splitPipe("积分上传|选择对手|挑战对手|查询积分");
            // exit stays true while the menu runs; setting it false ends the loop.
            boolean exit = true;
            while (exit) {
                GameScreen.updateKeys();
                if (!GameScreen.isActionTriggered() && !GameScreen.isTouchInLayer(0, cursor)) {
                    // Cancel is checked only when the cursor did not move this frame.
                    if (!moveCursor(cursor, items.length, items.length, true, 0, -1)
                            && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                        exit = false;
                    }
                } else {
                    runPointsAction(cursor[1]);
                }
                GameScreen.releaseKeys();
                BattleUi.drawHud(screenGraphics);
                BattleUi.drawMessagePanel(screenGraphics, items, cursor[1], 0);
                waitFrame();
                // The login result is handled after the frame is shown, only while an upload is
                // running.
                if (BattleUi.uploading) {
                    handleLoginResult(screenGraphics);
                }
            }
        }
    }

    // Draws the corner image four times, mirrored into each quadrant around the frame centre
    public static void drawCornerFrame() {
        // 180 is half of the 360-pixel panel, so the corners meet at the panel centre plus the
        // frame offset.
        int x = frameOffsetX + 180;
        int y = frameOffsetY + 180;
        gameScreen.drawTransformed(cornerImage, GameScreen.combineFlags(true, false), x, y, 40);
        gameScreen.drawTransformed(cornerImage, GameScreen.combineFlags(false, false), x, y, 36);
        gameScreen.drawTransformed(cornerImage, GameScreen.combineFlags(true, true), x, y, 24);
        gameScreen.drawTransformed(cornerImage, GameScreen.combineFlags(false, true), x, y, 0);
    }

    public static boolean isUnlocked() {
        // With the default optionValues this starts out true.
        return optionValues[3] == 1;
    }

    public static int chooseFromLabels(int index, String str) {
        return chooseLabeled(index, GameUtils.splitPipe(str), BattleUi.CENTER_X, BattleUi.CENTER_Y, GameScreen.spacing, false, true);
    }

    private static int chooseGemAction(EquipItem gem, int slot) {
        // With no gem the only choice is inlay; otherwise index 0 replaces and index 1 removes.
        return chooseByText(gem == null ? "镶嵌" : "替换|卸下", true);
    }

    public static int chooseByText(String labels, boolean cancelable) {
        return chooseOption(labels, cancelable, true);
    }

    public static void runCoverMenu(Graphics graphics) {
        GameUtils.playSoundDefault(1, true);
        AnimationSet arrow = new AnimationSet("a_cover_jiantou", 0, true);
        setGrid(bgRects);
        setScrollOffset((short) 10);
        drawBackground();
        startPanelSlide((short) -360, (short) 89, (short) 720, (short) 80, (short) 10, updownAdd);
        boolean flag = false;
        int chooseY = 0;
        while (!flag) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered()) {
                // menuOrder maps the visible row to an action code; a true result leaves the menu.
                flag = handleAction(graphics, menuOrder[chooseY]);
            } else if (GameScreen.isKeyRepeated(65) || (GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 0)) {
                chooseY--;
                // The cursor wraps at both ends of the menu.
                chooseY = GameUtils.wrapRange(chooseY, 0, menuOrder.length - 1);
            } else if (GameScreen.isKeyRepeated(20) || (GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 1)) {
                chooseY++;
                chooseY = GameUtils.wrapRange(chooseY, 0, menuOrder.length - 1);
            }
            GameScreen.releaseKeys();
            BattleUi.drawCoverMenu(graphics, chooseY, arrow, 0);
            waitFrame();
        }
        // Caches, scroll offset and the arrow sprite are released before switching to state 0.
        clearCaches();
        setScrollOffset((short) 0);
        arrow.release();
        GameUtils.resetImageSet(2);
        GameLoop.setState(0);
    }

    // States: 0 waiting for a cell, 1 and 2 reveal delays, 3 waiting to leave
    public static void runLotteryScreen(Graphics graphics, int poolIndex) {
        // An out-of-range pool index returns without showing anything.
        if (poolIndex >= 0 && poolIndex <= GameLoop.lotteryPools.length - 1) {
            GameScreen.resetTouch();
            int state = 0;
            AnimationSet itemSprite = new AnimationSet("/a_wupin", 0, true);
            AnimationSet effectSprite = itemSprite.copy();
            effectSprite.setAction(19, false);
            int cell = -1;
            int[][] grid = loadLotteryGrid(poolIndex);
            prepareGrid(grid);
            int cost = grid[4][0];
            boolean[] tipShown = new boolean[3];
            GameUtils.fill(tipShown, false);
            boolean exit = true;
            boolean drawn = false;
            int delay = 0;
            while (exit) {
                GameScreen.updateKeys();
                switch (state) {
                    case 0:
                        // The drawn check holds the first tip back until at least one frame of the
                        // grid has been shown.
                        if (!GameLoop.lotteryTutorialDone && !tipShown[0] && drawn) {
                            showMessage("点击屏幕选择格子");
                            tipShown[0] = true;
                        }
                        cell = pickGridCell(0);
                        // A cell opens only when one was picked and the player can afford the cost
                        // read from grid[4][0].
                        if (cell >= 0 && GameLoop.playerState.canAfford(cost)) {
                            openGridCell(grid, cell);
                            delay = 0;
                            state = 1;
                        }
                        // Cancel is only handled after the pick attempt, so a cell opened this
                        // frame still advances to state 1 even if cancel is also pressed.
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                            break;
                        }
                        if (!GameLoop.lotteryTutorialDone) {
                            tipShown[0] = false;
                            break;
                        }
                        exit = false;
                        break;
                    case 1:
                        // State 1 runs 12 frames: delay climbs from 0 to 11 over 11 frames, and
                        // the 12th frame, seeing 11 > 10, resets it and moves on.
                        if (delay > 10) {
                            delay = 0;
                            state = 2;
                            break;
                        }
                        delay++;
                        break;
                    case 2:
                        // State 2 starts with delay at 0, so the reward is granted on its 7th
                        // frame, once delay reaches 6.
                        if (delay > 5) {
                            // Rows 0 and 1 of the grid give the reward for each cell; cell still
                            // holds the index picked in state 0.
                            grantReward(grid[0][cell], grid[1][cell]);
                            state = 3;
                            break;
                        }
                        delay++;
                        break;
                    case 3:
                        if (!GameLoop.lotteryTutorialDone && !tipShown[1]) {
                            showMessage("请点击退出");
                            tipShown[1] = true;
                        }
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                            if (GameScreen.isActionTriggered() && !GameLoop.lotteryTutorialDone) {
                                tipShown[1] = false;
                            }
                            break;
                        }
                        // Leaving from state 3 is the only path that marks the tutorial as done;
                        // while it is unfinished, cancelling in state 0 just re-arms the tip
                        // instead of exiting.
                        GameLoop.lotteryTutorialDone = true;
                        exit = false;
                        break;
                    default:
                        break;
                }
                GameScreen.releaseKeys();
                BattleUi.drawLotteryGrid(graphics, grid[3], cost, (byte) state, itemSprite, effectSprite, cell, 0);
                waitFrame();
                drawn = true;
            }
        }
    }

    // Orders achievements: claimable first, then unfinished, then already claimed
    private static void sortEquipByState(EquipItem[] sell) {
        if (sell != null && sell.length != 0) {
            Vector[] Dp = new Vector[3];
            for (int i = 0; i < Dp.length; i++) {
                Dp[i] = new Vector<EquipItem>(sell.length);
            }
            // itemId is used as an index into both achievement arrays, so it must be below their
            // length.
            for (int i = 0; i < sell.length; i++) {
                short n = sell[i].itemId;
                if (GameLoop.achievementDone[n] && !GameLoop.achievementClaimed[n]) {
                    Dp[0].addElement(sell[i]);
                } else if (!GameLoop.achievementDone[n]) {
                    Dp[1].addElement(sell[i]);
                } else {
                    Dp[2].addElement(sell[i]);
                }
            }
            // Buckets are copied back in order, so items keep their original relative order within
            // each group; a null or empty array is left unchanged.
            int n = 0;
            for (int i = 0; i < Dp.length; i++) {
                for (int j = 0; j < Dp[i].size(); j++) {
                    sell[n] = (EquipItem) Dp[i].elementAt(j);
                    n++;
                }
                Dp[i] = null;
            }
        }
    }

    /**
     * Returns true only when action 8 is chosen and the quit is confirmed; action 7 and unknown
     * codes do nothing.
     */
    private static boolean dispatchAction(byte action) {
        switch (action) {
            case 0:
                runSkillMenu();
                break;
            case 1:
                runCraftMenu();
                break;
            case 2:
                // Action 2 is gated by featureUnlocked and shows a message instead.
                if (!GameLoop.featureUnlocked) {
                    showMessage("时机未到");
                    break;
                }
                runUpgradeMenu();
                break;
            case 3:
                runAchievementMenu();
                break;
            case 4:
                selectPartyMember();
                break;
            case 5:
                runStatusMenu();
                break;
            case 6:
                runBagMenu();
                break;
            case 8:
                if (confirmQuit()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static boolean claimAchievementReward(EquipItem selected) {
        boolean isNext = false;
        if (!GameLoop.achievementDone[selected.itemId]) {
            showMessage("成就未完成，无法领取。");
        } else if (GameLoop.achievementClaimed[selected.itemId]) {
            showMessage("无法重复领取奖励");
        } else {
            for (int i = 0; i < selected.rewardIds.length; i++) {
                // rewardCounts is read at the same index as rewardIds, so it must be at least as
                // long.
                GameLoop.playerState.addResource(selected.rewardIds[i], selected.rewardCounts[i]);
            }
            for (int i = 0; i < selected.rewardItems.length; i++) {
                GameLoop.playerState.addItem(selected.rewardItems[i], 1);
            }
            GameLoop.playerState.addGold(selected.giftGold);
            // The claimed flag is set only after every reward has been granted; the method returns
            // true only on this path.
            GameLoop.achievementClaimed[selected.itemId] = true;
            showMessage("成功领取奖励");
            isNext = true;
        }
        return isNext;
    }

    public static EquipItem chooseItem(EquipItem[] items) {
        return chooseFromGrid(items, 4, 5);
    }

    private static String buildActionLabels(byte[] actions) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < actions.length; i++) {
            // Every label, including the last, is followed by '|'; e.g. actions {0, 3} give
            // "使用|出售|". Action codes must be 0 to 4 to index typeNames.
            buffer.append(typeNames[actions[i]]).append('|');
        }
        return buffer.toString();
    }

    public static void runEquipList(Graphics graphics, int group) {
        boolean exit = true;
        GameScreen.resetTouch();
        initListState();
        EquipItem[] items = ItemTable.getItemsByIds(GameLoop.itemGroups[group][0][0], GameLoop.itemGroups[group][1]);
        int rows;
        if (BattleUi.HEIGHT >= 220) {
            rows = 6;
        } else {
            rows = 5;
        }
        // items must contain at least one entry, or this read throws
        // ArrayIndexOutOfBoundsException.
        EquipItem equip = items[0];
        int[] pagePos = {0, 0};
        // The list is padded to at least one full page of rows × 7 cells, e.g. 6 × 7 = 42 on
        // screens at least 220 high.
        int max_y = Math.max(items.length, rows * 7);
        int minQua = 0;
        while (exit) {
            GameScreen.updateKeys();
            if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(0, pagePos, 7)) {
                if (moveCursorWrapped(pagePos, rows, 7, max_y, 0, -1)) {
                    equip = itemAt(items, pagePos);
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    exit = false;
                }
            } else {
                tradeItem(equip, false);
            }
            GameScreen.releaseKeys();
            BattleUi.drawWidgetOpt(graphics, GameLoop.background, false);
            BattleUi.drawEquipDetail(graphics, items, rows, 7, pagePos, equip, 0, minQua);
            waitFrame();
            minQua++;
        }
        endListState();
    }

    private static boolean runDownloadNotice(Graphics graphics) {
        Image[] facePng = new Image[3];
        for (int i = 0; i < facePng.length; i++) {
            facePng[i] = GameUtils.loadImageSet2("/link_" + i + ".png");
        }
        int minQua = 0;
        boolean exit = true;
        int xChoose = 0;
        boolean flag = false;
        while (exit) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered()) {
                // Confirming opens the configured link and keeps the notice open; only cancel
                // leaves, and only that returns true.
                GameMIDlet.openUrl(GameMIDlet.config.get("Tj1Url"));
                flag = false;
            } else if (GameScreen.isCancelPressed()) {
                exit = false;
                flag = true;
            }
            GameScreen.releaseKeys();
            BattleUi.drawDownloadNotice(graphics, "温馨提示：免费下载（不含通信费）游戏过程中会收取部分功能费，具体资费游戏中会提示确认。",
                    facePng, xChoose, minQua);
            waitFrame();
            minQua++;
            // Every 25 frames the highlighted image advances, cycling through indices 0, 1 and 2.
            if (minQua % 25 == 0) {
                xChoose++;
                xChoose = GameUtils.wrapRange(xChoose, 0, 2);
            }
        }
        return flag;
    }

    private static boolean tryComposeGem(EquipItem item) {
        boolean success = false;
        if (item != null) {
            int StackYouSle = GameLoop.playerState.countItem((byte) 0, item.itemId, true);
            // nextLevelId must lie between 0 and equipCount for the gem to be composable; nothing
            // is consumed here, only the confirmation is returned.
            if (item.nextLevelId >= 0 && item.nextLevelId <= ItemTable.equipCount) {
                if (StackYouSle < item.composeCount) {
                    showMessage("数量不够，请集齐" + item.composeCount + "颗");
                } else {
                    String tips = "是否用" + item.name + "合成下一级？";
                    success = waitConfirm(screenGraphics, tips);
                }
            } else {
                showMessage("不可合成更高级的宝石");
            }
        }
        return success;
    }

    private static void runCategoryMenu(Graphics graphics) {
        boolean exit = true;
        int state = 0;
        String[] btns = {"武器", "防具", "饰品", "药品"};
        int minVolume = btns.length;
        int categoryIdx = 0;
        EquipItem[] sell = itemsForCategory(0);
        // cursor[1] of -1 means no list item is selected while the category tabs have focus.
        int[] cursor = {0, -1};
        int i = 0;
        while (exit) {
            GameScreen.updateKeys();
            switch (state) {
                case 0:
                    if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAt(0, categoryIdx) && !GameScreen.isLayerTouched(1)) {
                        if (GameScreen.isKeyRepeated(64)) {
                            categoryIdx = GameUtils.wrapRange(categoryIdx - 1, 0, minVolume - 1);
                            sell = itemsForCategory(categoryIdx);
                            break;
                        }
                        if (GameScreen.isKeyRepeated(4)) {
                            categoryIdx = GameUtils.wrapRange(categoryIdx + 1, 0, minVolume - 1);
                            sell = itemsForCategory(categoryIdx);
                            break;
                        }
                        if (GameScreen.isLayerTouched(0)) {
                            categoryIdx = GameScreen.getTouchedIndex();
                            sell = itemsForCategory(categoryIdx);
                            break;
                        }
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                            break;
                        }
                        exit = false;
                        break;
                    }
                    // Confirming, hitting the current tab or touching region 1 moves focus from
                    // the tabs to the item list.
                    cursor[0] = 0;
                    cursor[1] = 0;
                    state = 1;
                    break;
                case 1:
                    if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(1, cursor, 7)) {
                        if (moveCursorWrapped(cursor, 6, 7, sell.length, 1, -1)) {
                            // Restarting the frame counter when the cursor moves restarts the item
                            // list animation for the new selection.
                            i = 0;
                            break;
                        }
                        // Cancel, leaving the pointer area or touching the tabs returns focus to
                        // the tabs.
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside() && !GameScreen.isLayerTouched(0)) {
                            break;
                        }
                        cursor[0] = 0;
                        cursor[1] = -1;
                        state = 0;
                        break;
                    }
                    // Guards against an empty category or a cursor past the end of the list.
                    if (sell != null && cursor[1] >= 0 && cursor[1] < sell.length) {
                        tradeItem(sell[cursor[1]], false);
                    }
                    break;
                default:
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawWidgetOpt(graphics, GameLoop.background, false);
            BattleUi.drawCategoryList(graphics, btns, categoryIdx, 0, sell, cursor, 6, 7, 1, i);
            waitFrame();
            i++;
        }
    }

    private static void drawFramedPanel(Graphics graphics, int height) {
        Image background = GameUtils.loadImageSet2("/u_2.png");
        gameScreen.fillImage(graphics, background, 0, 0, 360, height);
        gameScreen.drawLine(graphics, 0, 0, 360, 0, BattleUi.borderColors[0]);
        gameScreen.drawLine(graphics, 0, 1, 360, 1, BattleUi.borderColors[1]);
        gameScreen.drawLine(graphics, 0, height, 360, height, BattleUi.borderColors[0]);
        gameScreen.drawLine(graphics, 0, height - 1, 360, height - 1, BattleUi.borderColors[1]);
        Image corner = GameUtils.loadImageSet2("/u_34.png");
        // Only the left half of the corner image is used, mirrored into each of the four corners.
        int w = corner.getWidth() / 2;
        int h = corner.getHeight();
        gameScreen.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(false, false), 0, 0, GameScreen.ANCHOR_TOP_LEFT);
        gameScreen.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(false, true), 0, height, GameScreen.ANCHOR_BOTTOM_LEFT);
        gameScreen.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(true, false), 360, 0, GameScreen.ANCHOR_TOP_RIGHT);
        gameScreen.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(true, true), 360, height, GameScreen.ANCHOR_BOTTOM_RIGHT);
        // Double vertical borders are drawn at x 0 and 2 on the left and 357 and 359 on the right
        // of the 360-wide panel.
        gameScreen.drawLine(graphics, 0, 0, 0, height, 3940623);
        gameScreen.drawLine(graphics, 2, 0, 2, height, 3940623);
        gameScreen.drawLine(graphics, 359, 0, 359, height, 3940623);
        gameScreen.drawLine(graphics, 357, 0, 357, height, 3940623);
    }

    private static boolean tryConsumeForUpgrade(EquipItem item) {
        boolean success = false;
        if (item != null && item.category == 0 && (item.kind == 7 || item.kind == 8)
                && GameLoop.playerState.countItem((byte) 0, item.itemId, true) >= item.composeCount) {
            GameLoop.playerState.removeItem(item.itemId, item.composeCount);
            GameLoop.playerState.addItem(item.nextLevelId, 1);
            success = true;
        }
        return success;
    }

    private static EquipItem[] listItemsOfType(byte type) {
        EquipItem[] items = null;
        switch (type) {
            case 0:
                // Type codes follow the order of typeNames; any other code returns null.
                items = GameLoop.playerState.itemsBySlots(new byte[]{0, 1, 2, 3, 4});
                break;
            case 1:
                items = GameLoop.playerState.itemsByKinds(new byte[]{0, 2});
                break;
            case 2: {
                byte[] types = {7, 8};
                items = GameLoop.playerState.itemsByTypes(types, false);
                break;
            }
            case 3: {
                EquipItem[] kindItems = GameLoop.playerState.itemsByKinds(new byte[]{3, 5});
                // Extra items come before the kind 3 and 5 items in the result.
                items = GameUtils.concat(GameLoop.playerState.extraItems(), kindItems);
                break;
            }
            default:
                break;
        }
        return items;
    }

    public static void runRewardShowcase(Graphics graphics) {
        int pagePos3 = 0;
        boolean[] flags = {true, true, false, false, true, true, false, false, true, true, false, false, true, true};
        int[] xIdMap = {0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650};
        for (int i = 0; i < xIdMap.length; i++) {
            // Offsetting by PANEL_SIZE starts the panels off the right edge, at x 360, 410, ...,
            // 1010.
            xIdMap[i] += PANEL_SIZE;
        }
        int[] yIdMap = {
                -20, 7, -20, 7, -20, 7, -20, 7, -20, 7, -20, 7, -20, 7
        };
        for (int i = 0; i < yIdMap.length; i++) {
            // Rows alternate between y 160 and 187 around the panel's vertical middle.
            yIdMap[i] += PANEL_SIZE / 2;
        }

        // The background shake is configured before the loop so the first drawn frame already uses
        // it.
        GameLoop.background.effectEnabled = true;
        GameLoop.background.effectDuration = 30;
        GameLoop.background.effectAmplitudeX = 4;
        GameLoop.background.effectAmplitudeY = 4;
        GameLoop.background.effectFrame = 0;

        // pagePos3 takes the values 0, 60, ..., 960, so the showcase lasts 17 frames.
        for (; pagePos3 < 1000; pagePos3 += 60) {
            GameLoop.background.draw(graphics);
            BattleUi.drawScenePanels(graphics, flags, xIdMap, yIdMap, pagePos3);
            drawCornerShake(graphics);
            waitFrame();
        }
    }
}
