/*
 * Gathers in static methods everything the two SMS message adapters delegate to, reaching straight
 * into GameLoop, GameScreen, GameUtils and BattleUi. At start, initGame resets the flags, copies
 * bonusFlag from the DJ adapter and registers purchasable items 1–8 with the SDK. Each frame the
 * SDK calls startFrame, draws on GameLoop.graphics and calls endFrame; the two share lastFrameTime
 * so that each frame takes at least 70 ms. syncState carries the SDK's purchase counts back into
 * GameLoop, and the remaining methods return fixed constants, text, or live input and settings
 * values.
 */
package unnamed;

import com.x6game.t11.XMessage;

import javax.microedition.lcdui.Graphics;

import javax.microedition.midlet.MIDlet;

/**
 * 游戏桥接层
 * 集中实现各短信消息适配器共用的方法，
 * 通过 GameLoop 直接访问底层资源
 */
public class GameBridge {

    private static final int RESERVED_VALUE = 15;

    /**
     * Starts at 1 and is restored to 1 by resetFlags, then replaced by the adapter's value in
     * loadBonusFlag; outside fixed-limit mode it becomes the seventh argument of every
     * registerItem call.
     */
    public static int bonusFlag = 1;
    public static int rewardFlag = 2;

    /**
     * Millisecond timestamp set by startFrame, from which endFrame measures the frame's elapsed
     * time. While it is still 0 the difference is huge, so endFrame never waits.
     */
    static long lastFrameTime = 0;

    /**
     * resetFlags runs first and initMessage second, and loadBonusFlag overwrites bonusFlag again
     * before any item is registered.
     */
    static void initGame() {
        resetFlags();
        initMessage();
    }

    private static void resetFlags() {
        bonusFlag = 1;
        rewardFlag = 2;
    }

    /**
     * Hands the SDK its items at start. Item 9 (Hero's tryUseItem(9)) is not registered: levelCosts
     * and levelTypes stop at id 8 and no offer text exists, so the SDK refuses it.
     */
    private static void initMessage() {
        XMessage messages = GameLoop.messages;
        // Must run before showRewardDialogs, whose non-fixed-limit branch reads bonusFlag for
        // every item.
        loadBonusFlag();
        showRewardDialogs();
    }

    private static void loadBonusFlag() {
        // GameLoop.messages must be a DJMessageAdapter or the cast throws ClassCastException;
        // bonusFlag is inherited from DJMessage.
        bonusFlag = ((DJMessageAdapter) GameLoop.messages).bonusFlag;
    }

    /**
     * Despite the name, this shows nothing: it registers items 1–8 with the SDK. Each call's
     * second argument equals the levelCosts entry for the same id, so item 2 is 15 in both places.
     */
    private static void showRewardDialogs() {
        XMessage messages = GameLoop.messages;

        // In fixed-limit mode each item gets the literal 2 as its seventh argument (4 for item 5);
        // otherwise every item gets the current bonusFlag.
        if (GameUtils.fixedLimitMode) {
            messages.registerItem(1, 13,
                new String[]{"开启双倍经验。赠送万能钥匙，赠送2000银两。"},
                new String[]{"获取两倍经验成功，获得万能钥匙，该功能已储存。获得2000银两。请及时存档。"},
                1, 2, 2, "已经达到上限|不能重复购买"
            );

            messages.registerItem(2, 15,
                new String[]{"立刻让全体成员连升三级。赠送2000银两。"},
                new String[]{"全体成员已升三级,请到状态菜单中查看。获得2000银两。请及时存档。"},
                0, 2, 2, "角色均升级封顶|不必购买"
            );

            messages.registerItem(3, 10,
                new String[]{"呼唤水龙吟，御剑飞行无视一切障碍物。赠送2000银两。"},
                new String[]{"成功御剑飞行。该功能已储存，重新游戏时无需再次购买。获得2000银两。请及时存档。"},
                1, 2, 2, "功能已开启"
            );

            messages.registerItem(4, 10,
                new String[]{"破杀八方，瞬间秒杀全部敌人！仅限本次，推荐对强力怪使用。赠送2000银两，3个复活药剂。"},
                new String[]{"破杀千军，敌灭飞烟！获得2000银两，3个复活药剂。请及时存档。"},
                0, 2, 2, "当前操作不可用"
            );

            messages.registerItem(5, 1,
                new String[]{"决心洗刷冤屈，为兄弟报仇雪恨，回归呼风唤雨的大侠之位，揭露一段惊天的武林阴谋。 "},
                new String[]{"后续剧情全部开启，决意洗刷冤屈！"},
                1, 4, 4, ""
            );

            messages.registerItem(6, 15,
                new String[]{"使用直升满级功能，突破技能等级限制，将XX修炼至顶级（需消耗XXX真元），返还修炼该技能消费的真元并赠送银两，超值体验。返还XX真元，赠送1000银两。"},
                new String[]{"XX技能升至最高级，返还真元XX，获得银两1000。请及时存档。"},
                0, 2, 2, ""
            );

            messages.registerItem(7, 3,
                new String[]{"购买真元礼包，获600真元。赠送2000银两，3个复活药剂。"},
                new String[]{"获600真元，2000银两，3个复活药剂。请及时存档。"},
                0, 2, 2, ""
            );

            messages.registerItem(8, 3,
                new String[]{"购买宝石礼包。获得二级力魄，血魄，气魄，防魄，闪魄，暴魄各一颗。赠送1000银两。"},
                new String[]{"获得二级武魄各一，获得1000银两。请及时存档。"},
                0, 2, 2, ""
            );
        } else {
            messages.registerItem(1, 13,
                new String[]{"开启双倍经验。赠送万能钥匙，赠送2000银两。"},
                new String[]{"获取两倍经验成功，获得万能钥匙，该功能已储存。获得2000银两。请及时存档。"},
                1, 2, bonusFlag, "已经达到上限|不能重复购买"
            );

            messages.registerItem(2, 15,
                new String[]{"立刻让全体成员连升三级。赠送2000银两。"},
                new String[]{"全体成员已升三级,请到状态菜单中查看。获得2000银两。请及时存档。"},
                0, 2, bonusFlag, "角色均升级封顶|不必购买"
            );

            messages.registerItem(3, 10,
                new String[]{"呼唤水龙吟，御剑飞行无视一切障碍物。赠送2000银两。"},
                new String[]{"成功御剑飞行。该功能已储存，重新游戏时无需再次购买。获得2000银两。请及时存档。"},
                1, 2, bonusFlag, "功能已开启"
            );

            messages.registerItem(4, 10,
                new String[]{"破杀八方，瞬间秒杀全部敌人！仅限本次，推荐对强力怪使用。赠送2000银两，3个复活药剂。"},
                new String[]{"破杀千军，敌灭飞烟！获得2000银两，3个复活药剂。请及时存档。"},
                0, 2, bonusFlag, "当前操作不可用"
            );

            messages.registerItem(5, 1,
                new String[]{"决心洗刷冤屈，为兄弟报仇雪恨，回归呼风唤雨的大侠之位，揭露一段惊天的武林阴谋。 "},
                new String[]{"后续剧情全部开启，决意洗刷冤屈！"},
                1, 4, bonusFlag, ""
            );

            messages.registerItem(6, 15,
                new String[]{"使用直升满级功能，突破技能等级限制，将XX修炼至顶级（需消耗XXX真元），返还修炼该技能消费的真元并赠送银两，超值体验。返还XX真元，赠送1000银两。"},
                new String[]{"XX技能升至最高级，返还真元XX，获得银两1000。请及时存档。"},
                0, 2, bonusFlag, ""
            );

            messages.registerItem(7, 3,
                new String[]{"购买真元礼包，获600真元。赠送2000银两，3个复活药剂。"},
                new String[]{"获600真元，2000银两，3个复活药剂。请及时存档。"},
                0, 2, bonusFlag, ""
            );

            messages.registerItem(8, 3,
                new String[]{"购买宝石礼包。获得二级力魄，血魄，气魄，防魄，闪魄，暴魄各一颗。赠送1000银两。"},
                new String[]{"获得二级武魄各一，获得1000银两。请及时存档。"},
                0, 2, bonusFlag, ""
            );
        }
    }

    // ==================== 字符串常量 ====================

    static int[] levelTypes = {-1, 4, 4, 2, 2, 1, 4, 3, 3};
    /**
     * Slot 0 holds -1 so that an item id indexes the array directly, and slots 1–8 match the cost
     * passed to registerItem for the same id.
     */
    static int[] levelCosts = {-1, 13, 15, 10, 10, 1, 15, 3, 3};

    static String getChannelId() { return "YOUR_CHANNEL_ID"; }
    static String getGameTitle() { return "东风破-啸傲江湖"; }
    static String getAgreementText() { return "你将选择使用示例科技公司提供的短信互动业务，信息费1元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：4000000000"; }
    static String[] getButtonLabels() { return new String[]{"确认", "取消"}; }
    static String getEmptyTextFirst() { return ""; }
    static String getEmptyTextSecond() { return ""; }
    static String getVersionPrefix() { return "X875 "; }
    static String getPlatformName() { return GameUtils.defaultText; }
    static String getShortCode() { return "10660000"; }
    static String getSaveName() { return "Save65bmv_SMS_RS"; }


    // ==================== 数字常量 ====================

    static int getAppCode() { return 3940623; }
    static int getDefaultFlag() { return 0; }
    static int getDefaultCount() { return 0; }
    static int getDefaultMode() { return 0; }
    static int getMaxItems() { return 16; }
    static int getMaxEquips() { return 64; }
    static int getGridSize() { return 4; }
    static int getScreenWidth() { return 360; }
    static int getScreenHeight() { return 360; }
    static int getStateValue() { return GameScreen.charWidth; }
    static int getSettingsValue() { return GameUtils.valueW; }
    static int getDefaultLevel() { return 1; }

    static int getVersion() {
        return 100;
    }

    // ==================== 运行时数据访问 ====================

    static boolean checkFlag(int mask) { return GameScreen.isKeyHeld(mask); }
    /**
     * Asks GameScreen whether the key with mask 4096 was pressed, where checkFlag asks whether a
     * key is held.
     */
    static boolean hasFlag() { return GameScreen.isKeyPressed(4096); }
    static boolean isReady() { return GameScreen.isActionTriggered(); }
    static boolean isPaused() { return GameScreen.paused; }

    static boolean isTrialMode() { return false; }
    /**
     * Applies the mode to GameLoop.canvas, the same canvas that endFrame flushes.
     */
    static void setFullScreenMode(boolean fullScreen) { GameLoop.canvas.setFullScreenMode(fullScreen); }

    // ==================== 设置值 ====================

    static int getSettingsInt() { return GameUtils.valueX; }

    static void syncState() {
        // The stage index is one more than counts[1], so a count of 2 gives stage 3.
        GameLoop.stageIndex = GameLoop.messages.counts[1] + 1;
        // flagA and flagB become true once counts[3] and counts[5] are above zero, which means
        // counts needs at least six entries.
        GameLoop.flagA = GameLoop.messages.counts[3] > 0;
        GameLoop.flagB = GameLoop.messages.counts[5] > 0;

        // purchaseCounts must be at least as long as messages.counts, or arraycopy throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(GameLoop.messages.counts, 0, GameLoop.purchaseCounts, 0, GameLoop.messages.counts.length);
    }

    /**
     * No bounds check: an index outside itemValues throws ArrayIndexOutOfBoundsException.
     */
    static int getItemValue(int index) { return GameLoop.messages.itemValues[index]; }

    public static void showDialog(String title, String content, int leftKey, int rightKey) {
        // The trailing true and both key values go straight to BattleUi.showMessage, which draws
        // on the shared GameLoop.graphics.
        BattleUi.showMessage(getScreen(), title, content, leftKey, rightKey, true);
    }

    static void placeholder(String[] args) {
    }

    static String[] splitText(String text, char delimiter, int maxWidth) {
        return GameUtils.wrapSplit(text, delimiter, maxWidth);
    }

    // ==================== 其他常量 ====================

    public static int getBaseScore() { return 0; }
    /**
     * Evaluates to 0 + 330 = 330.
     */
    public static int getTotalScore() { return getBaseScore() + getBoardSize(); }
    public static int getScreenSize() { return 330; }
    public static int getBoardSize() { return 330; }
    public static int getExtraOffset() { return 0; }
    public static boolean isEnabled() { return true; }

    // ==================== 等级表查询 ====================

    /** 按等级查询类型表 */
    static int getLevelType(int levelIndex) { return levelTypes[levelIndex]; }

    /** 按等级查询消耗表 */
    static int getLevelCost(int levelIndex) { return levelCosts[levelIndex];}

    // ==================== 游戏控制代理 ====================

    /** 获取绘图对象 */
    static Graphics getScreen() {
        return GameLoop.graphics;
    }

    /**
     * 重绘整个屏幕区域
     */
    public static void drawFrame() {
        // Fills a 360 by 360 background, then resets the clip to the full screen so later drawing
        // is not cut off by a clip left over from earlier.
        BattleUi.drawBackground(getScreen(), 0, 0, getScreenWidth(), getScreenWidth());
        GameLoop.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** 获取 GameMIDlet 实例 */
    static MIDlet getMidlet() { return GameMIDlet.instance; }

    /**
     * 帧开始：记录时间并更新按键状态
     */
    static Graphics startFrame() {
        // The time is recorded before keys are updated, so the 70 ms budget in endFrame covers
        // input handling, drawing and flushing.
        lastFrameTime = System.currentTimeMillis();
        GameScreen.updateKeys();
        return getScreen();
    }

    static void endFrame() {
        // 刷新屏幕，不足 70 毫秒时等待以限制帧率
        GameScreen.releaseKeys();

        // The flush happens before the time is measured, so it counts toward the 70 ms budget.
        GameLoop.canvas.flush();

        long currentTime = System.currentTimeMillis();
        // For example, a frame that started at 1000 and is now at 1040 waits 1000 + 70 - 1040 = 30
        // ms; at 1070 or later it does not wait.
        if (currentTime - lastFrameTime < 70L) {
            GameLoop.spinWait(lastFrameTime + 70L - currentTime);
        }
    }
}
