package unnamed;

import javax.microedition.lcdui.Graphics;
import java.util.Vector;

public class BattleScreen {
   public static GameScreen renderer = GameLoop.canvas;
   private static Graphics canvas = renderer.getGraphics();

   public static boolean drawTextBox(Graphics g, String text, boolean highlighted) {
      renderer.killKeys();
      boolean result = false;
      // 消息框大小位置计算
      int x = BattleUi.CENTER_X - 70;
      int boxH = BattleUi.HEIGHT + 142 - 208;
      int top = BattleUi.TOP + 20;
      // Centres the box in HEIGHT - 37 pixels starting at top. With HEIGHT 320, boxH is 254 and y
      // is top + 14.
      int y = (BattleUi.HEIGHT - 20 - 17 - boxH >> 1) + top;
      int textX = x + 10;
      int textY = y + 10;
      String[] textArr = GameUtils.splitText(text, '|', 121);
      int currentView = 0;
      int maxVisibleLines = (boxH - 20) / GameScreen.lineHeight;
      boolean keepLooping = true;
      while (keepLooping) {
         renderer.rebindKeys();
         // Up and down scroll the text. Confirm returns true and any other key returns false.
         // Confirm is tested before the any-key branch so that it ends with true.
         if (renderer.hasKey(1)) {
            currentView--;
            currentView = Math.max(currentView, 0);
         } else if (renderer.hasKey(16)) {
            // Scrolling down stops once the last line is visible.
            if (currentView + maxVisibleLines < textArr.length) {
               currentView++;
            }
         } else if (renderer.confirmPressed()) {
            keepLooping = false;
            result = true;
         } else if (renderer.hasAnyKey()) {
            keepLooping = false;
            result = false;
         }
         renderer.releaseAllKeys();
         // The panel is drawn once more in the pass that ends the loop.
         BattleUi.drawTextPanel(g, x, y, 141, boxH, textArr, textX, textY, highlighted, maxVisibleLines, currentView);
         flushSwap();
      }
      return result;
   }
   public static boolean showAttrDetail(Graphics g, Hero r, String[] attrs, boolean checkExp) {
      boolean result = true;
      renderer.killKeys();
      int validAttrCount = 0;
      // 计算有效属性个数
      for (int i = 0; i < attrs.length; i++) {
         // Entries equal to "0" or "0.00%" do not count. If every entry is one of these, no panel
         // is shown and true is returned.
         if (!attrs[i].equals("0") && !attrs[i].equals("0.00%")) {
            validAttrCount++;
         }
      }
      if (validAttrCount != 0) {
         boolean keepLooping = true;
         result = false;
         while (keepLooping) {
            renderer.rebindKeys();
            if (renderer.confirmPressed()) {
               keepLooping = false;
               result = true;
            } else if (renderer.hasAnyKey()) {
               keepLooping = false;
               result = false;
            } else if (checkExp && renderer.screenTapped()) {
               keepLooping = false;
               result = true;
            }
            renderer.releaseAllKeys();
            BattleUi.drawAttrPanel(g, r, attrs, checkExp);
            flushSwap();
         }
      }
      return result;
   }
   public static boolean showManualBuy(Graphics g, Hero[] heroes) {
      boolean result = false;
      boolean keepLooping = true;
      while (keepLooping) {
         renderer.rebindKeys();
         if (renderer.confirmPressed()) {
            keepLooping = false;
            result = true;
         } else if (renderer.hasAnyKey()) {
            keepLooping = false;
            result = false;
         }
         renderer.releaseAllKeys();
         BattleUi.drawHeroPanels(g, heroes);
         flushSwap();
      }
      return result;
   }
   private static boolean eatExtra(EquipItem item, int type) {
      boolean result = false;
      // An item with no positive extraD returns false without asking.
      if (item == null || item.extraD <= 0) {
         return result;
      }
      String text = "是否使用" + item.name + "培育？";
      if (BattleScreen.waitConfirm(canvas, text)) {
         int gold = item.extraD;
         short[] gems;
         short[] gemsCopy;
         if (item.category == 1) {
            gold = item.extraD;
            GameLoop.playerState.removeItem(item.itemId, 1);
         } else {
            gems = (short[]) GameLoop.playerState.equipSlots.elementAt(type);
            gemsCopy = new short[gems.length];
            // The gem ids are copied before removeSlotItem runs, so the loops below read them as
            // they were in the slot.
            System.arraycopy(gems, 0, gemsCopy, 0, gems.length);
            GameLoop.playerState.removeSlotItem(type, 1);
            gold = item.extraD;
            // Gems taken back go to the inventory. Otherwise each gem's extraD is added to the
            // gold paid.
            if (gemsCopy.length > 0 && BattleScreen.waitConfirm(canvas, "该装备镶嵌有宝石，是否先取下宝石？")) {
               for (int i = 0; i < gemsCopy.length; i++) {
                  GameLoop.playerState.addItemById(gemsCopy[i], 1);
               }
            } else {
               for (int i = 0; i < gemsCopy.length; i++) {
                  EquipItem jewelItem = ItemTable.getItem(0, gemsCopy[i]);
                  gold += jewelItem.extraD;
               }
            }
         }
         BattleScreen.addGold(gold);
         result = true;
      }
      return result;
   }
   /**
    * 镶嵌界面
    * 
    * @param equip 装备
    * @param selSlot 装备所在位置
    * @param r 持有人
    * @param selRow 技能位置
    * @return
    */
   private static boolean inlay(EquipItem equip, int selSlot, Hero r, int selRow) {
      renderer.killKeys();
      if (selSlot >= 0 && selSlot < GameLoop.playerState.equipList.length) {
         // The item leaves its slot while it is edited. It is written back below only under the
         // same range test, or when there is no hero.
         GameLoop.playerState.removeSlotItem(selSlot, 1);
      }
      EquipItem[] skills = equip.getEquippedItems();
      int[] sel = { 0, 0 };
      EquipItem selSkill = findSelectedItem(skills, sel);
      int lastSel = -1;
      EquipItem[] jewels = loadItemsByType((byte) 2); // 得到所有宝石
      int[] jewelSel = { 0, -1 };
      EquipItem selJewel = null;

      AnimationSet ani = new AnimationSet("/a_xiangqian", 0, true);
      int aniState = 0;
      int aniLen = ani.frameCount();
      int aniMax = aniLen + 5;
      boolean keepLooping = true;
      boolean[] isAdvised = new boolean[2];
      GameUtils.fillBooleans(isAdvised, false);
      int stage = 0; // stage: 0选格子，1选宝石，2动画，3镶嵌生效，4镶嵌结束
      int count = 0;
      // Skills linked to the equipment are forgotten while it is edited and relearned from the new
      // slot ids at the end, so inlay changes reach the hero.
      if (r != null && selRow >= 0 && selRow < 6) {
         short[] is = equip.getLinkedSkillIds();
         for (int i = 0; i < is.length; i++) {
            r.forgetSkill(is[i]);
         }
      }
      while (keepLooping) {
         renderer.rebindKeys();
         switch (stage) {
            case 0: {
               // count != 0 keeps this hint from showing before the first frame is drawn.
               if (!GameLoop.tutorialDone && !isAdvised[stage] && count != 0) {
                  BattleScreen.showMessage("请选择要镶嵌的格子");
                  isAdvised[stage] = true;
               }
               if (!renderer.confirmPressed() && !renderer.isCellTouched(0, sel[1])) {
                  boolean isMoved = moveCursorWrapped(sel, 1, equip.slotCount, skills.length, 0, -1);
                  if (isMoved) {
                     selSkill = findSelectedItem(skills, sel);
                     break;
                  }
                  if (!renderer.hasAnyKey() && !renderer.dragMoved()) {
                     break;
                  }
                  // Leaving the screen is refused until the tutorial is done.
                  if (!GameLoop.tutorialDone) {
                     BattleScreen.showMessage("请先完成教程");
                     break;
                  }
                  keepLooping = false;
                  break;
               }
               // 选中格子后弹出选择：0镶嵌宝石，1卸下宝石
               switch (chooseEquipAction(selSkill, 1)) {
                  case 0: // 镶嵌宝石
                     // The chosen cell is kept in lastSel and sel[1] is set to -1, which hides the
                     // cell cursor while a gem is picked. Both cancel and confirm restore it.
                     lastSel = sel[1];
                     sel[1] = -1;
                     jewelSel[1] = 0;
                     selJewel = findSelectedItem(jewels, jewelSel);
                     stage = 1;
                     break;
                  case 1: // 卸下宝石
                     if (equip.clearSlot(sel[1])) {
                        skills = equip.getEquippedItems();
                        selSkill = findSelectedItem(skills, sel);
                        jewels = loadItemsByType((byte) 2);
                        BattleScreen.showMessage(EquipItem.lastChangeText);
                     }
                     break;
                  default:
                     break;
               }
               break;
            }
            case 1: {
               if (!GameLoop.tutorialDone && !isAdvised[stage]) {
                  BattleScreen.showMessage("请选择宝石");
                  isAdvised[stage] = true;
               }
               if (!renderer.confirmPressed() && !renderer.isGridTouched(2, jewelSel, 7)) {
                  boolean isMoved = moveCursorWrapped(jewelSel, 3, 7, jewels.length, 2, -1);
                  if (isMoved) {
                     selJewel = findSelectedItem(jewels, jewelSel);
                     break;
                  }
                  if (!renderer.hasAnyKey() && !renderer.dragMoved()) {
                     break;
                  }
                  // 取消选择宝石
                  jewelSel[1] = -1;
                  sel[1] = lastSel;
                  isAdvised[0] = false;
                  stage = 0;
                  break;
               }
               if (selJewel != null) {
                  String text = "是否用" + selJewel.name + "镶嵌？";
                  if (BattleScreen.waitConfirm(canvas, text)) {
                     ani.play(0, true);
                     aniState = 0;
                     sel[1] = lastSel;
                     stage = 2;
                  }
               }
               break;
            }
            case 2: {
               if (aniState < aniMax) {
                  // Frame 0 shows on the first tick without advancing. Frames then advance on
                  // ticks 1 to aniLen-1, and the last frame holds for five more ticks. With aniLen
                  // 10, stage 3 starts on the sixteenth pass.
                  if (aniState > 0 && aniState < aniLen) {
                     ani.advanceFrame();
                  }
                  aniState++;
                  break;
               }
               stage = 3;
               break;
            }
            case 3: {
               // If the gem cannot be set, the screen goes back to cell choice with the lists
               // unchanged.
               if (equip.equipSkill(selJewel.itemId, lastSel)) {
                  // 技能格装备刷新
                  skills = equip.getEquippedItems();
                  selSkill = findSelectedItem(skills, sel);
                  // 可选宝石格刷新
                  jewels = loadItemsByType((byte) 2);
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
               if (!GameLoop.tutorialDone) {
                  BattleScreen.showMessage("点击返回退出");
                  // Set after the first successful inlay, which stops the tutorial hints and the
                  // exit block.
                  GameLoop.tutorialDone = true;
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
         renderer.releaseAllKeys();
         BattleUi.drawBackground(canvas);
         BattleUi.drawInlayPanel(canvas, (byte) stage, equip, skills, sel, 0, jewels, jewelSel, 3, 7, ani, 2, count);
         flushSwap();
         count++;
      }
      // 保存技能组合
      short[] is = equip.getSlotIds();
      if (selSlot >= 0 && selSlot < GameLoop.playerState.equipList.length || r == null) {
         GameLoop.playerState.setItemSlots(equip.itemId, is, 1);
      }
      // 保存技能格镶嵌状态
      if (r != null && selRow >= 0 && selRow < 6) {
         GameLoop.skillTable[r.id][selRow] = is;
         short[] skill_ids = equip.getLinkedSkillIds();
         for (int i = 0; i < skill_ids.length; i++) {
            r.learnSkill(skill_ids[i]);
         }
      }
      return true;
   }
   public static boolean tradeItem(EquipItem item, boolean sell) {
      boolean result = false;
      renderer.killKeys();
      boolean jewel = BattleScreen.confirmSellJewel(item);
      // Selling uses computePrice; buying uses rarity as the unit price.
      int price = sell ? BattleScreen.computePrice(item, jewel) : item.rarity;
      int stock = GameLoop.playerState.countStock(item.category, item.itemId, sell);
      // stock caps the quantity. A stock of zero or less ends at once with false.
      if (stock <= 0) {
         BattleScreen.showTimedMessage(GameLoop.graphics, "已经达到最大数量", 10, 0);
      } else {
         String title = (sell ? "出售" : "购买") + item.name;
         boolean keepLooping = true;
         result = false;
         int num = 1;
         while (keepLooping) {
            renderer.rebindKeys();
            // && binds tighter than ||, so a touch in region 0 decrements on row 0 and increments
            // on row 1. The quantity stays within 1..stock.
            if (renderer.hasKey(1) || renderer.isRegionTouched(0) && renderer.getLastFocusedRow() == 0) {
               num = GameUtils.clampRange(num - 1, 1, stock);
            } else if (renderer.hasKey(16) || renderer.isRegionTouched(0) && renderer.getLastFocusedRow() == 1) {
               num = GameUtils.clampRange(num + 1, 1, stock);
            } else if (renderer.confirmPressed()) {
               result = GameLoop.playerState.transact(item, sell, num, price, jewel);
               keepLooping = false;
            } else if (renderer.hasAnyKey() || renderer.dragMoved()) {
               keepLooping = false;
               result = false;
            }
            renderer.releaseAllKeys();
            BattleUi.drawTradePanel(canvas, title, num, stock, price * num, 0);
            flushSwap();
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
      // row indexes the 6x5 grid row by row, so row 26 gives rx 5 and col 1.
      int rx = row / 5;
      int col = row % 5;
      short curLevel = skills[rx][col];
      short[][][] grids = GameLoop.skillGrids[r.id];
      int baseSkill = grids[rx][col][0];
      short finalLvl = EquipItem.finalSkill((short) baseSkill);
      // 前置技能，需要的重数，是否允许升级
      short comLvl;
      boolean canUpgrade;
      short needRep;
      if (curLevel >= 0) {
         comLvl = -1;
         canUpgrade = true;
         needRep = 0;
      } else {
         // Hero 0's cell 26 stays locked until progress[0] reaches 45, and also while flag 3 is
         // set.
         if (r.id == 0 && row == 26 && (GameLoop.progress[0] < 45 || GameLoop.playerState.hasFlag(3))) {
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
            // Prerequisite progress is its learned id minus its base id, so a skill chain must use
            // consecutive ids. An unlearned prerequisite holds -1, which gives a negative value
            // and fails any needRep of zero or more.
            int deltaComlx = skills[comRx][comCol] - comLvl;
            needRep = grids[rx][col][2];
            canUpgrade = deltaComlx >= needRep;
         }
      }
      if (canUpgrade) {
         // An unlearned cell holds -1, so it always passes this check.
         if (curLevel >= finalLvl) {
            BattleScreen.showMessage("当前已是最高等级");
            return result;
         }
         switch (BattleScreen.chooseByText("真元升级|直升满级", true)) {
            case 0: {
               // The next id is one past the learned one, or the base id when nothing is learned
               // yet.
               short nx = (short) (curLevel >= 0 ? curLevel + 1 : baseSkill);
               EquipItem realSkill = ItemTable.getItem(2, nx);
               if (r.power >= realSkill.level) {
                  String text = "是否使用" + realSkill.skillCost + "个真元升级技能？";
                  if (BattleScreen.waitConfirm(canvas, text)) {
                     if (GameLoop.playerState.consumeSkillItem(realSkill.skillCost)) {
                        r.learnSkill(nx);
                        BattleScreen.showMessage(r.lastMissReason);
                        GameLoop.levelUpUsable = true;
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
               if (!GameLoop.levelUpUsable) {
                  BattleScreen.showMessage("请使用真元升级");
                  return result;
               }
               // 要返还的真元数
               GameLoop.refundTotal = 0;
               // The refund covers ids from the base up to the learned one. The cost covers the
               // whole chain up to finalLvl.
               if (curLevel > 0) {
                  for (int j = baseSkill; j <= curLevel; j++) {
                     EquipItem cskill = ItemTable.getItem(2, j);
                     GameLoop.refundTotal += cskill.skillCost;
                  }
               }
               int payZhenyuan = 0;
               for (int j = baseSkill; j <= finalLvl; j++) {
                  payZhenyuan += ItemTable.getItem(2, j).skillCost;
               }
               EquipItem tmpEquip = ItemTable.getItem(2, curLevel > 0 ? (int) curLevel : baseSkill);
               String msg = "使用直升满级功能，突破技能等级限制，将" + tmpEquip.name + "修炼至顶级（总需消耗" + payZhenyuan + "真元），返还之前修炼该技能消费的" + GameLoop.refundTotal
                  + "真元，赠送1000银两，超值体验。";
               String endMsg = tmpEquip.name + "技能升至最高级，返还真元" + GameLoop.refundTotal + "，获得银两1000。请及时存档。";
               GameLoop.messages.configure(6, 15, new String[] { msg }, new String[] { endMsg }, 0, 2, 2, "");
               // The skill is set to the top level only if the item use succeeds.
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
         // needRep + 1 because a progress of 0 is the first level, so a needRep of 2 is shown as
         // level three.
         BattleScreen.showMessage("需要" + preSkill.name + GameUtils.chineseDigit(needRep + 1) + "重");
      }
      return result;
   }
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
      // At least rows rows are reachable even when fewer items exist, so the cursor can stop on
      // empty cells. With size 10, 7 cells per row and 3 rows, sel[1] runs from 0 to 20.
      int totalRows = Math.max(rows, GameUtils.ceilDiv(size, cellCount));
      // Moves stop at the ends instead of wrapping.
      if (renderer.hasKey(1)) {
         if (sel[1] / cellCount > 0) {
            sel[1] -= cellCount;
            if (sel[0] > sel[1] / cellCount) {
               sel[0]--;
            }
         }
      } else if (renderer.hasKey(16)) {
         if (sel[1] / cellCount + 1 < totalRows) {
            sel[1] += cellCount;
            if (sel[1] / cellCount > sel[0] + rows - 1 && sel[0] + rows < totalRows) {
               sel[0]++;
            }
         }
      } else if (renderer.hasKey(64)) {
         // Key 64 steps one cell back and key 4 one cell forward, crossing row ends. The first
         // visible row follows the cursor.
         if (sel[1] > 0) {
            sel[1]--;
            if (sel[0] > sel[1] / cellCount) {
               sel[0]--;
            }
         }
      } else if (renderer.hasKey(4)) {
         if (sel[1] + 1 < totalRows * cellCount) {
            sel[1]++;
            if (sel[1] / cellCount > sel[0] + rows - 1 && sel[0] + rows < totalRows) {
               sel[0]++;
            }
         }
      } else if (renderer.isRegionTouched(regionId)) {
         // The touched row is used as a cell offset from the start of the first visible row.
         sel[1] = renderer.getLastFocusedRow() + sel[0] * cellCount;
      } else {
         if (!renderer.isSliderMoved(sliderId)) {
            return false;
         }
         // A slider move keeps the column and pulls the row into the visible window.
         int rsv = sel[1] / cellCount;
         int csv = sel[1] % cellCount;
         sel[0] = renderer.getSliderValue(sliderId);
         while (rsv < sel[0]) {
            rsv++;
         }
         while (rsv > sel[0] + rows - 1) {
            rsv--;
         }
         sel[1] = rsv * cellCount + csv; // 保持列位置，行限制在可见范围内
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
      if (renderer.hasKey(1)) { // 向上
         if (sel[1] > 0) {
            sel[1]--;
            if (sel[0] > sel[1]) {
               sel[0]--;
            }
         } else if (isCircle) {
            // Wrapping up from the top selects the last entry and scrolls so it sits on the bottom
            // visible row. For example, 10 entries and 4 rows give sel[0] = 6.
            sel[1] = cellCount - 1;
            sel[0] = Math.max(cellCount - rows, 0);
         }
      } else if (renderer.hasKey(16)) {
         if (sel[1] < cellCount - 1) {
            sel[1]++;
            if (sel[0] + rows <= sel[1]) {
               sel[0]++;
            }
         } else if (isCircle) {
            sel[1] = 0;
            sel[0] = 0;
         }
      } else if (renderer.isRegionTouched(regionId)) {
         sel[1] = sel[0] + renderer.getLastFocusedRow();
      } else {
         if (!renderer.isSliderMoved(sliderId)) {
            // moved is never set, so false is returned only when no input was handled.
            return moved;
         }
         sel[0] = renderer.getSliderValue(sliderId);
         while (sel[1] > sel[0] + rows - 1) {
            sel[1]--;
         }
         while (sel[1] < sel[0]) {
            sel[1]++;
         }
      }
      return true;
   }
   public static Combatant[] selectUnit(Combatant[] objs, int count, boolean rollback) {
      Combatant[] picks = new Combatant[0];
      if (objs.length != 0 && count != 0) {
         int selCount;
         boolean over;
         // 使用selected来确定是否被选中了
         int sel;
         renderer.resetInput();
         selCount = Math.min(count, objs.length);
         Vector<Combatant> objVec = new Vector<>();
         // 判断选择哪方,初始化状态
         sel = !(objs[0] instanceof Hero) || objs.length != 3 ? 0 : 1;
         BattleManager.setActiveUnit(BattleManager.getActiveHero());
         BattleManager.focus(objs[sel]);
         showUnitName(objs[sel]);
         over = false;
         while (!over) {
            renderer.rebindKeys();
            if (renderer.hasKey(1)) { // 上移
               sel = GameUtils.wrapRange(sel - 1, 0, objs.length - 1);
               BattleManager.focus(objs[sel]);
               showUnitName(objs[sel]);
            } else if (renderer.hasKey(16)) { // 下移
               sel = GameUtils.wrapRange(sel + 1, 0, objs.length - 1);
               BattleManager.focus(objs[sel]);
               showUnitName(objs[sel]);
            } else if (renderer.confirmPressed() || objs[sel] instanceof Hero && renderer.isRegionTouched(2) && objs[sel].poisonTurns == renderer.getLastFocusedRow() || objs[sel] instanceof CharacterUnit && renderer.isRegionTouched(3) && objs[sel].poisonTurns == renderer.getLastFocusedRow()) {
               // The picks come from the marks set in the previous pass, the ones drawn on screen,
               // because the marking loop runs after this input check.
               for (int i = 0; i < objs.length; i++) {
                  if (objs[i].selected) {
                     objVec.addElement(objs[i]);
                  }
               }
               over = true;
            } else if (objs[sel] instanceof Hero && renderer.isRegionTouched(2) || objs[sel] instanceof CharacterUnit && renderer.isRegionTouched(3)) {
               // 点中另一个目标时切换选择
               for (int i = 0; i < objs.length; i++) {
                  if (renderer.getLastFocusedRow() == objs[i].poisonTurns) {
                     showUnitName(objs[i]);
                     sel = i;
                  }
               }
            } else if (rollback && (renderer.hasAnyKey() || renderer.dragMoved())) { // 取消选择
               // Cancel works only when rollback is set. It clears all marks and returns null,
               // unlike the empty array returned for an empty input.
               for (int i = 0; i < objs.length; i++) {
                  objs[i].selected = false;
               }
               // Released here because the early return skips the release after the branch chain.
               renderer.releaseAllKeys();
               BattleManager.focus(BattleManager.getActiveUnit());
               return null;
            }
            renderer.releaseAllKeys();
            // 更新选中范围
            for (int i = 0; i < objs.length; i++) {
               // Marks a window of selCount units starting at sel, wrapping to index 0 when it
               // runs past the end. With 3 units, count 2 and sel 2, units 2 and 0 are marked and
               // unit 1 is cleared.
               if (i >= selCount - (objs.length - sel) && (i < sel || i >= sel + selCount)) {
                  objs[i].selected = false;
               } else {
                  objs[i].selected = true;
               }
            }
            drawMainFrame(GameLoop.graphics);
            if (objs[sel] instanceof Hero) {
               // The back region is the left half for heroes and the right half for enemies.
               renderer.setBackRegion(0, 0, 180, 360);
               BattleUi.drawUnitStatus(canvas, BattleManager.getActiveHero());
            } else {
               renderer.setBackRegion(180, 0, 180, 360);
               BattleUi.drawUnitStatus(canvas, BattleManager.getActiveEnemy());
            }
            flushSwap();
         }
         // Marks are cleared so they do not carry into the next selection.
         for (int i = 0; i < objs.length; i++) {
            objs[i].selected = false;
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
   private static short[][] buildSkillLevels(Hero r) {
      // A null hero gives a null table.
      if (r == null) {
         return null;
      }
      short[][] result;
      result = new short[6][5];
      for (int i = 0; i < result.length; i++) {
         for (int j = 0; j < result[i].length; j++) {
            result[i][j] = -1;
         }
      }
      short[][][] grids = GameLoop.skillGrids[r.id];
      for (int i = 0; i < grids.length; i++) {
         for (int j = 0; j < grids[i].length; j++) {
            short tmpSkillId = grids[i][j][0];
            // Ids outside the skill table leave the cell at -1.
            if (tmpSkillId >= 0 && tmpSkillId < ItemTable.skillCount) {
               // 取得可升级的武功列表
               short[] tmpUpgradeSkillId = ItemTable.getItem(2, tmpSkillId).skillChain;
               // A skill with no chain counts as its own only level.
               if (tmpUpgradeSkillId == null || tmpUpgradeSkillId.length <= 0) {
                  tmpUpgradeSkillId = new short[] { tmpSkillId };
               }
               // 从高到低找出已学会的一级
               for (int m = tmpUpgradeSkillId.length - 1; m >= 0; m--) {
                  short skillId = tmpUpgradeSkillId[m];
                  if (GameUtils.containsShort(skillId, r.skillIds)) {
                     result[i][j] = skillId;
                     break;
                  }
               }
            }
         }
      }
      return result;
   }
}
