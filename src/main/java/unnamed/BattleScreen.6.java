package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

public class BattleScreen {
    /**
     * Static initialisers run in textual order, so this must stay above the canvas field, which
     * reads renderer while the class loads.
     */
    public static GameScreen renderer = GameLoop.canvas;
    /**
     * This is cached once when the class loads; showCgScene fetches it again before drawing so
     * that it uses the current graphics of GameLoop.canvas.
     */
    private static Graphics canvas = BattleScreen.renderer.getGraphics();
    private static byte[] menuActions = null;
    public static Hero[] menuItems = null;
    public static byte baseDirection = 0;
    public static final short[][] layoutSet1 = {{0, 0, 13, 9}, {0, 9, 13, 13}, {0, 22, 13, 9}, {0, 31, 13, 10}, {0, 43, 13, 9},
            {0, 51, 13, 10}, {0, 63, 13, 6}};
    public static final short[][] layoutSet2 = {{0, 68, 13, 13}, {0, 81, 13, 10}, {0, 92, 13, 8}, {0, 100, 13, 9}};
    public static final short[][] layoutSet3 = {{0, 110, 13, 13}, {0, 122, 13, 8}};
    public static final short[][] bgRects = {{0, 129, 13, 10}, {0, 141, 13, 11}, {0, 151, 13, 8}, {0, 162, 13, 9},
            {0, 172, 13, 9}, {0, 182, 13, 8}, {0, 192, 13, 8}};
    private static short scrollOffset = 0;

    /**
     * Each item's itemId indexes GameLoop.selectedFlags, so every entry must be non-null and its
     * id must lie within that array.
     */
    private static int countFlagged(EquipItem[] items) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (GameLoop.selectedFlags[items[i].itemId]) {
                count++;
            }
        }
        return count;
    }

    public static void showCgScene(int imageId, String text, int effectMode) {
        canvas = GameLoop.canvas.getGraphics();
        Image image = GameUtils.loadImageSet2("/cg_" + imageId + ".png");
        String[] lines = GameUtils.wrapSplit(text, '|', 300);
        // This is the frame count at which the opening, growing 3 px per frame, covers half the
        // image height. If ceilDiv rounds up, a 200 px image gives half 100 and target 34, and
        // 3*34=102 is clamped to 100 below.
        int target = GameUtils.ceilDiv(image.getHeight() / 2, 3);
        // Caches are cleared before the effect grid is set up, and again when the scene ends.
        clearCaches();
        if (effectMode > 0) {
            short[][] grid;
            // Any effectMode above 3 falls back to bgRects.
            switch (effectMode) {
                case 1:
                    grid = layoutSet1;
                    break;
                case 2:
                    grid = layoutSet2;
                    break;
                case 3:
                    grid = layoutSet3;
                    break;
                default:
                    grid = bgRects;
                    break;
            }
            setGrid(grid);
            // The offset stays at 10 while the effect runs and is put back to 0 after the loop.
            setScrollOffset((short) 10);
            drawBackground();
            // The effect area runs from 1.5 image widths left of CENTER_X to 0.5 widths right of
            // it, so it is two widths wide and as tall as the image.
            init((short) (BattleUi.CENTER_X - image.getWidth() / 2 - image.getWidth()),
                 (short) (113 - image.getHeight() / 2),
                 (short) (image.getWidth() * 2),
                 (short) image.getHeight(), (short) 10, baseDirection);
        }
        boolean running = true;
        int progress = 0;
        while (running) {
            GameScreen.updateKeys();
            // The loop exits only when a confirm or cancel press arrives and the reveal is
            // complete. Presses during the reveal are dropped by releaseAllKeys, so they never end
            // the scene early.
            running = !(GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) || progress < target;
            GameScreen.releaseKeys();
            canvas.setColor(0);
            canvas.fillRect(0, 0, 360, 360);
            // The visible band grows symmetrically about y=113 and never exceeds half the image
            // height.
            int half = Math.min(3 * progress, image.getHeight() / 2);
            int left = BattleUi.CENTER_X - image.getWidth() / 2;
            GameScreen.saveClip(canvas, left, 113 - half, image.getWidth(), half * 2);
            renderer.drawImage(image, GameScreen.combineFlags(false, false), BattleUi.CENTER_X, 113, GameScreen.spacing);
            GameScreen.resetClip(canvas);
            if (effectMode > 0) {
                updateParticles(canvas);
            }
            // The four black fills mask the left strip, the mirrored right strip, and the
            // unrevealed bands above and below. They come after the particles so that particles
            // are hidden outside the revealed window.
            renderer.drawRect(canvas, 0, 113 - image.getHeight() / 2, left, image.getHeight(), 0, true);
            renderer.drawRect(canvas, 360 - left, 113 - image.getHeight() / 2, left, image.getHeight(), 0, true);
            renderer.drawRect(canvas, left, 113 - image.getHeight() / 2, image.getWidth(), image.getHeight() / 2 - half, 0, true);
            renderer.drawRect(canvas, left, 113 + half, image.getWidth(), image.getHeight() / 2 - half, 0, true);
            // Text and the continue label appear only once the reveal has finished.
            if (progress >= target) {
                // The 300 px clip width matches the wrap width of 300 used for the lines.
                GameScreen.saveClip(canvas, 30, 226, 300, 134);
                for (int i = 0; i < lines.length; i++) {
                    int y = 226 + GameScreen.screenHeight * i;
                    renderer.drawStringColor(canvas, lines[i], BattleUi.CENTER_X, y, GameScreen.textAnchor, 16688933);
                }
                GameScreen.restoreClip(canvas);
                drawContinueLabel(canvas);
            }
            waitFrame();
            // Progress is clamped at target, so the masks stop moving once the image is fully
            // shown.
            progress = Math.min(progress + 1, target);
        }
        if (effectMode > 0) {
            clearCaches();
            setScrollOffset((short) 0);
        }
        // Both bits can be set. In that case layoutSet1 is drawn first and layoutSet2 is drawn
        // over it.
        if ((GameLoop.playScreen.buttonMask & 0x10) != 0) {
            setGrid(layoutSet1);
            drawBackground();
        }
        if ((GameLoop.playScreen.buttonMask & 0x20) != 0) {
            setGrid(layoutSet2);
            drawBackground();
        }
    }

    private static void showUnitName(Combatant unit) {
        String name = unit.name;
        // Outside battle the bare unit name is shown. In battle it is prefixed with the owner's
        // name: myName for a Hero, enemyName for anything else.
        if (BattleUi.inBattle) {
            if (unit instanceof Hero) {
                name = BattleUi.myName + "\u7684" + name;
            } else {
                name = BattleUi.enemyName + "\u7684" + name;
            }
        }
        setPendingMessage(name);
    }

    public static void runMenuAction(Graphics graphics, int type, int value) {
        switch (type) {
            case 0: {
                // This is twice the multiplier, so levelIndex must be a valid index into
                // GameLoop.multipliers.
                int gold = GameLoop.multipliers[GameLoop.levelIndex] * 2 / 1;
                GameLoop.playerState.addGold(gold);
                runCultivateScreen(GameLoop.graphics);
                break;
            }
            case 1:
                clearMenuState();
                selectPartyMember();
                break;
            case 2:
                runItemDetail(GameLoop.graphics, value);
                break;
            case 3: {
                EquipItem weapon = ItemTable.getItem(0, 88);
                GameLoop.playerState.giveItem(125, 1);
                inlayGems(weapon, -1, null, -1);
                break;
            }
        }
        // This runs for every type, including values with no case.
        finishMenuAction();
    }

    public static void showBossIntro(Graphics graphics, String caption) {
        // Each entry is held for 2 frames. The final entry is then drawn once per remaining cycle,
        // so the sequence lasts 10 + 2 = 12 frames before the image text.
        int[] frames = new int[] {0, 1, 2, 3, 2, 3};
        AnimationSet attack = new AnimationSet("/a_role01f", 0, true);
        attack.setAction(11, false);
        AnimationSet bossPose = new AnimationSet("/f_boss01", 0, true);
        bossPose.setAction(11, false);
        int step = 2;
        int index = 0;
        boolean running = true;
        int cycles = 2;
        while (running) {
            drawFrame(graphics, frames[index], attack, bossPose);
            waitFrame();
            // At the last index, step is no longer counted. Each pass only uses up one of the
            // cycles.
            if (index >= frames.length - 1) {
                if (--cycles == 0) running = false;
                continue;
            }
            if (--step == 0) {
                ++index;
                step = 2;
            }
        }
        Image cg = GameUtils.loadImageSet2("/cg_1.png");
        showImageText(graphics, cg, caption, 294, false);
    }

    public static void drawNameBanner(Graphics graphics, String name, int y) {
        Image frame = GameUtils.loadImageSet2("/ui_44.png");
        // The width is never below 88, so the box is at least 106 px wide. For example, a 60 px
        // name is padded to 88, giving a 106 px box.
        int textWidth = Math.max(GameScreen.overlayImage.stringWidth(name), 88);
        int boxWidth = textWidth + 18;
        int boxHeight = 27;
        int x = BattleUi.CENTER_X - boxWidth / 2;
        int top = y - boxHeight;
        int[] palette = new int[] {6635273, 13413416, 14472900};
        renderer.drawNestedBorders(graphics, x, top, boxWidth, boxHeight, palette, true);
        renderer.drawImage(frame, GameScreen.combineFlags(false, false), x, top - 6, GameScreen.anchorCenter);
        // The same frame image is drawn at the right edge with the first flag set.
        renderer.drawImage(frame, GameScreen.combineFlags(true, false), x + boxWidth, top - 6, GameScreen.anchorRight);
        renderer.drawStringColor(graphics, name, 180, 0 + y - boxHeight / 2, GameScreen.spacing, 3086336);
    }

    public static void scrollTextPanel(Graphics graphics, String text, boolean showHeader) {
        GameScreen.resetTouch();
        String[] lines = GameUtils.splitPipeWrap(text, 334);
        // Offset stays within 0..lines.length-visible. When the text fits on one page, key 16
        // never scrolls, and only cancel leaves the loop.
        int visible = 336 / GameScreen.screenHeight;
        boolean running = true;
        int offset = 0;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isKeyRepeated(1)) {
                if (offset > 0) --offset;
            } else if (GameScreen.isKeyRepeated(16)) {
                if (offset + visible < lines.length) ++offset;
            } else if (GameScreen.isCancelPressed()) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawScrollPanel(graphics, lines, offset, visible, showHeader);
            waitFrame();
        }
    }

    private static void fadeInFrame(Graphics graphics, byte[] data, int index, AnimationSet anim, int x) {
        // Opacity goes 70, 60, ..., 0, which is 8 frames. The loop stops before -10 is drawn.
        int opacity = 70;
        while (opacity > -10) {
            BattleUi.drawHud(graphics);
            BattleUi.drawFadeFrame(graphics, data, index, anim, Math.max(0, opacity), x);
            waitFrame();
            opacity -= 10;
        }
    }

    public static void setScrollOffset(short v) {
        scrollOffset = v;
    }

    private static void shuffleLayoutColumns(int[][] grid) {
        // A full copy is needed because cells are overwritten in place. Reading from grid itself
        // would pick up values that had already been moved.
        int[][] backup = new int[grid.length][];
        for (int r = 0; r < grid.length; r++) {
            backup[r] = new int[grid[r].length];
            System.arraycopy(grid[r], 0, backup[r], 0, grid[r].length);
        }
        int[] perm = new int[grid[0].length];
        for (int i = 0; i < perm.length; i++) {
            perm[i] = i;
        }
        // This is a Fisher–Yates shuffle of column indices. Each position swaps with a random
        // position at or after it.
        for (int i = 0; i < perm.length - 1; i++) {
            int j = GameUtils.randomRange(i, perm.length - 1);
            if (j != i) {
                int t = perm[i];
                perm[i] = perm[j];
                perm[j] = t;
            }
        }
        // Only the first 4 rows are permuted. The grid must have at least 4 rows, each at least as
        // long as row 0.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < perm.length; c++) {
                // A column mapped to itself keeps its value, so it is skipped.
                if (perm[c] == c) continue;
                grid[r][c] = backup[r][perm[c]];
            }
        }
    }

    private static boolean useShopItem(Graphics graphics, int index) {
        GameScreen.resetTouch();
        // menuActions must be filled before this is called, and index must be within it. The
        // method returns false on every path.
        switch (menuActions[index]) {
            case 0:
                if (GameLoop.stageIndex > 1) {
                    showMessage("\u5f53\u524d\u7ecf\u9a8c\u4e3a" + GameLoop.stageIndex + "\u500d|\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70");
                    break;
                }
                GameLoop.tryUseItem(1);
                break;
            case 1:
                GameLoop.tryUseItem(7);
                break;
            case 2:
                if (GameLoop.flagA) {
                    drawTextBox(graphics, "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f", 10, 0);
                    showHintForKey(graphics, 9);
                    break;
                }
                if (GameLoop.ownedCounts[0] < GameLoop.requiredCounts[0]) {
                    showMessage("\u6682\u65f6\u6ca1\u6709\u5fa1\u5251\u9053\u5177");
                    break;
                }
                GameLoop.tryUseItem(3);
                break;
            case 3:
                if (GameLoop.stageIndex <= 1) {
                    tradeItem(ItemTable.getItem(1, 33), false);
                } else {
                    showMessage("\u5df2\u7ecf\u83b7\u5f97\u4e07\u80fd\u94a5\u5319\uff0c\u65e0\u9700\u8d2d\u4e70\u3002");
                }
                break;
            case 4:
                runCategoryMenu(graphics);
                break;
            case 5: {
                Hero[] party = GameLoop.playerState.getPartyMembers();
                int level = 0;
                while (level < party.length && party[level].level + 3 < GameLoop.maxLevel) {
                    ++level;
                }
                boolean found = false;
                // Levelling goes ahead if any member's level is below the last priceTable index.
                // When it does, every member advances 3 levels, not only those below the cap.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].level < GameLoop.priceTable.length - 1) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    if (GameLoop.tryUseItem(2)) {
                        for (int i = 0; i < party.length; i++) {
                            party[i].advanceLevels(3);
                        }
                    }
                    break;
                }
                showMessage("\u4eba\u7269\u5747\u5df2\u6ee1\u7ea7\uff0c\u65e0\u9700\u4f7f\u7528");
                break;
            }
            case 6:
                GameLoop.tryUseItem(8);
                break;
        }
        return false;
    }

    private static boolean useItemOn(EquipItem item, int slot) {
        boolean used = false;
        if (item != null) {
            // For category 0, the item acted on is whatever is equipped in the given slot, not the
            // passed item.
            if (item != null && item.category == 0) {
                item = GameLoop.playerState.getEquipped(slot);
            }
            byte[] actions = getDropBytes(item);
            // A null item skips the prompt entirely and the method returns false.
            if (actions == null || actions.length == 0) {
                showMessage("\u6ca1\u6709\u53ef\u64cd\u4f5c\u9009\u9879");
            } else {
                int sel = chooseByText(joinTypeNames(actions), true);
                // A negative selection means the chooser was cancelled and nothing is used.
                if (sel >= 0) {
                    switch (actions[sel]) {
                        case 0:
                            switch (item.kind) {
                                case 0:
                                    used = GameLoop.playerState.useHealItem(item);
                                    break;
                                case 1:
                                    used = GameLoop.playerState.useBuffItem(item);
                                    break;
                                case 5:
                                    used = GameLoop.playerState.useCureItem(item);
                                    break;
                            }
                            break;
                        case 2:
                            if (!GameLoop.timeReady) {
                                showMessage("\u65f6\u673a\u672a\u5230");
                            } else {
                                used = inlayGems(item, slot, null, -1);
                            }
                            break;
                        case 3:
                            if (item.tierCap > 0) {
                                used = tradeItem(item, true);
                            } else {
                                showMessage("\u4e0d\u80fd\u51fa\u552e");
                            }
                            break;
                        case 1: {
                            Hero actor = getActiveCharacter();
                            if (actor != null) {
                                byte eqType = item.kind;
                                EquipItem[] eq = actor.getEquipments();
                                for (int i = 0; i < eq.length; i++) {
                                    if (!item.isSameAs(eq[i])) continue;
                                    // slots 3 and 5 share item kinds; fall back to the free one
                                    if (i == 3 && eq[5] == null) {
                                        eqType = 5;
                                        break;
                                    }
                                    if (i == 5 && eq[3] == null) {
                                        eqType = 3;
                                        break;
                                    }
                                    // -1 means the item is already worn and no alternate slot is
                                    // free. The message below reports it.
                                    eqType = -1;
                                    break;
                                }
                                if (eqType < 0) {
                                    showMessage("\u4eba\u7269\u8eab\u4e0a\u6709\u8fd9\u4ef6\u88c5\u5907\uff0c\u4e0d\u7528\u518d\u88c5\u5907\u4e86\u3002");
                                } else {
                                    String[] diff = actor.previewItem(item, eqType);
                                    // A null preview means equipping was refused. The actor's
                                    // lastMissReason is shown instead of a comparison.
                                    if (diff == null) {
                                        drawTextBox(GameLoop.graphics, actor.lastMissReason, -1, 0);
                                    } else if (confirmOptions(canvas, actor, diff, true)) {
                                        actor.equipItem(eqType, slot);
                                        used = true;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return used;
    }

    public static void selectPartyMember() {
        GameScreen.resetTouch();
        // menuItems must hold at least one hero, because the first entry is read before any input.
        Hero sel = menuItems[0];
        short[][] stats = buildSkillLevels(sel);
        AnimationSet cursor = new AnimationSet("/a_dian", 0, true);
        boolean[] flags = new boolean[8];
        GameUtils.fillBooleans(flags, false);
        // This snapshots whether confirmation had already happened. The exit hint in state 1
        // appears only when confirmation was reached during this screen.
        boolean wasConfirmed = GameLoop.confirmed;
        boolean running = true;
        boolean anyDrawn = false;
        int skillCol = 2;
        int selected = 0;
        int state = 0;
        while (running) {
            GameScreen.updateKeys();
            switch (state) {
                case 0:
                    // anyDrawn delays the hint until one frame has been drawn. flags[0] then
                    // limits it to once, until cancel re-arms it.
                    if (!GameLoop.confirmed && !flags[0] && anyDrawn) {
                        showMessage("\u9009\u5b9a\u89d2\u8272\u540e\u70b9\u51fb\u786e\u5b9a");
                        flags[0] = true;
                    }
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, selected)) {
                        skillCol = 2;
                        state = 1;
                    } else if (GameScreen.isLayerTouched(1)) {
                        skillCol = GameScreen.getTouchedIndex();
                        state = 1;
                    } else if (GameScreen.isKeyPressed(64)) {
                        selected = GameUtils.wrapRange(selected - 1, 0, menuItems.length - 1);
                        sel = menuItems[selected];
                        stats = buildSkillLevels(sel);
                    } else if (GameScreen.isKeyPressed(4)) {
                        selected = GameUtils.wrapRange(selected + 1, 0, menuItems.length - 1);
                        sel = menuItems[selected];
                        stats = buildSkillLevels(sel);
                    } else if (GameScreen.isLayerTouched(0)) {
                        selected = GameScreen.getTouchedIndex();
                        sel = menuItems[selected];
                        stats = buildSkillLevels(sel);
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                        // Until GameLoop.confirmed is set, cancel cannot leave this screen; it
                        // only re-arms the hint.
                        if (!GameLoop.confirmed) {
                            flags[0] = false;
                        } else {
                            running = false;
                        }
                    }
                    break;

                case 1:
                    if (!GameLoop.confirmed && !flags[1]) {
                        showMessage("\u9009\u5b9a\u6280\u80fd\u70b9\u540e\u70b9\u51fb\u786e\u5b9a");
                        flags[1] = true;
                    } else if (!wasConfirmed && GameLoop.confirmed && !flags[1]) {
                        showMessage("\u8bf7\u70b9\u51fb\u9000\u51fa");
                        flags[1] = true;
                    }
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(1, skillCol)) {
                        // A successful upgrade rebuilds the level table so that the next draw
                        // shows the new values.
                        if (upgradeSkill(sel, stats, skillCol)) {
                            stats = buildSkillLevels(sel);
                            flags[1] = false;
                        } else if (!GameLoop.confirmed) {
                            flags[1] = false;
                        }
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                        if (!GameLoop.confirmed) {
                            flags[1] = false;
                        } else {
                            state = 0;
                        }
                    } else if (GameScreen.isKeyPressed(85) || GameScreen.isLayerTouched(1)) {
                        skillCol = cycleSkill(sel, skillCol, 1);
                    }
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawFormation(canvas, (byte) state, menuItems, selected, 0, stats, skillCol, 1, cursor);
            waitFrame();
            anyDrawn = true;
        }
    }

    public static void runSynthesisScreen() {
        GameScreen.resetTouch();
        EquipItem[] items = GameLoop.playerState.collectItemsByTypes(new byte[] {7, 8});
        int panelCols;
        if (BattleUi.HEIGHT >= 220) {
            panelCols = 2;
        } else {
            panelCols = 1;
        }
        int[] sel = new int[] {0, 0};
        // The cursor range is at least 64 cells, so it can rest on empty cells past the item list.
        // selectEquipAt must handle those positions.
        int n = Math.max(items.length, 64);
        EquipItem hovered = selectEquipAt(items, sel);
        AnimationSet gemAnim = new AnimationSet("/a_hecheng", 0, true);
        int animDuration = gemAnim.getDuration();
        boolean initialDraw = true;
        int tick = 0;
        int animStart = 0;
        int state = 0;
        boolean focusTaken = false;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            // States: 0 is unfocused, 1 is browsing, 2 is confirming, 3 is animating and 4 is
            // showing the result.
            switch (state) {
                case 0:
                    if (GameScreen.isCancelPressed()) {
                        running = false;
                    } else if (GameScreen.isActionTriggered() || GameScreen.isLayerTouched(0)) {
                        focusTaken = true;
                        state = 1;
                    }
                    break;

                case 1:
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(2, sel, 8)) {
                        if (tryComposeGem(hovered)) {
                            initialDraw = true;
                            focusTaken = false;
                            state = 2;
                        }
                    } else if (moveCursorWrapped(sel, panelCols, 8, n, 2, -1)) {
                        hovered = selectEquipAt(items, sel);
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                        sel[0] = 0;
                        sel[1] = 0;
                        focusTaken = false;
                        state = 0;
                    }
                    break;

                case 2:
                    if (GameScreen.isActionTriggered()) {
                        if (tryConsumeForUpgrade(hovered)) {
                            animStart = tick;
                            state = 3;
                        } else {
                            showMessage("\u6570\u91cf\u4e0d\u591f\uff0c\u8bf7\u96c6\u9f50" + hovered.bonusB + "\u9897");
                            focusTaken = true;
                            state = 1;
                        }
                    } else if (GameScreen.isCancelPressed()) {
                        focusTaken = true;
                        state = 1;
                    }
                    break;

                case 3:
                    // State 3 lasts animDuration+1 ticks measured from animStart. initialDraw is
                    // cleared after the first 5 of them.
                    if (tick - animStart > animDuration) {
                        state = 4;
                    } else if (initialDraw && tick - animStart > 5) {
                        initialDraw = false;
                    }
                    break;

                case 4:
                    if (GameScreen.isActionTriggered()) {
                        // Composing changes the inventory, so the list is reloaded before browsing
                        // resumes.
                        items = GameLoop.playerState.collectItemsByTypes(new byte[] {7, 8});
                        hovered = selectEquipAt(items, sel);
                        focusTaken = true;
                        state = 1;
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                        running = false;
                    }
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawEquipSlots(canvas, 0, (byte) state, items, focusTaken, panelCols, 8, sel, hovered, 2, 3, gemAnim, true, initialDraw, tick);
            waitFrame();
            ++tick;
        }
    }

    private static boolean runItemSelectScreen() {
        GameScreen.resetTouch();
        int ticks = 0;
        int typeIdx = 0;
        int nItemCols;
        if (BattleUi.HEIGHT >= 220) {
            nItemCols = 6;
        } else {
            nItemCols = 5;
        }
        byte[] kinds = new byte[] {0, 1, 2, 3};
        EquipItem[] items = loadItemsByType(kinds[typeIdx]);
        EquipItem selected = null;
        // sel[1] = -1 marks that no item is focused while the tab row is active.
        int[] sel = new int[] {0, -1};
        int mode = 0;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (mode == 0) {
                if (GameScreen.isKeyRepeated(64)) {
                    typeIdx = GameUtils.wrapRange(typeIdx - 1, 0, kinds.length - 1);
                    items = loadItemsByType(kinds[typeIdx]);
                } else if (GameScreen.isKeyRepeated(4)) {
                    typeIdx = GameUtils.wrapRange(typeIdx + 1, 0, kinds.length - 1);
                    items = loadItemsByType(kinds[typeIdx]);
                } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, typeIdx)) {
                    sel[0] = 0;
                    sel[1] = 0;
                    selected = selectEquipAt(items, sel);
                    mode = 1;
                } else if (GameScreen.isLayerTouched(1)) {
                    sel[1] = GameScreen.getTouchedIndex();
                    selected = selectEquipAt(items, sel);
                    mode = 1;
                } else if (GameScreen.isLayerTouched(0)) {
                    // The hit column is used directly as an index into kinds, so it must be 0..3.
                    short tab = GameScreen.getTouchedIndex();
                    items = loadItemsByType(kinds[tab]);
                    typeIdx = tab;
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(1, sel, 7)) {
                if (useItemOn(selected, GameLoop.playerState.fromSlot(sel[1]))) {
                    EquipItem[] refreshed = loadItemsByType(kinds[typeIdx]);
                    // If using the item shrank the list past the cursor, the cursor goes back to
                    // the first cell.
                    if (sel[1] >= refreshed.length) {
                        sel[0] = 0;
                        sel[1] = 0;
                    }
                    selected = selectEquipAt(refreshed, sel);
                }
                items = loadItemsByType(kinds[typeIdx]);
            } else if (moveCursorWrapped(sel, nItemCols, 7, items.length, 1, -1)) {
                selected = selectEquipAt(items, sel);
            } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                sel[0] = 0;
                sel[1] = -1;
                mode = 0;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawPanelWithHeader(canvas, (byte) 1, (byte) 0, (byte) 1);
            BattleUi.drawEquipGrid(canvas, typeIdx, items, nItemCols, 7, sel[0], sel[1], selected, ticks, 0, 1);
            waitFrame();
            ++ticks;
        }
        // This always returns false.
        return false;
    }

    public static boolean canOpenPartyMenu() {
        return waitForInput(false);
    }

    public static Hero getActiveCharacter() {
        return selectMenuItem(false);
    }

    public static EquipItem[] collectAvailableItems() {
        EquipItem[] all = ItemTable.getConsumablesByKind(4);
        // within each group, drop the lower tiers once a higher tier is owned
        for (int g = 0; g < GameLoop.equipGroups.length; g++) {
            // Each group is scanned from its last entry. The first owned entry removes all earlier
            // entries and ends the scan for that group. For example, in a group {a, b, c} with
            // only b owned, a is removed while b and c stay.
            for (int i = GameLoop.equipGroups[g].length - 1; i >= 0; i--) {
                if (!GameLoop.itemOwned[GameLoop.equipGroups[g][i]]) continue;
                for (int j = 0; j < i; j++) {
                    for (int q = 0; q < all.length; q++) {
                        if (all[q] == null || all[q].itemId != GameLoop.equipGroups[g][j]) continue;
                        all[q] = null;
                        break;
                    }
                }
                break;
            }
        }
        // Removed entries were nulled in place, so the array is compacted here into one sized to
        // the survivors.
        Vector out = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) out.addElement(all[i]);
        }
        EquipItem[] result = new EquipItem[out.size()];
        for (int i = 0; i < out.size(); i++) {
            result[i] = (EquipItem) out.elementAt(i);
        }
        return result;
    }

}
