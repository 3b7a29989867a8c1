package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import java.util.Vector;

public class BattleScreen {

    public static final byte CONST_01 = 3;
    private static final byte CONST_02 = 1;
    private static final byte CONST_03 = 2;
    private static final byte CONST_04 = 4;
    private static final byte CONST_05 = 8;
    private static final byte CONST_06 = 16;


        public static int textColor = 0x492000;
        public static int textWidth = 0;
        public static int textHeight = 0;
        public static long lastInputTime = 0L;
        public static GameScreen renderer = GameLoop.canvas;
        private static Graphics canvas;
        private static Hashtable indexCache;
        public static boolean pendingRefresh = false;
        public static int panelWidth;
        public static boolean displayEnabled;
        public static byte cachedBytes[];
        public static String saveMenuLabels[];
        private static byte cachedBytes2[];
        private static String promoNames[];
        
        public static int nextIndex(int i)
        {
            if((i >= 0 || i < GameLoop.stageTable.length - 1) && i != 0)
                return i + 1;
            else
                return 0;
        }
        
        public static void drawLoadingFrame(int i)
        {
            Graphics g = GameLoop.graphics;
            g.setColor(0);
            g.fillRect(0, 0, 360, 360);
            g.setColor(0xffffff);
            renderer.drawStringAt(g, GameLoop.hintTexts[GameLoop.hintIndex], BattleUi.CENTER_X, BattleUi.CENTER_Y, GameScreen.spacing);
            Image gameimage = GameUtils.loadImageSet2("/ui_48.png");
            int j = gameimage.getWidth() / 2;
            int k = gameimage.getHeight();
            renderer.drawImageRegion(gameimage, 0, 0, j, k, GameScreen.combineFlags(false, false), 360, 360, GameScreen.anchorLarge);
            // clip the second half to the progress percentage
            GameScreen.saveClip(g, 0, 0, 360 - (100 - i) * j / 100, 360);
            // With the clip set above, the right edge moves from 360 - j at i = 0 to 360 at i =
            // 100. With j = 80 and i = 25, it sits at 360 - 75 * 80 / 100 = 300. Values of i above
            // 100 push it past 360.
            renderer.drawImageRegion(gameimage, j, 0, j, k, GameScreen.combineFlags(false, false), 360, 360, GameScreen.anchorLarge);
            GameScreen.resetClip(g);
            renderer.flush();
            // Each call blocks for about 60 ms so that every progress step stays on screen.
            GameLoop.spinWait(60L);
        }
        
        private static EquipItem[] loadItemsForKind(int i)
        {
            int j;
            // Kinds 0 to 2 share item table 0 and kind 3 uses table 1. Any other kind gets an
            // empty array, not null.
            if(i >= 0 && i <= 2)
                j = 0;
            else
            if(i == 3)
                j = 1;
            else
                return new EquipItem[0];
            Vector vector = new Vector();
            for(int k = 0; k < GameLoop.kindItemIds[i].length; k++)
                vector.addElement(ItemTable.getItem(j, GameLoop.kindItemIds[i][k]));
        
            EquipItem aequipitem[] = new EquipItem[vector.size()];
            for(int l = 0; l < vector.size(); l++)
                aequipitem[l] = (EquipItem)vector.elementAt(l);
        
            return aequipitem;
        }
        
        private static int[][] copyShopTable(int i)
        {
            // An out-of-range shop index returns null. Callers must check for it.
            if(i < 0 || i > GameLoop.shopItemTable.length - 1)
                return (int[][])null;
            int ai[][] = new int[GameLoop.shopItemTable[i].length][];
            for(int j = 0; j < ai.length; j++)
            {
                // Each row is copied, so callers can edit the result without altering
                // GameLoop.shopItemTable.
                ai[j] = new int[GameLoop.shopItemTable[i][j].length];
                System.arraycopy(GameLoop.shopItemTable[i][j], 0, ai[j], 0, ai[j].length);
            }
        
            return ai;
        }
        
        private static int findPressedKey(int i)
        {
            int ai[] = {
                128, 1, 2, 64, 256, 4, 32, 16, 8
            };
            // Masks are tested in array order and the first pressed one wins. The result is its
            // position in the array, not the mask. With no key and no hit in region i, it returns
            // -1.
            for(int j = 0; j < ai.length; j++)
            if(GameScreen.isKeyPressed(ai[j]))
                return j;
        
            if(GameScreen.isLayerTouched(i))
                return GameScreen.getTouchedIndex();
            else
                return -1;
        }
        
        private static void advanceStage(int i)
        {
            // The step is only added while the total stays below the stage size. Reaching the size
            // exactly also ends the stage.
            if(GameLoop.stageProgress + i < GameLoop.stageSizes[GameLoop.stageIndex])
                GameLoop.stageProgress += i;
            else
            {
                GameLoop.stageActive = false;
                // The overflow is measured against the stage just finished, so stageIndex must be
                // incremented last. Example: size 10, progress 8, i = 5 leaves progress at 10,
                // overflow 3 and moves to the next stage. Progress itself is not reset for that
                // stage here.
                int j = GameLoop.stageProgress + i - GameLoop.stageSizes[GameLoop.stageIndex];
                GameLoop.stageProgress = GameLoop.stageSizes[GameLoop.stageIndex];
                GameLoop.stageOverflow = Math.max(0, j);
                GameLoop.stageIndex++;
            }
        }
        
        public static EquipItem[] getConsumables(int i)
        {
            return ItemTable.getConsumablesByKind(i);
        }
        
        public static void runFrames(int i)
        {
            // A count of 0 or less draws nothing.
            for(int j = 0; j < i; j++)
            {
                drawMainFrame(GameLoop.graphics);
                presentFrame();
            }
        
        }
        
        private static void initStar(int i)
        {
            // The x position lies in startX to startX + panelWidth2. When kind equals
            // baseDirection, y starts one panel height above startY; otherwise it starts below the
            // panel, between one and two heights down.
            cells[i][0] = (short)GameUtils.randomRange(startX, startX + panelWidth2);
            if(kind == baseDirection)
                cells[i][1] = (short)GameUtils.randomRange(startY - panelHeight, startY);
            else
                cells[i][1] = (short)GameUtils.randomRange(startY + panelHeight, startY + panelHeight * 2);
            cells[i][2] = (short)GameUtils.randomBelow(frameData.length - 1);
            // Column 3 is a random step between -1 and 1. Column 4 holds the board offset at spawn
            // time.
            cells[i][3] = (short)GameUtils.randomRange(-1, 1);
            cells[i][4] = (short)computeBoardOffset();
        }
        
        private static void handleMenuChoice(int i)
        {
            switch(i)
            {
                case 0:
                    BattleUi.uploadScore();
                    break;
            
                case 1:
                    BattleUi.openRankMenu();
                    break;
            
                case 2:
                    BattleUi.fight(true);
                    // After the fight, the HUD and a fade frame are drawn at once on the shared
                    // canvas. Choices other than 0 to 3 do nothing.
                    BattleUi.drawHud(canvas);
                    BattleUi.drawFadeFrame(canvas, menuCodes, 7, animSprite, -1);
                    break;
            
                case 3:
                    BattleUi.openScoreShop();
                    break;
            }
        }
        
        public static byte selectActionFor(Hero hero, byte byte0)
        {
            GameScreen.resetTouch();
            byte byte1 = byte0;
            // A start of 0 or less begins at selection 1. The result is -1 when the player cancels
            // or taps outside.
            if(byte1 <= 0)
                byte1 = 1;
            byte abyte0[] = {
                1, 2, 4, 3, 0, 5, 6, 8, 7
            };
            for(boolean flag = true; flag;)
            {
                GameScreen.updateKeys();
                if(isButtonHeld(byte1, 0))
                    flag = false;
                else
                if(!GameScreen.isCancelPressed() && !GameScreen.isTouchedOutside())
                    byte1 = moveSelection(byte1, 0);
                else
                {
                    flag = false;
                    byte1 = -1;
                }
                if(byte1 > 0)
                {
                    // map the selection to the sprite frame shown for it
                    byte frame = BattleUi.inBattle && GameLoop.storyProgress[0] < 14 && byte1 >= 1 && byte1 <= 4 ? abyte0[byte1 + 4] : abyte0[byte1 - 1];
                    speedSprite.setFrame(frame, false);
                }
                speedSprite.needsRedraw = true;
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                if(shouldDimBackground())
                    BattleUi.drawFrameTinted(canvas, 0, 0, 360, 360, 0x80000000);
                BattleUi.drawUnitCard(canvas, BattleManager.getActiveHero());
                BattleUi.drawRoleStats(canvas, speedSprite, 0);
                presentFrame();
            }
        
            GameScreen.releaseKeys();
            return byte1;
        }
        
        public static int selectFromMenu(int i, String as[], int j, int k, int l, boolean flag, boolean flag1)
        {
            GameScreen.resetTouch();
            GameScreen.resetKeys();
            boolean flag2 = flag;
            boolean flag3 = true;
            int ai[] = {
                0, i
            };
            AnimationSet aanimationset2 = null;
            // The highlight animation is loaded only when flag is set. Otherwise null is passed to
            // the popup drawer.
            if(flag2)
                aanimationset2 = new AnimationSet("/a_xuan", 0, true);
            while(flag3) 
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, ai))
                {
                    flag3 = false;
                } else
                if(!moveCursorBounded(ai, as.length, as.length, true, 0, -1) && (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) && flag1)
                {
                    ai[1] = -1;
                    flag3 = false;
                }
                GameScreen.releaseKeys();
                BattleUi.drawListPopup(GameLoop.graphics, aanimationset2, as, ai[1], flag2, j, k, l, 0);
                presentFrame();
            }
        
            return ai[1];
        }
        
        public static int measureText(Graphics g, String text, int i)
        {
            int sum = 0;
            // Null text measures 0.
            if(text != null)
            {
                int height = g.getFont().getHeight() + 2;
                for(int index = 0; index < text.length(); index++)
                {
                    int charW = g.getFont().charWidth(text.charAt(index));
                    // A nonzero result consumes that many characters starting at index, none of
                    // which are counted. With 3, this character and the next two are skipped.
                    // Every other character adds its width plus i.
                    int skip = measureWrapped(text, 0, charW, height, index);
                    if(skip != 0)
                        index += skip - 1;
                    else
                        sum += charW + i;
                }
            }
        
            return sum;
        }
        
        public static int selectFromTextList(String s, int i, int j, int k, boolean flag, boolean flag1)
        {
            return selectFromMenu(0, GameUtils.splitPipe(s), i, j, k, flag, flag1);
        }
        
        public static int selectFromLabels(String s, int startIndex, boolean visibleFlags[], String labels[], String footers[])
        {
            GameScreen.resetTouch();
            boolean flag1 = true;
            int result = -1;
            int ai[] = {
                0, startIndex
            };
            int j = 0;
            while(flag1)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, ai))
                {
                    result = ai[1];
                    flag1 = false;
                } else
                if(moveCursorBounded(ai, visibleFlags.length, visibleFlags.length, true, 0, -1))
                    j = 0;
                else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    flag1 = false;
                    result = -1;
                }
                GameScreen.releaseKeys();
                BattleUi.drawSelectPrompt(canvas, s, ai[1], visibleFlags, labels, footers, 0, j);
                presentFrame();
                j++;
            }
        
            return result;
        }
        
        public static int selectWithText(String s, boolean flag, boolean flag1)
        {
            // The list is placed at 180, 180, the middle of the 360 by 360 area drawn elsewhere.
            return selectFromTextList(s, 180, 180, GameScreen.spacing, flag, flag1);
        }
        
        private static int nextSlotFor(Hero hero, int i, int j)
        {
            short st[][][] = GameLoop.skillGrid[hero.id];
            // The skill grid is 6 rows of 5 cells, indexed row * 5 + col, so i = 7 is row 1,
            // column 2. An index outside 0 to 29, or a start cell below 0, returns 2.
            int k = i / 5;
            int l = i % 5;
            if(i < 0 || i >= 30 || st[k][l][0] < 0)
                return 2;
            if(GameScreen.isKeyPressed(1))
                k--;
            else
            if(GameScreen.isKeyPressed(16))
                k++;
            else
            if(GameScreen.isKeyPressed(64))
                l--;
            else
            if(GameScreen.isKeyPressed(4))
                l++;
            else
            if(GameScreen.isLayerTouched(j))
                return GameScreen.getTouchedIndex();
            // A move is kept only when it lands inside the grid on a cell that is not negative.
            // Otherwise the old index is returned unchanged. A pointer hit returns its column
            // without this check.
            if(k >= 0 && k < 6 && l >= 0 && l < 5 && st[k][l][0] >= 0)
                i = k * 5 + l;
            return i;
        }
        
        public static int chooseSaveSlot(boolean flag, int startIndex, boolean visibleFlags[], String labels[], String s2[])
        {
            GameScreen.resetTouch();
            String hints[] = new String[labels.length];
            // s2 must have at least labels.length entries or the copy throws.
            System.arraycopy(s2, 0, hints, 0, hints.length);
            int j = GameLoop.saveSlotIndex;
            do
            {
                int k = selectFromLabels(flag ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", startIndex, visibleFlags, labels, s2);
                if(k < 0)
                    return k;
                // When loading, a slot whose flag is true shows a message and prompts again. When
                // saving, a slot whose flag is false asks before overwriting, and a refusal also
                // prompts again. A negative choice returns at once.
                if(visibleFlags[k])
                {
                    if(flag)
                    {
                        showMessage("\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a");
                        continue;
                    }
                } else
                if(!flag && !scrollTextDialog(canvas, "\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f", true))
                    continue;
                return k;
            } while(true);
        }
        
        private static int countEquipped(EquipItem aequipitem[])
        {
            int i = 0;
            for(int j = 0; j < aequipitem.length; j++)
                if(GameLoop.equipped[aequipitem[j].itemId])
                    i++;
        
            return i;
        }
        
        public static EquipItem selectItemGrid(EquipItem aequipitem[], int i, int j)
        {
            GameScreen.resetTouch();
            GameScreen.resetKeys();
            EquipItem selected = null;
            int ai[] = {
                0, 0
            };
            // The grid always has at least i * j cells, even when there are fewer items. With 5
            // items in a 3 x 4 grid, cells 5 to 11 are empty.
            int k = Math.max(aequipitem.length, i * j);
            int l = 0;
            for(boolean flag = true; flag;)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isGridIndexInRange(0, ai, j))
                {
                    // Confirming an empty cell ends the loop with the previous value, which is
                    // still null. So it returns the same as cancelling.
                    selected = ai[1] < aequipitem.length ? aequipitem[ai[1]] : selected;
                    flag = false;
                } else
                if(moveCursorWrapped(ai, i, j, k, 0, -1))
                    l = 0;
                else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    flag = false;
                    selected = null;
                }
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                BattleUi.drawItemGrid(canvas, aequipitem, ai[0], ai[1], i, j, true, true, 0, l);
                presentFrame();
                l++;
            }
        
            return selected;
        }
        
        public static EquipItem selectEquipForHero(EquipItem aequipitem[], Hero hero)
        {
            // At least 19 is used. With 19 the list shows min(70 / 21, length) = 3 rows. Any
            // screenHeight above 68 gives zero visible rows.
            int maxVisible = Math.max(19, GameScreen.screenHeight);
            int visible = Math.min(70 / (maxVisible + 2), aequipitem.length);
            // A stored position past the end of a now shorter list is reset to the top, so the
            // first lookup stays in range.
            if(hero.sleepTurns >= aequipitem.length)
            {
                hero.stunTurns = 0;
                hero.sleepTurns = 0;
            }
            int ai[] = {
                hero.stunTurns, hero.sleepTurns
            };
            EquipItem selected = itemAtIndex(aequipitem, ai);
            boolean flag = true;
            int j = 0;
            while(flag)
            {
                GameScreen.updateKeys();
                if(GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, ai))
                {
                    // An item the hero cannot use keeps the loop running and shows lastMissReason
                    // instead of returning.
                    if(!hero.canUseSkill(selected))
                        showMessage(hero.lastMissReason);
                    else
                        flag = false;
                } else
                if(moveCursorBounded(ai, visible, aequipitem.length, true, 0, -1))
                {
                    selected = itemAtIndex(aequipitem, ai);
                    j = 0;
                } else
                if(GameScreen.isCancelPressed() || GameScreen.isTouchedOutside())
                {
                    flag = false;
                    selected = null;
                }
                GameScreen.releaseKeys();
                drawMainFrame(canvas);
                BattleUi.drawHeroCompare(
                        canvas,
                        hero,
                        aequipitem,
                        ai,
                        68,
                        visible,
                        maxVisible,
                        2,
                        0,
                        j);
                presentFrame();
                j++;
            }
        
            // The hero's stunTurns and sleepTurns store this list's position between calls. They
            // are written back whether the player confirmed or cancelled.
            hero.stunTurns = ai[0];
            hero.sleepTurns = ai[1];
            return selected;
        }
        
        private static EquipItem itemAtIndex(EquipItem aequipitem[], int k[])
        {
            // Returns null for a null array or an index outside it, so callers need no range
            // check.
            return aequipitem == null || k[1] < 0 || k[1] >= aequipitem.length ? null : aequipitem[k[1]];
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
        public static final int rewardIds[] = {    
            2, 62, 21, 61, 14, 4, 39
        };
        public static final String promoTexts[] = {    
            "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff0c\u6218\u6597\u4e2d\u83b7\u5f97\u7ecf\u9a8c\u52a0\u500d\u3002\u8d60\u9001\u4e07\u80fd\u94a5\u5319\u3002\u8d60\u90012000\u94f6\u4e24", "\u8d85\u503c\u793c\u5305\uff0c\u5185\u542b\uff1a600\u771f\u5143\uff0c2000\u94f6\u4e24\uff0c3\u4e2a\u590d\u6d3b\u836f\u5242", "\u5fa1\u5251\u98de\u884c\u65e0\u89c6\u4e00\u5207\u969c\u788d", "\u91ce\u5916\u5f00\u542f\u5e26\u9501\u5b9d\u7bb1\u7684\u94a5\u5319\uff0c\u6bcf\u5f00\u542f\u4e00\u4e2a\u7bb1\u5b50\u90fd\u4f1a\u6d88\u8017\u4e00\u628a\u94a5\u5319\uff0c\u5982\u679c\u83b7\u5f97\u4e07\u80fd\u94a5\u5319\u5219\u4e0d\u4f1a\u518d\u6709\u6d88\u8017", "\u88c5\u5907\u836f\u54c1\u5e94\u6709\u5c3d\u6709\uff0c\u63d0\u5347\u81ea\u6211\uff0c\u6253\u602a\u5fc5\u5907\u7684\u8d34\u5fc3\u4f19\u4f34\u3002", "\u5168\u961f\u4eba\u5458\u8fde\u5347\u4e09\u7ea7\uff0c\u989d\u5916\u8d60\u90012000\u94f6\u4e24", "\u8d85\u503c\u793c\u5305\uff0c\u5185\u542b\uff1a\u4e8c\u7ea7\u529b\u9b44\uff0c\u8840\u9b44\uff0c\u6c14\u9b44\uff0c\u9632\u9b44\uff0c\u95ea\u9b44\uff0c\u66b4\u9b44\u5404\u4e00\u9897\uff0c1000\u94f6\u4e24"
        };
            public static Hero[] menuItems = (Hero[])null;
            private static Image batImage;
            public static final byte menuCodes[]= {  
                0, 1, 2, 3, 4, 5, 6, 8
            };
            private static AnimationSet animSprite = null;
            private static short cells[][];
            private static Image cachedImage;
            public static AnimationSet partyPanels[];
            public static AnimationSet xuanzePanel;
            public static final String tabNames[] = {    
                "\u4eba\u7269", "\u884c\u56ca", "\u7ecf\u8109", "\u6280\u80fd", "\u5408\u6210", "\u4efb\u52a1", "\u6210\u5c31", "\u6311\u6218", "\u7cfb\u7edf"
            };
            private static Hero selectedHeroes[];
            public static Image speedImage;
            public static int popupX = 0;
            public static int popupY = 0;
            public static byte hintCodes[]={
                0, 1, 2, 3, 4, 3
            };
            public static String setTitle = "\u8be5\u88c5\u5907\u65e0\u5957\u88c5\u5c5e\u6027";
            public static String setDetail="";
            public static boolean hasSetBonus=false;
            public static short slotIdsA []=new short[0];
            public static short slotIdsB []=new short[0];
            public static short slotIdsC []=new short[0];
            public static short slotIdsD []=new short[0];
            private static final String typeNames[] = {  
                "\u4f7f\u7528", "\u88c5\u5907", "\u9576\u5d4c", "\u51fa\u552e", "\u5347\u7ea7"
            };
            public static int backgroundLevel=0;
            private static int batBgColor = 0;
            public static AnimationSet speedSprite = null;
            private static String pendingMessage=null;
        
            public static int messageTimer = 0;
            /**
             * Five lines fit. logCount tracks how many of them are filled.
             */
            public static String logLines []=new String[5];
            public static int logCount = 0;
            public static boolean resetEffectFlag = false;
            public static int timerCounter = 0;
            public static boolean resetScrollFlag = false;
            public static int scrollOffset2 = 40;
            private static boolean blackout = false;
        
            public static int exitState = 0;
            private static boolean resultWon = false;
            private static boolean resultFled = false;
            public static int flashTimer = 0;
            private static int flashColor = 0;
            public static int lastBatLevel=0;
            private static short gridWidth = 10;
            private static short startX = 0;
            private static short startY = 0;
            private static short panelWidth2 = 360;
            private static short panelHeight = 360;
            public static byte baseDirection = 0;
            public static byte defaultStyle = 1;
            /**
             * This copies the value baseDirection has at class load. Later changes to
             * baseDirection do not change kind.
             */
            private static byte kind = baseDirection;
            private static short frameData[][] = (short[][])null;
        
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
            private static short tickCounter = 0;
            public static int offsetX = 0;
            public static int offsetY = 0;
            public static int menuCounts[] = {3, 1, 1, 1};
            public static final int settingMins[] = {0, 0, 0, 0};
            /**
             * Setting n ranges from settingMins[n] to settingMaxs[n]. The first spans 0 to 10 and
             * the other three take only 0 or 1.
             */
            public static final int settingMaxs[] = {10, 1, 1, 1};
        
            public static boolean flagV = false;
        
        static {
            // This block needs renderer to be set already. It is, because static field
            // initializers and static blocks run in source order and renderer is declared earlier.
            canvas = renderer.getGraphics();
            indexCache = new Hashtable();
            // This is twice screenHeight + 8, so a height of 19 gives 54.
            panelWidth = (GameScreen.screenHeight + 8) << 1;
            displayEnabled = true;
            cachedBytes = (byte[])null;
            saveMenuLabels = (new String[] {
               "\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"
            });
        
            cachedBytes2 = (byte[])null;
            promoNames = (new String[] {
                "\u53cc\u500d\u7ecf\u9a8c", "\u771f\u5143\u793c\u5305", "\u5fa1\u5251\u98de\u884c", "\u5b9d\u7bb1\u94a5\u5319", "\u968f\u8eab\u5546\u5e97", "\u8fde\u5347\u4e09\u7ea7", "\u5b9d\u77f3\u793c\u5305"
            });
        }
    
}
