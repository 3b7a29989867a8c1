/*
 * Runs the game's modal screens and battle drawing for a fixed 360 by 360 display: menus, cursor
 * pickers, dialogs, typed and scrolling text, cut-scene reveals, particle overlays, and the shop,
 * bag, inlay, skill-upgrade, synthesis, lottery, achievement and flower-growing flows. Nearly
 * every screen is a blocking loop that reads input with updateKeys, acts on it, calls releaseKeys,
 * redraws and then calls flushScreen, which flushes and paces the frame. State is shared through
 * statics: the canvas Graphics, the text colour and the line and page counters that applyTextCode
 * changes, the particle table, the shake and flash timers, and the menuItems party list. Several
 * calls must come first: initPanels before drawMainFrame, buildPartyList before any screen that
 * indexes menuItems, initMenuTables before the tables it fills are read, and setGrid plus init
 * before drawParticles.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import java.util.Vector;
import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;

public class BattleScreen {


    public static final byte CONST_01 = 3;
    private static final byte CONST_02 = 1;
    private static final byte CONST_03 = 2;
    private static final byte CONST_04 = 4;
    private static final byte CONST_05 = 8;
    private static final byte CONST_06 = 16;


        /**
         * Current text colour. applyTextCode sets it from a '#n' code or resets it on '@', and
         * showDialog, drawSpacedText and the reward drawing reset it to GameLoop.roleColors[0]
         * before drawing.
         */
        public static int textColor = 0x492000;
        /**
         * Shared line counter. showTypedText uses it as the width left on the current line, and
         * applyTextCode sets it to width - 1 on a '|' in mode 0, below one cell, which forces the
         * next character onto a new line.
         */
        public static int textWidth = 0;
        public static int textHeight = 0;
        /**
         * Set by waitForInput to System.currentTimeMillis() when the wait ends.
         */
        public static long lastInputTime = 0L;
        /**
         * Read from GameLoop.canvas when the class is initialised, so GameLoop.canvas must already
         * be set the first time BattleScreen is used.
         */
        public static GameScreen renderer = GameLoop.canvas;
        /**
         * Graphics used by most screens. It comes from renderer at class init, and showTextBox,
         * showCgScene and runHeroSelect fetch it again from GameLoop.canvas.
         */
        private static Graphics canvas;
        /**
         * Colour ramps built by cachedColorFade, keyed by a "start,end,n" string.
         */
        private static Hashtable fadeCache;
        /**
         * Consumed by showDialog: when set, the dialog starts a key cooldown on closing and clears
         * the flag.
         */
        public static boolean pendingRefresh = false;
        /**
         * Set once in the static block from the font height; drawSpacedText derives its line
         * spacing and first text row from it.
         */
        public static int panelWidth;
        public static boolean displayEnabled;
        /**
         * Seven labels passed to BattleUi.drawActionMenu by runMenuLoop.
         */
        private static String promoNames[];
        
        /**
         * Steps forward through stageTable indexes and wraps to 0 after the last. Any index out of
         * range, negatives included, also gives 0. With 4 entries, 2 gives 3 and 3 gives 0.
         */
        public static int nextIndex(int index)
        {
            if(index >= 0 && index < GameLoop.stageTable.length - 1)
                return index + 1;
            else
                return 0;
        }
        
        /**
         * Draws one frame of the loading screen: a black fill, the current hint text, and a
         * two-part progress bar anchored at the bottom-right corner, then pauses 60 ms.
         */
        public static void drawLoadingFrame(int percent)
        {
            Graphics g = GameLoop.graphics;
            g.setColor(0);
            g.fillRect(0, 0, 360, 360);
            g.setColor(0xffffff);
            renderer.drawStringAt(g, GameLoop.hintTexts[GameLoop.hintIndex], BattleUi.CENTER_X, BattleUi.CENTER_Y, GameScreen.anchorMiddle);
            // The image is used as two equal halves side by side. The first half is drawn whole,
            // and the second is drawn over it through the progress clip.
            Image bar = GameUtils.loadImageSet2("/ui_48.png");
            int halfWidth = bar.getWidth() / 2;
            int height = bar.getHeight();
            renderer.drawImageRegion(bar, 0, 0, halfWidth, height, GameScreen.combineFlags(false, false), 360, 360, GameScreen.anchorBottomRight);
            // clip the second half to the progress percentage
            GameScreen.saveClip(g, 0, 0, 360 - (100 - percent) * halfWidth / 100, 360);
            // With the clip set above, the right edge moves from 360 - halfWidth at percent = 0 to 360 at percent =
            // 100. With halfWidth = 80 and percent = 25, it sits at 360 - 75 * 80 / 100 = 300. Values of percent above
            // 100 push it past 360.
            renderer.drawImageRegion(bar, halfWidth, 0, halfWidth, height, GameScreen.combineFlags(false, false), 360, 360, GameScreen.anchorBottomRight);
            // The clip is reset before flushing so later drawing on the shared Graphics is not cut
            // off.
            GameScreen.resetClip(g);
            renderer.flush();
            GameLoop.spinWait(60L);
        }
        
        /**
         * Builds the item list for one shop tab. Kinds 0 to 2 look up table 0 and kind 3 table 1,
         * using GameLoop.itemIdGroups[kind] as the ids. Any other kind returns an empty array,
         * never null.
         */
        private static EquipItem[] loadItemsForKind(int kind)
        {
            int table;
            if(kind >= 0 && kind <= 2)
                table = 0;
            else
            if(kind == 3)
                table = 1;
            else
                return new EquipItem[0];
            // The Vector is copied into a typed array because callers index EquipItem[] directly.
            Vector items = new Vector();
            for(int k = 0; k < GameLoop.itemIdGroups[kind].length; k++)
                items.addElement(ItemTable.getItem(table, GameLoop.itemIdGroups[kind][k]));
        
            EquipItem result[] = new EquipItem[items.size()];
            for(int l = 0; l < items.size(); l++)
                result[l] = (EquipItem)items.elementAt(l);
        
            return result;
        }
        
        /**
         * Returns a row-by-row copy of one lottery pool from stageData, or null when shop is
         * outside 0 to length - 1. runLotteryScreen checks the same range before calling.
         */
        private static int[][] copyShopTable(int shop)
        {
            if(shop < 0 || shop > GameLoop.stageData.length - 1)
                return (int[][])null;
            int copy[][] = new int[GameLoop.stageData[shop].length][];
            for(int j = 0; j < copy.length; j++)
            {
                // Each row is copied, so callers can edit the result without altering
                // GameLoop.stageData.
                copy[j] = new int[GameLoop.stageData[shop][j].length];
                System.arraycopy(GameLoop.stageData[shop][j], 0, copy[j], 0, copy[j].length);
            }
        
            return copy;
        }
        
        /**
         * Returns which input was used this frame: a key position from 0 to 8, a touched index in
         * region regionId, or -1. runLotteryScreen uses the result directly as a grid column.
         */
        private static int findPressedKey(int regionId)
        {
            int masks[] = {
                128, 1, 2, 64, 256, 4, 32, 16, 8
            };
            // Masks are tested in array order and the first pressed one wins. The result is its
            // position in the array, not the mask. With no key and no hit in region regionId, it returns
            // -1.
            for(int j = 0; j < masks.length; j++)
            if(GameScreen.isKeyPressed(masks[j]))
                return j;
        
            // Touch is tested only when none of the nine key masks fired, so a key press always
            // takes priority over a touch in the same frame.
            if(GameScreen.isLayerTouched(regionId))
                return GameScreen.getTouchedIndex();
            else
                return -1;
        }
        
        /**
         * Adds step to the current stage's progress. When the new value would reach or pass the
         * stage size, the stage is closed, progress is pinned to the size and the excess goes to
         * stageOverflow.
         */
        private static void advanceStage(int step)
        {
            // The test is strictly less-than, so landing exactly on the size also finishes the
            // stage. Size 10, progress 8, step 2 finishes with overflow 0.
            if(GameLoop.stageProgress + step < GameLoop.stageSizes[GameLoop.stageIndex])
                GameLoop.stageProgress += step;
            else
            {
                GameLoop.stageActive = false;
                // The overflow is measured against the stage just finished, so stageIndex must be
                // incremented last. Example: size 10, progress 8, step = 5 leaves progress at 10,
                // overflow 3 and moves to the next stage. Progress itself is not reset for that
                // stage here.
                int overflow = GameLoop.stageProgress + step - GameLoop.stageSizes[GameLoop.stageIndex];
                GameLoop.stageProgress = GameLoop.stageSizes[GameLoop.stageIndex];
                GameLoop.stageOverflow = Math.max(0, overflow);
                GameLoop.stageIndex++;
            }
        }
        
        public static EquipItem[] getConsumables(int kind)
        {
            return ItemTable.getConsumablesByKind(kind);
        }
        
        /**
         * Draws count plain battle frames with no input handling. A count of 0 or less draws
         * nothing.
         */
        public static void runFrames(int count)
        {
            for(int j = 0; j < count; j++)
            {
                drawMainFrame(GameLoop.graphics);
                flushScreen();
            }
        
        }
        
        private static void initStar(int i)
        {
            // The x position lies in startX to startX + areaWidth. When kind equals
            // baseDirection, y starts one panel height above startY; otherwise it starts below the
            // panel, between one and two heights down.
            cells[i][0] = (short)GameUtils.randomRange(startX, startX + areaWidth);
            if(kind == baseDirection)
                cells[i][1] = (short)GameUtils.randomRange(startY - areaHeight, startY);
            else
                cells[i][1] = (short)GameUtils.randomRange(startY + areaHeight, startY + areaHeight * 2);
            // setGrid must have run before the first initStar, because frameData starts as null.
            // drawParticles also reads this column in randomBelow(30 - column 2).
            cells[i][2] = (short)GameUtils.randomBelow(frameData.length - 1);
            // Column 3 is a random step between -1 and 1. Column 4 holds the random flip at spawn
            // time.
            cells[i][3] = (short)GameUtils.randomRange(-1, 1);
            cells[i][4] = (short)randomFlip();
        }
        
        /**
         * Choices 0 to 3 follow the four labels built in runPointsMenu.
         */
        private static void handleMenuChoice(int choice)
        {
            switch(choice)
            {
                case 0:
                    BattleUi.uploadScore();
                    break;
            
                case 1:
                    BattleUi.openRankMenu();
                    break;
            
                case 2:
                    // After the fight the HUD is redrawn and one fade frame of the backdrop stored
                    // by runSkillMenu is drawn. runSkillMenu is the screen that opens this menu
                    // through dispatchAction.
                    BattleUi.fight(true);
                    BattleUi.drawHud(canvas);
                    BattleUi.drawFadeFrame(canvas, typeCodes, 7, backdrop, -1, 0);
                    break;
            
                case 3:
                    BattleUi.openScoreShop();
                    break;
            }
        }
        
        /**
         * Battle command picker. The selection starts at start, or at 1 when start is 0 or
         * negative. It returns the confirmed command, or -1 when the player cancels or touches
         * outside.
         */
        public static byte selectActionFor(Hero hero, byte start)
        {
            GameScreen.resetTouch();
            byte selection = start;
            if(selection <= 0)
                selection = 1;
            // Sprite frame per selection. Selections 1 to 4 use entries 0 to 3, and in early
            // battles (vars[0] below 14) they use entries 5 to 8 instead. Selection 2 shows frame
            // 2 normally and frame 6 early.
            byte frames[] = {
                1, 2, 4, 3, 0, 5, 6, 8, 7
            };
            for(boolean choosing = true; choosing;)
            {
                GameScreen.updateKeys();
                // Confirm is the action key, or a touch in region 0 on the button that equals the
                // current selection. A touch on another button is left to pickDirection below.
                if(isButtonHeld(selection, 0))
                    choosing = false;
                else
                if(!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside())
                    selection = pickDirection(selection, 0);
                else
                {
                    choosing = false;
                    selection = -1;
                }
                // After a cancel the selection is -1, so the sprite keeps its previous frame for
                // this last redraw.
                if(selection > 0)
                {
                    // map the selection to the sprite frame shown for it
                    byte frame = BattleUi.inBattle && GameLoop.vars[0] < 14 && selection >= 1 && selection <= 4 ? frames[selection + 4] : frames[selection - 1];
                    speedSprite.setFrame(frame, false);
                }
                speedSprite.needsRedraw = true;
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                // The half-transparent black overlay is drawn only while the translucency setting
                // (menuCounts[3]) is 1.
                if(isTranslucentOn())
                    BattleUi.fillAlphaRect(canvas, 0, 0, 360, 360, 0x80000000);
                BattleUi.drawUnitCard(canvas, BattleManager.getActiveHero());
                BattleUi.drawCommandBar(canvas, speedSprite, 0);
                flushScreen();
            }
        
            // Keys are released once more after the loop so the closing press is not seen again by
            // the caller.
            GameScreen.releaseKeys();
            return selection;
        }
        
        /**
         * Generic list popup. cursor[0] is the first visible row and cursor[1] the selection. It
         * returns the chosen index, or -1 on cancel. When cancelable is false, only a confirm can
         * end the loop.
         */
        public static int selectFromMenu(int start, String labels[], int x, int y, int anchor, boolean animated, boolean cancelable)
        {
            GameScreen.resetTouch();
            GameScreen.resetKeys();
            boolean showHighlight = animated;
            boolean running = true;
            int cursor[] = {
                0, start
            };
            AnimationSet highlight = null;
            // The highlight animation is loaded only when animated is set. Otherwise null is passed to
            // the popup drawer.
            if(showHighlight)
                highlight = new AnimationSet("/a_xuan", 0, true);
            while(running) 
            {
                GameScreen.updateKeys();
                // isTouchAtSpan(0, cursor) lets a touch in region 0 confirm, checked against the
                // cursor array.
                if(GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor))
                {
                    running = false;
                } else
                if(!moveCursorBounded(cursor, labels.length, labels.length, true, 0, -1) && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) && cancelable)
                {
                    cursor[1] = -1;
                    running = false;
                }
                GameScreen.releaseKeys();
                // This popup draws on GameLoop.graphics rather than the class canvas.
                BattleUi.drawListPopup(GameLoop.graphics, highlight, labels, cursor[1], showHighlight, x, y, anchor, 0);
                flushScreen();
            }
        
            return cursor[1];
        }
        
        /**
         * Returns the pixel width of text with spacing added after every drawn character. Null
         * text returns 0.
         */
        public static int measureText(Graphics g, String text, int spacing)
        {
            int sum = 0;
            if(text != null)
            {
                // The height is passed on only for the vertical mode, which this call never uses.
                // A '|' still sets textWidth to charW - 1 and a '#' or '@' changes textColor, so
                // measuring leaves those side effects.
                int height = g.getFont().getHeight() + 2;
                for(int index = 0; index < text.length(); index++)
                {
                    int charW = g.getFont().charWidth(text.charAt(index));
                    // A nonzero result consumes that many characters starting at index, none of
                    // which are counted. With 3, this character and the next two are skipped.
                    // Every other character adds its width plus spacing.
                    int skip = applyTextCode(text, 0, charW, height, index);
                    if(skip != 0)
                        index += skip - 1;
                    else
                        sum += charW + spacing;
                }
            }
        
            return sum;
        }
        
        /**
         * Splits labels on '|' and opens selectFromMenu with the first entry selected.
         */
        public static int selectFromTextList(String labels, int x, int y, int anchor, boolean animated, boolean cancelable)
        {
            return selectFromMenu(0, GameUtils.splitPipe(labels), x, y, anchor, animated, cancelable);
        }
        
        /**
         * Save-slot list. Its length comes from emptyFlags. frame restarts at 0 whenever the
         * cursor moves, so the highlight animation replays on the new row. It returns the
         * confirmed index, or -1 on cancel or a touch outside.
         */
        public static int selectFromLabels(String title, int startIndex, boolean emptyFlags[], String labels[], String footers[])
        {
            GameScreen.resetTouch();
            boolean running = true;
            int result = -1;
            int cursor[] = {
                0, startIndex
            };
            int frame = 0;
            while(running)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor))
                {
                    result = cursor[1];
                    running = false;
                } else
                if(moveCursorBounded(cursor, emptyFlags.length, emptyFlags.length, true, 0, -1))
                    frame = 0;
                else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    running = false;
                    result = -1;
                }
                GameScreen.releaseKeys();
                BattleUi.drawSaveSlots(canvas, title, cursor[1], emptyFlags, labels, footers, 0, frame);
                flushScreen();
                frame++;
            }
        
            return result;
        }
        
        /**
         * Centres the popup at (180, 180), the middle of the 360-pixel screen.
         */
        public static int selectWithText(String labels, boolean animated, boolean cancelable)
        {
            return selectFromTextList(labels, 180, 180, GameScreen.anchorMiddle, animated, cancelable);
        }
        
        /**
         * Moves the skill-grid cursor one step for keys 1, 16, 64 and 4 (row up, row down, column
         * left, column right). A touch in regionId returns the touched index directly, without the
         * checks below.
         */
        private static int nextSlotFor(Hero hero, int cell, int regionId)
        {
            short plan[][][] = GameLoop.equipPlans[hero.id];
            // The skill grid is 6 rows of 5 cells, indexed row * 5 + col, so cell = 7 is row 1,
            // column 2. An index outside 0 to 29, or a start cell below 0, returns 2.
            int row = cell / 5;
            int col = cell % 5;
            // The range test runs before plan is indexed, so a cell outside 0 to 29 never reads
            // past the grid.
            if(cell < 0 || cell >= 30 || plan[row][col][0] < 0)
                return 2;
            if(GameScreen.isKeyPressed(1))
                row--;
            else
            if(GameScreen.isKeyPressed(16))
                row++;
            else
            if(GameScreen.isKeyPressed(64))
                col--;
            else
            if(GameScreen.isKeyPressed(4))
                col++;
            else
            if(GameScreen.isLayerTouched(regionId))
                return GameScreen.getTouchedIndex();
            // The move is kept only if the target lies in the 6 by 5 grid and its plan entry is
            // not negative. Otherwise the original cell is returned. From cell 7, key 16 gives 12
            // only when plan[2][2][0] is at least 0.
            if(row >= 0 && row < 6 && col >= 0 && col < 5 && plan[row][col][0] >= 0)
                cell = row * 5 + col;
            return cell;
        }
        
        /**
         * Loops on selectFromLabels until a slot passes the empty and overwrite checks, or until
         * the player cancels. startIndex sets where the cursor starts each time the list reopens.
         */
        public static int chooseSaveSlot(boolean loading, int startIndex, boolean emptyFlags[], String labels[], String footers[])
        {
            GameScreen.resetTouch();
            String hints[] = new String[labels.length];
            // footers must have at least labels.length entries or the copy throws.
            System.arraycopy(footers, 0, hints, 0, hints.length);
            int currentSlot = GameLoop.saveSlotIndex;
            do
            {
                // The title is one of two fixed strings, chosen by loading.
                int slot = selectFromLabels(loading ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", startIndex, emptyFlags, labels, footers);
                if(slot < 0)
                    return slot;
                // When loading, a slot whose loading is true shows a message and prompts again. When
                // saving, a slot whose loading is false asks before overwriting, and a refusal also
                // prompts again. A negative choice returns at once.
                if(emptyFlags[slot])
                {
                    if(loading)
                    {
                        showMessage("\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a");
                        continue;
                    }
                } else
                if(!loading && !scrollTextDialog(canvas, "\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f", true))
                    continue;
                return slot;
            } while(true);
        }
        
        /**
         * Counts the items whose visitedFlags entry is set. Every itemId must index
         * GameLoop.visitedFlags.
         */
        private static int countVisited(EquipItem items[])
        {
            int count = 0;
            for(int j = 0; j < items.length; j++)
                if(GameLoop.visitedFlags[items[j].itemId])
                    count++;
        
            return count;
        }
        
        /**
         * Full-screen grid picker over items. It returns the chosen item, or null on cancel.
         */
        public static EquipItem selectItemGrid(EquipItem items[], int rows, int cols)
        {
            GameScreen.resetTouch();
            GameScreen.resetKeys();
            EquipItem selected = null;
            int cursor[] = {
                0, 0
            };
            // The grid always has at least rows * cols cells, even when there are fewer items. With 5
            // items in a 3 x 4 grid, cells 5 to 11 are empty.
            int cellCount = Math.max(items.length, rows * cols);
            int frame = 0;
            for(boolean running = true; running;)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(0, cursor, cols))
                {
                    // Confirming on an empty cell keeps selected, which is still null here, and
                    // still ends the loop, so the result is null.
                    selected = cursor[1] < items.length ? items[cursor[1]] : selected;
                    running = false;
                } else
                if(moveCursorWrapped(cursor, rows, cols, cellCount, 0, -1))
                    frame = 0;
                else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    running = false;
                    selected = null;
                }
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                BattleUi.drawItemGrid(canvas, items, cursor[0], cursor[1], rows, cols, true, true, 0, frame);
                flushScreen();
                frame++;
            }
        
            return selected;
        }
        
        /**
         * Skill list for one hero. The hero's stunTurns and sleepTurns fields hold this list's
         * remembered scroll row and selection between visits, and both are written back on exit,
         * whether the player confirmed or cancelled.
         */
        public static EquipItem selectEquipForHero(EquipItem items[], Hero hero)
        {
            // At least 19 is used. With 19 the list shows min(70 / 21, length) = 3 rows. Any
            // fontHeight above 68 gives zero visible rows.
            int maxVisible = Math.max(19, GameScreen.fontHeight);
            int visible = Math.min(70 / (maxVisible + 2), items.length);
            // A remembered selection past the end of a shorter list resets both values to the top.
            if(hero.sleepTurns >= items.length)
            {
                hero.stunTurns = 0;
                hero.sleepTurns = 0;
            }
            int cursor[] = {
                hero.stunTurns, hero.sleepTurns
            };
            EquipItem selected = itemAtIndex(items, cursor);
            boolean running = true;
            int frame = 0;
            while(running)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor))
                {
                    // A confirm ends the loop only when hero.canUseSkill accepts the item.
                    // Otherwise the hero's lastMissReason is shown and the list stays open.
                    if(!hero.canUseSkill(selected))
                        showMessage(hero.lastMissReason);
                    else
                        running = false;
                } else
                if(moveCursorBounded(cursor, visible, items.length, true, 0, -1))
                {
                    selected = itemAtIndex(items, cursor);
                    frame = 0;
                } else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    running = false;
                    selected = null;
                }
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                BattleUi.drawBattleSkills(
                        canvas,
                        hero,
                        items,
                        cursor,
                        68,
                        visible,
                        maxVisible,
                        2,
                        0,
                        frame);
                flushScreen();
                frame++;
            }
        
            hero.stunTurns = cursor[0];
            hero.sleepTurns = cursor[1];
            return selected;
        }
        
        /**
         * Returns the item under cursor[1], or null for a null array or any index outside it. The
         * cursor value -1, used for "nothing selected", therefore gives null.
         */
        private static EquipItem itemAtIndex(EquipItem items[], int cursor[])
        {
            return items == null || cursor[1] < 0 || cursor[1] >= items.length ? null : items[cursor[1]];
        }
        
    public static final byte CONST_07 = 0;
    public static final byte CONST_08 = 1;
    public static final byte CONST_09 = 2;
    public static final byte CONST_10 = 3;
    private static final byte CONST_11 = 0;
    public static final byte CONST_12 = 1;
    private static final byte CONST_13 = 2;
    private static final byte CONST_14 = 3;
    private static final byte CONST_15 = 4;
    private static final byte CONST_16 = 5;
    public static final byte CONST_17 = 6;
    public static final byte CONST_18 = 9;
    public static final byte CONST_19 = 0;
    public static final byte CONST_20 = 1;
    public static final byte CONST_21 = 2;
    public static final byte CONST_22 = 3;
    public static final byte CONST_23 = 4;
    public static final byte CONST_24 = 5;
    public static final byte CONST_25 = 6;
    public static final byte CONST_26 = 7;
    public static final byte CONST_27 = 8;
    public static final int CONST_28 = 27;
    public static final int CONST_29 = 0;
    public static final int CONST_30 = 1;
    public static final int CONST_31 = 2;
    public static final int CONST_32 = 3;
    private static final byte CONST_33 = 0;
    private static final byte CONST_34 = 1;
    private static final byte CONST_35 = 2;
    private static final byte CONST_36 = 3;
    private static final byte CONST_37 = 4;
    private static final byte CONST_38 = 5;
    private static final byte CONST_39 = 6;
    private static final byte CONST_40 = 7;
    public static final byte CONST_41 = 8;
    private static final byte CONST_42 = 9;
    private static final byte CONST_43 = 10;
    public static final byte CONST_44 = 11;
    public static final byte CONST_45 = 12;
    public static final byte CONST_46 = 13;
    public static final int CONST_47 = 14;
    public static final int CONST_48 = 1;
    public static final int CONST_49 = 15;
    public static final byte CONST_50 = 20;
    public static final byte CONST_51 = 22;
    public static final byte CONST_52 = 55;
    /**
     * Filled by initMenuTables. Maps each cover-menu row to the action code handled by
     * handleAction.
     */
    public static byte menuIndexes[];
    private static final int CONST_53 = 10;
    private static final byte CONST_54 = 0;
    private static final byte CONST_55 = 1;
    private static final byte CONST_56 = 2;
    private static final byte CONST_57 = 3;
    private static final byte CONST_58 = 4;
    public static final byte CONST_59 = 0;
    public static final byte CONST_60 = 1;
    public static final byte CONST_61 = 2;
    public static final byte CONST_62 = 3;
    public static final int CONST_63 = 0;
    private static final int CONST_64 = 10;
    private static final short CONST_65 = 0;
    private static final short CONST_66 = 1;
    private static final short CONST_67 = 2;
    private static final short CONST_68 = 3;
    private static final short CONST_69 = 4;
    public static final byte CONST_70 = 0;
    public static final byte CONST_71 = 1;
    public static final byte CONST_72 = 2;
    public static final byte CONST_73 = 3;
        /**
         * Seven entries, as many as promoTexts and promoNames.
         */
        public static final int rewardIds[] = {    
            2, 62, 21, 61, 14, 4, 39
        };
        public static final String promoTexts[] = {    
            "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff0c\u6218\u6597\u4e2d\u83b7\u5f97\u7ecf\u9a8c\u52a0\u500d\u3002\u8d60\u9001\u4e07\u80fd\u94a5\u5319\u3002\u8d60\u90012000\u94f6\u4e24", "\u8d85\u503c\u793c\u5305\uff0c\u5185\u542b\uff1a600\u771f\u5143\uff0c2000\u94f6\u4e24\uff0c3\u4e2a\u590d\u6d3b\u836f\u5242", "\u5fa1\u5251\u98de\u884c\u65e0\u89c6\u4e00\u5207\u969c\u788d", "\u91ce\u5916\u5f00\u542f\u5e26\u9501\u5b9d\u7bb1\u7684\u94a5\u5319\uff0c\u6bcf\u5f00\u542f\u4e00\u4e2a\u7bb1\u5b50\u90fd\u4f1a\u6d88\u8017\u4e00\u628a\u94a5\u5319\uff0c\u5982\u679c\u83b7\u5f97\u4e07\u80fd\u94a5\u5319\u5219\u4e0d\u4f1a\u518d\u6709\u6d88\u8017", "\u88c5\u5907\u836f\u54c1\u5e94\u6709\u5c3d\u6709\uff0c\u63d0\u5347\u81ea\u6211\uff0c\u6253\u602a\u5fc5\u5907\u7684\u8d34\u5fc3\u4f19\u4f34\u3002", "\u5168\u961f\u4eba\u5458\u8fde\u5347\u4e09\u7ea7\uff0c\u989d\u5916\u8d60\u90012000\u94f6\u4e24", "\u8d85\u503c\u793c\u5305\uff0c\u5185\u542b\uff1a\u4e8c\u7ea7\u529b\u9b44\uff0c\u8840\u9b44\uff0c\u6c14\u9b44\uff0c\u9632\u9b44\uff0c\u95ea\u9b44\uff0c\u66b4\u9b44\u5404\u4e00\u9897\uff0c1000\u94f6\u4e24"
        };
            /**
             * Party list shown by the menus, rebuilt by buildPartyList. Many screens read
             * menuItems[0], so the list must not be empty when they open.
             */
            public static Hero[] menuItems = (Hero[])null;
            private static Image batImage;
            /**
             * One row per particle with five shorts: x, y, index into frameData, horizontal step
             * (-1 to 1), and flip flags. Built by init and cleared by clearCaches.
             */
            private static short cells[][];
            private static Image particleImage;
            /**
             * Ten sprites. drawSlotIcons places one per battle timeline entry.
             */
            public static AnimationSet partyPanels[];
            public static AnimationSet xuanzePanel;
            public static final String tabNames[] = {    
                "\u4eba\u7269", "\u884c\u56ca", "\u7ecf\u8109", "\u6280\u80fd", "\u5408\u6210", "\u4efb\u52a1", "\u6210\u5c31", "\u6311\u6218", "\u7cfb\u7edf"
            };
            /**
             * Roster members picked by initPanels, at most four.
             */
            private static Hero selectedHeroes[];
            public static Image speedImage;
            public static int popupX = 0;
            public static int popupY = 0;
            public static byte hintCodes[]={
                0, 1, 2, 3, 4, 3
            };
            /**
             * setTitle, setDetail and hasSetBonus are the outputs of buildSetBonusText, read by
             * the set-bonus panel.
             */
            public static String setTitle = "\u8be5\u88c5\u5907\u65e0\u5957\u88c5\u5c5e\u6027";
            public static String setDetail="";
            public static boolean hasSetBonus=false;
            /**
             * Action labels indexed by the action codes from getItemActions. buildActionLabels
             * joins them for the choice popup.
             */
            private static final String typeNames[] = {  
                "\u4f7f\u7528", "\u88c5\u5907", "\u9576\u5d4c", "\u51fa\u552e", "\u5347\u7ea7"
            };
            /**
             * Battle background number from 1 to 4, set by setBackgroundLevel and read by
             * initPanels and reloadBackground.
             */
            public static int backgroundLevel=0;
            /**
             * Fill colour drawn behind the ground tiles, picked in initPanels from the background
             * number.
             */
            private static int batBgColor = 0;
            public static AnimationSet speedSprite = null;
            /**
             * Text shown in the top banner by drawBanner. null or empty shows the frame only.
             */
            private static String pendingMessage=null;
        
            /**
             * Frames left for the tip lines. drawMessageTips counts it down and addLogLine sets it
             * to 15.
             */
            public static int messageTimer = 0;
            /**
             * addLogLine fills at most the first four entries, because it stops once logCount
             * reaches length - 1.
             */
            public static String logLines []=new String[5];
            public static int logCount = 0;
            public static boolean resetEffectFlag = false;
            /**
             * slideOffset and revealCount drive the slot-icon entry animation in drawSlotIcons.
             * Setting resetEffectFlag or resetScrollFlag restarts the slide or the reveal.
             */
            public static int slideOffset = 0;
            public static boolean resetScrollFlag = false;
            public static int revealCount = 40;
            /**
             * While set, drawMainFrame paints the field black, unless battleResult is 1.
             */
            private static boolean blackout = false;
        
            /**
             * startShake sets this to 4. drawMainFrame decrements it before testing, so the ground
             * shakes on three frames (counter values 3, 2 and 1), alternating between +3 and -3
             * pixels.
             */
            public static int shakeTimer = 0;
            private static boolean shakeVertical = false;
            private static boolean shakeHorizontal = false;
            /**
             * setFlashState sets twice the duration. drawMainFrame fills flashColor when the
             * decremented value is even, so a duration of 2 gives 4 and flashes on the second and
             * fourth frames.
             */
            public static int flashTimer = 0;
            private static int flashColor = 0;
            public static int lastBatLevel=0;
            /**
             * Particle area and count, set by init. Particles respawn inside this area and
             * drawParticles clips to it.
             */
            private static short particleCount = 10;
            private static short startX = 0;
            private static short startY = 0;
            private static short areaWidth = 360;
            private static short areaHeight = 360;
            /**
             * When the particle kind equals baseDirection, particles spawn above the area and
             * fall. Any other kind spawns them below the area and they rise.
             */
            public static byte baseDirection = 0;
            public static byte defaultStyle = 1;
            private static byte kind = baseDirection;
            /**
             * Source rectangles chosen by setGrid. It is null until the first setGrid call.
             */
            private static short frameData[][] = (short[][])null;
        
            /**
             * Each row is {x, y, width, height}, a source region inside particleImage that
             * drawParticles cuts out for one particle frame.
             */
            public static final short layoutSet1[][] = {
                {
                    0, 0, 13, 9
                }, {
                    0, 9, 13, 13
                }, {
                    0, 22, 13, 9
                }, {
                    0, 31, 13, 10
                }, {
                    0, 43, 13, 9
                }, {
                    0, 51, 13, 10
                }, {
                    0, 63, 13, 6
                }
            };
            public static final short layoutSet2[][] = {
                {
                    0, 68, 13, 13
                }, {
                    0, 81, 13, 10
                }, {
                    0, 92, 13, 8
                }, {
                    0, 100, 13, 9
                }
            };
            public static final short layoutSet3[][] = {
                {
                    0, 110, 13, 13
                }, {
                    0, 122, 13, 8
                }
            };
            public static final short bgRects[][] = {
                {
                    0, 129, 13, 10
                }, {
                    0, 141, 13, 11
                }, {
                    0, 151, 13, 8
                }, {
                    0, 162, 13, 9
                }, {
                    0, 172, 13, 9
                }, {
                    0, 182, 13, 8
                }, {
                    0, 192, 13, 8
                }
            };
            /**
             * Added to every particle's x each frame. Set with setScrollOffset, for example 10 for
             * the drifting cover and cut-scene particles.
             */
            private static short particleDrift = 0;
            public static int offsetX = 0;
            public static int offsetY = 0;
            /**
             * Settings values in the same order as the labels in runSettingsMenu. [0] is the
             * volume in tenths (soundVolume / 10), [2] gates startShake's screen shake, and [3]
             * drives isTranslucentOn.
             */
            public static int menuCounts[] = {3, 1, 1, 1};
            /**
             * Clamp range for each setting: the volume goes from 0 to 10, the others are 0 or 1.
             */
            public static final int settingMins[] = {0, 0, 0, 0};
            public static final int settingMaxs[] = {10, 1, 1, 1};
        
            public static boolean flagV = false;
        
        static {
            // The Graphics comes from the renderer chosen above, so both refer to the same canvas
            // from the start.
            canvas = renderer.getGraphics();
            fadeCache = new Hashtable();
            // This is twice fontHeight + 8, so a height of 19 gives 54.
            panelWidth = (GameScreen.fontHeight + 8) << 1;
            displayEnabled = true;
            promoNames = (new String[] {
                "\u53cc\u500d\u7ecf\u9a8c", "\u771f\u5143\u793c\u5305", "\u5fa1\u5251\u98de\u884c", "\u5b9d\u7bb1\u94a5\u5319", "\u968f\u8eab\u5546\u5e97", "\u8fde\u5347\u4e09\u7ea7", "\u5b9d\u77f3\u793c\u5305"
            });
        }

    /** Slides up to two actors across their bands: in from one side, a pause, then out on the far side. */
    public static void slideTwoActors(int actorIndex1, int base1, int yOffset1, int side1, int restX1,
                                         int action1, boolean looping1, int delay1, int frames1, int holdFrames1,
                                         int actorIndex2, int base2, int yOffset2, int side2, int restX2,
                                         int action2, boolean looping2, int delay2, int frames2, int holdFrames2) {
        // A negative index means no first actor. Its band is then skipped and counts as finished
        // from the first frame.
        AnimationSet actor1 = (actorIndex1 >= 0) ? GameLoop.playScreen.actors[actorIndex1] : null;
        int toX1;
        int fromX1;
        if (actor1 != null) {
            actor1.setAction(action1, true);
            actor1.looping = looping1;
            // The first band spans base1 + 108 to base1 + 180, so the actor stands yOffset1 pixels
            // below that band's bottom edge.
            actor1.y = base1 + 180 + yOffset1;
            if (side1 == 0) {
                // Side 0 enters from the left, starting with the actor's right edge at x 0. Side 1
                // enters from the right, starting with its left edge at x 360.
                fromX1 = 0 - actor1.rightEdge();
            } else {
                fromX1 = 360 - actor1.leftEdge();
            }
            // restX1 is measured from the screen centre, so 0 stops the actor at x 180.
            toX1 = restX1 + 180;
            // Clamp the resting x so the sprite stays on screen: with rightEdge 40 and restX1 170,
            // toX1 is 350, and 40 + 350 = 390 overshoots by 30, giving 320.
            if (restX1 > 0) {
                if (actor1.rightEdge() + toX1 > 360) {
                    toX1 -= (actor1.rightEdge() + toX1) - 360;
                }
            } else if (actor1.rightEdge() + toX1 < 0) {
                toX1 -= actor1.rightEdge() + toX1;
            }
        } else {
            toX1 = 0;
            fromX1 = 0;
        }
        AnimationSet actor2 = (actorIndex2 >= 0) ? GameLoop.playScreen.actors[actorIndex2] : null;
        int toX2;
        int fromX2;
        if (actor2 != null) {
            actor2.setAction(action2, true);
            actor2.looping = looping2;
            // The second band lies 72 pixels below the first, so its bottom edge is base2 + 252.
            actor2.y = base2 + 180 + 72 + yOffset2;
            if (side2 == 0) {
                fromX2 = 0 - actor2.rightEdge();
            } else {
                fromX2 = 360 - actor2.leftEdge();
            }
            toX2 = restX2 + 180;
            if (restX2 > 0) {
                if (actor2.rightEdge() + toX2 > 360) {
                    toX2 -= (actor2.rightEdge() + toX2) - 360;
                }
            } else if (actor2.rightEdge() + toX2 < 0) {
                toX2 -= actor2.rightEdge() + toX2;
            }
        } else {
            toX2 = 0;
            fromX2 = 0;
        }
        int i = 0;
        boolean hp1End;
        boolean hp2End;
        do {
            // hp2End starts true each frame so a missing second actor never holds the loop open.
            hp2End = true;
            if (actor1 != null) {
                // Each frame both actors are first parked at x 10000, far off the 360-pixel
                // screen, before drawHud. They get a real x only inside their own phase below.
                actor1.x = 10000;
            }
            if (actor2 != null) {
                actor2.x = 10000;
            }
            BattleUi.drawHud(canvas);
            if (actor1 != null) {
                hp1End = false;
                // The first actor's band, rows base1 + 108 to base1 + 180, is filled black before
                // the actor is painted.
                renderer.drawRect(canvas, 0, base1 + 180 - 72, 360, 72, 0x000000, true);
                // Three phases per actor: before delay1 it is hidden, then it slides in over
                // frames1 frames, holds for holdFrames1 frames, and finally slides out.
                if ((i >= delay1 && i < delay1 + frames1)) {
                    // Linear slide-in: from -40 to 350 over 10 frames, the fifth frame gives 390 *
                    // 5 / 10 - 40 = 155.
                    actor1.x = (toX1 - fromX1) * (i - delay1) / frames1 + fromX1;
                    actor1.paint(canvas);
                } else if ((i >= delay1 + frames1) && i < delay1 + frames1 + holdFrames1) {
                    actor1.x = toX1;
                    actor1.paint(canvas);
                } else if (i >= delay1 + frames1 + holdFrames1) {
                    // The slide-out keeps the slide-in speed, (toX1 - fromX1) / frames1 pixels per
                    // frame with the division done first, and continues in the same direction past
                    // the rest point. 390 / 10 gives 39 pixels per frame.
                    actor1.x = (toX1 - fromX1) / frames1 * (i - (delay1 + frames1 + holdFrames1)) + toX1;
                    actor1.paint(canvas);
                    // An actor that entered from the left leaves on the right and is done once its
                    // left edge passes 360. One that entered from the right is done once its right
                    // edge passes 0.
                    if (side1 == 0 && actor1.x + actor1.leftEdge() > 360) {
                        hp1End = true;
                    } else if (side1 == 1 && actor1.x + actor1.rightEdge() < 0) {
                        hp1End = true;
                    }
                }
            } else {
                hp1End = true;
            }

            if (actor2 != null) {
                hp2End = false;
                // The second band covers rows base2 + 180 to base2 + 252.
                renderer.drawRect(canvas, 0, base2 + 180, 360, 72, 0x000000, true);
                if ((i >= delay2 && i < delay2 + frames2)) {
                    actor2.x = (toX2 - fromX2) * (i - delay2) / frames2 + fromX2;
                    actor2.paint(canvas);
                } else if ((i >= delay2 + frames2) && i < delay2 + frames2 + holdFrames2) {
                    actor2.x = toX2;
                    actor2.paint(canvas);
                } else if (i >= delay2 + frames2 + holdFrames2) {
                    actor2.x = (toX2 - fromX2) / frames2 * (i - (delay2 + frames2 + holdFrames2)) + toX2;
                    actor2.paint(canvas);
                    if (side2 == 0 && actor2.x + actor2.leftEdge() > 360) {
                        hp2End = true;
                    } else if (side2 == 1 && actor2.x + actor2.rightEdge() < 0) {
                        hp2End = true;
                    }
                }
            }

            flushScreen();
            i++;
        } while (!hp1End || !hp2End);
        // The actors are parked off-screen again so later frames do not show them.
        if (actor1 != null) {
            actor1.x = 10000;
        }
        if (actor2 != null) {
            actor2.x = 10000;
        }
    }

    /**
     * Cut-scene text box: the image sits centred at y 113, and the wrapped text scrolls up through
     * the box at y 226 to 360. One press while scrolling jumps to the end, and the next press
     * closes the box.
     */
    public static void showTextBox(int registerValue, String text, int flashMode) {
        canvas = GameLoop.canvas.getGraphics();
        Image cgImage = GameUtils.loadImageSet2("/cg_" + registerValue + ".png");
        int panelCenterY = 113;
        int panelHalfHeight = 134;
        if (text.equals("\u8299\u84c9\u4e0d\u53ca\u7f8e\u4eba\u5986|\u7389\u9aa8\u51b0\u808c\u6697\u751f\u9999|\u738b\u5af1\u81ea\u53f9\u897f\u5b50\u6127|\u98ce\u91c7\u8885\u5a1c\u4e16\u65e0\u53cc")) {

        }
        String[] lines = GameUtils.wrapSplit(text, '|', 300);
        // The scroll covers at least the box height of 134 pixels. drawLines moves 2 pixels per
        // step, so 10 lines at a font height of 20 need 200 / 2 = 100 steps.
        int scrollableHeight = Math.max(panelHalfHeight, lines.length * GameScreen.fontHeight);
        int totalScrollSteps = scrollableHeight / 2;

        // Starting at -10 draws the first frame 20 pixels below the box bottom. The clamp after
        // each frame then holds the value between 0 and totalScrollSteps.
        int scrollOffset = -10;
        // The particle table is cleared so drawBackground below rebuilds it with the new grid's
        // image and count.
        clearCaches();

        // flashMode 1 to 3 picks layoutSet1 to layoutSet3, and any higher value picks bgRects. 0
        // or less shows no particles.
        if (flashMode > 0) {
            short[][] layoutSet;
            switch (flashMode) {
                case 1:
                    layoutSet = layoutSet1;
                    break;
                case 2:
                    layoutSet = layoutSet2;
                    break;
                case 3:
                    layoutSet = layoutSet3;
                    break;
                default:
                    layoutSet = bgRects;
                    break;
            }
            setGrid(layoutSet);
            // drawBackground builds the cells over the whole screen. The next init only narrows
            // the area, so existing particles move into the panel area as they leave and respawn.
            drawBackground();
            int panelWidth = Math.min(200, 360);
            int panelTopLeftX = BattleUi.CENTER_X - panelWidth / 2;
            int panelHeight = cgImage.getHeight() + 20;
            init((short) (panelTopLeftX), (short) (panelCenterY - panelHeight / 2), (short) panelWidth, (short) panelHeight, (short) 10, defaultStyle);
        }

        boolean dialogActive = true;
        while (dialogActive) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) {
                // The first press during the scroll jumps to the end; only a press after that sets
                // dialogActive to false.
                if (scrollOffset < totalScrollSteps) {
                    scrollOffset = totalScrollSteps;
                } else {
                    dialogActive = false;
                }
            }
            GameScreen.releaseKeys();
            canvas.setColor(0);
            canvas.fillRect(0, 0, 360, 360);
            renderer.drawImage(cgImage, GameScreen.combineFlags(false, false), BattleUi.CENTER_X, panelCenterY, GameScreen.anchorMiddle);
            drawLines(canvas, scrollOffset, lines, 30, 226, 300, 134, 0xFEA725);
            if (flashMode > 0) {
                drawParticles(canvas);
            }
            if (scrollOffset >= totalScrollSteps) {
                drawContinueLabel(canvas);
            }
            flushScreen();
            // clampRange keeps the offset between 0 and totalScrollSteps, so it stops growing once
            // the text is fully shown.
            scrollOffset = GameUtils.clampRange(scrollOffset + 1, 0, totalScrollSteps);
        }

        if (flashMode > 0) {
            clearCaches();
        }
        // After the box closes, effectMask bits 0x10 and 0x20 bring back the play screen's
        // full-screen particles with layoutSet1 or layoutSet2.
        if ((GameLoop.playScreen.effectMask & 0x10) != 0) {
            setGrid(layoutSet1);
            drawBackground();
        }
        if ((GameLoop.playScreen.effectMask & 0x20) != 0) {
            setGrid(layoutSet2);
            drawBackground();
        }
    }

    /** Show a message/dialog with optional CG */
    public static void showMessage(int registerValue, String text, int flashMode, int sceneMode) {
        if (sceneMode == 0) {
            showCgScene(registerValue, text, flashMode);
        } else {
            showTextBox(registerValue, text, flashMode);
        }
    }

    /** Types text cell by cell over a dimmed screen, horizontally or (vertical == 1) in right-to-left columns. */
    public static void showTypedText(Stage script, Graphics graphics, String text, int originX, int vertical,
                                     int originY, int flags, int maxWidth, int maxHeight, int cellWidth, int cellHeight) {
        if (text != null) {
            // textWidth and textHeight are shared statics, used here as the space left on the
            // current line and page and reset at every break.
            BattleScreen.textWidth = maxWidth;
            textHeight = maxHeight;
            // Lines are wrapped at the '|' marks and at the full maximum width before the box is
            // shrunk.
            String[] lines = GameUtils.wrapSplit(text, '|', BattleScreen.textWidth);
            int longest = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > lines[longest].length()) {
                    longest = i;
                }
            }
            // The box shrinks to fit the text. For horizontal text with maxWidth 300, cellWidth 20
            // and a longest line of 8 cells, the width becomes min(300, 160) = 160.
            if (vertical == 0) {
                int textWidth = lines[longest].length() * cellWidth;
                BattleScreen.textWidth = Math.min(BattleScreen.textWidth, textWidth);
                int textHeight = lines.length * cellHeight;
                BattleScreen.textHeight = Math.min(BattleScreen.textHeight, textHeight);
            } else {
                int textHeight = lines[longest].length() * cellHeight;
                BattleScreen.textHeight = Math.min(BattleScreen.textHeight, textHeight);
                int textWidth = lines.length * cellWidth;
                BattleScreen.textWidth = Math.min(BattleScreen.textWidth, textWidth);
            }
            // The box is centred on the play screen using the shrunken width and height.
            int left = (GameLoop.playScreen.width - BattleScreen.textWidth) / 2;
            int top = (GameLoop.playScreen.height - textHeight) / 2;
            int penX;
            if (vertical == 1) {
                // Vertical text starts in the rightmost column of the shrunken box.
                penX = left + BattleScreen.textWidth - cellWidth;
            } else {
                penX = left;
            }
            // Five-step ramps from black that end at the final fill (white) and outline (0xA1653D)
            // colours drawn once a character settles.
            int[] fillFade = cachedColorFade(5, 0, 16777215);
            int[] outlineFade = cachedColorFade(5, 0, 10577213);
            // -872415232 is 0xCC000000, black at alpha 0xCC, which dims the scene behind the text.
            BattleUi.fillAlphaRect(graphics, 0, 0, 360, 360, -872415232);
            int penY = top;
            boolean skipAnimation = false;
            for (int i = 0; i < text.length(); i++) {
                // Inline codes are consumed here. A '|' drops the line or column budget below one
                // cell, so the checks below start a new line.
                int span = applyTextCode(text, vertical, cellWidth, cellHeight, i);
                if (span != 0) {
                    span--;
                    i += span;
                } else {
                    if (vertical == 0) {
                        // The line is full: the pen moves down one cell and back to the left edge,
                        // and the line budget is restored.
                        if (BattleScreen.textWidth < cellWidth) {
                            textHeight -= cellHeight;
                            BattleScreen.textWidth = maxWidth;
                            penY += cellHeight;
                            penX = left;
                        }
                        // The page is full: the page is shown, the code waits for a key, the scene
                        // is redrawn and the pen returns to the top-left.
                        if (textHeight < cellHeight) {
                            renderer.flush();
                            GameLoop.waitForKey();
                            GameLoop.playScreen.redraw();
                            textHeight = maxHeight;
                            BattleScreen.textWidth = maxWidth;
                            skipAnimation = false;
                            penY = top;
                            penX = left;
                        }
                    } else {
                        // Vertical text fills columns top to bottom and moves one cell left when a
                        // column fills.
                        if (textHeight < cellHeight) {
                            BattleScreen.textWidth -= cellWidth;
                            textHeight = maxHeight;
                            penX -= cellWidth;
                            penY = top;
                        }
                        if (BattleScreen.textWidth < cellWidth) {
                            skipAnimation = false;
                            renderer.flush();
                            GameLoop.waitForKey();
                            GameLoop.playScreen.redraw();
                            // After a vertical page break the dimming is drawn again over the
                            // redrawn scene.
                            BattleUi.fillAlphaRect(graphics, 0, 0, 360, 360, -872415232);
                            textHeight = maxHeight;
                            BattleScreen.textWidth = maxWidth;
                            penY = top;
                            penX = left + maxWidth - cellWidth;
                        }
                    }
                    // Once the action key is pressed, the rest of the page is drawn without the
                    // fade. The flag is cleared at each page break.
                    if (!skipAnimation) {
                        for (int k = 0; k < fillFade.length; k++) {
                            // Each character steps through the five fade colour pairs with one
                            // flush per step. The check for the action key sits inside this loop
                            // so a press cuts the fade short.
                            drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, outlineFade[k], fillFade[k], 0);
                            GameScreen.updateKeys();
                            if (GameScreen.isActionTriggered()) {
                                skipAnimation = true;
                                break;
                            }
                            GameScreen.releaseKeys();
                            renderer.flush();
                        }
                        drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, 0xA1653D, 0xFFFFFF, 0);
                        // flushScreen paces the output by one frame per character.
                        flushScreen();
                    } else {
                        drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, 0xA1653D, 0xFFFFFF, 0);
                    }
                    if (vertical == 0) {
                        penX += cellWidth;
                        BattleScreen.textWidth -= cellWidth;
                    } else {
                        textHeight -= cellHeight;
                        penY += cellHeight;
                    }
                }
            }
            // After the last character the continue label is drawn and the method waits for a key
            // before returning.
            drawContinueLabel(graphics);
            renderer.flush();
            GameLoop.waitForKey();
        }
    }

    /** Modes 0 and 1 draw two tiled bands with both actors; modes 2 and 3 fill the screen white or red. */
    private static void drawVersusBackdrop(Graphics graphics, int mode, AnimationSet first, AnimationSet second) {
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                int color = mode == 2 ? 0xFFFFFF : 0xAD0000;
                renderer.drawRect(graphics, 0, 0, 360, 360, color, true);
            }
        } else {
            renderer.drawRect(graphics, 0, 0, 360, 360, 0, true);
            Image band = GameUtils.loadImageSet2("/u_36.png");
            int height = band.getHeight();
            // The band image is split in two halves: the left half tiles the top band and the
            // right half the bottom band.
            int tileWidth = band.getWidth() >> 1;
            // The bands leave three near-equal gaps. With a height of 80, the top band is at (360
            // - 160) / 3 = 66 and the bottom one at 132 + 80 = 212.
            int topBandY = (360 - (height << 1)) / 3;
            int bottomBandY = (topBandY << 1) + height;
            for (int x = 0; x < 360; x += tileWidth) {
                renderer.drawImageRegion(band, 0, 0, tileWidth, height, GameScreen.combineFlags(false, false), x, topBandY, GameScreen.anchorTopLeft);
                renderer.drawImageRegion(band, tileWidth, 0, tileWidth, height, GameScreen.combineFlags(false, false), x, bottomBandY, GameScreen.anchorTopLeft);
            }
            // Mode 0 puts the two actors at opposite edges (x 340 and 15). Mode 1 brings them
            // almost together near the centre.
            if (mode == 0) {
                first.x = 340;
                second.x = 15;
            } else {
                first.x = 185;
                second.x = 175;
            }
            first.y = topBandY + 48;
            second.y = bottomBandY + 60;
            first.draw(graphics, 0, 0);
            second.draw(graphics, 0, 0);
        }
    }

    /** Draws the lines scrolled upward inside the clipped box. */
    private static void drawLines(Graphics graphics, int scroll, String[] lines, int x, int y, int width, int height, int color) {
        int lineHeight = GameScreen.fontHeight;
        if (lines != null) {
            // Each scroll step raises the text by 2 pixels, and at step 0 the first line starts at
            // the box's bottom edge. With y 226, height 134 and scroll 50, it starts at 260.
            int startY = y + height - scroll * 2;
            GameScreen.saveClip(graphics, x, y, width, height);
            for (int i = 0; i < lines.length; i++) {
                // Lines are centred on BattleUi.CENTER_X. The x and width parameters only set the
                // clip.
                renderer.drawStringColor(graphics, lines[i], BattleUi.CENTER_X, startY + i * lineHeight, GameScreen.anchorTopCenter, color);
            }
            GameScreen.restoreClip(graphics);
        }
    }

    /**
     * Draws a centred text box and waits for input. A null or empty text returns at once, before
     * anything is drawn or any keys are reset.
     */
    public static void showDialog(Graphics graphics, String text, int autoHideMs, int position) {
        if (text == null || text.length() == 0) {
            return;
        }
        int lineWidth = BattleUi.WIDTH - 1;
        String[] lines = GameUtils.wrapSplit(text, '|', lineWidth - 30);
        int lineHeight = GameScreen.fontHeight * lines.length + 8;
        // The shift binds after the subtraction, so this is (360 - lineWidth) / 2.
        int dialogX = 360 - lineWidth >> 1;
        int dialogY = (360 - lineHeight) * 2 / 5;

        // Two frames at 2/4 and 3/4 of the final size are drawn and flushed first, so the box
        // appears to grow open.
        for (int i = 2; i < 4; i++) {
            BattleUi.drawBorderedGradient(graphics, (360 - lineWidth / 4 * i) / 2, (360 - lineHeight / 4 * i) * 2 / 5, lineWidth / 4 * i, lineHeight / 4 * i);
            textColor = GameLoop.roleColors[0];
            graphics.setColor(textColor);
            flushScreen();
        }

        BattleUi.drawBorderedGradient(graphics, dialogX, dialogY, lineWidth, lineHeight);
        for (int i = 0; i < lines.length; i++) {
            textColor = GameLoop.roleColors[0];
            // Each line is centred using measureText(String), which leaves out the two characters
            // of every '#n' code.
            int x = (360 - measureText(lines[i])) / 2;

            for (int j = 0; j < lines[i].length(); j++) {
                // Width and height 0 are passed, so a '|' here sets textWidth to -1 as a side
                // effect, while a '#' or '@' changes the colour for the characters that follow.
                int step = applyTextCode(lines[i], 0, 0, 0, j);
                // A span of 2 drops this character and the next one, and a span of 3 drops this one
                // and the two after it; every other value is drawn.
                if (step == 2) {
                    j++;
                    continue;
                }
                if (step == 3) {
                    j += 2;
                    continue;
                }

                renderer.drawStringColor(graphics, "" + lines[i].charAt(j), x, dialogY + 4 + GameScreen.fontHeight / 2 + GameScreen.fontHeight * i, GameScreen.anchorMiddle, textColor);
                x += GameScreen.defaultFont.charWidth(lines[i].charAt(j));
            }
        }

        renderer.flush();
        int waitFrames = 0;
        GameScreen.releaseKeys();
        GameScreen.resetKeys();

        // Keys are ignored during the first frames of a timed dialog.
        for (; waitFrames < autoHideMs || autoHideMs < 0; waitFrames++) {
            // An untimed dialog checks keys from the first frame.
            if (autoHideMs <= 0 || waitFrames > 8) {
                GameScreen.updateKeys();
                if (GameScreen.isAnyKeyPressed() || GameScreen.wasTouched()) {
                    break;
                }

                GameScreen.releaseKeys();
            }
            GameLoop.limitFrameRate();
        }

        // pendingRefresh is consumed here, so a key cooldown is started at most once per request.
        renderer.restoreSoftKeyArea();
        if (pendingRefresh) {
            GameScreen.startKeyCooldown();
            pendingRefresh = false;
        }
        GameScreen.resetKeys();
    }

    /** Draws the text in columns of three characters above the sprite. */
    private static void drawVerticalText(Graphics graphics, AnimationSet sprite, String text) {
        // The text is cut into chunks of three characters: 7 characters give "abc", "def" and "g".
        int lineCount = GameUtils.ceilDiv(text.length(), 3);
        String[] linesText = new String[lineCount];

        for (int i = 0; i < lineCount; i++) {
            int startIndex = i * 3;
            int endIndex = Math.min(startIndex + 3, text.length());
            linesText[i] = text.substring(startIndex, endIndex);
        }

        int panelLeftX = sprite.x;
        // An unflipped panel extends left of its anchor, so the text is shifted 37 pixels left to
        // sit on it.
        if (!sprite.flipped) {
            panelLeftX -= 37;
        }

        int textLineY = sprite.y - 42;

        int[] lineColors = { 0x3C210F };

        for (int i = 0; i < lineCount; i++) {
            renderer.drawStringImage(graphics, 1, linesText[i], panelLeftX, textLineY, GameScreen.anchorTopLeft, lineColors);
            // Successive chunks are placed 14 pixels apart going down.
            textLineY += 14;
        }
    }

    /**
     * Shows a speech panel beside a combatant: it plays the panel's opening animation once, then
     * holds it with the text for up to 10 frames.
     */
    public static void slideInPanel(Graphics graphics, Combatant unit, String text) {
        int left = unit.bodySprite.x;
        // For heroes the panel is anchored at the body sprite's left edge. For other units it goes
        // at the right edge and is flipped.
        if (unit instanceof Hero) {
            left += unit.bodySprite.leftEdge();
        } else {
            left += unit.bodySprite.rightEdge();
            unit.panelSprite.flipped = true;
        }

        int top = unit.bodySprite.y + unit.bodySprite.getTopOffset();
        unit.panelSprite.setAction(0, true);
        unit.panelSprite.x = left;
        unit.panelSprite.y = top;

        // The loop runs lastFrame + 1 times and stops advancing once the final frame is reached,
        // so the last frame is drawn twice.
        for (int i = 0; i <= unit.panelSprite.lastFrame(); i++) {
            drawMainFrame(GameLoop.graphics);
            unit.panelSprite.draw(GameLoop.graphics, 0, 0);

            if (unit.panelSprite.frame < unit.panelSprite.lastFrame()) {
                unit.panelSprite.updateFrame();
            }

            flushScreen();
        }

        for (int i = 0; i < 10; i++) {
            GameScreen.updateKeys();

            if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) {
                // Setting i to 10 ends the hold after this frame; the current frame is still drawn
                // first.
                i = 10;
            }

            GameScreen.releaseKeys();
            drawMainFrame(graphics);
            unit.panelSprite.draw(graphics, 0, 0);
            drawVerticalText(graphics, unit.panelSprite, text);
            flushScreen();
        }
    }

    /**
     * Full-screen image with outlined text below it. Only key mask 4096 closes it.
     */
    public static void showImageText(Graphics graphics, Image cgImage, String content, int wrapWidth, boolean animated) {
        boolean inputActive = true;
        String[] lines = GameUtils.wrapSplit(content, '|', wrapWidth);
        // The shift binds after the subtraction, so the text block starts at (360 - wrapWidth) /
        // 2.
        int panelX = 360 - wrapWidth >> 1;
        int totalTextHeight = GameScreen.fontHeight * lines.length;
        int startY;
        // Text that does not fit below the image (top at 45) is bottom-aligned. Otherwise it is
        // centred in the free space: image height 150 with 5 lines of 20 gives 195 + (165 - 100) /
        // 2 = 227.
        if (totalTextHeight >= 360 - cgImage.getHeight() - 45) {
            startY = 360 - totalTextHeight;
        } else {
            startY = 45 + cgImage.getHeight();
            int availableHeight = 360 - cgImage.getHeight() - 45;
            startY += (availableHeight - totalTextHeight) / 2;
        }

        // When animated, the particles cover the whole screen using layoutSet1. The cells are
        // built only if none exist.
        if (animated) {
            setGrid(layoutSet1);
            drawBackground();
        }

        while (inputActive) {
            GameScreen.updateKeys();
            if (GameScreen.isKeyPressed(4096)) {
                inputActive = false;
            }
            GameScreen.releaseKeys();
            renderer.drawRect(graphics, 0, 0, 360, 360, 0, true);
            renderer.drawImage(cgImage, GameScreen.combineFlags(false, false), 0, 45, GameScreen.anchorTopLeft);
            graphics.setColor(65280);

            for (int i = 0; i < lines.length; i++) {
                int lineY = startY + GameScreen.fontHeight * i;
                drawOutlinedText(graphics, lines[i], panelX, lineY, 0xA1653D, 16777215, GameScreen.anchorTopLeft);
            }

            if (animated) {
                drawParticles(graphics);
            }
            drawContinueLabel(graphics);
            flushScreen();
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        // The text is drawn at (x, y). When the two colours match, the eight
        // one-pixel outline copies are skipped.
        if (outlineColor != fillColor) {
            g.setColor(outlineColor);
            GameLoop.canvas.drawStringAt(g, text, x + 1, y, anchor);
            GameLoop.canvas.drawStringAt(g, text, x - 1, y, anchor);
            GameLoop.canvas.drawStringAt(g, text, x, y + 1, anchor);
            GameLoop.canvas.drawStringAt(g, text, x, y - 1, anchor);
            GameLoop.canvas.drawStringAt(g, text, x - 1, y - 1, anchor);
            GameLoop.canvas.drawStringAt(g, text, x + 1, y - 1, anchor);
            GameLoop.canvas.drawStringAt(g, text, x - 1, y + 1, anchor);
            GameLoop.canvas.drawStringAt(g, text, x + 1, y + 1, anchor);
        }

        g.setColor(fillColor);
        // The fill is drawn last so it sits on top of the outline copies.
        GameLoop.canvas.drawStringAt(g, text, x, y, anchor);
    }

    /**
     * Types text character by character under a title bar, filling pages in the band that starts
     * below the line at containerHeight. A null or empty text returns before anything is drawn.
     */
    public static void drawSpacedText(Graphics g, String title, int titleX, int titleY, String text, int waitSteps) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Line gap from the panel size. A panelWidth of 54 and a glyph height of 12 give (54 - 6 -
        // 24) / 3 = 8.
        int charSpacing = (panelWidth - 6 - GameScreen.glyphHeight * 2) / 3;
        // Each wait step is 80 ms, so 5 steps wait up to 400 ms at a page end.
        long waitMs = waitSteps * 80;
        BattleUi.drawTitleBar(g, title, titleX, titleY);
        textColor = GameLoop.roleColors[0];
        int charWidth = GameScreen.charWidth;
        int charHeight = GameScreen.glyphHeight;
        // First text row. With panelWidth 54 and a gap of 8, it is 354 - 54 + 3 + 8 = 311.
        int containerHeight = 354 - panelWidth + 3 + charSpacing;
        boolean instantMode = false;
        int lineStartX = 15;
        int availableWidth = 341;
        int currentX = lineStartX;
        int currentY = containerHeight;

        for (int j = 0; j < text.length(); j++) {
            GameScreen.updateKeys();
            // Any key switches to instant drawing for the rest of the page. The flag is cleared at
            // the next page break.
            if (GameScreen.isAnyKeyPressed()) {
                instantMode = true;
            }
            GameScreen.releaseKeys();
            int skip = applyTextCode(text, 0, charWidth, charHeight, j);
            if (skip != 0) {
                j += skip - 1;
                continue;
            }

            if (currentX + charWidth > availableWidth) {
                currentX = lineStartX;
                currentY += GameScreen.glyphHeight + charSpacing;
            }

            // When the next line would pass the screen bottom, the page is shown, the code waits
            // up to waitMs or for a key in mask 12544, and then starts a new page under a redrawn
            // title bar.
            if (currentY + GameScreen.glyphHeight + charSpacing > 360) {
                instantMode = false;
                renderer.flush();
                GameLoop.waitWithKeyCheck(waitMs, 12544);

                BattleUi.drawTitleBar(g, title, titleX, titleY);
                currentX = lineStartX;
                currentY = containerHeight;
            }

            if (instantMode == false) {
                // The character is revealed through three clips of growing size, (charWidth + 2) /
                // i + 2 for i = 3, 2, 1. A charWidth of 12 gives widths of 6, 9 and 16.
                for (int i = 3; i > 0; i--) {
                    GameScreen.saveClip(g, currentX - 1, currentY - 1, (charWidth + 2) / i + 2, (charHeight + 2) / i + 2);
                    renderer.drawStringColor(g, String.valueOf(text.charAt(j)), currentX, currentY, 0, textColor);
                    GameScreen.restoreClip(g);
                    renderer.flush();
                }
                GameLoop.limitFrameRate();
            } else {
                g.setColor(textColor);
                renderer.drawStringColor(g, "" + text.charAt(j), currentX, currentY, 0, textColor);
            }

            // Characters advance by their cell width plus 2 pixels.
            currentX += charWidth + 2;
        }

        renderer.flush();
        // After the last character the same timed wait runs once more before the soft-key area is
        // restored.
        GameLoop.waitWithKeyCheck(waitMs, 12544);
        renderer.restoreSoftKeyArea();
    }

  /**
   * Draws a damage, heal or critical number from digit strips, centred on x and kept within the
   * screen.
   */
  public static void drawDamageNumber(javax.microedition.lcdui.Graphics gfx, String text, int x, int y, boolean isDamage) {
    javax.microedition.lcdui.Image hitImg = GameUtils.loadImageSet2("/u_numbh.png");
    javax.microedition.lcdui.Image loseImg = GameUtils.loadImageSet2("/u_numlose.png");
    javax.microedition.lcdui.Image addImg = GameUtils.loadImageSet2("/u_numadd.png");
    // The dodge text "闪避" always uses the plain damage sizes and strip.
    if (text.equals("闪避")) {
      isDamage = true;
    }
    javax.microedition.lcdui.Image img;
    if (isDamage) {
      // Plain numbers use the add strip when they start with '+' and the lose strip otherwise.
      // Critical numbers use the hit strip with a "暴" glyph added in front.
      img = text.startsWith("+") ? addImg : loseImg;
    } else {
      img = hitImg;
      text = "暴" + text;
    }
    int charW = isDamage ? 15 : 24;
    int imgH = isDamage ? 28 : 47;
    int wideW = isDamage ? 45 : 48;
    // Critical text already includes the "暴" glyph, so it gets 48 pixels plus 24 per character.
    // "-120" as plain damage is 4 * 15 = 60 pixels wide and, centred on x 180, starts at 150.
    int totalWidth = text.equals("闪避") ? wideW : (isDamage ? 0 : 48) + text.length() * charW;
    int drawX = x - totalWidth / 2;
    // The start is pushed to 1 on the left edge, or to 360 - totalWidth - 3 on the right edge.
    if (drawX <= 0) {
      drawX = 1;
    }
    if (drawX + totalWidth > 360) {
      drawX = 360 - totalWidth - 3;
    }
    for (int i = 0; i < text.length(); ++i) {
      int charIdx;
      if (text.charAt(i) == '-') {
        charIdx = 13;
      } else if (text.charAt(i) == '+') {
        charIdx = 12;
      } else if (text.charAt(i) == '暴') {
        charIdx = 11;
      } else if (text.charAt(i) == '闪') {
        charIdx = 11;
      } else {
        // '0' is character 48, so digits map to glyphs 1 to 10. '7' becomes glyph 8, taken from x
        // 8 * 15 = 120 in a plain strip.
        charIdx = text.charAt(i) - 48 + 1;
      }
      // Glyph 11 (the "暴" or "闪" image) is wider than the digit cells.
      int charWidth = charIdx == 11 ? wideW : charW;
      renderer.drawImageRegion(img, charIdx * charW, 0, charWidth, imgH, 0, drawX, y, 0);
      // The dodge text is a single wide glyph, so drawing stops after it.
      if (text.equals("闪避")) {
        break;
      }
      if (text.charAt(i) == '暴') {
        drawX += 48;
      } else {
        drawX += charW;
      }
    }
  }

  /**
   * Shows wrapped text for 60 frames. The colour fades in from black over frames 0 to 19, holds,
   * and fades out over frames 40 to 59 unless pulse is set, in which case it stays at full colour.
   */
  public static void drawTextPanel(javax.microedition.lcdui.Graphics gfx, String text, int colorBase, boolean center, boolean pulse) {
    String[] lines = GameUtils.wrapSplit(text, '|', 360);
    // Lines are 24 pixels apart, centred vertically as a block.
    int startLineY = (360 - lines.length * 24) / 2;
    int[] colors = cachedColorFade(20, 0, colorBase);
    for (int frame = 0; frame < 60; ++frame) {
      gfx.setColor(0);
      gfx.fillRect(0, 0, 360, 360);
      // During the fade-out frame f uses colors[59 - f], so frame 45 shows colors[14].
      gfx.setColor(frame < 20 ? colors[frame] : !pulse && frame >= 40 ? colors[59 - frame] : colors[19]);
      for (int row = 0; row < lines.length; ++row) {
        if (center) {
          String line = lines[row];
          renderer.drawStringAt(gfx, line, 180, startLineY + row * 24, 3);
        } else {
          String line = lines[row];
          renderer.drawStringAt(gfx, line, 130, startLineY + row * 24, 6);
        }
      }
      flushScreen();
    }
  }
  /**
   * Read-only list of up to four visible rows. Up and down scroll the window, and confirm, cancel
   * or any touch closes it. Nothing is returned.
   */
  public static void showOptionMenu(javax.microedition.lcdui.Graphics gfx, String title, String options) {
    GameScreen.resetTouch();
    String[] items = GameUtils.wrapSplit(options, '|', 134);
    if (items.length > 0) {
      // The box height grows with the visible rows: 6 options give 4 rows and 4 * 20 + 60 = 140
      // pixels, and the top row can then be 0, 1 or 2.
      int visibleCount = Math.min(4, items.length);
      int h = visibleCount * 20 + 60;
      // The shift binds after the subtraction, so the box is centred vertically.
      int y = 360 - h >> 1;
      int cursor = 0;
      for (boolean showing = true; showing; ) {
        GameScreen.updateKeys();
        if (GameScreen.isKeyRepeated(1)) {
          if (cursor > 0) {
            --cursor;
          }
        } else if (GameScreen.isKeyRepeated(16)) {
          if (cursor + visibleCount < items.length) {
            ++cursor;
          }
        } else if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed() || GameScreen.wasTouched()) {
          showing = false;
        }
        GameScreen.releaseKeys();

        BattleUi.drawBorderedGradient(gfx, 100, y, 160, h);
        if (title != null && title.length() > 0) {
          renderer.drawStringColor(gfx, title, 180, y + 10, GameScreen.anchorTopCenter, GameLoop.roleColors[0]);
        }
        for (int i = 0; i < visibleCount; ++i) {
          renderer.drawStringColor(gfx, items[cursor + i], 180, i * 20 + y + 50, GameScreen.anchorMiddle, GameLoop.roleColors[0]);
        }
        flushScreen();
      }
    }
  }
  /**
   * Draws seven frames with the frame value stepping 0, 10, …, 60.
   */
  private static void playAnimation(javax.microedition.lcdui.Graphics gfx, byte[] data, int x, AnimationSet anim, int y) {
    for (int ft = 0; ft < 70; ft += 10) {
      BattleUi.drawHud(gfx);
      BattleUi.drawAnimationFrame(gfx, data, x, anim, ft, y);
      flushScreen();
    }
  }
  /**
   * Uses skill item on behalf of heroes[who]. Target scope 0 asks for one party member, scope 2
   * asks to confirm the whole group, and any other scope does nothing.
   */
  private static void useSkill(javax.microedition.lcdui.Graphics gfx, Hero[] heroes, int who, EquipItem item) {
    boolean success = false;
    // The user is read before heroes is replaced by the chosen targets.
    Hero hero = heroes[who];
    switch (item.targetScope) {
      case 0:
        Hero target = selectMenuItem(true);
        if (target != null) {
          heroes = new Hero[] {target};
        } else {
          heroes = null;
        }
        break;
      case 2: {
        if (!showManualBuy(gfx, heroes)) {
          heroes = null;
        }
        break;
      }
      default:
        heroes = null;
        break;
    }
    if (heroes == null) {
      return;
    }
    if (hero.canUseSkill(item)) {
      for (int i = 0; i < heroes.length; ++i) {
        // Every target is tried. The user pays through applySkillEffect once if at least one
        // target accepted the skill.
        if (heroes[i].useSkill(item)) {
          success = true;
        }
      }
      if (success) {
        hero.applySkillEffect(item);
      } else {
        showMessage("无需使用该技能");
      }
    } else {
      showMessage(hero.lastMissReason);
    }
  }
  private static void drawPartyList(javax.microedition.lcdui.Graphics gfx, Hero[] heroes, int selected, boolean showStats) {
    // A -1 selection, drawn once by selectMenuItem after a cancel, is clamped to the first row.
    selected = GameUtils.clampRange(selected, 0, heroes.length - 1);
    // Three heroes without stats give 0 + 70 + 17 + 16 = 103 pixels.
    int panelH = (showStats ? 28 : 0) + (heroes.length * 18 + 16) + 17 + 16;
    int panelX = BattleUi.CENTER_X - 41;
    int panelY = BattleUi.CENTER_Y - (panelH >> 1);

    BattleUi.drawWindowFrame(gfx, panelX, panelY, 82, panelH, GameScreen.anchorTopLeft, true);
    int nameX = panelX + 41;
    int rowY = panelY + 16;
    javax.microedition.lcdui.Image frameImg = GameUtils.loadImageSet2("/u_1.png");
    int cursorX = panelX + 9;

    for (int i = 0; i < heroes.length; ++i) {
      boolean isSel = (i == selected);
      if (isSel) {
        // The highlight strip is tiled behind the selected row only.
        renderer.tileImage(gfx, frameImg, cursorX, rowY + 6 - 9, 64, 18);
      }
      int[] colors = isSel ? BattleUi.TEXT_COLORS_LIGHT : BattleUi.TEXT_COLORS_DARK;
      renderer.drawStringImage(gfx, 1, heroes[i].name, nameX, rowY, GameScreen.anchorTopCenter, colors);

      rowY += 18;
    }
    if (showStats) {
      int statX = BattleUi.CENTER_X - 23;
      // With stats on, the selected hero's HP and MP bars go below the last name.
      BattleUi.drawProgressBar(gfx, (byte) 0, heroes[selected].hp, heroes[selected].maxHp, statX, rowY, 47);
      BattleUi.drawProgressBar(gfx, (byte) 1, heroes[selected].mp, heroes[selected].maxMp, statX, rowY + 14, 47);
    }
  }
  /**
   * Draws the post-battle summary: experience per hero, gold and cash when present, then a
   * scrolled list of item rows followed by skill rows.
   */
  private static void drawRewards(javax.microedition.lcdui.Graphics gfx,
                                  short[] itemIds, short[] itemCounts,
                                  short[] skillIds, short[] skillCounts,
                                  int[] scroll, int totalRows, int visibleRows,
                                  Hero[] heroes, int[] heroExp,
                                  int width) {
    // The base height is 75, plus 15 each for the gold and cash lines when present, 15 per hero,
    // and one font height per visible reward row.
    int rewardMetaHeight = (GameLoop.playerState.pendingGold > 0 ? 15 : 0) + 75;
    int height = (GameLoop.playerState.pendingCash > 0 ? 15 : 0) + rewardMetaHeight + heroes.length * 15 + Math.min(totalRows, visibleRows) * GameScreen.fontHeight;
    int x = 360 - width >> 1;
    int y = 360 - height >> 1;
    BattleUi.drawBorderedGradient(gfx, x, y, width, height);
    int innerW = width - 21;
    int innerX = x + 5;
    int textX = innerX + 12;
    int textY = y + 16 + 6;
    int textColor = GameLoop.roleColors[0];
    renderer.drawGlyphStringColor(gfx, "经验获得：", textX, textY, textColor, GameScreen.anchorTopLeft);
    textY += 15;
    for (int h = 0; h < heroes.length; ++h) {
      String expText = String.valueOf(heroExp[h]);
      String label = heroes[h].name + "：";
      renderer.drawGlyphStringColor(gfx, label, textX, textY, textColor, GameScreen.anchorTopLeft);
      int labelW = BattleUi.measureText(0, label);
      // numbers are drawn digit by digit, 6 pixels apart
      int digitX = textX + labelW;
      for (int c = 0; c < expText.length(); ++c) {
        renderer.drawCharAligned(gfx, expText.charAt(c), digitX, textY, GameScreen.anchorTopLeft, true);
        digitX += 6;
      }
      textY += 15;
    }
    renderer.drawGlyphStringColor(gfx, "战斗奖励：", textX, textY, textColor, GameScreen.anchorTopLeft);
    if (GameLoop.playerState.pendingGold > 0) {
      textY += 15;
      renderer.drawGlyphStringColor(gfx, "金钱：", textX, textY, textColor, GameScreen.anchorTopLeft);
      int labelW = BattleUi.measureText(0, "金钱：");
      String goldText = String.valueOf(GameLoop.playerState.pendingGold);
      int digitX = textX + labelW;
      for (int c = 0; c < goldText.length(); ++c) {
        renderer.drawCharAligned(gfx, goldText.charAt(c), digitX, textY, GameScreen.anchorTopLeft, true);
        digitX += 6;
      }
    }
    if (GameLoop.playerState.pendingCash > 0) {
      textY += 15;
      renderer.drawGlyphStringColor(gfx, "真元：", textX, textY, textColor, GameScreen.anchorTopLeft);
      int labelW = BattleUi.measureText(0, "真元：");
      String crystalText = String.valueOf(GameLoop.playerState.pendingCash);
      int digitX = textX + labelW;
      for (int c = 0; c < crystalText.length(); ++c) {
        renderer.drawCharAligned(gfx, crystalText.charAt(c), digitX, textY, GameScreen.anchorTopLeft, true);
        digitX += 6;
      }
    }
    textY += 15;
    int rowY = textY;
    int iconX = innerX + 5;
    for (int i = 0; i < visibleRows; ++i) {
      // Items and skills form one list: with 3 items and a top row of 3, the two visible rows are
      // skills 0 and 1.
      int idx = scroll[1] + i;
      if (idx < itemIds.length) {
        EquipItem item = ItemTable.getItem(0, itemIds[idx]);
        BattleUi.drawItemCell(gfx, iconX, rowY, item, 0, -1);
        String label = item.name + "X" + itemCounts[idx];
        // The item name is coloured by colorSlot, so its quality picks the text colour.
        int colorIdx = GameLoop.roleColors[colorSlot(item.colorIndex)];
        renderer.drawStringColor(gfx, label, iconX + 16 + 5, rowY, GameScreen.anchorTopLeft, colorIdx);
      } else {
        int skillIdx = idx - itemIds.length;
        if (skillIdx < skillIds.length) {
          EquipItem skill = ItemTable.getItem(1, skillIds[skillIdx]);
          BattleUi.drawItemCell(gfx, iconX, rowY, skill, 0, -1);
          String label = skill.name + "X" + skillCounts[skillIdx];
          int defaultColor = GameLoop.roleColors[0];
          renderer.drawStringColor(gfx, label, iconX + 16 + 5, rowY, GameScreen.anchorTopLeft, defaultColor);
        }
      }
      rowY += GameScreen.fontHeight;
    }
    if (totalRows > visibleRows) {
      // The bar has totalRows - visibleRows + 1 positions, one for each possible top row.
      BattleUi.drawScrollBar(gfx, scroll[1], totalRows - visibleRows + 1, 1, (x + width + innerX + innerW) >> 1, textY, visibleRows * GameScreen.fontHeight, -1);
    }
  }

  /**
   * Shows the battle rewards until confirm or cancel. The cursor moves over the top-row positions
   * rather than individual rows.
   */
  public static void runRewardScreen(javax.microedition.lcdui.Graphics gfx,
                                     short[] itemIds, short[] itemCounts,
                                     short[] skillIds, short[] skillCounts,
                                     Hero[] heroes, int[] heroExp) {
    int[] scroll = new int[]{0, 0};
    int total = itemIds.length + skillIds.length;
    final int MAX_VISIBLE = 2;
    // At most two reward rows are visible. With 5 rewards the top row ranges from 0 to 3.
    int visibleRows = Math.min(MAX_VISIBLE, total);
    int width = Math.max(121, GameScreen.charWidth * 7 + 28 + 16);
    boolean shown = true;
    while (shown) {
      GameScreen.updateKeys();
      // Closing is tested only in frames where the scroll did not move.
      if (!moveCursor(scroll, visibleRows, total - visibleRows + 1, -1)
          && (GameScreen.isCancelPressed() || GameScreen.isActionTriggered())) {
        shown = false;
      }
      GameScreen.releaseKeys();
      drawRewards(gfx, itemIds, itemCounts, skillIds, skillCounts, scroll, total, visibleRows, heroes, heroExp, width);
      flushScreen();
    }
  }

  /**
   * Shows one task's rewards. Confirm opens a detail view on the current row, and a confirm,
   * cancel or touch outside closes that view again.
   */
  private static void showTaskRewards(EquipItem item) {
    int animFrame = 0;
    int[] idx = new int[]{0, 0};
    int n = item.rewardSkills.length + item.rewardIds.length;
    boolean inList = false;
    boolean shown = true;
    int maxHeight = 220;
    // The list height shrinks on screens shorter than 220 pixels. At 220 or taller, with rows of
    // 18, (69 - 14) / 20 = 2 rows are visible.
    int y = 69 - Math.max(0, maxHeight - BattleUi.HEIGHT);
    int rowHeight = Math.max(18, GameScreen.fontHeight);
    final int visibleCount = Math.min((y - 14 - 2 + 2) / (rowHeight + 2), n);
    while (shown) {
      GameScreen.updateKeys();
      if (inList) {
        if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
          inList = false;
        }
      } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, idx)) {
        inList = true;
      } else if (moveCursorBounded(idx, visibleCount, n, true, 0, -1)) {
        animFrame = 0;
      } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
        shown = false;
      }
      GameScreen.releaseKeys();
      BattleUi.drawTaskRewards(canvas, item, idx[0], idx[1], inList, y, rowHeight, 2, visibleCount, 0, animFrame);
      flushScreen();
      ++animFrame;
    }
  }

  /**
   * Builds the set-bonus title and detail text for itemId as worn by hero.
   */
  private static void buildSetBonusText(Hero hero, int itemId) {
    // The outputs are reset first so an earlier hero's text never carries over. If no set contains
    // itemId, the default title stays.
    setTitle = "该装备无套装属性";
    setDetail = "";
    hasSetBonus = false;
    // Kind 6 entries describe sets. altAttrs lists each set's pieces, and the following entries
    // hold the smaller bonus tiers.
    EquipItem[] sets = ItemTable.getEquipmentByKind(6);
    short[] equipped = new short[6];
    // Only the first six equipment slots are compared with the set's pieces.
    System.arraycopy(hero.equipSlots, 0, equipped, 0, 6);
    // Only the first set whose piece list contains itemId is evaluated; the method returns after it.
    for (int i = 0; i < sets.length; ++i) {
      if (!GameUtils.containsShort(itemId, sets[i].altAttrs)) {
        continue;
      }
      int count = Math.min(GameUtils.intersectShorts(equipped, sets[i].altAttrs).length, sets[i].altAttrs.length);
      if (count >= 2) {
        // With 4 pieces listed and 3 worn, the bonus comes from sets[i + 1]; wearing all 4 uses
        // sets[i] itself.
        EquipItem tier = sets[i + (sets[i].altAttrs.length - count)];
        setTitle = "激活" + tier.name;
        hasSetBonus = true;
        if (tier.minAttack > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "最小攻击+" + tier.minAttack;
        }
        if (tier.maxAttack > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "最大攻击+" + tier.maxAttack;
        }
        if (tier.hpBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "生命+" + tier.hpBonus;
        }
        if (tier.energyBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "精气+" + tier.energyBonus;
        }
        if (tier.defenseBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "防御+" + tier.defenseBonus;
        }
        if (tier.critBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          // The crit bonus is stored in hundredths, so 500 shows as 5.
          setDetail += "暴击+" + String.valueOf(tier.critBonus / 100);
        }
        if (tier.dodgeBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "闪避+" + GameUtils.formatPercent(tier.dodgeBonus);
        }
      } else {
        // A set with fewer than two pieces worn keeps setDetail empty and hasSetBonus false.
        setTitle = "套装属性未激活";
      }
      return;
    }
  }



  /**
   * Sets the particle area, count and direction that initStar and drawParticles use.
   */
  public static void init(short startX, short startY, short areaWidth, short areaHeight, short particleCount, byte kind) {
    BattleScreen.startX = startX;
    BattleScreen.startY = startY;
    BattleScreen.areaWidth = areaWidth;
    BattleScreen.areaHeight = areaHeight;
    BattleScreen.particleCount = particleCount;
    BattleScreen.kind = kind;
    // cells is built only on the first call. Later calls change the geometry but keep the row
    // count from the first particleCount.
    if (cells == null) {
      particleImage = GameUtils.loadImageSet2("/u_39.png");
      cells = new short[BattleScreen.particleCount][5];
      for (int i = 0; i < cells.length; ++i) {
        initStar(i);
      }
    }
  }
  public static void startShake(boolean horizontal, boolean vertical) {
    // vibrate(1000) is called before the shake setting is checked.
    GameUtils.vibrate(1000);
    // vibrate always runs, but the shake is started only while menuCounts[2] is 1.
    if (menuCounts[2] == 1) {
      shakeTimer = 4;
      shakeVertical = vertical;
      shakeHorizontal = horizontal;
    }
  }



  /**
   * runItemList passes countFlagged, the number of opened tasks, so the second pass reorders
   * exactly the opened group that the first pass moved to the front.
   */
  private static void sortByFlags(EquipItem[] items, int count) {
    int j;

    // The first pass moves opened tasks (visitedFlags) ahead of the others and keeps their relative order.
    for (int i = 0; i < items.length; ++i) {
      for (j = i; j > 0; --j) {
        if ((GameLoop.visitedFlags[items[j].itemId]) && !GameLoop.visitedFlags[items[j - 1].itemId]) {
          EquipItem tmp = items[j];
          items[j] = items[j - 1];
          items[j - 1] = tmp;
        }
      }
    }

    // The second pass reorders only the first count entries, moving entries not flagged in
    // clearedFlags (finished tasks) ahead of flagged ones. count must not exceed items.length.
    for (j = 0; j < count; ++j) {
      for (int i = j; i > 0; --i) {
        if (!GameLoop.clearedFlags[items[i].itemId] && GameLoop.clearedFlags[items[i - 1].itemId]) {
          EquipItem tmp = items[i];
          items[i] = items[i - 1];
          items[i - 1] = tmp;
        }
      }
    }
  }

  /**
   * 属性值从旧值到新值的滚动动画，按确认键可提前结束。
   * @param heroes 角色数组（新数据）
   * @param hpBefore 之前的HP值数组
   * @param mpBefore 之前的MP值数组
   */
  public static void animateStats(Hero[] heroes, int[] hpBefore, int[] mpBefore) {
      final int BOX_MARGIN = 10;          // 边框留白
      final int BOX_WIDTH = 140;          // 边框宽度
      final int ROW_HEIGHT = 30;          // 每行高度
      final int BOX_X = 110;              // 边框X坐标
      final int NAME_X = BOX_X + 10;      // 姓名X坐标
      final int NAME_Y_OFFSET = 4;        // 姓名Y偏移
      final int VALUE_X = 202;            // 数值X坐标
      // Three heroes give a 100-pixel box at (360 - 100) * 2 / 5 = 104.
      int boxHeight = heroes.length * ROW_HEIGHT + BOX_MARGIN;
      // 边框Y坐标：剩余高度的2/5
      int boxY = (360 - boxHeight) * 2 / 5;

      GameScreen.resetKeys();

      int frame = 0;
      // 循环11帧（0-10），从旧值过渡到新值
      while (frame <= 10) {
          // 检测确认键（用户可提前跳过动画）
          GameScreen.updateKeys();
          // Skipping returns at once, which also skips the waitConfirmOrCancel call at the end.
          if (GameScreen.isActionTriggered()) {
              GameScreen.releaseKeys();
              return;
          }
          GameScreen.releaseKeys();

          renderer.drawBorderArray(canvas, BOX_X, boxY, BOX_WIDTH, boxHeight, BattleUi.GRADIENT_POPUP, true);

          for (int i = 0; i < heroes.length; i++) {
              int rowY = boxY + BOX_MARGIN + NAME_Y_OFFSET + i * ROW_HEIGHT;

              renderer.drawStringWithOutline(canvas, heroes[i].name, NAME_X, rowY,
                                             GameScreen.anchorTopLeft, BattleUi.GRADIENT_LIGHT, true);

              // 动画值 = 旧值 + (新值 - 旧值) * 当前帧 / 总帧数
              int currentHp = hpBefore[i] + (heroes[i].hp - hpBefore[i]) * frame / 10;
              String hpText = String.valueOf(currentHp) + "/" + heroes[i].maxHp;
              BattleUi.drawSmallNumber(canvas, hpText, VALUE_X, rowY - 1, GameScreen.anchorTopLeft);

              int currentMp = mpBefore[i] + (heroes[i].mp - mpBefore[i]) * frame / 10;
              String mpText = String.valueOf(currentMp) + "/" + heroes[i].maxMp;
              BattleUi.drawSmallNumber(canvas, mpText, VALUE_X, rowY + 14 - 1, GameScreen.anchorTopLeft);
          }

          flushScreen();
          ++frame;
      }

      // Reached only when all eleven frames ran; the player must then confirm or cancel before the
      // method returns.
      waitConfirmOrCancel();
  }
  /**
   * Lottery draw: a weighted pick over row 2 chooses which column's reward lands in the chosen
   * cell, and rows 0 to 3 of the two columns are swapped. Row 4, which holds the cost, is left
   * alone.
   */
  private static void swapColumn(int[][] grid, int col) {
    int pivot = GameUtils.pickWeighted(grid[2]);
    if (col == pivot) {
      return;
    }
    for (int j = 0; j < 4; ++j) {
      int tmp = grid[j][col];
      grid[j][col] = grid[j][pivot];
      grid[j][pivot] = tmp;
    }
  }
  public static void setGrid(short[][] grid) {
    frameData = grid;
  }
  /**
   * True for the action key, or for a touch in region index on the button whose index equals
   * button.
   */
  private static boolean isButtonHeld(byte button, int index) {
    boolean pressed = false;
    pressed = GameScreen.isActionTriggered();
    if (!pressed && GameScreen.isLayerTouched(index)) {
      pressed = GameScreen.getTouchedIndex() == button;
    }
    return pressed;
  }
  /**
   * Cover-menu actions. A true result leaves the cover menu and a false one keeps it open.
   */
  private static boolean handleAction(javax.microedition.lcdui.Graphics gfx, byte action) {
    boolean performed = true;
    switch (action) {
      case 9:
        performed = false;
        break;
      case 0:
        GameLoop.resetGame();
        break;
      case 5:
        // Quitting needs a confirm. On refusal the menu stays.
        if (scrollTextDialog(gfx, "是否确定退出游戏？", true)) {
          GameLoop.destroy();
          break;
        } else {
          performed = false;
          break;
        }
      case 1:
        if (GameLoop.loadGame()) {
          break;
        } else {
          performed = false;
          break;
        }
      case 3:
        try {
          // The APIBridge call gets the MIDlet instance. An APINotAvailableException is only
          // printed, and the menu stays either way.
          APIBridge.nn().d(GameMIDlet.instance);
        } catch (APINotAvailableException e) {
          e.printStackTrace();
        }
        performed = false;
        break;
      case 2:
        // Shows string resource 0 in the scrolling panel, which only cancel closes.
        scrollTextPanel(gfx, GameUtils.getStringResource((byte) 0), false);
        performed = false;
        break;
      case 4:
        // runSettingsMenu always returns false, so the cover menu stays after the settings close.
        performed = runSettingsMenu(gfx);
        break;
      case 6:
        // Resource strings 21 and 22 are passed to platformRequest, and the game then shuts down.
        GameMIDlet.platformRequest(GameUtils.getStringResource((byte) 21), true);
        GameLoop.destroy();
        break;
      case 7:
        GameMIDlet.platformRequest(GameUtils.getStringResource((byte) 22), true);
        GameLoop.destroy();
        break;
      default:
        performed = false;
        break;
    }
    return performed;
  }
  /**
   * In-game menu actions. Choices 0 to 3 follow menuLabels, and true closes the menu.
   */
  private static boolean handleMenuAction(javax.microedition.lcdui.Graphics gfx, int choice) {
    boolean handled = false;
    switch (choice) {
      case 0:
        // Saving to slot 1 leaves the menu open.
        GameLoop.saveSlot((byte) 1);
        break;
      case 1:
        if (GameLoop.loadGame()) {
          // After a successful load the level is started and the menu closes.
          GameLoop.startLevel();
          handled = true;
        }
        break;
      case 2:
        handled = runSettingsMenu(gfx);
        break;
      case 3:
        if (scrollTextDialog(gfx, "是否确定退回主菜单?", false)) {
          // Confirming the return enters level 0 with -1 for the other three arguments.
          GameLoop.enterLevel(0, -1, -1, -1);
          handled = true;
        }
        break;

    }
    return handled;
  }
  /**
   * Confirm box: the action key returns true and cancel returns false. Touch input is reset but
   * not read.
   */
  public static boolean waitConfirm(javax.microedition.lcdui.Graphics g, String text) {
    GameScreen.resetTouch();
    boolean active = true;
    boolean result = false;
    while (active) {
      GameScreen.updateKeys();
      if (GameScreen.isActionTriggered()) {
        active = false;
        result = true;
      } else if (GameScreen.isCancelPressed()) {
        active = false;
        result = false;
      }
      GameScreen.releaseKeys();
      BattleUi.drawConfirmBox(g, text);
      flushScreen();
    }
    return result;
  }

   /**
    * Scrollable yes/no box: up and down move the view one line, confirm returns true and cancel
    * returns false.
    */
   public static boolean scrollTextDialog(Graphics g, String text, boolean highlighted) {
      GameScreen.resetTouch();
      boolean result = false;
      // 消息框大小位置计算
      int x = BattleUi.CENTER_X - 70;
      // The box height follows the screen: a HEIGHT of 220 gives 154, which leaves (154 - 20) /
      // lineHeight rows of text.
      int boxH = BattleUi.HEIGHT + 142 - 208;
      int top = BattleUi.TOP + 20;
      // Since boxH is HEIGHT - 66, this always works out to TOP + 20 + (29 >> 1) = TOP + 34.
      int y = (BattleUi.HEIGHT - 20 - 17 - boxH >> 1) + top;
      int textX = x + 10;
      int textY = y + 10;
      String[] textArr = GameUtils.wrapSplit(text, '|', 121);
      int currentView = 0;
      int maxVisibleLines = (boxH - 20) / GameScreen.lineHeight;
      boolean keepLooping = true;
      while (keepLooping) {
         GameScreen.updateKeys();
         if (GameScreen.isKeyPressed(1)) {
            currentView--;
            currentView = Math.max(currentView, 0);
         } else if (GameScreen.isKeyPressed(16)) {
            if (currentView + maxVisibleLines < textArr.length) {
               currentView++;
            }
         } else if (GameScreen.isActionTriggered()) {
            keepLooping = false;
            result = true;
         } else if (GameScreen.isCancelPressed()) {
            keepLooping = false;
            result = false;
         }
         GameScreen.releaseKeys();
         BattleUi.drawTextPanel(g, x, y, 141, boxH, textArr, textX, textY, highlighted, maxVisibleLines, currentView);
         flushScreen();
      }
      return result;
   }
   /**
    * Shows an attribute preview and asks to confirm. When every entry is "0" or "0.00%", nothing
    * is shown and true is returned at once.
    */
   public static boolean showAttrDetail(Graphics g, Hero hero, String[] attrs, boolean checkExp) {
      boolean result = true;
      GameScreen.resetTouch();
      int validAttrCount = 0;
      // 计算有效属性个数
      for (int i = 0; i < attrs.length; i++) {
         if (!attrs[i].equals("0") && !attrs[i].equals("0.00%")) {
            validAttrCount++;
         }
      }
      if (validAttrCount != 0) {
         boolean keepLooping = true;
         result = false;
         while (keepLooping) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered()) {
               keepLooping = false;
               result = true;
            } else if (GameScreen.isCancelPressed()) {
               keepLooping = false;
               result = false;
            } else if (checkExp && GameScreen.wasTouched()) {
               keepLooping = false;
               result = true;
            }
            GameScreen.releaseKeys();
            BattleUi.drawAttrPanel(g, hero, attrs, checkExp);
            flushScreen();
         }
      }
      return result;
   }
   /**
    * Shows the heroes' panels until confirm (true) or cancel (false). useSkill uses it to confirm
    * a skill on the whole party.
    */
   public static boolean showManualBuy(Graphics g, Hero[] heroes) {
      boolean result = false;
      boolean keepLooping = true;
      while (keepLooping) {
         GameScreen.updateKeys();
         if (GameScreen.isActionTriggered()) {
            keepLooping = false;
            result = true;
         } else if (GameScreen.isCancelPressed()) {
            keepLooping = false;
            result = false;
         }
         GameScreen.releaseKeys();
         BattleUi.drawHeroPanels(g, heroes);
         flushScreen();
      }
      return result;
   }
   /**
    * Feeds an item to the flower after a confirm. Items with no growth value (extraD 0 or less)
    * return false with no prompt.
    */
   private static boolean feedFlower(EquipItem item, int slot) {
      boolean result = false;
      if (item == null || item.extraD <= 0) {
         return result;
      }
      String text = "是否使用" + item.name + "培育？";
      if (BattleScreen.waitConfirm(canvas, text)) {
         int growth = item.extraD;
         short[] gems;
         short[] gemsCopy;
         if (item.category == 1) {
            growth = item.extraD;
            // Bag items lose one unit. Equipment is taken from the stock slot below.
            GameLoop.playerState.removeBagItem(item.itemId, 1);
         } else {
            gems = (short[]) GameLoop.playerState.stockItemAttrs.elementAt(slot);
            gemsCopy = new short[gems.length];
            // The gem ids are copied before removeStockEntry runs, so the loops below read them as
            // they were in the slot.
            System.arraycopy(gems, 0, gemsCopy, 0, gems.length);
            GameLoop.playerState.removeStockEntry(slot, 1);
            growth = item.extraD;
            // Gems taken back go to the inventory. Otherwise each gem's extraD is added to the
            // growth given.
            if (gemsCopy.length > 0 && BattleScreen.waitConfirm(canvas, "该装备镶嵌有宝石，是否先取下宝石？")) {
               for (int i = 0; i < gemsCopy.length; i++) {
                  GameLoop.playerState.addStockItem(gemsCopy[i], 1);
               }
            } else {
               // Gems left in place add their growth. Equipment with extraD 10 and two gems of 5
               // gives 20.
               for (int i = 0; i < gemsCopy.length; i++) {
                  EquipItem jewelItem = ItemTable.getItem(0, gemsCopy[i]);
                  growth += jewelItem.extraD;
               }
            }
         }
         addGrowth(growth);
         result = true;
      }
      return result;
   }
   /**
    * 镶嵌界面
    * 
    * @param equip 装备
    * @param selSlot 装备所在位置
    * @param hero 持有人
    * @param selRow 技能位置
    * @return
    */
   private static boolean inlay(EquipItem equip, int selSlot, Hero hero, int selRow) {
      GameScreen.resetTouch();
      // When the equipment comes from a valid stock slot, it is taken out during editing and put
      // back with its new sockets at the end.
      if (selSlot >= 0 && selSlot < GameLoop.playerState.stockItemIds.length) {
         GameLoop.playerState.removeStockEntry(selSlot, 1);
      }
      EquipItem[] skills = equip.getSocketedGems();
      int[] sel = { 0, 0 };
      // skills holds the gem currently in each socket of equip.
      EquipItem selSkill = itemAtIndex(skills, sel);
      int lastSel = -1;
      EquipItem[] jewels = listItemsOfType((byte) 2); // 得到所有宝石
      int[] jewelSel = { 0, -1 };
      EquipItem selJewel = null;

      AnimationSet ani = new AnimationSet("/a_xiangqian", 0, true);
      int aniState = 0;
      int aniLen = ani.frameCount();
      // The animation runs for its frame count plus five frames of hold at the end.
      int aniMax = aniLen + 5;
      boolean keepLooping = true;
      boolean[] isAdvised = new boolean[2];
      GameUtils.fillBooleans(isAdvised, false);
      int stage = 0; // stage: 0选格子，1选宝石，2动画，3镶嵌生效，4镶嵌结束
      int count = 0;
      // For a hero's equipped item (selRow 0 to 5), the linked skills are forgotten now and
      // relearned after editing, so the skill list follows the new sockets.
      if (hero != null && selRow >= 0 && selRow < 6) {
         short[] linkedIds = equip.getLinkedSkillIds();
         for (int i = 0; i < linkedIds.length; i++) {
            hero.forgetSkill(linkedIds[i]);
         }
      }
      while (keepLooping) {
         GameScreen.updateKeys();
         switch (stage) {
            case 0: {
               // Tutorial hints show once per stage. count is 0 on the first frame, so the panel
               // is drawn once before the first message.
               if (!GameLoop.inlayTutorialDone && !isAdvised[stage] && count != 0) {
                  BattleScreen.showMessage("请选择要镶嵌的格子");
                  isAdvised[stage] = true;
               }
               // Without a confirm or a touch on the current socket, the frame is used for moving
               // or cancelling.
               if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAt(0, sel[1])) {
                  // The sockets form one row of slotCount cells, with skills.length positions the
                  // cursor can reach.
                  boolean isMoved = moveCursorWrapped(sel, 1, equip.slotCount, skills.length, 0, -1);
                  if (isMoved) {
                     selSkill = itemAtIndex(skills, sel);
                     break;
                  }
                  if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                     break;
                  }
                  // Leaving is blocked until the inlay tutorial is finished.
                  if (!GameLoop.inlayTutorialDone) {
                     BattleScreen.showMessage("请先完成教程");
                     break;
                  }
                  keepLooping = false;
                  break;
               }
               // 选中格子后弹出选择：0镶嵌宝石，1卸下宝石
               switch (chooseGemAction(selSkill, 1)) {
                  case 0: // 镶嵌宝石
                     lastSel = sel[1];
                     // The socket cursor is hidden while gems are picked, and lastSel remembers
                     // the socket.
                     sel[1] = -1;
                     jewelSel[1] = 0;
                     selJewel = itemAtIndex(jewels, jewelSel);
                     stage = 1;
                     break;
                  case 1: // 卸下宝石
                     if (equip.clearSlot(sel[1])) {
                        skills = equip.getSocketedGems();
                        selSkill = itemAtIndex(skills, sel);
                        jewels = listItemsOfType((byte) 2);
                        BattleScreen.showMessage(EquipItem.lastChangeText);
                     }
                     break;
                  default:
                     break;
               }
               break;
            }
            case 1: {
               if (!GameLoop.inlayTutorialDone && !isAdvised[stage]) {
                  BattleScreen.showMessage("请选择宝石");
                  isAdvised[stage] = true;
               }
               // Gems are a grid of 3 visible rows by 7 columns in touch region 2.
               if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(2, jewelSel, 7)) {
                  boolean isMoved = moveCursorWrapped(jewelSel, 3, 7, jewels.length, 2, -1);
                  if (isMoved) {
                     selJewel = itemAtIndex(jewels, jewelSel);
                     break;
                  }
                  if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                     break;
                  }
                  // 取消选择宝石
                  jewelSel[1] = -1;
                  sel[1] = lastSel;
                  isAdvised[0] = false;
                  stage = 0;
                  break;
               }
               // A confirm on an empty gem cell does nothing and stays in stage 1.
               if (selJewel != null) {
                  String text = "是否用" + selJewel.name + "镶嵌？";
                  if (BattleScreen.waitConfirm(canvas, text)) {
                     ani.setAction(0, true);
                     aniState = 0;
                     sel[1] = lastSel;
                     stage = 2;
                  }
               }
               break;
            }
            case 2: {
               if (aniState < aniMax) {
                  // Frames advance only for states 1 to aniLen - 1, which leaves the last frame on
                  // screen for the remaining states.
                  if (aniState > 0 && aniState < aniLen) {
                     ani.updateFrame();
                  }
                  aniState++;
                  break;
               }
               stage = 3;
               break;
            }
            case 3: {
               // A failed socketGem returns to socket picking with no message.
               if (equip.socketGem(selJewel.itemId, lastSel)) {
                  // 技能格装备刷新
                  skills = equip.getSocketedGems();
                  selSkill = itemAtIndex(skills, sel);
                  // 可选宝石格刷新
                  jewels = listItemsOfType((byte) 2);
                  jewelSel[1] = -1;
                  // 技能格选中刷新
                  sel[1] = lastSel;
                  stage = 4;
                  break;
               }
               stage = 0;
               break;
            }
            case 4: {
               BattleScreen.showMessage(EquipItem.lastChangeText);
               // 只提示一次
               if (!GameLoop.inlayTutorialDone) {
                  BattleScreen.showMessage("点击返回退出");
                  GameLoop.inlayTutorialDone = true;
               }
               jewelSel[0] = 0;
               jewelSel[1] = -1;
               stage = 0;
               break;
            }
            default:
               stage = 0;
               break;
         }
         GameScreen.releaseKeys();
         BattleUi.drawBackground(canvas);
         BattleUi.drawInlayPanel(canvas, (byte) stage, equip, skills, sel, 0, jewels, jewelSel, 3, 7, ani, 2, count);
         flushScreen();
         count++;
      }
      // 保存技能组合
      short[] slotIds = equip.getSlotIds();
      // && binds first, so the equipment goes back to stock when it came from a valid slot or when
      // there is no hero. runMenuAction's tutorial weapon (slot -1, no hero) is added this way.
      if (selSlot >= 0 && selSlot < GameLoop.playerState.stockItemIds.length || hero == null) {
         GameLoop.playerState.addStockItemWithAttrs(equip.itemId, slotIds, 1);
      }
      // 保存技能格镶嵌状态
      if (hero != null && selRow >= 0 && selRow < 6) {
         // The hero's socket row is saved before its linked skills are learned again.
         GameLoop.skillTable[hero.id][selRow] = slotIds;
         short[] linkedIds = equip.getLinkedSkillIds();
         for (int i = 0; i < linkedIds.length; i++) {
            hero.learnSkill(linkedIds[i]);
         }
      }
      return true;
   }
   /**
    * Buy or sell dialog with a quantity from 1 to the maximum the inventory allows. It returns the
    * result of playerState.tradeItem, or false on cancel or when nothing can be traded.
    */
   public static boolean tradeItem(EquipItem item, boolean sell) {
      boolean result = false;
      GameScreen.resetTouch();
      // Asked before the price is worked out, because a yes adds the socketed gems' sell value.
      boolean jewel = BattleScreen.confirmSellJewel(item);
      // Selling uses computeCost; buying uses buyPrice as the unit price.
      int price = sell ? BattleScreen.computeCost(item, jewel) : item.buyPrice;
      int stock = GameLoop.playerState.getItemCount(item.category, item.itemId, sell);
      if (stock <= 0) {
         // The message closes after 10 frames or on a key in the last frame.
         BattleScreen.showDialog(GameLoop.graphics, "已经达到最大数量", 10, 0);
      } else {
         String title = (sell ? "出售" : "购买") + item.name;
         boolean keepLooping = true;
         result = false;
         int num = 1;
         while (keepLooping) {
            GameScreen.updateKeys();
            // Up or a touch on index 0 lowers the count and down or a touch on index 1 raises it,
            // both clamped to 1 to stock.
            if (GameScreen.isKeyPressed(1) || GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 0) {
               num = GameUtils.clampRange(num - 1, 1, stock);
            } else if (GameScreen.isKeyPressed(16) || GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 1) {
               num = GameUtils.clampRange(num + 1, 1, stock);
            } else if (GameScreen.isActionTriggered()) {
               result = GameLoop.playerState.tradeItem(item, sell, num, price, jewel);
               keepLooping = false;
            } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
               keepLooping = false;
               result = false;
            }
            GameScreen.releaseKeys();
            // The panel shows the total, unit price times quantity.
            BattleUi.drawTradePanel(canvas, title, num, stock, price * num, 0);
            flushScreen();
         }
      }
      return result;
   }
   /**
    * 技能升级
    * 
    * @param r
    * @param skills
    * @param row
    * @return true操作完成
    */
   private static boolean upgradeSkill(Hero r, short[][] skills, int row) {
      boolean result = false;
      if (skills == null || row < 0) {
         return result;
      }
      // row is a grid cell index, row * 5 + column. Cell 26 is row 5, column 1.
      int rx = row / 5;
      int col = row % 5;
      short curLevel = skills[rx][col];
      short[][][] grids = GameLoop.equipPlans[r.id];
      int baseSkill = grids[rx][col][0];
      short finalLvl = EquipItem.finalSkill((short) baseSkill);
      // 前置技能，需要的重数，是否允许升级
      short comLvl;
      boolean canUpgrade;
      short needRep;
      // A learned skill (id at least 0) has no prerequisite check; only the level cap below
      // applies.
      if (curLevel >= 0) {
         comLvl = -1;
         canUpgrade = true;
         needRep = 0;
      } else {
         // Hero 0's cell 26 stays locked until vars[0] reaches 45, and also while party member 3
         // is present.
         if (r.id == 0 && row == 26 && (GameLoop.vars[0] < 45 || GameLoop.playerState.hasPartyMember(3))) {
            BattleScreen.showMessage("时机未到");
            return result;
         }
         short comPos = grids[rx][col][1];
         if (comPos < 0) {
            comLvl = -1;
            canUpgrade = true;
            needRep = 0;
         } else {
            int comRx = comPos / 5;
            int comCol = comPos % 5;
            comLvl = grids[comRx][comCol][0];
            // The prerequisite's tier is its learned id minus its base id. Base 40 learned up to
            // 42 gives 2, which meets a requirement of 2. An unlearned prerequisite (-1) always
            // gives a negative tier.
            int deltaComlx = skills[comRx][comCol] - comLvl;
            needRep = grids[rx][col][2];
            canUpgrade = deltaComlx >= needRep;
         }
      }
      if (canUpgrade) {
         // An unlearned skill (-1) never reaches the final id, so it always gets to the options.
         if (curLevel >= finalLvl) {
            BattleScreen.showMessage("当前已是最高等级");
            return result;
         }
         switch (BattleScreen.chooseByText("真元升级|直升满级", true)) {
            case 0: {
               // The next id is one above the current one, or the base skill when nothing is
               // learned yet.
               short nx = (short) (curLevel >= 0 ? curLevel + 1 : baseSkill);
               EquipItem realSkill = ItemTable.getItem(2, nx);
               if (r.power >= realSkill.level) {
                  String text = "是否使用" + realSkill.skillCost + "个真元升级技能？";
                  if (BattleScreen.waitConfirm(canvas, text)) {
                     if (GameLoop.playerState.payCash(realSkill.skillCost)) {
                        r.learnSkill(nx);
                        BattleScreen.showMessage(r.lastMissReason);
                        // The first paid upgrade marks the upgrade tutorial as done, which unlocks
                        // the max-out option and leaving the screen.
                        GameLoop.upgradeTutorialDone = true;
                        result = true;
                     }
                  }
               } else {
                  BattleScreen.showMessage("人物级别不够，需要达到" + realSkill.level + "级");
               }
               break;
            }
            case 1: {
               // 需先使用过真元升级
               if (!GameLoop.upgradeTutorialDone) {
                  BattleScreen.showMessage("请使用真元升级");
                  return result;
               }
               // 要返还的真元数
               GameLoop.rewardCash = 0;
               if (curLevel >= 0) {
                  for (int j = baseSkill; j <= curLevel; j++) {
                     EquipItem cskill = ItemTable.getItem(2, j);
                     GameLoop.rewardCash += cskill.skillCost;
                  }
               }
               int payZhenyuan = 0;
               for (int j = baseSkill; j <= finalLvl; j++) {
                  payZhenyuan += ItemTable.getItem(2, j).skillCost;
               }
               EquipItem tmpEquip = ItemTable.getItem(2, curLevel > 0 ? (int) curLevel : baseSkill);
               String msg = "使用直升满级功能，突破技能等级限制，将" + tmpEquip.name + "修炼至顶级（总需消耗" + payZhenyuan + "真元），返还之前修炼该技能消费的" + GameLoop.rewardCash
                  + "真元，赠送1000银两，超值体验。";
               String endMsg = tmpEquip.name + "技能升至最高级，返还真元" + GameLoop.rewardCash + "，获得银两1000。请及时存档。";
               // The offer is registered as item 6 with its description and completion text.
               // tryUseItem(6) then decides whether the skill is maxed.
               GameLoop.messages.registerItem(6, 15, new String[] { msg }, new String[] { endMsg }, 0, 2, 2, "");
               if (GameLoop.tryUseItem(6)) {
                  r.learnSkill(finalLvl);
                  result = true;
               }
               break;
            }
            default:
               break;
         }
      } else { // 条件不满足
         EquipItem preSkill = ItemTable.getItem(2, comLvl); // 显示名称和重数
         // The message names the prerequisite and the tier needed, one above needRep.
         BattleScreen.showMessage("需要" + preSkill.name + GameUtils.chineseDigit(needRep + 1) + "重");
      }
      return result;
   }
   /**
    * Wrapping single-column move, with no scroll slider.
    */
   public static boolean moveCursor(int[] sel, int rows, int cellCount, int regionId) {
      boolean result = moveCursorBounded(sel, rows, cellCount, true, regionId, -1);
      return result;
   }
   /**
    * 按格子移动光标<br>
    * sel[0]为首个可见行，sel[1]为选中格
    * 
    * @param rows 可见行数
    * @param cellCount 每行格数
    * @param size 可选择总数
    * @return 是否处理了输入
    */
   public static boolean moveCursorWrapped(int[] sel, int rows, int cellCount, int size, int regionId, int sliderId) {
      // At least rows rows are always available, so the cursor can move onto empty cells when
      // there are few items.
      int totalRows = Math.max(rows, GameUtils.ceilDiv(size, cellCount));
      // Up and down move a whole row and keep the column. With 7 columns, cell 9 moves up to 2.
      // Neither direction wraps.
      if (GameScreen.isKeyPressed(1)) {
         if (sel[1] / cellCount > 0) {
            sel[1] -= cellCount;
            if (sel[0] > sel[1] / cellCount) {
               sel[0]--;
            }
         }
      } else if (GameScreen.isKeyPressed(16)) {
         if (sel[1] / cellCount + 1 < totalRows) {
            sel[1] += cellCount;
            if (sel[1] / cellCount > sel[0] + rows - 1 && sel[0] + rows < totalRows) {
               sel[0]++;
            }
         }
      } else if (GameScreen.isKeyPressed(64)) {
         if (sel[1] > 0) {
            sel[1]--;
            if (sel[0] > sel[1] / cellCount) {
               sel[0]--;
            }
         }
      } else if (GameScreen.isKeyPressed(4)) {
         if (sel[1] + 1 < totalRows * cellCount) {
            sel[1]++;
            if (sel[1] / cellCount > sel[0] + rows - 1 && sel[0] + rows < totalRows) {
               sel[0]++;
            }
         }
      } else if (GameScreen.isLayerTouched(regionId)) {
         // Touch indexes count from the first visible row: index 3 with 7 columns and top row 2
         // selects 17.
         sel[1] = GameScreen.getTouchedIndex() + sel[0] * cellCount;
      } else {
         // Returns false only when no key, touch or slider input was seen.
         if (!GameScreen.isScrollTouched(sliderId)) {
            return false;
         }
         int row = sel[1] / cellCount;
         int col = sel[1] % cellCount;
         sel[0] = GameScreen.getScrollPosition(sliderId);
         while (row < sel[0]) {
            row++;
         }
         while (row > sel[0] + rows - 1) {
            row--;
         }
         // The slider sets the top row, and the selection is pulled into the visible window with
         // its column kept.
         sel[1] = row * cellCount + col; // 保持列位置，行限制在可见范围内
      }
      return true;
   }
   /**
    * 按行移动光标，sel[0]为首个可见行，sel[1]为选中行
    * 
    * @param rows 可见行数
    * @param cellCount 总行数
    * @param isCircle 是否循环
    * @return 是否处理了输入
    */
   public static boolean moveCursorBounded(int[] sel, int rows, int cellCount, boolean isCircle, int regionId, int sliderId) {
      boolean moved = false;
      // Up at the top wraps to the last row when isCircle is set, and scrolls so that row is
      // visible. With 10 rows and 4 visible, this gives a selection of 9 and a top row of 6.
      if (GameScreen.isKeyPressed(1)) { // 向上
         if (sel[1] > 0) {
            sel[1]--;
            if (sel[0] > sel[1]) {
               sel[0]--;
            }
         } else if (isCircle) {
            sel[1] = cellCount - 1;
            sel[0] = Math.max(cellCount - rows, 0);
         }
      } else if (GameScreen.isKeyPressed(16)) {
         if (sel[1] < cellCount - 1) {
            sel[1]++;
            if (sel[0] + rows <= sel[1]) {
               sel[0]++;
            }
         } else if (isCircle) {
            sel[1] = 0;
            sel[0] = 0;
         }
      } else if (GameScreen.isLayerTouched(regionId)) {
         // A touch selects relative to the first visible row, with no range check.
         sel[1] = sel[0] + GameScreen.getTouchedIndex();
      } else {
         if (!GameScreen.isScrollTouched(sliderId)) {
            return moved;
         }
         sel[0] = GameScreen.getScrollPosition(sliderId);
         while (sel[1] > sel[0] + rows - 1) {
            sel[1]--;
         }
         while (sel[1] < sel[0]) {
            sel[1]++;
         }
      }
      // Returns true for any handled key, even one that changed nothing, such as up at the top of
      // a list without wrapping.
      return true;
   }
   /**
    * Target picker for a battle action. It returns the marked units on confirm, an empty array
    * when objs or count is empty, and null on cancel when rollback is set.
    */
   public static Combatant[] selectUnit(Combatant[] objs, int count, boolean rollback) {
      Combatant[] picks = new Combatant[0];
      if (objs.length != 0 && count != 0) {
         int selCount;
         boolean over;
         // 使用selected来确定是否被选中了
         int sel;
         GameScreen.resetTouch();
         selCount = Math.min(count, objs.length);
         Vector<Combatant> objVec = new Vector<>();
         // 判断选择哪方,初始化状态
         sel = !(objs[0] instanceof Hero) || objs.length != 3 ? 0 : 1;
         BattleManager.setActiveUnit(BattleManager.getActiveHero());
         BattleManager.setActiveCombatant(objs[sel]);
         showUnitName(objs[sel]);
         over = false;
         while (!over) {
            GameScreen.updateKeys();
            if (GameScreen.isKeyPressed(1)) { // 上移
               sel = GameUtils.wrapRange(sel - 1, 0, objs.length - 1);
               BattleManager.setActiveCombatant(objs[sel]);
               showUnitName(objs[sel]);
            } else if (GameScreen.isKeyPressed(16)) { // 下移
               sel = GameUtils.wrapRange(sel + 1, 0, objs.length - 1);
               BattleManager.setActiveCombatant(objs[sel]);
               showUnitName(objs[sel]);
            } else if (GameScreen.isActionTriggered() || objs[sel] instanceof Hero && GameScreen.isLayerTouched(2) && objs[sel].slotIndex == GameScreen.getTouchedIndex() || objs[sel] instanceof CharacterUnit && GameScreen.isLayerTouched(3) && objs[sel].slotIndex == GameScreen.getTouchedIndex()) {
               for (int i = 0; i < objs.length; i++) {
                  if (objs[i].marked) {
                     objVec.addElement(objs[i]);
                  }
               }
               over = true;
            } else if (objs[sel] instanceof Hero && GameScreen.isLayerTouched(2) || objs[sel] instanceof CharacterUnit && GameScreen.isLayerTouched(3)) {
               // 点中另一个目标时切换选择
               for (int i = 0; i < objs.length; i++) {
                  if (GameScreen.getTouchedIndex() == objs[i].slotIndex) {
                     showUnitName(objs[i]);
                     sel = i;
                  }
               }
            } else if (rollback && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) { // 取消选择
               for (int i = 0; i < objs.length; i++) {
                  objs[i].marked = false;
               }
               // The marks are cleared and the previous active combatant is restored before
               // returning null.
               GameScreen.releaseKeys();
               BattleManager.setActiveCombatant(BattleManager.getActiveUnit());
               return null;
            }
            GameScreen.releaseKeys();
            // 更新选中范围
            for (int i = 0; i < objs.length; i++) {
               // The marks cover selCount units from sel and wrap past the end. With 5 units, 3
               // targets and sel 3, units 3, 4 and 0 are marked.
               if (i >= selCount - (objs.length - sel) && (i < sel || i >= sel + selCount)) {
                  objs[i].marked = false;
               } else {
                  objs[i].marked = true;
               }
            }
            drawMainFrame(GameLoop.graphics);
            if (objs[sel] instanceof Hero) {
               // The modal area is the left half for heroes and the right half for enemies.
               GameScreen.setModalArea(0, 0, 180, 360);
               BattleUi.drawUnitStatus(canvas, BattleManager.getActiveHero());
            } else {
               GameScreen.setModalArea(180, 0, 180, 360);
               BattleUi.drawUnitStatus(canvas, BattleManager.getActiveEnemy());
            }
            flushScreen();
         }
         // The marks are cleared before returning so later drawing shows no selection.
         for (int i = 0; i < objs.length; i++) {
            objs[i].marked = false;
         }
         picks = new Combatant[objVec.size()];
         for (int i = 0; i < objVec.size(); i++) {
            picks[i] = objVec.elementAt(i);
         }
      }
      return picks;
   }

   /**
    * 取得各技能格已学会的最高技能
    *
    * @return 6x5的技能id表，未学为-1
    */
   private static short[][] buildSkillLevels(Hero hero) {
      if (hero == null) {
         return null;
      }
      short[][] result;
      result = new short[6][5];
      for (int i = 0; i < result.length; i++) {
         for (int j = 0; j < result[i].length; j++) {
            result[i][j] = -1;
         }
      }
      short[][][] grids = GameLoop.equipPlans[hero.id];
      for (int i = 0; i < grids.length; i++) {
         for (int j = 0; j < grids[i].length; j++) {
            short baseSkillId = grids[i][j][0];
            // Cells with no base skill, or an id outside the skill table, keep -1.
            if (baseSkillId >= 0 && baseSkillId < ItemTable.skillCount) {
               // 取得可升级的武功列表
               short[] chain = ItemTable.getItem(2, baseSkillId).skillChain;
               if (chain == null || chain.length <= 0) {
                  chain = new short[] { baseSkillId };
               }
               // 从高到低找出已学会的一级
               for (int m = chain.length - 1; m >= 0; m--) {
                  short skillId = chain[m];
                  if (GameUtils.containsShort(skillId, hero.skillIds)) {
                     result[i][j] = skillId;
                     break;
                  }
               }
            }
         }
      }
      return result;
   }
    public static byte[] menuSlots = null;
    /**
     * Labels for handleMenuAction's choices 0 to 3, in the same order.
     */
    public static String[] menuLabels = {"即时存档", "读取进度", "游戏设置", "退出游戏"};
    /**
     * Shop action codes for useShopItem, set by initMenuTables.
     */
    private static byte[] menuActions = null;
    /**
     * The nine codes that dispatchAction handles, one per tab.
     */
    public static final byte[] typeCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Set by runSkillMenu and reused by handleMenuChoice for its fade frame.
     */
    private static AnimationSet backdrop = null;
    public static short[] unlockedIds = new short[0];
    public static short[] unlockedCounts = new short[0];

    /**
     * Every screen loop ends its frame here. limitFrameRate is what paces the blocking loops.
     */
    public static void flushScreen() {
        renderer.flush();
        GameLoop.limitFrameRate();
    }

    /**
     * Must run before runCoverMenu, runMainMenu or runMenuLoop, since these tables start as null.
     */
    public static void initMenuTables() {
        menuIndexes = new byte[]{0, 1, 2, 3, 4, 6, 7, 5};
        menuSlots = new byte[]{0, 1, 2, 3};
        menuActions = new byte[]{4, 6, 1, 2, 0, 5, 3};
    }

    /**
     * Returns true only when a chosen action completed (a load or a return to the main menu). That
     * result also closes runSkillMenu through dispatchAction.
     */
    public static boolean runMainMenu() {
        GameScreen.resetTouch();
        int[] cursor = {0, 0};
        boolean running = true;
        boolean result = false;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor)) {
                result = handleMenuAction(canvas, (int) menuSlots[cursor[1]]);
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

    /**
     * Shop menu: four rows are visible over the seven actions. useShopItem never ends the loop, so
     * only cancel or a touch outside does.
     */
    public static void runMenuLoop() {
        int[] cursor = {0, 0};
        AnimationSet menuTarget = new AnimationSet("/a_bazhe", 0, true);
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor)) {
                useShopItem(canvas, cursor[1]);
            } else if (!moveCursor(cursor, 4, menuActions.length, 0)
                    && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                running = false;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawActionMenu(canvas, menuTarget, menuActions, promoNames, 4, cursor[0], cursor[1], 0);
            flushScreen();
        }
    }

    public static void buildPartyList() {
        int index = 0;
        Vector members = new Vector();
        for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
            // The member with id 3 (Inventory.PLAYER_ID) is left out. Order is kept.
            if (GameLoop.playerState.partyMembers[i].id != 3) {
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

    /**
     * Main character menu over the nine typeCodes tabs. It plays the opening animation, runs until
     * a tab action returns true or the player cancels, then plays the closing fade.
     */
    public static void runSkillMenu() {
        buildPartyList();
        // The animation is kept in backdrop so handleMenuChoice can draw it later.
        BattleScreen.backdrop = new AnimationSet("a_xuan", 0, true);
        AnimationSet frameSet = BattleScreen.backdrop;
        playAnimation(canvas, typeCodes, 0, frameSet, 0);
        boolean running = true;
        int sel = 0;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, sel)) {
                running = !dispatchAction(typeCodes[sel]);
            } else if (GameScreen.isKeyRepeated(1)) {
                sel--;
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
        // The fade steps through the values 70, 60, …, 0, eight frames in all.
        fadeInFrame(canvas, typeCodes, sel, frameSet, 0);
    }

    /**
     * Equipment screen in three modes: pick a hero, pick one of six slots (a 3 by 2 grid in region
     * 1), or pick a replacement from a grid with six columns in region 2.
     */
    private static boolean runEquipMenu() {
        GameScreen.resetTouch();
        int frame = 0;
        int heroIndex = 0;
        boolean running = true;
        boolean selectHero = true;
        boolean selectCandidate = false;
        boolean showSet = false;
        int[] candidateCursor = {0, -1};
        Hero hero = menuItems[0];
        int[] slotCursor = {0, -1};
        EquipItem[] equipped = hero.getEquipments();
        EquipItem[] candidates = null;
        int candidateRows;
        // Taller screens (220 pixels or more) show two candidate rows, others one.
        if (BattleUi.HEIGHT >= 220) {
            candidateRows = 2;
        } else {
            candidateRows = 1;
        }
        while (running) {
            GameScreen.updateKeys();
            if (selectHero) {
                // A confirm, a touch on the current hero, or a touch in the slot region moves on
                // to slot picking.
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
                if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(1, slotCursor, 2)) {
                    // While the set panel shows, a confirm only closes it, and the rest of this
                    // frame is skipped.
                    if (showSet) {
                        showSet = false;
                        continue;
                    }
                    EquipItem selected = hero.getEquipped(slotCursor[1]);
                    // An empty slot offers only option 0. A filled slot offers replace, remove,
                    // inlay and set info as 0 to 3.
                    switch (chooseByText(selected == null ? "装备" : "替换|卸下|镶嵌|套装属性", true)) {
                        case 0:
                            candidateCursor[0] = 0;
                            candidateCursor[1] = 0;
                            candidates = hero.listEquipCandidates(slotCursor[1]);
                            selectCandidate = true;
                            break;
                        case 1:
                            hero.equipItem(slotCursor[1], -1);
                            equipped = hero.getEquipments();
                            candidates = hero.listEquipCandidates(slotCursor[1]);
                            break;
                        case 2:
                            // Inlaying is blocked until the inlay tutorial is done (inlayTutorialDone). Stats are
                            // restored after inlaying.
                            if (!GameLoop.inlayTutorialDone) {
                                showMessage("时机未到");
                                break;
                            }
                            // selSlot -1 keeps the equipment out of stock, and the slot index
                            // doubles as the hero's socket row.
                            inlay(selected, -1, hero, slotCursor[1]);
                            // The hero's stats are restored after the inlay, since the sockets may
                            // have changed them.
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
                if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(2, candidateCursor, 6)) {
                    EquipItem chosen = itemAtIndex(candidates, candidateCursor);
                    // An item the hero cannot use shows the hero's lastMissReason and stays in
                    // candidate mode.
                    if (!hero.canUseSkill(chosen)) {
                        showMessage(hero.lastMissReason);
                        GameScreen.releaseKeys();
                        continue;
                    }
                    String[] previewText = hero.previewItem(chosen, slotCursor[1]);
                    if (showAttrDetail(canvas, hero, previewText, true)) {
                        // getLastIndex maps the candidate position to an inventory index, which
                        // equipItem receives.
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
        return false;
    }

    /**
     * Returns the number of unlocked bonus entries.
     */
    public static int countBonusItems() {
        return unlockedIds.length;
    }

    /**
     * Task list: opened tasks come first, finished ones after them within that group. Only opened
     * tasks can be opened for their rewards.
     */
    private static boolean runItemList() {
        GameScreen.resetTouch();
        int[] cursor = {0, 0};
        EquipItem[] source = collectAvailableItems();
        int sourceCount = countVisited(source);
        sortByFlags(source, countFlagged(source));
        // The panel loses height on screens shorter than 220. At 220 with a font height of 19,
        // (150 - 10) / 23 = 6 rows are visible.
        int panelH = 150 - Math.max(220 - BattleUi.HEIGHT, 0);
        int itemH = Math.max(19, GameScreen.fontHeight + 2);
        int visibleRows = Math.min((panelH - 12 + 2) / (itemH + 2), source.length);
        boolean running = true;
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor)) {
                // Only opened tasks (visitedFlags) can be selected. Others show a message.
                if (cursor[1] < source.length && GameLoop.visitedFlags[source[cursor[1]].itemId]) {
                    EquipItem selected = source[cursor[1]];
                    GameScreen.resetTouch();
                    showTaskRewards(selected);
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

    /**
     * Achievement list with a reward pane. Confirm on the list moves focus to the pane, where
     * confirm claims the reward and up and down scroll it.
     */
    private static void runAchievementList() {
        GameScreen.resetTouch();
        EquipItem[] source = ItemTable.getConsumablesByKind(6);
        int sourceCount = countVisited(source);
        if (source != null && source.length > 0) {
            sortEquipByState(source);
            int[] cursor = {0, 0};
            EquipItem selected = source[cursor[1]];
            int rewardCount = countRewardSlots(selected);
            int panelH = 66 - Math.max(0, 220 - BattleUi.HEIGHT);
            int itemH = Math.max(19, GameScreen.fontHeight + 2);
            // 65 / (1 + itemH) rows are visible: an itemH of 21 gives 2.
            int visibleRows = Math.min(65 / (1 + itemH), source.length);
            boolean selectItem = true;
            // With rows of at least 18, 49 / 19 = 2 reward rows are visible.
            int rewardRows = 49 / (Math.max(18, GameScreen.fontHeight) + 1);
            int visibleRewards = Math.min(rewardRows, rewardCount);
            int rewardOffset = 0;
            int frame = 0;
            boolean running = true;
            while (running) {
                GameScreen.updateKeys();
                if (selectItem) {
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAtSpan(0, cursor)
                            || GameScreen.isTouchAt(1, 0) || GameScreen.isScrollTouched(1)) {
                        selectItem = false;
                    } else if (moveCursorBounded(cursor, visibleRows, source.length, true, 0, 0)) {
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
                        claimAchievementReward(selected);
                    }
                    if (GameScreen.isKeyRepeated(1)) {
                        // The reward scroll wraps within 0 to rewardCount - visibleRewards.
                        rewardOffset = GameUtils.wrapRange(rewardOffset - 1, 0, rewardCount - visibleRewards);
                    } else if (GameScreen.isKeyRepeated(16)) {
                        rewardOffset = GameUtils.wrapRange(rewardOffset + 1, 0, rewardCount - visibleRewards);
                    } else if (GameScreen.isScrollTouched(1)) {
                        rewardOffset = GameScreen.getScrollPosition(1);
                    } else if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()
                            && !GameScreen.isScrollTouched(0)) {
                        // A touch in the list region selects that row and returns focus to the
                        // list.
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

    /**
     * Offers to finish the current growth phase for cash. Remaining growth is charged at 2 per
     * point: a step of 100 with 30 grown costs 140.
     */
    private static boolean confirmBuyWithCash() {
        int remaining = GameLoop.rewardSteps[GameLoop.flowerPhase] - GameLoop.flowerGrowth;
        int cost = remaining * 2 / 1;
        boolean bought = false;
        String query = new StringBuffer().append("催熟需要").append(cost).append("个真元，是否使用真元催熟？").toString();
        if (waitConfirm(canvas, query) && GameLoop.playerState.payCash(cost)) {
            // Paying adds exactly the remaining growth, so addGrowth completes the phase.
            addGrowth(remaining);
            bought = true;
        }
        return bought;
    }

    /**
     * Shows and grants the harvest. Entries are drawn from the finished phase's pool, and each
     * entry is {type, id or amount, weight}.
     */
    private static void showRewardScreen() {
        int[] rewards = pickRewardIndexes();
        int panelH = (GameScreen.glyphHeight + 10) * rewards.length + 40 - 10 + 18;
        int panelX = BattleUi.CENTER_X - 88;
        int panelY = BattleUi.CENTER_Y - panelH / 2;
        BattleUi.drawBorderedGradient(canvas, panelX, panelY, 176, panelH);
        int y = panelY + 18;
        renderer.drawGlyphStringColor(canvas, "获得的物品：", BattleUi.CENTER_X, y, 3940623, GameScreen.anchorTopCenter);
        int lineW = 0;
        for (int i = 0; i < rewards.length; i++) {
            int level = Math.min(GameLoop.flowerLevel, GameLoop.shopTable.length - 1);
            // flowerPhase has already moved past the finished phase in addGrowth, so the finished
            // phase's pool is at flowerPhase - 1.
            byte type = (byte) GameLoop.shopTable[level][GameLoop.flowerPhase - 1][rewards[i]][0];
            short id = GameLoop.shopTable[level][GameLoop.flowerPhase - 1][rewards[i]][1];
            int width;
            if (type == 2) {
                width = GameScreen.defaultFont.stringWidth(new StringBuffer().append("金钱").append(id).toString()) + 21;
            } else {
                EquipItem item = ItemTable.getItem(type, id);
                width = GameScreen.defaultFont.stringWidth(item.name) + 21;
            }
            // The first pass only measures, so all rows can share the widest row's centring.
            lineW = Math.max(width, lineW);
        }
        int lineX = BattleUi.CENTER_X - lineW / 2;
        int lineY = y + 12 + 10;
        for (int i = 0; i < rewards.length; i++) {
            int level = Math.min(GameLoop.flowerLevel, GameLoop.shopTable.length - 1);
            byte type = (byte) GameLoop.shopTable[level][GameLoop.flowerPhase - 1][rewards[i]][0];
            short id = GameLoop.shopTable[level][GameLoop.flowerPhase - 1][rewards[i]][1];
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
                    GameLoop.playerState.addGold(id);
                    break;
                default:
                    break;
            }
            lineY += lines * GameScreen.glyphHeight + 10;
        }
        flushScreen();
        boolean waiting = true;
        // The panel stays until confirm or cancel. Nothing is redrawn during the wait.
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
        // the entry, with the level clamped to the last table row. flowerPhase must be at least 1
        // here, and the pick count must not exceed the pool size, or the shrinking candidate array
        // runs out of entries.
        int level = Math.min(GameLoop.flowerLevel, GameLoop.shopTable.length - 1);
        int pool = GameLoop.shopTable[level][GameLoop.flowerPhase - 1].length;
        int[] picked = new int[GameLoop.growthRates[level][GameLoop.flowerPhase - 1]];
        // The picks start at -1 so the containsInt test does not exclude pool index 0 before it
        // has been chosen.
        GameUtils.fillArray(picked, -1);
        for (int i = 0; i < picked.length; i++) {
            // With a pool of 5 and two picks, the first pick chooses from 5 candidates and the
            // second from the 4 left.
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
                weights[j] = GameLoop.shopTable[level][GameLoop.flowerPhase - 1][remaining[j]][2];
            }
            picked[i] = remaining[GameUtils.pickWeighted(weights)];
        }
        return picked;
    }

    /**
     * Starts the next growth phase after a harvest. The first call before the guide is finished
     * only resets everything to the start.
     */
    private static void advanceLevel() {
        GameLoop.flowerGrowing = true;
        GameLoop.flowerGrowth = 0;
        if (!GameLoop.guideFinished) {
            GameLoop.flowerLevel = 0;
            GameLoop.flowerStage = 0;
            GameLoop.flowerPhase = 0;
            GameLoop.flowerGrowth = 0;
            GameLoop.flowerStartGrowth = 0;
            GameLoop.flowerGrowing = true;
            GameLoop.guideFinished = true;
            return;
        }
        // After the last phase the flower moves to the next stage. Once stagesPerLevel stages are
        // complete it gains a level, for example on going from stage 2 to 3 when the level allows
        // 3.
        if (GameLoop.flowerPhase >= GameLoop.rewardSteps.length) {
            GameLoop.flowerPhase = 0;
            GameLoop.flowerStage++;
            int level = Math.min(GameLoop.flowerLevel, GameLoop.stagesPerLevel.length - 1);
            if (GameLoop.flowerStage >= GameLoop.stagesPerLevel[level]) {
                GameLoop.flowerStage = 0;
                GameLoop.flowerLevel++;
                showMessage("七巧花升级了");
            }
        }
        // The new phase starts with flowerStartGrowth already added.
        addGrowth(GameLoop.flowerStartGrowth);
    }

    /**
     * Lists what can be fed to the flower: stock entries first, then bag items, each with extraD
     * above 0. reqLevel is overwritten with the owned count for display.
     */
    private static EquipItem[] collectFeedItems() {
        int i = 0;
        Vector listed = new Vector();
        Inventory.lastItemIndexes.removeAllElements();
        for (int j = 0; j < GameLoop.playerState.stockItemIds.length; j++) {
            short[] attrs = GameLoop.playerState.getItemAttrs(j);
            EquipItem item = ItemTable.createItem(GameLoop.playerState.stockItemIds[j], attrs);
            if (item.extraD > 0) {
                item.reqLevel = GameLoop.playerState.stockItemCounts[j];
                listed.addElement(item);
                // Only stock entries are recorded, so list positions 0 up to the stock count line
                // up with Inventory.lastItemIndexes for getLastIndex.
                Inventory.lastItemIndexes.addElement(new Integer(j));
            }
        }
        for (; i < GameLoop.playerState.bagItemIds.length; i++) {
            EquipItem bagItem = ItemTable.getItem(1, GameLoop.playerState.bagItemIds[i]);
            if (bagItem.extraD > 0) {
                bagItem.reqLevel = GameLoop.playerState.bagItemCounts[i];
                listed.addElement(bagItem);
            }
        }
        return GameUtils.toItemArray(listed);
    }

    /**
     * Skill screen: left and right change the hero on a carousel, and confirm enters that hero's
     * skill list, where a confirm on a kind-1 skill uses it.
     */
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
        int itemH = Math.max(19, GameScreen.fontHeight);
        // A 111-pixel panel with rows of 19 shows (111 - 10) / 21 = 4 rows.
        int visibleRows = (panelH - 12 + 2) / (2 + itemH);
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            if (onCarousel) {
                if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, playerIdx)) {
                    cursor[1] = 0;
                    selected = itemAtIndex(items, cursor);
                    frame = 0;
                    onCarousel = false;
                } else if (GameScreen.isLayerTouched(1)) {
                    cursor[1] = GameScreen.getTouchedIndex();
                    selected = itemAtIndex(items, cursor);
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
            } else if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtSpan(1, cursor)) {
                // The list allows at least as many positions as visible rows, so the cursor can
                // rest on empty rows.
                if (moveCursorBounded(cursor, visibleRows, Math.max(items.length, visibleRows), true, 1, -1)) {
                    selected = itemAtIndex(items, cursor);
                    frame = 0;
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                    cursor[0] = 0;
                    cursor[1] = -1;
                    onCarousel = true;
                }
            } else if (selected != null && selected.kind == 1) {
                useSkill(canvas, menuItems, playerIdx, selected);
            }
            GameScreen.releaseKeys();
            // The Graphics is fetched again each frame because useSkill may have drawn other
            // screens in between.
            canvas = GameLoop.canvas.getGraphics();
            BattleUi.drawHud(canvas);
            BattleUi.drawSkillScreen(canvas, menuItems, playerIdx, items, cursor[0], cursor[1], panelH, itemH,
                    visibleRows, frame, 0, 1);
            flushScreen();
            frame++;
        }
        return false;
    }

    /**
     * Maps characters to glyph indexes for the number strips. Digits map to 1 to 10 as in
     * drawDamageNumber, so "12:30" gives 2, 3, 14, 4, 1.
     */
    public static byte[] encodeChars(String text) {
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

    /**
     * Width of str in the default font, leaving out each '#' and the character after it. "#1ab"
     * measures as "ab".
     */
    public static int measureText(String str) {
        int w = 0;
        int i = 0;
        while (i < str.length()) {
            // skip "#n" color codes
            if (str.charAt(i) == '#') {
                i += 2;
                continue;
            }
            w += GameScreen.defaultFont.charWidth(str.charAt(i));
            i++;
        }
        return w;
    }

    /**
     * Moves between five command buttons with keys 1, 16, 64 and 4. A touch picks a button
     * directly, except button 5 during a battle, which shows a message instead.
     */
    private static byte pickDirection(byte current, int region) {
        byte next = 1;
        if (GameScreen.isKeyPressed(1)) {
            switch (current) {
                case 1:
                case 2:
                case 3:
                    // Up from 1, 2 or 3 goes to 5, and up from 4 goes to 1. Up leaves other values
                    // as they are.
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
                    // Down from 1, 2 or 3 goes to 4. From 5 it keeps the initial next of 1, and
                    // from other values it stays put.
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
                // Left from 3 and right from 2 keep the initial next of 1, so both return to
                // button 1.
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
            if (BattleUi.inBattle && hit == 5) {
                showMessage("当前不可使用破");
            } else {
                current = hit;
            }
        }
        return current;
    }

    /**
     * Linear blend per channel; any alpha bits are dropped. Stage 1 of 2 from 0x000000 to 0xFFFFFF
     * gives 127 per channel, 0x7F7F7F.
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

    /**
     * Counts reward entries with ids inside their tables: bag rewards against consumableCount,
     * stock rewards against equipCount.
     */
    private static int countRewardSlots(EquipItem item) {
        int count = 0;
        if (item != null) {
            int found = 0;
            for (int i = 0; i < item.rewardIds.length; i++) {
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
        // It then adds the sellPrice of each in-range slotted kind-8 item.
        if (selected != null) {
            sum = selected.sellPrice;
            if (selected.category == 0 && includeSlots) {
                short[] slots = selected.getSlotIds();
                if (slots != null) {
                    for (int i = 0; i < slots.length; i++) {
                        short slotId = slots[i];
                        if (slotId >= 0 && slotId < ItemTable.equipCount) {
                            EquipItem slot = ItemTable.getItem(0, slotId);
                            if (slot.kind == 8) {
                                sum += slot.sellPrice;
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
                int colorIndex = Integer.parseInt(text.substring(index + 1, index + 2), 10);
                textColor = GameLoop.roleColors[colorIndex];
                skip = 2;
                break;
            }
            case '@':
                textColor = GameLoop.roleColors[0];
                skip = 3;
                break;
            case '|':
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

    /**
     * Position within the page: with a selection of 13, page 2 and 5 rows per page, the offset is
     * 3.
     */
    public static int computeOffset(int[] cursor, int visibleRows) {
        return cursor[1] - cursor[0] * visibleRows;
    }

    /**
     * Each item's itemId indexes GameLoop.visitedFlags, so every entry must be non-null and its
     * id must lie within that array.
     */
    private static int countFlagged(EquipItem[] items) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (GameLoop.visitedFlags[items[i].itemId]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reveals the image from its middle outward, 3 pixels up and down per frame, then shows the
     * wrapped text below. Confirm or cancel closes it only after the reveal is complete.
     */
    public static void showCgScene(int imageId, String text, int effectMode) {
        canvas = GameLoop.canvas.getGraphics();
        Image image = GameUtils.loadImageSet2("/cg_" + imageId + ".png");
        String[] lines = GameUtils.wrapSplit(text, '|', 300);
        // Frames needed to reveal half the image: a height of 150 gives ceil(75 / 3) = 25.
        int target = GameUtils.ceilDiv(image.getHeight() / 2, 3);
        clearCaches();
        if (effectMode > 0) {
            short[][] grid;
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
            // A drift of 10 makes the particles sweep sideways. It is set back to 0 when the scene
            // ends.
            setScrollOffset((short) 10);
            drawBackground();
            // The particle area is twice the image width, starting one image width left of the
            // image, and as tall as the image.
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
            // complete. Presses during the reveal are dropped by releaseKeys, so they never end
            // the scene early.
            running = !(GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) || progress < target;
            GameScreen.releaseKeys();
            canvas.setColor(0);
            canvas.fillRect(0, 0, 360, 360);
            int half = Math.min(3 * progress, image.getHeight() / 2);
            int left = BattleUi.CENTER_X - image.getWidth() / 2;
            GameScreen.saveClip(canvas, left, 113 - half, image.getWidth(), half * 2);
            renderer.drawImage(image, GameScreen.combineFlags(false, false), BattleUi.CENTER_X, 113, GameScreen.anchorMiddle);
            GameScreen.resetClip(canvas);
            if (effectMode > 0) {
                drawParticles(canvas);
            }
            // The black side and top and bottom bars are drawn after the particles, which keeps
            // the particles inside the revealed image area.
            renderer.drawRect(canvas, 0, 113 - image.getHeight() / 2, left, image.getHeight(), 0, true);
            renderer.drawRect(canvas, 360 - left, 113 - image.getHeight() / 2, left, image.getHeight(), 0, true);
            renderer.drawRect(canvas, left, 113 - image.getHeight() / 2, image.getWidth(), image.getHeight() / 2 - half, 0, true);
            renderer.drawRect(canvas, left, 113 + half, image.getWidth(), image.getHeight() / 2 - half, 0, true);
            if (progress >= target) {
                GameScreen.saveClip(canvas, 30, 226, 300, 134);
                for (int i = 0; i < lines.length; i++) {
                    int y = 226 + GameScreen.fontHeight * i;
                    renderer.drawStringColor(canvas, lines[i], BattleUi.CENTER_X, y, GameScreen.anchorTopCenter, 16688933);
                }
                GameScreen.restoreClip(canvas);
                drawContinueLabel(canvas);
            }
            flushScreen();
            progress = Math.min(progress + 1, target);
        }
        if (effectMode > 0) {
            clearCaches();
            setScrollOffset((short) 0);
        }
        // After the scene, effectMask bits 0x10 and 0x20 bring back the play screen's particles.
        if ((GameLoop.playScreen.effectMask & 0x10) != 0) {
            setGrid(layoutSet1);
            drawBackground();
        }
        if ((GameLoop.playScreen.effectMask & 0x20) != 0) {
            setGrid(layoutSet2);
            drawBackground();
        }
    }

    /**
     * Puts the unit's name in the banner. In battle it is prefixed with the side's name and a
     * fixed joining character.
     */
    private static void showUnitName(Combatant unit) {
        String name = unit.name;
        if (BattleUi.inBattle) {
            if (unit instanceof Hero) {
                name = BattleUi.myName + "\u7684" + name;
            } else {
                name = BattleUi.enemyName + "\u7684" + name;
            }
        }
        setPendingMessage(name);
    }

    /**
     * Tutorial and script actions. Type 0 grants cash and opens the flower, 1 opens the skill
     * upgrade screen, 2 opens lottery pool value, and 3 grants stock item 125 and opens an inlay
     * of item 88 with no hero. The party assets are released afterwards.
     */
    public static void runMenuAction(Graphics graphics, int type, int value) {
        switch (type) {
            case 0: {
                // Twice the current phase's length in 真元: what the tutorial's 真元催熟 costs.
                int cash = GameLoop.rewardSteps[GameLoop.flowerPhase] * 2 / 1;
                GameLoop.playerState.addCash(cash);
                runCultivateScreen(GameLoop.graphics);
                break;
            }
            case 1:
                buildPartyList();
                selectPartyMember();
                break;
            case 2:
                runLotteryScreen(GameLoop.graphics, value);
                break;
            case 3: {
                EquipItem weapon = ItemTable.getItem(0, 88);
                GameLoop.playerState.addStockItem(125, 1);
                inlay(weapon, -1, null, -1);
                break;
            }
        }
        releasePartyAssets();
    }

    public static void showBossIntro(Graphics graphics, String caption) {
        // Backdrop modes played in order: two tiled-band layouts, then white and red flashes
        // twice. Each entry is held for 2 frames, and the last entry for 2 more, 12 frames in all.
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
            drawVersusBackdrop(graphics, frames[index], attack, bossPose);
            flushScreen();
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
        // The caption then stays on screen with the image until key mask 4096 is pressed.
        showImageText(graphics, cg, caption, 294, false);
    }

    /**
     * Framed name plate whose bottom edge is at y. The box is at least 88 pixels of text wide plus
     * 18, and the ornament image is mirrored at both top corners.
     */
    public static void drawNameBanner(Graphics graphics, String name, int y) {
        Image frame = GameUtils.loadImageSet2("/ui_44.png");
        int textWidth = Math.max(GameScreen.defaultFont.stringWidth(name), 88);
        int boxWidth = textWidth + 18;
        int boxHeight = 27;
        int x = BattleUi.CENTER_X - boxWidth / 2;
        int top = y - boxHeight;
        int[] palette = new int[] {6635273, 13413416, 14472900};
        renderer.drawNestedBorders(graphics, x, top, boxWidth, boxHeight, palette, true);
        renderer.drawImage(frame, GameScreen.combineFlags(false, false), x, top - 6, GameScreen.anchorTopLeft);
        renderer.drawImage(frame, GameScreen.combineFlags(true, false), x + boxWidth, top - 6, GameScreen.anchorTopRight);
        renderer.drawStringColor(graphics, name, 180, 0 + y - boxHeight / 2, GameScreen.anchorMiddle, 3086336);
    }

    /**
     * Read-only scrolling text. Up and down move one line and only cancel closes it. A font height
     * of 16 gives 336 / 16 = 21 visible lines.
     */
    public static void scrollTextPanel(Graphics graphics, String text, boolean showHeader) {
        GameScreen.resetTouch();
        String[] lines = GameUtils.wrapSplit(text, '|', 334);
        int visible = 336 / GameScreen.fontHeight;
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
            flushScreen();
        }
    }

    /**
     * Draws the fade with opacity going from 70 down to 0 in steps of 10, eight frames.
     */
    private static void fadeInFrame(Graphics graphics, byte[] data, int index, AnimationSet anim, int x) {
        int opacity = 70;
        while (opacity > -10) {
            BattleUi.drawHud(graphics);
            BattleUi.drawFadeFrame(graphics, data, index, anim, Math.max(0, opacity), x);
            flushScreen();
            opacity -= 10;
        }
    }

    public static void setScrollOffset(short v) {
        particleDrift = v;
    }

    /**
     * Shuffles the lottery columns with a random permutation, each position swapped with a random
     * one from itself to the end. Rows 0 to 3 are rebuilt from a backup copy, so no value is lost,
     * and row 4 keeps its original order.
     */
    private static void shuffleLayoutColumns(int[][] grid) {
        int[][] backup = new int[grid.length][];
        for (int r = 0; r < grid.length; r++) {
            backup[r] = new int[grid[r].length];
            System.arraycopy(grid[r], 0, backup[r], 0, grid[r].length);
        }
        int[] perm = new int[grid[0].length];
        for (int i = 0; i < perm.length; i++) {
            perm[i] = i;
        }
        for (int i = 0; i < perm.length - 1; i++) {
            int j = GameUtils.randomRange(i, perm.length - 1);
            if (j != i) {
                int t = perm[i];
                perm[i] = perm[j];
                perm[j] = t;
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < perm.length; c++) {
                if (perm[c] == c) continue;
                grid[r][c] = backup[r][perm[c]];
            }
        }
    }

    /**
     * Runs one shop action from menuActions. It always returns false, so runMenuLoop stays open.
     */
    private static boolean useShopItem(Graphics graphics, int index) {
        GameScreen.resetTouch();
        switch (menuActions[index]) {
            case 0:
                // A stageIndex above 1 means the bonus is already active, so a message with the
                // current stageIndex is shown instead of a purchase.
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
                // When flagA is already set, the dialog shows for 10 frames followed by the hint
                // for key 9.
                if (GameLoop.flagA) {
                    showDialog(graphics, "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f", 10, 0);
                    showHintForKey(graphics, 9);
                    break;
                }
                if (GameLoop.vars[0] < GameLoop.rareTypeIds[0]) {
                    showMessage("\u6682\u65f6\u6ca1\u6709\u5fa1\u5251\u9053\u5177");
                    break;
                }
                GameLoop.tryUseItem(3);
                break;
            case 3:
                // The key item is sold only while stageIndex is 1 or less.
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
                Hero[] party = GameLoop.playerState.partyMembers;
                int level = 0;
                while (level < party.length && party[level].level + 3 < GameLoop.maxPower) {
                    ++level;
                }
                boolean found = false;
                for (int i = 0; i < party.length; i++) {
                    // The level-up pack is offered when any member is below the last priceTable
                    // level. After tryUseItem(2) succeeds, every member gains three levels.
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

    /**
     * Opens the action popup for a bag item and runs the chosen action. It returns true when the
     * item was used, socketed, sold or equipped.
     */
    private static boolean useItemOn(EquipItem item, int slot) {
        boolean used = false;
        if (item != null) {
            if (item != null && item.category == 0) {
                // Equipment is reloaded from its stock slot, which carries its socketed gems.
                item = GameLoop.playerState.getItemEntry(slot);
            }
            byte[] actions = getItemActions(item);
            if (actions == null || actions.length == 0) {
                showMessage("\u6ca1\u6709\u53ef\u64cd\u4f5c\u9009\u9879");
            } else {
                int sel = chooseByText(buildActionLabels(actions), true);
                if (sel >= 0) {
                    // Action 0 is use, 1 equip, 2 inlay and 3 sell, matching typeNames.
                    switch (actions[sel]) {
                        case 0:
                            switch (item.kind) {
                                case 0:
                                    used = GameLoop.playerState.useItem(item);
                                    break;
                                case 1:
                                    used = GameLoop.playerState.useOnPicked(item);
                                    break;
                                case 5:
                                    used = GameLoop.playerState.useHealingItem(item);
                                    break;
                            }
                            break;
                        case 2:
                            if (!GameLoop.inlayTutorialDone) {
                                showMessage("\u65f6\u673a\u672a\u5230");
                            } else {
                                used = inlay(item, slot, null, -1);
                            }
                            break;
                        case 3:
                            if (item.sellPrice > 0) {
                                used = tradeItem(item, true);
                            } else {
                                showMessage("\u4e0d\u80fd\u51fa\u552e");
                            }
                            break;
                        case 1: {
                            // The wearer is picked from the party list. Cancelling picks nobody
                            // and nothing happens.
                            Hero actor = getActiveCharacter();
                            if (actor != null) {
                                // The item kind is used as the target slot.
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
                                    eqType = -1;
                                    break;
                                }
                                if (eqType < 0) {
                                    showMessage("\u4eba\u7269\u8eab\u4e0a\u6709\u8fd9\u4ef6\u88c5\u5907\uff0c\u4e0d\u7528\u518d\u88c5\u5907\u4e86\u3002");
                                } else {
                                    String[] diff = actor.previewItem(item, eqType);
                                    if (diff == null) {
                                        showDialog(GameLoop.graphics, actor.lastMissReason, -1, 0);
                                    } else if (showAttrDetail(canvas, actor, diff, true)) {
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

    /**
     * Skill upgrade screen on the hero's 6 by 5 skill grid. State 0 picks a hero and state 1 picks
     * a cell and upgrades it. Until the first paid upgrade, cancel cannot leave.
     */
    public static void selectPartyMember() {
        GameScreen.resetTouch();
        Hero hero = menuItems[0];
        short[][] skillLevels = buildSkillLevels(hero);
        AnimationSet cursor = new AnimationSet("/a_dian", 0, true);
        boolean[] flags = new boolean[8];
        GameUtils.fillBooleans(flags, false);
        boolean wasConfirmed = GameLoop.upgradeTutorialDone;
        boolean running = true;
        boolean anyDrawn = false;
        // The cell cursor starts at cell 2 (row 0, column 2) each time a hero is entered.
        int skillCol = 2;
        int selected = 0;
        int state = 0;
        while (running) {
            GameScreen.updateKeys();
            switch (state) {
                case 0:
                    if (!GameLoop.upgradeTutorialDone && !flags[0] && anyDrawn) {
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
                        hero = menuItems[selected];
                        skillLevels = buildSkillLevels(hero);
                    } else if (GameScreen.isKeyPressed(4)) {
                        selected = GameUtils.wrapRange(selected + 1, 0, menuItems.length - 1);
                        hero = menuItems[selected];
                        skillLevels = buildSkillLevels(hero);
                    } else if (GameScreen.isLayerTouched(0)) {
                        selected = GameScreen.getTouchedIndex();
                        hero = menuItems[selected];
                        skillLevels = buildSkillLevels(hero);
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                        // Until GameLoop.upgradeTutorialDone is set, cancel cannot leave this screen; it
                        // only re-arms the hint.
                        if (!GameLoop.upgradeTutorialDone) {
                            flags[0] = false;
                        } else {
                            running = false;
                        }
                    }
                    break;

                case 1:
                    if (!GameLoop.upgradeTutorialDone && !flags[1]) {
                        showMessage("\u9009\u5b9a\u6280\u80fd\u70b9\u540e\u70b9\u51fb\u786e\u5b9a");
                        flags[1] = true;
                    } else if (!wasConfirmed && GameLoop.upgradeTutorialDone && !flags[1]) {
                        showMessage("\u8bf7\u70b9\u51fb\u9000\u51fa");
                        flags[1] = true;
                    }
                    if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(1, skillCol)) {
                        // A successful upgrade rebuilds the learned-tier table so the grid shows
                        // the new level.
                        if (upgradeSkill(hero, skillLevels, skillCol)) {
                            skillLevels = buildSkillLevels(hero);
                            flags[1] = false;
                        } else if (!GameLoop.upgradeTutorialDone) {
                            flags[1] = false;
                        }
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                        if (!GameLoop.upgradeTutorialDone) {
                            flags[1] = false;
                        } else {
                            state = 0;
                        }
                    } else if (GameScreen.isKeyPressed(85) || GameScreen.isLayerTouched(1)) {
                        skillCol = nextSlotFor(hero, skillCol, 1);
                    }
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawSkillGrid(canvas, (byte) state, menuItems, selected, 0, skillLevels, skillCol, 1, cursor);
            flushScreen();
            anyDrawn = true;
        }
    }

    /**
     * Gem synthesis. State 0 waits for focus, 1 picks a gem, 2 waits for a second confirm, 3 plays
     * the animation, and 4 shows the result.
     */
    public static void runSynthesisScreen() {
        GameScreen.resetTouch();
        EquipItem[] items = GameLoop.playerState.getUsableItems(new byte[] {7, 8});
        int panelCols;
        if (BattleUi.HEIGHT >= 220) {
            panelCols = 2;
        } else {
            panelCols = 1;
        }
        int[] sel = new int[] {0, 0};
        // The cursor range is at least 64 cells, so it can rest on empty cells past the item list.
        // itemAtIndex must handle those positions.
        int n = Math.max(items.length, 64);
        EquipItem hovered = itemAtIndex(items, sel);
        AnimationSet gemAnim = new AnimationSet("/a_hecheng", 0, true);
        int animDuration = gemAnim.getLength();
        boolean initialDraw = true;
        int tick = 0;
        int animStart = 0;
        int state = 0;
        boolean focusTaken = false;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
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
                        // tryComposeGem only checks and asks. The gems are consumed later in state
                        // 2.
                        if (tryComposeGem(hovered)) {
                            initialDraw = true;
                            focusTaken = false;
                            state = 2;
                        }
                    } else if (moveCursorWrapped(sel, panelCols, 8, n, 2, -1)) {
                        hovered = itemAtIndex(items, sel);
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                        sel[0] = 0;
                        sel[1] = 0;
                        focusTaken = false;
                        state = 0;
                    }
                    break;

                case 2:
                    if (GameScreen.isActionTriggered()) {
                        // tryConsumeForUpgrade swaps bonusB gems for one gem of the next level.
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
                    // The animation runs for its length in frames after animStart. initialDraw is
                    // cleared once it passes 5 frames.
                    if (tick - animStart > animDuration) {
                        state = 4;
                    } else if (initialDraw && tick - animStart > 5) {
                        initialDraw = false;
                    }
                    break;

                case 4:
                    if (GameScreen.isActionTriggered()) {
                        // The gem list is rebuilt after a synthesis because counts and kinds have
                        // changed.
                        items = GameLoop.playerState.getUsableItems(new byte[] {7, 8});
                        hovered = itemAtIndex(items, sel);
                        focusTaken = true;
                        state = 1;
                    } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                        running = false;
                    }
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawGemSynthesis(canvas, 0, (byte) state, items, focusTaken, panelCols, 8, sel, hovered, 2, 3, gemAnim, true, initialDraw, tick);
            flushScreen();
            ++tick;
        }
    }

    /**
     * Bag with four tabs. Mode 0 switches tabs, and mode 1 moves in a grid of seven columns
     * (nItemCols visible rows) and opens actions on an item.
     */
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
        EquipItem[] items = listItemsOfType(kinds[typeIdx]);
        EquipItem selected = null;
        int[] sel = new int[] {0, -1};
        int mode = 0;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (mode == 0) {
                if (GameScreen.isKeyRepeated(64)) {
                    typeIdx = GameUtils.wrapRange(typeIdx - 1, 0, kinds.length - 1);
                    items = listItemsOfType(kinds[typeIdx]);
                } else if (GameScreen.isKeyRepeated(4)) {
                    typeIdx = GameUtils.wrapRange(typeIdx + 1, 0, kinds.length - 1);
                    items = listItemsOfType(kinds[typeIdx]);
                } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAt(0, typeIdx)) {
                    sel[0] = 0;
                    sel[1] = 0;
                    selected = itemAtIndex(items, sel);
                    mode = 1;
                } else if (GameScreen.isLayerTouched(1)) {
                    sel[1] = GameScreen.getTouchedIndex();
                    selected = itemAtIndex(items, sel);
                    mode = 1;
                } else if (GameScreen.isLayerTouched(0)) {
                    short tab = GameScreen.getTouchedIndex();
                    items = listItemsOfType(kinds[tab]);
                    typeIdx = tab;
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(1, sel, 7)) {
                if (useItemOn(selected, GameLoop.playerState.getLastIndex(sel[1]))) {
                    EquipItem[] refreshed = listItemsOfType(kinds[typeIdx]);
                    // When the item vanished and the cursor now lies past the end, it returns to
                    // the first cell.
                    if (sel[1] >= refreshed.length) {
                        sel[0] = 0;
                        sel[1] = 0;
                    }
                    selected = itemAtIndex(refreshed, sel);
                }
                items = listItemsOfType(kinds[typeIdx]);
            } else if (moveCursorWrapped(sel, nItemCols, 7, items.length, 1, -1)) {
                selected = itemAtIndex(items, sel);
            } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside() || GameScreen.isLayerTouched(0)) {
                sel[0] = 0;
                sel[1] = -1;
                mode = 0;
            }
            GameScreen.releaseKeys();
            BattleUi.drawHud(canvas);
            BattleUi.drawPanelWithHeader(canvas, (byte) 1, (byte) 0, (byte) 1);
            BattleUi.drawBag(canvas, typeIdx, items, nItemCols, 7, sel[0], sel[1], selected, ticks, 0, 1);
            flushScreen();
            ++ticks;
        }
        return false;
    }

    /**
     * Waits for confirm (true) or cancel (false) without drawing anything.
     */
    public static boolean waitConfirmOrCancel() {
        return waitForInput(false);
    }

    public static Hero getActiveCharacter() {
        return selectMenuItem(false);
    }

    /**
     * Tasks of kind 4. In each group listed in specialItemIds, only the highest opened tier and
     * the tiers above it stay. In a group {a, b, c}, opening c removes a and b.
     */
    public static EquipItem[] collectAvailableItems() {
        EquipItem[] all = ItemTable.getConsumablesByKind(4);
        // within each group, drop the lower tiers once a higher tier is owned
        for (int g = 0; g < GameLoop.specialItemIds.length; g++) {
            for (int i = GameLoop.specialItemIds[g].length - 1; i >= 0; i--) {
                if (!GameLoop.visitedFlags[GameLoop.specialItemIds[g][i]]) continue;
                for (int j = 0; j < i; j++) {
                    for (int q = 0; q < all.length; q++) {
                        if (all[q] == null || all[q].itemId != GameLoop.specialItemIds[g][j]) continue;
                        all[q] = null;
                        break;
                    }
                }
                break;
            }
        }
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

    private static final int PANEL_SIZE = 360;

    /**
     * Sets up the battle HUD sprites, the roster (at most four members), the background image and
     * colour, and clears the tips. It must run before drawMainFrame.
     */
    public static void initPanels() {
        xuanzePanel = new AnimationSet("a_xuanze", 0, true);
        xuanzePanel.x = 180;
        xuanzePanel.y = 180;
        // Before vars[0] reaches 13 the panel starts on action 5.
        int startAction = GameLoop.vars[0] < 13 ? 5 : 0;
        xuanzePanel.setAction(startAction, true);
        xuanzePanel.active = true;

        partyPanels = new AnimationSet[10];
        for (int i = 0; i < partyPanels.length; i++) {
            partyPanels[i] = new AnimationSet("a_duiwu", 0, true);
        }
        speedSprite = new AnimationSet("a_duiwu", 0, true);
        speedSprite.setAction(2, true);

        Inventory inv = GameLoop.playerState;
        int partyCount = 0;
        for (int i = 0; i < inv.partyCount; i++) {
            // Counting stops once four party members are found, so selectedHeroes never holds more
            // than four.
            if (GameLoop.playerState.partyMembers[i].inRoster && partyCount <= 3) {
                partyCount++;
            }
        }
        selectedHeroes = new Hero[partyCount];
        int k = 0;
        for (int i = 0; i < inv.partyCount; i++) {
            if (GameLoop.playerState.partyMembers[i].inRoster && k < partyCount) {
                selectedHeroes[k] = GameLoop.playerState.partyMembers[i];
                k++;
            }
        }

        int batnum = backgroundLevel;
        // Background numbers outside 1 to 4 fall back to 1, so the colour table index stays in 1
        // to 4.
        if (batnum < 1 || batnum > 4) {
            batnum = 1;
        }
        batImage = GameUtils.loadImageSet2("/b_bat" + batnum + ".png");
        batBgColor = (new int[]{0, 5777943, 5600906, 14734686, 14734686})[batnum];
        messageTimer = 0;
        logCount = 0;
    }

    /**
     * Drops the battle HUD resources. drawMainFrame and drawSlotIcons cannot run again until
     * initPanels has been called.
     */
    public static void releasePanels() {
        batImage = null;
        selectedHeroes = null;
        xuanzePanel.release();
        xuanzePanel = null;
        for (int i = 0; i < partyPanels.length; i++) {
            partyPanels[i].release();
            partyPanels[i] = null;
        }
        partyPanels = null;
        speedSprite.release();
        speedSprite = null;
        GameUtils.resetImageSet(2);
    }

    /**
     * Draws the tip lines while messageTimer runs. When it reaches 0, the count is reset so the
     * next addLogLine starts from the first line.
     */
    public static void drawMessageTips() {
        if (messageTimer <= 0) {
            logCount = 0;
        } else {
            canvas.setColor(16777215);
            for (int i = 0; i < logCount; i++) {
                // Tips are stacked one line apart starting at y 52; at most five fit in
                // logLines.
                canvas.drawString(logLines[i], 5, GameScreen.lineHeight * i + 52, 0);
            }
            messageTimer--;
        }
    }

    /**
     * Shop grid with 4 visible rows of 5 columns and at least 20 cells. Confirm on an item opens
     * the buy dialog over the list.
     */
    public static void runItemSelectLoop() {
        EquipItem[] items = ItemTable.getItemsByIds(1, GameLoop.skillGroups[0][1]);
        int[] scrollRows = {0, 0};
        EquipItem item = itemAtIndex(items, scrollRows);
        int count = Math.max(items.length, 20);
        int frame = 0;
        boolean running = true;
        while (running) {
            GameScreen.updateKeys();
            if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(0, scrollRows, 5)) {
                if (moveCursorWrapped(scrollRows, 4, 5, count, 0, -1)) {
                    item = itemAtIndex(items, scrollRows);
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else if (item != null) {
                drawMainFrame(canvas);
                // The list is drawn without its highlight behind the buy dialog.
                BattleUi.drawItemList(canvas, items, scrollRows[0], scrollRows[1], 4, 5, false, false, 0, frame);
                tradeItem(item, false);
            }
            GameScreen.releaseKeys();
            drawMainFrame(canvas);
            BattleUi.drawItemList(canvas, items, scrollRows[0], scrollRows[1], 4, 5, true, false, 0, frame);
            flushScreen();
            // frame counts frames and is passed to the list drawing each frame.
            frame++;
        }
        drawMainFrame(canvas);
        flushScreen();
    }

    /**
     * Stops any shake or flash that is still running.
     */
    public static void resetBattleState() {
        shakeTimer = 0;
        shakeVertical = false;
        shakeHorizontal = false;
        flashTimer = 0;
    }

    public static void reloadBackground() {
        // The image is reloaded only when the background changed; lastBatLevel is updated either way.
        if (lastBatLevel != backgroundLevel) {
            batImage = GameUtils.loadImageSet2("/b_bat" + backgroundLevel + ".png");
        }
        lastBatLevel = backgroundLevel;
    }

    /**
     * Full-screen particles: 10 particles falling. The cells are built only if none exist yet.
     */
    public static void drawBackground() {
        init((short) 0, (short) 0, (short) 360, (short) 360, (short) 10, baseDirection);
    }

    /**
     * Builds a particle's flip flags from two random booleans through combineFlags.
     */
    private static int randomFlip() {
        return GameScreen.combineFlags(GameUtils.randomBelow(1) == 1, GameUtils.randomBelow(1) == 1);
    }

    /**
     * The next init then reloads the particle image and builds a table with its own particle
     * count.
     */
    public static void clearCaches() {
        particleImage = null;
        cells = null;
    }

    public static short getScrollOffset() {
        return particleDrift;
    }

    /**
     * Online ranking menu. It is locked while pointsLocked is set. Each frame it also checks for a
     * pending server reply.
     */
    public static void runPointsMenu() {
        if (GameLoop.pointsLocked) {
            showMessage("时机未到，不可进入");
        } else {
            GameScreen.resetTouch();
            BattleUi.refreshLogin();
            int[] cursor = {0, 0};
            String[] items = GameUtils.splitPipe("积分上传|选择对手|挑战对手|查询积分");
            // running stays true while the menu runs; setting it false ends the loop.
            boolean running = true;
            while (running) {
                GameScreen.updateKeys();
                if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtSpan(0, cursor)) {
                    if (!moveCursorBounded(cursor, items.length, items.length, true, 0, -1)
                            && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())) {
                        running = false;
                    }
                } else {
                    handleMenuChoice(cursor[1]);
                }
                GameScreen.releaseKeys();
                BattleUi.drawHud(canvas);
                BattleUi.drawMessagePanel(canvas, items, cursor[1], 0);
                flushScreen();
                if (BattleUi.replyPending) {
                    handleLoginResult(canvas);
                }
            }
        }
    }

    // Draws the corner image four times, mirrored into each quadrant around the frame centre
    public static void drawSpeedEffect() {
        int x = offsetX + 180;
        int y = offsetY + 180;
        renderer.drawImage(speedImage, GameScreen.combineFlags(true, false), x, y, 40);
        renderer.drawImage(speedImage, GameScreen.combineFlags(false, false), x, y, 36);
        renderer.drawImage(speedImage, GameScreen.combineFlags(true, true), x, y, 24);
        renderer.drawImage(speedImage, GameScreen.combineFlags(false, true), x, y, 0);
    }

    public static boolean isTranslucentOn() {
        // With the default menuCounts this starts out true.
        return menuCounts[3] == 1;
    }

    /**
     * Centred popup that can be cancelled. It returns the index, or -1.
     */
    public static int chooseFromLabels(int index, String str) {
        return selectFromMenu(index, GameUtils.splitPipe(str), BattleUi.CENTER_X, BattleUi.CENTER_Y, GameScreen.anchorMiddle, false, true);
    }

    /**
     * An empty socket offers one option and a filled socket offers two.
     */
    private static int chooseGemAction(EquipItem gem, int slot) {
        return chooseByText(gem == null ? "镶嵌" : "替换|卸下", true);
    }

    /**
     * Centred popup that can be cancelled, built from '|'-separated labels. It returns -1 on
     * cancel.
     */
    public static int chooseByText(String labels, boolean animated) {
        return selectWithText(labels, animated, true);
    }

    /**
     * Title menu with drifting particles in a band from y 89 to 169. Confirm runs the row's
     * action, and a true result leaves the menu and switches to mode 0.
     */
    public static void runCoverMenu(Graphics graphics) {
        GameUtils.playSound(1, true);
        AnimationSet arrow = new AnimationSet("a_cover_jiantou", 0, true);
        setGrid(bgRects);
        setScrollOffset((short) 10);
        drawBackground();
        // The band starts one screen width to the left and is two screens wide, so particles
        // drifting right keep entering from off-screen.
        init((short) -360, (short) 89, (short) 720, (short) 80, (short) 10, baseDirection);
        boolean done = false;
        int chooseY = 0;
        while (!done) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered()) {
                // menuIndexes maps the visible row to an action code; a true result leaves the menu.
                done = handleAction(graphics, menuIndexes[chooseY]);
            } else if (GameScreen.isKeyRepeated(65) || (GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 0)) {
                chooseY--;
                chooseY = GameUtils.wrapRange(chooseY, 0, menuIndexes.length - 1);
            } else if (GameScreen.isKeyRepeated(20) || (GameScreen.isLayerTouched(0) && GameScreen.getTouchedIndex() == 1)) {
                chooseY++;
                chooseY = GameUtils.wrapRange(chooseY, 0, menuIndexes.length - 1);
            }
            GameScreen.releaseKeys();
            BattleUi.drawCoverMenu(graphics, chooseY, arrow, 0);
            flushScreen();
        }
        clearCaches();
        setScrollOffset((short) 0);
        arrow.release();
        GameUtils.resetImageSet(2);
        GameLoop.setMode(0);
    }

    // States: 0 waiting for a cell, 1 and 2 reveal delays, 3 waiting to leave
    public static void runLotteryScreen(Graphics graphics, int poolIndex) {
        // Pool indexes outside stageData return without showing anything.
        if (poolIndex >= 0 && poolIndex <= GameLoop.stageData.length - 1) {
            GameScreen.resetTouch();
            int state = 0;
            AnimationSet itemSprite = new AnimationSet("/a_wupin", 0, true);
            AnimationSet effectSprite = itemSprite.copy();
            effectSprite.setAction(19, false);
            int cell = -1;
            // The pool is copied before shuffling and swapping, so stageData keeps its original
            // order.
            int[][] grid = copyShopTable(poolIndex);
            shuffleLayoutColumns(grid);
            // Row 4, column 0 holds the gold paid for each pick.
            int cost = grid[4][0];
            boolean[] tipShown = new boolean[3];
            GameUtils.fillBooleans(tipShown, false);
            boolean running = true;
            boolean drawn = false;
            int delay = 0;
            while (running) {
                GameScreen.updateKeys();
                switch (state) {
                    case 0:
                        if (!GameLoop.lotteryTutorialDone && !tipShown[0] && drawn) {
                            showMessage("点击屏幕选择格子");
                            tipShown[0] = true;
                        }
                        cell = findPressedKey(0);
                        // A pick is charged only when a cell was chosen and payGold succeeds.
                        // Otherwise the screen stays in state 0.
                        if (cell >= 0 && GameLoop.playerState.payGold(cost)) {
                            swapColumn(grid, cell);
                            delay = 0;
                            state = 1;
                        }
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                            break;
                        }
                        // During the tutorial, cancel only re-arms the hint.
                        if (!GameLoop.lotteryTutorialDone) {
                            tipShown[0] = false;
                            break;
                        }
                        running = false;
                        break;
                    // State 1 lasts 12 frames and state 2 lasts 7 before the prize is granted.
                    case 1:
                        if (delay > 10) {
                            delay = 0;
                            state = 2;
                            break;
                        }
                        delay++;
                        break;
                    case 2:
                        if (delay > 5) {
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
                        GameLoop.lotteryTutorialDone = true;
                        running = false;
                        break;
                    default:
                        break;
                }
                GameScreen.releaseKeys();
                BattleUi.drawLotteryGrid(graphics, grid[3], cost, (byte) state, itemSprite, effectSprite, cell, 0);
                flushScreen();
                drawn = true;
            }
        }
    }

    // Orders achievements: claimable first, then unfinished, then already claimed
    private static void sortEquipByState(EquipItem[] items) {
        // Items are copied back bucket by bucket, so order inside each bucket is kept.
        if (items != null && items.length != 0) {
            Vector[] buckets = new Vector[3];
            for (int i = 0; i < buckets.length; i++) {
                buckets[i] = new Vector<EquipItem>(items.length);
            }
            for (int i = 0; i < items.length; i++) {
                short n = items[i].itemId;
                if (GameLoop.visitedFlags[n] && !GameLoop.clearedFlags[n]) {
                    buckets[0].addElement(items[i]);
                } else if (!GameLoop.visitedFlags[n]) {
                    buckets[1].addElement(items[i]);
                } else {
                    buckets[2].addElement(items[i]);
                }
            }
            int n = 0;
            for (int i = 0; i < buckets.length; i++) {
                for (int j = 0; j < buckets[i].size(); j++) {
                    items[n] = (EquipItem) buckets[i].elementAt(j);
                    n++;
                }
                buckets[i] = null;
            }
        }
    }

    /**
     * Returns true only when action 8 is chosen and the quit is confirmed; action 7 opens the
     * online menu and unknown codes do nothing.
     */
    private static boolean dispatchAction(byte action) {
        switch (action) {
            case 0:
                runEquipMenu();
                break;
            case 1:
                runItemSelectScreen();
                break;
            case 2:
                // Action 2 opens once the 经脉 tutorial made the first upgrade (upgradeTutorialDone); until then a message.
                if (!GameLoop.upgradeTutorialDone) {
                    showMessage("时机未到");
                    break;
                }
                selectPartyMember();
                break;
            case 3:
                runHeroSelect();
                break;
            case 4:
                runSynthesisScreen();
                break;
            case 5:
                runItemList();
                break;
            case 6:
                runAchievementList();
                break;
            case 7:
                runPointsMenu();
                break;
            case 8:
                if (runMainMenu()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Grants bag items (rewardIds paired with rewardCounts), one of each stock reward, and
     * giftGold, then marks the achievement claimed so it cannot be claimed twice.
     */
    private static boolean claimAchievementReward(EquipItem selected) {
        boolean claimed = false;
        if (!GameLoop.visitedFlags[selected.itemId]) {
            showMessage("成就未完成，无法领取。");
        } else if (GameLoop.clearedFlags[selected.itemId]) {
            showMessage("无法重复领取奖励");
        } else {
            for (int i = 0; i < selected.rewardIds.length; i++) {
                GameLoop.playerState.addBagItem(selected.rewardIds[i], selected.rewardCounts[i]);
            }
            for (int i = 0; i < selected.rewardSkills.length; i++) {
                GameLoop.playerState.addStockItem(selected.rewardSkills[i], 1);
            }
            GameLoop.playerState.addGold(selected.giftGold);
            GameLoop.clearedFlags[selected.itemId] = true;
            showMessage("成功领取奖励");
            claimed = true;
        }
        return claimed;
    }

    /**
     * Opens the item grid with 4 rows of 5 columns.
     */
    public static EquipItem chooseItem(EquipItem[] items) {
        return selectItemGrid(items, 4, 5);
    }

    /**
     * Joins the labels for the action codes: {1, 2, 3} gives "装备|镶嵌|出售|".
     */
    private static String buildActionLabels(byte[] actions) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < actions.length; i++) {
            buffer.append(typeNames[actions[i]]).append('|');
        }
        return buffer.toString();
    }

    /**
     * Shop list for one group: the table comes from skillGroups[group][0][0] and the ids from
     * skillGroups[group][1], shown 7 columns wide. items[0] is read at once, so the group must
     * list at least one item.
     */
    public static void runEquipList(Graphics graphics, int group) {
        boolean running = true;
        GameScreen.resetTouch();
        buildPartyList();
        EquipItem[] items = ItemTable.getItemsByIds(GameLoop.skillGroups[group][0][0], GameLoop.skillGroups[group][1]);
        int rows;
        if (BattleUi.HEIGHT >= 220) {
            rows = 6;
        } else {
            rows = 5;
        }
        EquipItem equip = items[0];
        int[] pagePos = {0, 0};
        int cellCount = Math.max(items.length, rows * 7);
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(0, pagePos, 7)) {
                if (moveCursorWrapped(pagePos, rows, 7, cellCount, 0, -1)) {
                    equip = itemAtIndex(items, pagePos);
                } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
                    running = false;
                }
            } else {
                tradeItem(equip, false);
            }
            GameScreen.releaseKeys();
            BattleUi.drawWidgetOpt(graphics, GameLoop.playScreen, false);
            BattleUi.drawEquipDetail(graphics, items, rows, 7, pagePos, equip, 0, frame);
            flushScreen();
            frame++;
        }
        releasePartyAssets();
    }

    /**
     * Notice screen: confirm opens the configured URL and stays open, and cancel closes it and
     * returns true. The highlight moves to the next of three images every 25 frames.
     */
    private static boolean runDownloadNotice(Graphics graphics) {
        Image[] linkImages = new Image[3];
        for (int i = 0; i < linkImages.length; i++) {
            linkImages[i] = GameUtils.loadImageSet2("/link_" + i + ".png");
        }
        int frame = 0;
        boolean running = true;
        int highlighted = 0;
        boolean result = false;
        while (running) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered()) {
                GameMIDlet.openUrl((String) GameMIDlet.config.get("Tj1Url"));
                result = false;
            } else if (GameScreen.isCancelPressed()) {
                running = false;
                result = true;
            }
            GameScreen.releaseKeys();
            BattleUi.drawDownloadNotice(graphics, "温馨提示：免费下载（不含通信费）游戏过程中会收取部分功能费，具体资费游戏中会提示确认。",
                    linkImages, highlighted, frame);
            flushScreen();
            frame++;
            if (frame % 25 == 0) {
                highlighted++;
                highlighted = GameUtils.wrapRange(highlighted, 0, 2);
            }
        }
        return result;
    }

    private static boolean tryComposeGem(EquipItem item) {
        boolean success = false;
        if (item != null) {
            int owned = GameLoop.playerState.getItemCount((byte) 0, item.itemId, true);
            // bonusA (the next level's id) must be a row of the equipment table for the gem to be
            // composable; nothing is consumed here, only the confirmation is returned.
            if (item.bonusA >= 0 && item.bonusA < ItemTable.equipCount) {
                if (owned < item.bonusB) {
                    showMessage("数量不够，请集齐" + item.bonusB + "颗");
                } else {
                    String tips = "是否用" + item.name + "合成下一级？";
                    success = waitConfirm(canvas, tips);
                }
            } else {
                showMessage("不可合成更高级的宝石");
            }
        }
        return success;
    }

    /**
     * Shop with four tabs. State 0 picks a tab, and state 1 moves in a grid of 6 rows by 7
     * columns, where confirm opens the buy dialog.
     */
    private static void runCategoryMenu(Graphics graphics) {
        boolean running = true;
        int state = 0;
        String[] btns = {"武器", "防具", "饰品", "药品"};
        int tabCount = btns.length;
        int categoryIdx = 0;
        EquipItem[] items = loadItemsForKind(0);
        int[] cursor = {0, -1};
        int frame = 0;
        while (running) {
            GameScreen.updateKeys();
            switch (state) {
                case 0:
                    if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAt(0, categoryIdx) && !GameScreen.isLayerTouched(1)) {
                        if (GameScreen.isKeyRepeated(64)) {
                            categoryIdx = GameUtils.wrapRange(categoryIdx - 1, 0, tabCount - 1);
                            items = loadItemsForKind(categoryIdx);
                            break;
                        }
                        if (GameScreen.isKeyRepeated(4)) {
                            categoryIdx = GameUtils.wrapRange(categoryIdx + 1, 0, tabCount - 1);
                            items = loadItemsForKind(categoryIdx);
                            break;
                        }
                        if (GameScreen.isLayerTouched(0)) {
                            categoryIdx = GameScreen.getTouchedIndex();
                            items = loadItemsForKind(categoryIdx);
                            break;
                        }
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside()) {
                            break;
                        }
                        running = false;
                        break;
                    }
                    cursor[0] = 0;
                    cursor[1] = 0;
                    state = 1;
                    break;
                case 1:
                    if (!GameScreen.isActionTriggered() && !GameScreen.isTouchAtValue(1, cursor, 7)) {
                        if (moveCursorWrapped(cursor, 6, 7, items.length, 1, -1)) {
                            frame = 0;
                            break;
                        }
                        if (!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside() && !GameScreen.isLayerTouched(0)) {
                            break;
                        }
                        cursor[0] = 0;
                        cursor[1] = -1;
                        state = 0;
                        break;
                    }
                    if (items != null && cursor[1] >= 0 && cursor[1] < items.length) {
                        tradeItem(items[cursor[1]], false);
                    }
                    break;
                default:
                    break;
            }
            GameScreen.releaseKeys();
            BattleUi.drawWidgetOpt(graphics, GameLoop.playScreen, false);
            BattleUi.drawCategoryList(graphics, btns, categoryIdx, 0, items, cursor, 6, 7, 1, frame);
            flushScreen();
            frame++;
        }
    }

    /**
     * Framed strip of the given height across the full width: a tiled fill, double horizontal
     * lines, mirrored corner pieces and vertical side lines.
     */
    private static void drawFramedPanel(Graphics graphics, int height) {
        Image background = GameUtils.loadImageSet2("/u_2.png");
        renderer.tileImage(graphics, background, 0, 0, 360, height);
        renderer.drawLine(graphics, 0, 0, 360, 0, BattleUi.borderColors[0]);
        renderer.drawLine(graphics, 0, 1, 360, 1, BattleUi.borderColors[1]);
        renderer.drawLine(graphics, 0, height, 360, height, BattleUi.borderColors[0]);
        renderer.drawLine(graphics, 0, height - 1, 360, height - 1, BattleUi.borderColors[1]);
        Image corner = GameUtils.loadImageSet2("/u_34.png");
        // The corner image is cut to its left half, which is mirrored to fill the four corners.
        int w = corner.getWidth() / 2;
        int h = corner.getHeight();
        renderer.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(false, false), 0, 0, GameScreen.ANCHOR_TOP_CENTER);
        renderer.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(false, true), 0, height, GameScreen.anchorBottomLeft);
        renderer.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(true, false), 360, 0, GameScreen.anchorTopRight);
        renderer.drawImageRegion(corner, 0, 0, w, h, GameScreen.combineFlags(true, true), 360, height, GameScreen.anchorBottomRight);
        renderer.drawLine(graphics, 0, 0, 0, height, 3940623);
        renderer.drawLine(graphics, 2, 0, 2, height, 3940623);
        renderer.drawLine(graphics, 359, 0, 359, height, 3940623);
        renderer.drawLine(graphics, 357, 0, 357, height, 3940623);
    }

    /**
     * Checks again that the item is a stock gem (kind 7 or 8) with at least bonusB owned, then
     * removes bonusB of it and adds one bonusA. With bonusB 3, three gems become one.
     */
    private static boolean tryConsumeForUpgrade(EquipItem item) {
        boolean success = false;
        if (item != null && item.category == 0 && (item.kind == 7 || item.kind == 8)
                && GameLoop.playerState.getItemCount((byte) 0, item.itemId, true) >= item.bonusB) {
            GameLoop.playerState.removeStockItem(item.itemId, item.bonusB);
            GameLoop.playerState.addStockItem(item.bonusA, 1);
            success = true;
        }
        return success;
    }

    /**
     * Bag tabs: 0 and 1 list item kinds, 2 lists gems (kinds 7 and 8), and 3 joins the sellable
     * list with kinds 3 and 5. Any other type returns null.
     */
    private static EquipItem[] listItemsOfType(byte type) {
        EquipItem[] items = null;
        switch (type) {
            case 0:
                items = GameLoop.playerState.getUsableItems(new byte[]{0, 1, 2, 3, 4});
                break;
            case 1:
                items = GameLoop.playerState.getAllItems(new byte[]{0, 2});
                break;
            case 2: {
                byte[] types = {7, 8};
                items = GameLoop.playerState.findItems(types, false);
                break;
            }
            case 3: {
                EquipItem[] kindItems = GameLoop.playerState.getAllItems(new byte[]{3, 5});
                items = GameUtils.concat(GameLoop.playerState.listSellableItems(), kindItems);
                break;
            }
            default:
                break;
        }
        return items;
    }

    /**
     * Short scene with screen shake: fourteen panels scroll across while the corner frame shakes.
     */
    public static void runRewardShowcase(Graphics graphics) {
        int scroll = 0;
        boolean[] flags = {true, true, false, false, true, true, false, false, true, true, false, false, true, true};
        int[] panelXs = {0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650};
        for (int i = 0; i < panelXs.length; i++) {
            // The panels start one screen width to the right, at x 360 to 1010.
            panelXs[i] += PANEL_SIZE;
        }
        int[] panelYs = {
                -20, 7, -20, 7, -20, 7, -20, 7, -20, 7, -20, 7, -20, 7
        };
        for (int i = 0; i < panelYs.length; i++) {
            // Rows alternate between y 160 and 187.
            panelYs[i] += PANEL_SIZE / 2;
        }

        GameLoop.playScreen.effectEnabled = true;
        GameLoop.playScreen.effectDuration = 30;
        GameLoop.playScreen.effectAmplitudeX = 4;
        GameLoop.playScreen.effectAmplitudeY = 4;
        GameLoop.playScreen.effectFrame = 0;

        // scroll takes the values 0, 60, ..., 960, so the showcase lasts 17 frames.
        for (; scroll < 1000; scroll += 60) {
            GameLoop.playScreen.draw(graphics);
            BattleUi.drawScenePanels(graphics, flags, panelXs, panelYs, scroll);
            drawCornerShake(graphics);
            flushScreen();
        }
    }

	/**
	 * Draws the corner ornament at the four corners inside the letterbox bars. shift pushes each
	 * copy outward, and letterboxed screens get an extra 10-pixel offset.
	 */
	public static void drawCornerFrame(Graphics g, int shift) {
		Image frame = GameUtils.loadImageSet2("/u_29.png");
		GameScreen.saveClip(g, 0, GameLoop.playScreen.letterboxSize, 360,
				360 - GameLoop.playScreen.letterboxSize * 2);
		int yOffset = GameLoop.playScreen.letterboxSize == 0 ? 0 : 10;

		renderer.drawImage(frame, GameScreen.combineFlags(true, false), -shift,
				-shift + GameLoop.playScreen.letterboxSize - yOffset, GameScreen.anchorTopLeft);

		renderer.drawImage(frame, GameScreen.combineFlags(false, false), shift + 360,
				-shift + GameLoop.playScreen.letterboxSize - yOffset, GameScreen.anchorTopRight);

		renderer.drawImage(frame, GameScreen.combineFlags(true, true), -shift,
				shift + 360 - GameLoop.playScreen.letterboxSize + yOffset, GameScreen.anchorBottomLeft);

		renderer.drawImage(frame, GameScreen.combineFlags(false, true), shift + 360,
				shift + 360 - GameLoop.playScreen.letterboxSize + yOffset, GameScreen.anchorBottomRight);

		GameScreen.resetClip(g);
	}

	/**
	 * Equipment and bag items have separate action lists. Other categories return null, which
	 * useItemOn treats as having no actions.
	 */
	private static byte[] getItemActions(EquipItem item) {
		byte[] actions = null;
		switch (item.category) {
			case 0:
				actions = getEquipActions(item);
				break;
			case 1:
				actions = getConsumableActions(item);
				break;
			default:
				break;
		}
		return actions;
	}

	/**
	 * Flower screen in three modes: harvest when a phase has completed, the main choice between
	 * normal feeding and paying cash, and a feeding grid of 2 visible rows by 7 columns.
	 */
	public static void runCultivateScreen(Graphics g) {
		GameScreen.resetTouch();
		AnimationSet flower = new AnimationSet("/a_hua", 0, true);
		flower.setFrame(GameLoop.flowerPhase, false);
		EquipItem[] feedItems = collectFeedItems();
		boolean choosingFeed = false;
		int[] feedCursor = {0, 0};
		int frame = 0;
		int[] skillCursor = {0, 0};
		boolean isFirstDrawn = false;
		boolean[] hintShown = new boolean[8];
		GameUtils.fillBooleans(hintShown, false);
		boolean isActivated = GameLoop.guideFinished;
		boolean running = true;
		while (running) {
			GameScreen.updateKeys();
			if (!GameLoop.flowerGrowing) {
				if (!GameLoop.guideFinished && !hintShown[1]) {
					showMessage("请点击收获");
					hintShown[1] = true;
				}
				// Number of entries in the finished phase's reward pool, used as the range for the
				// preview cursor.
				int slotsCount = GameLoop.shopTable[Math.min(GameLoop.flowerLevel, GameLoop.shopTable.length - 1)][GameLoop.flowerPhase - 1].length;
				if (GameScreen.isActionTriggered()) {
					showRewardScreen();
					// The harvest is granted before the next phase starts, and the flower frame
					// then follows the new phase.
					advanceLevel();
					if (!isActivated && GameLoop.guideFinished) {
						hintShown[0] = false;
					}
					flower.setFrame(GameLoop.flowerPhase, false);
					skillCursor[0] = 0;
					skillCursor[1] = 0;
					choosingFeed = false;
				} else if (!moveCursor(skillCursor, 1, slotsCount - 1 + 1, 1)) {
					if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
						if (!GameLoop.guideFinished) {
							hintShown[1] = false;
						} else {
							running = false;
						}
					}
				}
			} else if (!choosingFeed) {
				if (!GameLoop.guideFinished && !hintShown[0] && isFirstDrawn) {
					showMessage("请点击培育");
					hintShown[0] = true;
				} else if (!isActivated && GameLoop.guideFinished && !hintShown[0]) {
					showMessage("请点击退出");
					isActivated = true;
					hintShown[0] = true;
				}
				if (GameScreen.isActionTriggered()) {
					switch (chooseByText("普通培育|真元催熟", true)) {
						case -1:
							if (!GameLoop.guideFinished) {
								hintShown[0] = false;
							}
							break;
						case 0:
							// During the guide only the cash option is allowed.
							if (GameLoop.guideFinished) {
								choosingFeed = true;
							} else {
								showMessage("请使用真元催熟");
							}
							break;
						case 1:
							if (!confirmBuyWithCash() && !GameLoop.guideFinished) {
								hintShown[0] = false;
							}
							break;
						default:
							break;
					}
				} else if (GameScreen.isCancelPressed()) {
					if (!GameLoop.guideFinished) {
						hintShown[0] = false;
					} else {
						running = false;
					}
				}
			} else {
				// The feeding grid has at least 14 cells, two rows of seven.
				int cellCount = Math.max(feedItems.length, 14);
				if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(0, feedCursor, 7)) {
					// After a successful feed the list is rebuilt, since counts and stock indexes
					// change.
					if (feedFlower(itemAtIndex(feedItems, feedCursor), GameLoop.playerState.getLastIndex(feedCursor[1]))) {
						feedItems = collectFeedItems();
						flower.setFrame(GameLoop.flowerPhase, false);
					}
				} else if (!moveCursorWrapped(feedCursor, 2, 7, cellCount, 0, 0)) {
					if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
						choosingFeed = false;
					}
				}
			}
			GameScreen.releaseKeys();
			BattleUi.drawHud(g);
			BattleUi.drawFlowerPanel(g, flower, choosingFeed, feedItems, 2, 7, feedCursor, 0, 0, skillCursor[1],
					1, 1, frame++);
			flushScreen();
			isFirstDrawn = true;
		}
	}

	public static void showHintForKey(Graphics g, int key) {
		String[][][] txtInfos = {
				{
						{ "点击屏幕左下角：调出商城菜单/确定操作",
								"点击屏幕右下角：调出属性菜单/取消操作" },
						{ "左软键：确定/游戏中调出商城菜单",
								"右软键：返回/游戏中调出角色属性菜单" }
				},
				{
						{ "点击屏幕左上角：剧情提示",
								"点击屏幕右上角：开启/关闭御剑飞行",
								"点击屏幕中下方：七巧花" },
						{ "A键：剧情提示", "B键：御剑飞行", "C键：七巧花" },
						{ "7键：剧情提示", "9键：御剑飞行", "3键：七巧花" }
				}
		};
		int[] indexes = new int[3];
		switch (key) {
			case 1:
				indexes[0] = 0;
				indexes[2] = 0;
				indexes[1] = 1;
				break;
			case 2:
				indexes[0] = 0;
				indexes[2] = 1;
				indexes[1] = 1;
				break;
			case 3:
				indexes[0] = 1;
				indexes[2] = 2;
				indexes[1] = 1;
				break;
			case 7:
				indexes[0] = 1;
				indexes[2] = 0;
				indexes[1] = 1;
				break;
			case 9:
				indexes[0] = 1;
				indexes[2] = 1;
				indexes[1] = 1;
				break;
			default:
				indexes[0] = -1;
				break;
		}
		// Only groups above 0 are shown, so only keys 3, 7 and 9 produce a message. The indices
		// are group, variant and entry.
		if (indexes[0] > 0) {
			showMessage(txtInfos[indexes[0]][indexes[1]][indexes[2]]);
		}
	}

	/**
	 * Kinds 7 and 8 yield only entry 3, and only when sellPrice is positive, so they can return an
	 * empty array. Other kinds yield 1 and 2, plus 3 when sellPrice is positive.
	 */
	private static byte[] getEquipActions(EquipItem item) {
		int i = 0;
		byte[] actions;
		if (item.category != 0) {
			actions = new byte[0];
		} else {
			Vector parts = new Vector(3);
			boolean canSell = item.sellPrice > 0;
			switch (item.kind) {
				case 7:
				case 8:
					if (canSell) {
						parts.addElement(new Byte((byte) 3));
					}
					break;
				default:
					parts.addElement(new Byte((byte) 1));
					parts.addElement(new Byte((byte) 2));
					if (canSell) {
						parts.addElement(new Byte((byte) 3));
					}
					break;
			}
			actions = new byte[parts.size()];
			for (; i < parts.size(); i++) {
				actions[i] = ((Byte) parts.elementAt(i)).byteValue();
			}
		}
		return actions;
	}

	/**
	 * Type 0 adds a stock item, type 1 a bag item and type 2 gold, each followed by a message
	 * naming what was gained.
	 */
	private static void grantReward(int itemType, int value) {
		switch (itemType) {
			case 0:
				GameLoop.playerState.addStockItem(value, 1);
				EquipItem equip = ItemTable.getItem(0, value);
				showMessage(new StringBuffer().append("获得")
					.append(equip.name)
					.toString());
				break;
			case 1:
				GameLoop.playerState.addBagItem(value, 1);
				EquipItem consumable = ItemTable.getItem(1, value);
				showMessage(new StringBuffer().append("获得")
					.append(consumable.name)
					.toString());
				break;
			case 2:
				GameLoop.playerState.addGold(value);
				showMessage(new StringBuffer().append("获得银两").append(value).toString());
				break;
			default:
				break;
		}
	}

	/**
	 * Handles one pending server reply: the first successful login shows a dialog, otherwise the
	 * server text or a failure message is shown. The reply is cleared afterwards.
	 */
	public static void handleLoginResult(Graphics g) {
		if (BattleUi.replyPending) {
			if (!BattleUi.loggedIn && BattleUi.network != null && BattleUi.network.loginSucceeded()) {
				showDialog(GameLoop.graphics, "登录成功", -1, 0);
				BattleUi.loggedIn = true;
			} else if (BattleUi.serverReply != null && BattleUi.serverReply.length() != 0) {
				BattleUi.showResult(BattleUi.serverReply);
			} else {
				showMessage("联网失败");
			}
			BattleUi.serverReply = null;
			BattleUi.replyPending = false;
		}
	}

	/**
	 * Kinds 0, 1 and 5 yield entry 0. Any kind adds 3 when sellPrice is positive. A category
	 * mismatch returns an empty array.
	 */
	private static byte[] getConsumableActions(EquipItem item) {
		boolean canSell = true;
		int i = 0;
		byte[] actions;
		if (item.category != 1) {
			actions = new byte[0];
		} else {
			Vector parts = new Vector(3);
			if (item.sellPrice <= 0) {
				canSell = false;
			}
			switch (item.kind) {
				case 0:
				case 1:
				case 5:
					parts.addElement(new Byte((byte) 0));
					break;
			}
			if (canSell) {
				parts.addElement(new Byte((byte) 3));
			}
			actions = new byte[parts.size()];
			for (; i < actions.length; i++) {
				actions[i] = ((Byte) parts.elementAt(i)).byteValue();
			}
		}
		return actions;
	}

	/**
	 * n blend steps from startColor toward endColor, never including endColor itself. n 5 from
	 * black to white gives 0, 0x333333, 0x666666, 0x999999 and 0xCCCCCC.
	 */
	public static int[] buildColorFade(int n, int startColor, int endColor) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++) {
			result[i] = lerpColor(i, n, startColor, endColor);
		}
		return result;
	}

	/**
	 * The doubling lets drawMainFrame flash every other frame.
	 */
	public static void setFlashState(int duration, int color) {
		flashColor = color;
		flashTimer = duration * 2;
	}

	/**
	 * Top banner: a 24-pixel framed strip with the pending message inside.
	 */
	public static void drawBanner(Graphics g) {
		drawFramedPanel(g, 24);
		if (pendingMessage != null && pendingMessage.length() > 0) {
			BattleUi.drawMessagePanel(g, pendingMessage, 34, 1, 292, 22, 3940623);
		}
	}

	private static boolean confirmSellJewel(EquipItem item) {
		boolean doSell = false;
		if (item != null && item.category == 0) {
			short[] holes = item.getSlotIds();
			if (holes != null) {
				int i = 0;
				boolean hasJewel = false;
				// look for any socket holding a valid gem id
				while (true) {
					if (i < holes.length) {
						if (holes[i] < 0 || holes[i] >= ItemTable.equipCount) {
							i++;
							continue;
						} else {
							hasJewel = true;
						}
					}
					break;
				}
				if (hasJewel) {
					doSell = waitConfirm(canvas, "是否将装备上镶嵌的宝石一起出售？点击取消自动卸载宝石只出售装备。");
				}
			}
		}
		return doSell;
	}

	/**
	 * The key is "startColor,endColor,n", so (5, 1, 3) maps to "1,3,5". Callers get the cached
	 * array itself, so writing into it changes every later lookup with the same arguments.
	 */
	private static int[] cachedColorFade(int n, int startColor, int endColor) {
		String key = new StringBuffer().append("").append(startColor).append(',').append(endColor).append(',')
				.append(n).toString();
		if (fadeCache.containsKey(key)) {
			return (int[]) fadeCache.get(key);
		}
		int[] result = buildColorFade(n, startColor, endColor);
		fadeCache.put(key, result);
		return result;
	}

	/**
	 * Loads the speed image and sets the offset from the screen centre that drawSpeedEffect uses.
	 */
	public static void initSpeedEffect(int x, int y) {
		speedImage = GameUtils.loadImage("/speedImg.png");
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Draws the speed sprite at the top right and one icon per timeline entry to its left, 18
	 * pixels apart, with the frame taken from the timeline flag.
	 */
	public static void drawSlotIcons(Graphics g) {
		if (resetEffectFlag) {
			slideOffset = 18;
			resetEffectFlag = false;
		}
		if (resetScrollFlag) {
			revealCount = 0;
			resetScrollFlag = false;
		}
		speedSprite.x = 341;
		speedSprite.y = 47;
		speedSprite.draw(g, 0, 0);
		// partyPanels must be at least as long as timeline.
		for (int i = 0; i < BattleManager.instance.timeline.length; i++) {
			partyPanels[i].setFrame(BattleManager.instance.timeline[i] ? 0 : 1, false);
			// Icons slide in from 18 pixels to the right. The offset shrinks by one per frame and
			// is kept from going below zero.
			partyPanels[i].x = 341 - i * 18 - slideOffset;
			if (slideOffset <= 0) {
				slideOffset = 0;
			}
			partyPanels[i].y = 49;
			// Icon i appears once revealCount reaches 4 * i, so after a reset icon 3 appears on
			// the thirteenth frame. revealCount stops at 40.
			if (i * 4 <= revealCount) {
				partyPanels[i].draw(g, 0, 0);
			}
		}
		slideOffset--;
		revealCount++;
		revealCount = Math.min(revealCount, 40);
	}

	/**
	 * A frame-paced wait with no drawing. Confirm wins over cancel when both arrive in the same
	 * frame.
	 */
	private static boolean waitForInput(boolean tolowerOn) {
		boolean done = false;
		boolean confirmed = false;
		GameScreen.resetKeys();
		while (!done) {
			GameScreen.updateKeys();
			if (GameScreen.isCancelPressed()) {
				done = true;
				confirmed = false;
			}
			if (GameScreen.isActionTriggered()) {
				done = true;
				confirmed = true;
			}
			GameScreen.releaseKeys();
			GameLoop.limitFrameRate();
		}
		lastInputTime = System.currentTimeMillis();
		return confirmed;
	}

	/**
	 * Party picker: up and down wrap, confirm returns the hero and cancel returns null. menuItems
	 * must not be empty.
	 */
	public static Hero selectMenuItem(boolean showStats) {
		int cursor = 0;
		boolean loop = true;

		while (loop) {
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1)) {
				cursor--;
				cursor = GameUtils.wrapRange(cursor, 0, menuItems.length - 1);
			} else if (GameScreen.isKeyPressed(16)) {
				cursor++;
				cursor = GameUtils.wrapRange(cursor, 0, menuItems.length - 1);
			} else if (GameScreen.isCancelPressed()) {
				cursor = -1;
				loop = false;
			} else if (GameScreen.isActionTriggered()) {
				loop = false;
			}
			GameScreen.releaseKeys();
			drawPartyList(canvas, menuItems, cursor, showStats);
			flushScreen();
		}
		return cursor >= 0 ? menuItems[cursor] : null;
	}

	/**
	 * Draws one battle frame: the background (black, flash colour, or ground tiles with shake),
	 * the slot icons while the battle is running, the battle itself, the tips and the banner.
	 */
	public static void drawMainFrame(Graphics g) {
		int sy = 1;

		// Both the black screen and the flash are skipped when battleResult is 1. The flash test
		// decrements flashTimer only when blackout does not apply.
		if (blackout && BattleManager.battleResult != 1) {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
		} else if (flashTimer-- > 0 && flashTimer % 2 == 0 && BattleManager.battleResult != 1) {
			g.setColor(flashColor);
			g.fillRect(0, 0, 360, 360);
		} else {
			renderer.drawRect(g, 0, 0, 360, 360, batBgColor, true);
			int offsetX;
			int offsetY;
			// shake the ground tiles while the counter runs
			if (--shakeTimer > 0) {
				offsetX = shakeHorizontal ? (shakeTimer & 1) == 0 ? 3 : -3 : 0;
				offsetY = shakeVertical ? (shakeTimer & 1) == 0 ? 3 : -3 : 0;
			} else {
				offsetY = 0;
				offsetX = 0;
			}
			int tileWidth = batImage.getWidth();
			// Enough tiles to cover 360 pixels, rounding up: tiles 100 pixels wide give 4.
			int tiles = 360 / tileWidth
					+ (360 % tileWidth <= 0 ? 0 : sy);
			for (int i = 0; i < tiles; i++) {
				// Anchor 36 is the MIDP BOTTOM | LEFT combination, so at y 360 the tiles sit on
				// the screen's bottom edge.
				g.drawImage(batImage,
						i * tileWidth + offsetX,
						offsetY + 360,
						36);
			}
		}
		if (BattleManager.battleResult == 0) {
			drawSlotIcons(g);
		}
		BattleManager.instance.drawBattle();
		drawMessageTips();
		drawBanner(g);
	}

	/**
	 * Moves and draws every particle inside the clip of the particle area. init and setGrid must
	 * have run first.
	 */
	public static void drawParticles(Graphics g) {
		GameScreen.saveClip(g, startX, startY, areaWidth, areaHeight);
		for (int i = 0; i < cells.length; i++) {
			// Each frame a particle reverses its sideways step (toggling flag bits 8 and 16) with
			// chance 1 in (30 - frame index). Otherwise it toggles bits 2 and 4 with chance 1 in
			// 50.
			if (GameUtils.randomBelow(30 - cells[i][2]) == 0) {
				if ((cells[i][4] & 8) != 0) {
					cells[i][4] &= ~8;
					cells[i][4] |= 16;
				} else {
					cells[i][4] &= ~16;
					cells[i][4] |= 8;
				}
				cells[i][3] *= -1;
			} else if (GameUtils.randomBelow(50) == 0) {
				if ((cells[i][4] & 2) != 0) {
					cells[i][4] &= ~2;
					cells[i][4] |= 4;
				} else {
					cells[i][4] &= ~4;
					cells[i][4] |= 2;
				}
			}
			// The sideways move is the step times 1 to 4 pixels, plus the shared drift.
			cells[i][0] += cells[i][3] * GameUtils.randomRange(1, 4) + getScrollOffset();
			// Vertical speed is always 2 pixels per frame: down for the base direction, up
			// otherwise.
			int dist = GameUtils.randomRange(2, 2);
			if (kind == baseDirection) {
				short[] cell = cells[i];
				cell[1] += dist;
			} else {
				cells[i][1] -= dist;
			}
			// particles leaving the clip area are respawned instead of drawn
			if (cells[i][0] + 20 < startX || cells[i][0] - 20 > startX + areaWidth
					|| cells[i][1] + 20 < startY
					|| cells[i][1] - 20 > startY + areaHeight) {
				initStar(i);
			} else {
				renderer.drawImageRegion(particleImage, frameData[cells[i][2]][0],
						frameData[cells[i][2]][1], frameData[cells[i][2]][2],
						frameData[cells[i][2]][3], GameScreen.combineFlags(false, false),
						cells[i][0], cells[i][1], GameScreen.anchorTopLeft);
			}
		}
		GameScreen.resetClip(g);
	}

	/**
	 * The continue label "继续" goes at the bottom-left, at (5, 355).
	 */
	private static void drawContinueLabel(Graphics g) {
		renderer.drawGlyphStringColor(g, "继续", 5, 355, 15790320, GameScreen.anchorBottomLeft);
	}

	/**
	 * First the corners jitter between 0 and 3 px for shakeAmount frames. Then they ramp outward
	 * by shakeStep per frame for shakeTotal frames, and all shake fields are cleared. With step 2
	 * and total 4 the shifts are 0, 2, 4 and 6.
	 */
	public static void drawCornerShake(Graphics g) {
		int shift = 0;

		if (GameLoop.playScreen.shakeOn) {
			if (GameLoop.playScreen.shakeAmount > 0) {
				shift = GameLoop.playScreen.shakeAmount % 2 == 0 ? 0 : 3;
				GameLoop.playScreen.shakeAmount--;
			} else if (GameLoop.playScreen.shakeCount < GameLoop.playScreen.shakeTotal) {
				shift = GameLoop.playScreen.shakeStep * GameLoop.playScreen.shakeCount;
				GameLoop.playScreen.shakeCount++;
				if (GameLoop.playScreen.shakeCount == GameLoop.playScreen.shakeTotal) {
					GameLoop.playScreen.shakeCount = 0;
					GameLoop.playScreen.shakeTotal = 0;
					GameLoop.playScreen.shakeStep = 0;
					GameLoop.playScreen.shakeAmount = 0;
					GameLoop.playScreen.shakeOn = false;
				}
			}
			drawCornerFrame(g, shift);
		}
	}

	/**
	 * Toggles the black field that drawMainFrame draws.
	 */
	public static void setBlackout(boolean state) {
		blackout = state;
	}

	/**
	 * Settings screen. Edits go to a copy of menuCounts: confirm copies them back and saves to
	 * slot 2, while cancel drops them and restores the volume stored in menuCounts[0]. It always
	 * returns false.
	 */
	private static boolean runSettingsMenu(Graphics g) {
		GameScreen.resetTouch();
		// The stored volume is turned into a setting step first: a soundVolume of 70 gives 7.
		menuCounts[0] = GameUtils.soundVolume / 10;
		int[] settings = GameUtils.copyInts(menuCounts);
		int[] cursor = { 0, 0 };
		String[] groupNames = { "游戏设置" };
		String[] labels = { "游戏音乐", "手机震动", "战斗闪屏", "半透明色" };
		String[] hints = { "左右键设置音量", "左右键设置震动", "左右键设置闪屏", "左右键设置半透" };
		boolean running = true;
		while (running) {
			GameScreen.updateKeys();
			if (!moveCursorBounded(cursor, labels.length, labels.length, true, 0, -1)) {
				if (GameScreen.isLayerTouched(1) && cursor[1] != 0) {
					cursor[1] = 0;
				} else if (GameScreen.isLayerTouched(2)
						&& cursor[1] != GameScreen.getTouchedIndex() >> 1) {
					// In touch layer 2 each row has two targets: index >> 1 is the row and the low
					// bit picks lower or raise. Index 5 raises row 2.
					cursor[1] = GameScreen.getTouchedIndex() >> 1;
				} else if (GameScreen.isActionTriggered()) {
					System.arraycopy(settings, 0, menuCounts, 0, settings.length);
					GameUtils.soundVolume = menuCounts[0] * 10;
					GameLoop.saveSlot((byte) 2);
					running = false;
				} else if (GameScreen.isCancelPressed()) {
					GameUtils.soundVolume = menuCounts[0] * 10;
					GameUtils.setVolume(GameUtils.soundVolume);
					if (GameUtils.soundVolume > 0) {
						GameUtils.replaySound();
					}
					running = false;
				} else if (cursor[1] == 0) {
					// Volume changes take effect at once so they can be heard. Dropping to 0 stops
					// the sound.
					if (GameScreen.isKeyPressed(64)) {
						settings[cursor[1]]--;
						settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
								settingMins[cursor[1]], settingMaxs[cursor[1]]);
						GameUtils.soundVolume = settings[0] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						if (settings[cursor[1]] == 0) {
							GameUtils.stopSound();
						}
					} else if (GameScreen.isKeyPressed(4)) {
						settings[cursor[1]]++;
						settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
								settingMins[cursor[1]], settingMaxs[cursor[1]]);
						GameUtils.soundVolume = settings[cursor[1]] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						GameUtils.replaySound();
					} else if (GameScreen.isLayerTouched(1)) {
						// A touch on volume step n sets n + 1: index 3 gives a volume of 40.
						settings[cursor[1]] = GameScreen.getTouchedIndex() + 1;
						GameUtils.soundVolume = settings[0] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						GameUtils.replaySound();
					}
				} else {
					if (GameScreen.isKeyPressed(64)
							|| GameScreen.isTouchInLayer(2,
									cursor[1] << 1)) {
						settings[cursor[1]]--;
					} else if (GameScreen.isKeyPressed(4)
							|| GameScreen.isTouchInLayer(2,
									(cursor[1] << 1) + 1)) {
						settings[cursor[1]]++;
					}
					settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
							settingMins[cursor[1]], settingMaxs[cursor[1]]);
				}
			}
			GameScreen.releaseKeys();
			BattleUi.drawSettingsPanel(g, groupNames, labels, hints, settings, cursor[1],
					0, 1, 2);
			flushScreen();
		}
		return false;
	}

	public static void showMessage(String s) {
		// In a battle the message is the banner over the field (null clears it), as the battle
		// code shows and clears it around each action; elsewhere it is a dialog closed by a key.
		if (BattleManager.inBattle) {
			setPendingMessage(s);
			return;
		}
		showDialog(canvas, s, -1, 0);
	}

	/**
	 * Names starting "/000" leave the level unchanged. "/b_2" to "/b_4" choose levels 2 to 4, and
	 * every other name chooses 1.
	 */
	public static void setBackgroundLevel(String backgroundName) {
		if (!backgroundName.startsWith("/000")) {
			if (backgroundName.startsWith("/b_4")) {
				backgroundLevel = 4;
			} else if (backgroundName.startsWith("/b_3")) {
				backgroundLevel = 3;
			} else if (backgroundName.startsWith("/b_2")) {
				backgroundLevel = 2;
			} else {
				backgroundLevel = 1;
			}
		}
	}

	public static void setPendingMessage(String msg) {
		pendingMessage = msg;
	}

	/**
	 * Lines are dropped once four are held. Each added line restarts the 15-frame display timer.
	 */
	public static void addLogLine(String line) {
		if (logCount < logLines.length - 1) {
			logLines[logCount] = line;
			logCount++;
			messageTimer = 15;
		}
	}

	/** Stage op 41: a text box that waits for a key; x and y are kept as the popup position. */
	public static void showPopup(int kind, String text, int x, int y) {
		popupX = x;
		popupY = y;
		showDialog(GameLoop.graphics, text, -1, kind);
	}

	/** Clears the battle banner so a new battle starts without the last one's (initPanels empties the tips). */
	public static void resetTips() {
		pendingMessage = null;
	}

	/**
	 * Maps an item's colorIndex (quality) to the #n text colour in GameLoop.roleColors: quality 0
	 * is the plain text colour 0, and colour 1 (red) is left to the #1 highlight, so quality n
	 * above 0 is colour n + 1.
	 */
	public static int colorSlot(byte colorIndex) {
		return colorIndex > 0 ? colorIndex + 1 : 0;
	}

	/**
	 * The 七巧花 growth step: adds growth to the current phase. A full phase moves on to the next
	 * one and leaves the flower ready to harvest (flowerGrowing false) until advanceLevel starts
	 * the next phase.
	 */
	private static void addGrowth(int growth) {
		GameLoop.flowerGrowth += growth;
		if (GameLoop.flowerGrowth >= GameLoop.rewardSteps[GameLoop.flowerPhase]) {
			GameLoop.flowerGrowth = 0;
			GameLoop.flowerPhase++;
			GameLoop.flowerGrowing = false;
		} else {
			GameLoop.flowerGrowing = true;
		}
	}
}
