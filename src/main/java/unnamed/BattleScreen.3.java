package unnamed;

import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;

public class BattleScreen
{

  public static String setTitle = "该装备无套装属性";
  public static String setDetail = "";
  public static boolean hasSetBonus = false;
  public static int exitState = 0;

  private static boolean resultWon = false;
  private static boolean resultFled = false;

  public static GameScreen renderer;
  private static javax.microedition.lcdui.Graphics canvas;

  private static short[][] cells;

  private static short gridWidth = 10;
  private static short startX = 0;
  private static short startY = 0;
  private static short panelWidth2 = 360;
  private static short panelHeight = 360;
  private static byte kind = baseDirection;
  public static int[] menuCounts = {3, 1, 1, 1};

  private static javax.microedition.lcdui.Image cachedImage = null;
  private static short[][] frameData = null;

  /**
   * Draws a floating number from glyph strips. "闪避" is forced into the normal strip. A non-damage
   * number becomes a crit: it gets the 暴 prefix and uses the larger 24-wide glyphs from the hit
   * strip.
   */
  public static void drawDamageNumber(javax.microedition.lcdui.Graphics gfx, String text, int x, int y, boolean isDamage) {
    javax.microedition.lcdui.Image hitImg = GameUtils.loadImageSet2("/u_numbh.png");
    javax.microedition.lcdui.Image loseImg = GameUtils.loadImageSet2("/u_numlose.png");
    javax.microedition.lcdui.Image addImg = GameUtils.loadImageSet2("/u_numadd.png");
    if (text.equals("闪避")) {
      isDamage = true;
    }
    javax.microedition.lcdui.Image img;
    if (isDamage) {
      img = text.startsWith("+") ? addImg : loseImg;
    } else {
      img = hitImg;
      text = "暴" + text;
    }
    int charW = isDamage ? 15 : 24;
    int imgH = isDamage ? 28 : 47;
    int wideW = isDamage ? 45 : 48;
    // The else branch adds the 48-pixel prefix width to length times glyph width. "暴123" gives 48
    // + 4*24 = 144, and "-57" gives 3*15 = 45.
    int totalWidth = text.equals("闪避") ? wideW : (isDamage ? 0 : 48) + text.length() * charW;
    int drawX = x - totalWidth / 2;
    // Keeps the number on the 360-wide screen: the left edge is at least 1, and the right edge is
    // pulled 3 pixels inside.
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
        // Digits '0'..'9' map to glyphs 1..10, so '5' is glyph 6 at source x 6*15 = 90. Glyph 11
        // is the wide mark, 12 is '+' and 13 is '-'.
        charIdx = text.charAt(i) - 48 + 1;
      }
      int charWidth = charIdx == 11 ? wideW : charW;
      renderer.drawImageRegion(img, charIdx * charW, 0, charWidth, imgH, 0, drawX, y, 0);
      // "闪避" is one wide image at glyph 11, so only its first character is drawn.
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

  public static void drawTextPanel(javax.microedition.lcdui.Graphics gfx, String text, int colorBase, boolean center, boolean pulse) {
    GameScreen renderer = BattleScreen.renderer;
    String[] lines = GameUtils.wrapSplit(text, '|', 360);
    GameScreen renderer1 = BattleScreen.renderer;
    // Centres the block vertically at 24 pixels per line. Three lines start at (360 - 72) / 2 =
    // 144.
    int startLineY = (360 - lines.length * 24) / 2;
    int[] colors = cachedIndexTable(20, 0, colorBase);
    for (int frame = 0; frame < 60; ++frame) {
      gfx.setColor(0);
      GameScreen renderer2 = BattleScreen.renderer;
      GameScreen renderer3 = BattleScreen.renderer;
      gfx.fillRect(0, 0, 360, 360);
      // Frames 0-19 fade in, then colors[19] holds. Without pulse, frames 40-59 replay the table
      // backwards to fade out. The call blocks for all 60 frames.
      gfx.setColor(frame < 20 ? colors[frame] : !pulse && frame >= 40 ? colors[59 - frame] : colors[19]);
      for (int row = 0; row < lines.length; ++row) {
        if (center) {
          GameScreen renderer4 = BattleScreen.renderer;
          String line = lines[row];
          GameScreen renderer5 = BattleScreen.renderer;
          renderer4.drawStringAt(gfx, line, 180, startLineY + row * 24, 3);
        } else {
          GameScreen renderer4 = BattleScreen.renderer;
          String line = lines[row];
          GameScreen renderer5 = BattleScreen.renderer;
          renderer4.drawStringAt(gfx, line, 130, startLineY + row * 24, 6);
        }
      }
      flushFrame();
    }
  }
  public static void showOptionMenu(javax.microedition.lcdui.Graphics gfx, String title, String options) {
    GameScreen.resetTouch();
    // Up to 4 items show at once. cursor is the index of the first visible item, not a selection,
    // and any confirm, cancel or hit closes the menu. An empty list returns without drawing.
    String[] items = GameUtils.wrapSplit(options, '|', 134);
    if (items.length > 0) {
      int kCount = Math.min(4, items.length);
      int h = kCount * 20 + 60;
      // Shift binds after the subtraction, so 3 items give h = 120 and y = (360 - 120) >> 1 = 120.
      int y = 360 - h >> 1;
      int cursor = 0;
      for (boolean showing = true; showing; ) {
        GameScreen.updateKeys();
        if (GameScreen.isKeyRepeated(1)) {
          if (cursor > 0) {
            --cursor;
          }
        } else if (GameScreen.isKeyRepeated(16)) {
          if (cursor + kCount < items.length) {
            ++cursor;
          }
        } else if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed() || GameScreen.wasTouched()) {
          showing = false;
        }
        GameScreen.releaseKeys();

        BattleUi.drawBorderedGradient(gfx, 100, y, 160, h);
        if (title != null && title.length() > 0) {
          renderer.drawStringColor(gfx, title, 180, y + 10, GameScreen.textAnchor, GameLoop.textColors[0]);
        }
        for (int i = 0; i < kCount; ++i) {
          renderer.drawStringColor(gfx, items[cursor + i], 180, i * 20 + y + 50, GameScreen.spacing, GameLoop.textColors[0]);
        }
        flushFrame();
      }
    }
  }
  private static void playAnimation(javax.microedition.lcdui.Graphics gfx, byte[] data, int x, AnimationSet anim, int y) {
    // Steps 0,10,...,60, which is 7 frames.
    for (int ft = 0; ft < 70; ft += 10) {
      BattleUi.drawHud(gfx);
      BattleUi.drawAnimationFrame(gfx, data, x, anim, ft, y);
      flushFrame();
    }
  }
  private static void useSkill(javax.microedition.lcdui.Graphics gfx, Hero[] heroes, int who, EquipItem item) {
    boolean success = false;
    Hero hero = heroes[who];
    // Type 0 targets one chosen hero, and type 2 targets the whole party once the list is
    // confirmed. Any other type, or a cancelled choice, returns with nothing used.
    switch (item.sellable) {
      case 0:
        Hero target = selectMenuItem(true);
        if (target != null) {
          heroes = new Hero[] {target};
        } else {
          heroes = null;
        }
        break;
      case 2: {
        if (!selectFromList(gfx, heroes)) {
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
      // Every target is tried, without stopping at the first success. The caster's effect is
      // applied once, and only if at least one target accepted the skill.
      for (int i = 0; i < heroes.length; ++i) {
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
    // Clamped so the highlighted row and the stats index stay inside the array.
    selected = GameUtils.clampRange(selected, 0, heroes.length - 1);
    // Three heroes without stats give 70 + 17 + 16 = 103 pixels, and showing stats adds 28.
    int panelH = (showStats ? 28 : 0) + (heroes.length * 18 + 16) + 17 + 16;
    int panelX = BattleUi.CENTER_X - 41;
    int panelY = BattleUi.CENTER_Y - (panelH >> 1);

    BattleUi.drawWindowFrame(gfx, panelX, panelY, 82, panelH, GameScreen.anchorCenter, true);
    int nameX = panelX + 41;
    int rowY = panelY + 16;
    javax.microedition.lcdui.Image frameImg = GameUtils.loadImageSet2("/u_1.png");
    int cursorX = panelX + 9;

    for (int i = 0; i < heroes.length; ++i) {
      boolean isSel = (i == selected);
      if (isSel) {
        renderer.tileImage(gfx, frameImg, cursorX, rowY + 6 - 9, 64, 18);
      }
      int[] colors = isSel ? BattleUi.TEXT_COLORS_LIGHT : BattleUi.TEXT_COLORS_DARK;
      renderer.drawStringImage(gfx, 1, heroes[i].name, nameX, rowY, GameScreen.textAnchor, colors);

      rowY += 18;
    }
    if (showStats) {
      int statX = BattleUi.CENTER_X - 23;
      BattleUi.drawProgressBar(gfx, (byte) 0, heroes[selected].hp, heroes[selected].maxHp, statX, rowY, 47);
      BattleUi.drawProgressBar(gfx, (byte) 1, heroes[selected].mp, heroes[selected].maxMp, statX, rowY + 14, 47);
    }
  }
  private static void drawRewards(javax.microedition.lcdui.Graphics gfx,
                                  short[] itemIds, short[] itemCounts,
                                  short[] skillIds, short[] skillCounts,
                                  int[] scroll, int totalRows, int visibleRows,
                                  Hero[] heroes, int[] heroExp,
                                  int width) {
    // Each optional currency line adds 15 pixels, so the panel only grows for amounts above zero.
    int rewardMetaHeight = (GameLoop.playerState.gold > 0 ? 15 : 0) + 75;
    int height = (GameLoop.playerState.crystals > 0 ? 15 : 0) + rewardMetaHeight + heroes.length * 15 + Math.min(totalRows, visibleRows) * GameScreen.screenHeight;
    int x = 360 - width >> 1;
    int y = 360 - height >> 1;
    BattleUi.drawBorderedGradient(gfx, x, y, width, height);
    int innerW = width - 21;
    int innerX = x + 5;
    int textX = innerX + 12;
    int textY = y + 16 + 6;
    int textColor = GameLoop.textColors[0];
    renderer.drawStringCenteredColor(gfx, "经验获得：", textX, textY, textColor, GameScreen.anchorCenter);
    textY += 15;
    for (int h = 0; h < heroes.length; ++h) {
      String expText = String.valueOf(heroExp[h]);
      String label = heroes[h].name + "：";
      renderer.drawStringCenteredColor(gfx, label, textX, textY, textColor, GameScreen.anchorCenter);
      int labelW = BattleUi.measureText(0, label);
      // numbers are drawn digit by digit, 6 pixels apart
      int digitX = textX + labelW;
      for (int c = 0; c < expText.length(); ++c) {
        renderer.drawChar(gfx, expText.charAt(c), digitX, textY, GameScreen.anchorCenter, true);
        digitX += 6;
      }
      textY += 15;
    }
    renderer.drawStringCenteredColor(gfx, "战斗奖励：", textX, textY, textColor, GameScreen.anchorCenter);
    if (GameLoop.playerState.gold > 0) {
      textY += 15;
      renderer.drawStringCenteredColor(gfx, "金钱：", textX, textY, textColor, GameScreen.anchorCenter);
      int labelW = BattleUi.measureText(0, "金钱：");
      String goldText = String.valueOf(GameLoop.playerState.gold);
      int digitX = textX + labelW;
      for (int c = 0; c < goldText.length(); ++c) {
        renderer.drawChar(gfx, goldText.charAt(c), digitX, textY, GameScreen.anchorCenter, true);
        digitX += 6;
      }
    }
    if (GameLoop.playerState.crystals > 0) {
      textY += 15;
      renderer.drawStringCenteredColor(gfx, "真元：", textX, textY, textColor, GameScreen.anchorCenter);
      int labelW = BattleUi.measureText(0, "真元：");
      String crystalText = String.valueOf(GameLoop.playerState.crystals);
      int digitX = textX + labelW;
      for (int c = 0; c < crystalText.length(); ++c) {
        renderer.drawChar(gfx, crystalText.charAt(c), digitX, textY, GameScreen.anchorCenter, true);
        digitX += 6;
      }
    }
    textY += 15;
    int rowY = textY;
    int iconX = innerX + 5;
    for (int i = 0; i < visibleRows; ++i) {
      // scroll[1] is the first visible row. Rows list items first and then skills, so row
      // itemIds.length is skill 0.
      int idx = scroll[1] + i;
      if (idx < itemIds.length) {
        EquipItem item = ItemTable.getItem(0, itemIds[idx]);
        BattleUi.drawItemCell(gfx, iconX, rowY, item, 0, -1);
        String label = item.name + "X" + itemCounts[idx];
        int colorIdx = GameLoop.textColors[colorSlot(item.colorIndex)];
        renderer.drawStringColor(gfx, label, iconX + 16 + 5, rowY, GameScreen.anchorCenter, colorIdx);
      } else {
        int skillIdx = idx - itemIds.length;
        if (skillIdx < skillIds.length) {
          EquipItem skill = ItemTable.getItem(1, skillIds[skillIdx]);
          BattleUi.drawItemCell(gfx, iconX, rowY, skill, 0, -1);
          String label = skill.name + "X" + skillCounts[skillIdx];
          int defaultColor = GameLoop.textColors[0];
          renderer.drawStringColor(gfx, label, iconX + 16 + 5, rowY, GameScreen.anchorCenter, defaultColor);
        }
      }
      rowY += GameScreen.screenHeight;
    }
    if (totalRows > visibleRows) {
      BattleUi.drawScrollBar(gfx, scroll[1], totalRows - visibleRows + 1, 1, (x + width + innerX + innerW) >> 1, textY, visibleRows * GameScreen.screenHeight, -1);
    }
  }

  public static void runRewardScreen(javax.microedition.lcdui.Graphics gfx,
                                     short[] itemIds, short[] itemCounts,
                                     short[] skillIds, short[] skillCounts,
                                     Hero[] heroes, int[] heroExp) {
    int[] scroll = new int[]{0, 0};
    int total = itemIds.length + skillIds.length;
    final int MAX_VISIBLE = 2;
    // At most 2 reward rows are visible, and the cursor range is total - visible + 1 scroll
    // positions.
    int visibleRows = Math.min(MAX_VISIBLE, total);
    int width = Math.max(121, GameScreen.fontWidth * 7 + 28 + 16);
    boolean shown = true;
    while (shown) {
      GameScreen.updateKeys();
      // The screen closes only on a frame where moveCursor returns false and confirm or cancel is
      // pressed.
      if (!moveCursor(scroll, visibleRows, total - visibleRows + 1, -1)
          && (GameScreen.isCancelPressed() || GameScreen.isActionTriggered())) {
        shown = false;
      }
      GameScreen.releaseKeys();
      drawRewards(gfx, itemIds, itemCounts, skillIds, skillCounts, scroll, total, visibleRows, heroes, heroExp, width);
      flushFrame();
    }
  }

  private static void selectTarget(EquipItem item) {
    int animFrame = 0;
    int[] idx = new int[]{0, 0};
    int n = item.rewardSkills.length + item.rewardIds.length;
    boolean inList = false;
    boolean shown = true;
    int maxHeight = 220;
    // Lowers the list top by however much 220 exceeds BattleUi.HEIGHT. With no excess and 18-pixel
    // rows, (69 - 14) / 20 gives 2 visible rows.
    int y = 69 - Math.max(0, maxHeight - BattleUi.HEIGHT);
    int rowHeight = Math.max(18, GameScreen.screenHeight);
    final int visibleCount = Math.min((y - 14 - 2 + 2) / (rowHeight + 2), n);
    while (shown) {
      GameScreen.updateKeys();
      if (inList) {
        if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
          inList = false;
        }
      } else if (GameScreen.isActionTriggered() || GameScreen.isTouchInLayer(0, idx)) {
        inList = true;
      } else if (moveCursorBounded(idx, visibleCount, n, true, 0, -1)) {
        // Restarts the highlight animation whenever the cursor moves.
        animFrame = 0;
      } else if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
        shown = false;
      }
      GameScreen.releaseKeys();
      BattleUi.drawClanPanel(canvas, item, idx[0], idx[1], inList, y, rowHeight, 2, visibleCount, 0, animFrame);
      flushFrame();
      ++animFrame;
    }
  }

  private static void buildSetBonusText(Hero hero, int type) {
    // The outputs are reset first so an earlier hero's text never carries over. If no set contains
    // type, the default title stays.
    setTitle = "该装备无套装属性";
    setDetail = "";
    hasSetBonus = false;
    EquipItem[] sets = ItemTable.getEquipmentByKind(6);
    short[] equipped = new short[6];
    System.arraycopy(hero.equipSlots, 0, equipped, 0, 6);
    // Only the first set whose piece list contains type is evaluated; the method returns after it.
    for (int i = 0; i < sets.length; ++i) {
      if (!GameUtils.containsShort(type, sets[i].altAttrs)) {
        continue;
      }
      int count = Math.min(GameUtils.intersectShorts(equipped, sets[i].altAttrs).length, sets[i].altAttrs.length);
      if (count >= 2) {
        // Tier entries follow the set in the table. A 4-piece set with 3 worn uses sets[i + 1],
        // and with 2 worn it uses sets[i + 2].
        EquipItem e1 = sets[i + (sets[i].altAttrs.length - count)];
        setTitle = "激活" + e1.name;
        hasSetBonus = true;
        if (e1.minAttack > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "最小攻击+" + e1.minAttack;
        }
        if (e1.maxAttack > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "最大攻击+" + e1.maxAttack;
        }
        if (e1.hpBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "生命+" + e1.hpBonus;
        }
        if (e1.energyBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "精气+" + e1.energyBonus;
        }
        if (e1.defenseBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "防御+" + e1.defenseBonus;
        }
        if (e1.critBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          // Crit is stored in hundredths and shown truncated, so 1250 becomes "12".
          setDetail += "暴击+" + String.valueOf(e1.critBonus / 100);
        }
        if (e1.dodgeBonus > 0) {
          if (setDetail.length() != 0) {
            setDetail += "，";
          }
          setDetail += "闪避+" + GameUtils.formatPercent(e1.dodgeBonus);
        }
      } else {
        setTitle = "套装属性未激活";
      }
      return;
    }
  }



  public static void init(short startX, short startY, short panelWidth2, short panelHeight, short gridWidth, byte kind) {
    BattleScreen.startX = startX;
    BattleScreen.startY = startY;
    BattleScreen.panelWidth2 = panelWidth2;
    BattleScreen.panelHeight = panelHeight;
    BattleScreen.gridWidth = gridWidth;
    BattleScreen.kind = kind;
    // cells is built only on the first call. Later calls change the geometry but keep the row
    // count from the first gridWidth.
    if (cells == null) {
      cachedImage = GameUtils.loadImageSet2("/u_39.png");
      cells = new short[BattleScreen.gridWidth][5];
      for (int i = 0; i < cells.length; ++i) {
        initCellRow(i);
      }
    }
  }
  public static void requestExit(boolean fled, boolean won) {
    GameUtils.reportSetting(1000);
    // reportSetting always runs, but the result is recorded only while menuCounts[2] is 1.
    if (menuCounts[2] == 1) {
      exitState = 4;
      resultWon = won;
      resultFled = fled;
    }
  }



  private static void tradeItem(EquipItem[] items, int count) {
    int j;

    // The first pass moves raisedItems entries ahead of the others and keeps their relative order.
    for (int i = 0; i < items.length; ++i) {
      for (j = i; j > 0; --j) {
        if ((GameLoop.raisedItems[items[j].itemId]) && !GameLoop.raisedItems[items[j - 1].itemId]) {
          EquipItem tmp = items[j];
          items[j] = items[j - 1];
          items[j - 1] = tmp;
        }
      }
    }

    // The second pass reorders only the first count entries, moving entries not flagged in
    // loweredItems ahead of flagged ones. count must not exceed items.length.
    for (j = 0; j < count; ++j) {
      for (int i = j; i > 0; --i) {
        if (!GameLoop.loweredItems[items[i].itemId] && GameLoop.loweredItems[items[i - 1].itemId]) {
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
      int boxHeight = heroes.length * ROW_HEIGHT + BOX_MARGIN;
      // 边框Y坐标：剩余高度的2/5
      int boxY = (360 - boxHeight) * 2 / 5;

      GameScreen.resetKeys();

      int frame = 0;
      // 循环11帧（0-10），从旧值过渡到新值
      while (frame <= 10) {
          // 检测确认键（用户可提前跳过动画）
          GameScreen.updateKeys();
          // Skipping returns at once, which also skips the canOpenPartyMenu call at the end.
          if (GameScreen.isActionTriggered()) {
              GameScreen.releaseKeys();
              return;
          }
          GameScreen.releaseKeys();

          renderer.drawBorderArray(canvas, BOX_X, boxY, BOX_WIDTH, boxHeight, BattleUi.GRADIENT_POPUP, true);

          for (int i = 0; i < heroes.length; i++) {
              int rowY = boxY + BOX_MARGIN + NAME_Y_OFFSET + i * ROW_HEIGHT;

              renderer.drawStringWithOutline(canvas, heroes[i].name, NAME_X, rowY,
                                             GameScreen.anchorCenter, BattleUi.GRADIENT_LIGHT, true);

              // 动画值 = 旧值 + (新值 - 旧值) * 当前帧 / 总帧数
              int currentHp = hpBefore[i] + (heroes[i].hp - hpBefore[i]) * frame / 10;
              String hpText = String.valueOf(currentHp) + "/" + heroes[i].maxHp;
              BattleUi.drawSmallNumber(canvas, hpText, VALUE_X, rowY - 1, GameScreen.unusedAnchor);

              int currentMp = mpBefore[i] + (heroes[i].mp - mpBefore[i]) * frame / 10;
              String mpText = String.valueOf(currentMp) + "/" + heroes[i].maxMp;
              BattleUi.drawSmallNumber(canvas, mpText, VALUE_X, rowY + 14 - 1, GameScreen.unusedAnchor);
          }

          flushFrame();
          ++frame;
      }

      canOpenPartyMenu();
  }
  private static void swapColumn(int[][] grid, int col) {
    // Exchanges column col with a column picked by weight from row 2, across rows 0-3. The grid
    // needs at least 4 rows.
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
  private static boolean isButtonHeld(byte button, int index) {
    boolean pressed = false;
    pressed = GameScreen.isActionTriggered();
    // The action key always counts. Otherwise a hit in region index counts only if its column
    // equals button.
    if (!pressed && GameScreen.isLayerTouched(index)) {
      pressed = GameScreen.getTouchedIndex() == button;
    }
    return pressed;
  }
  private static boolean handleAction(javax.microedition.lcdui.Graphics gfx, byte action) {
    boolean flag = true;
    // Returns true when the action went ahead. Cancel, a declined prompt, a failed save, the info
    // page and the platform call all return false.
    switch (action) {
      case 9: // '\t'
        flag = false;
        break;
      case 0:
        GameLoop.resetGame();
        break;
      case 5: // '\005'
        if (scrollTextDialog(gfx, "是否确定退出游戏？", true)) {
          GameLoop.destroy();
          break;
        } else {
          flag = false;
          break;
        }
      case 1: // '\001'
        if (GameLoop.saveGame()) {
          break;
        } else {
          flag = false;
          break;
        }
      case 3: // '\003'
        try {
          APIBridge.nn().d(GameMIDlet.instance);
        } catch (APINotAvailableException apinotavailableexception) {
          apinotavailableexception.printStackTrace();
        }
        flag = false;
        break;
      case 2: // '\002'
        scrollTextPanel(gfx, GameUtils.getStringResource((byte) 0), false);
        flag = false;
        break;
      case 4: // '\004'
        flag = runSettingsMenu(gfx);
        break;
      case 6: // '\006'
        // Both links are opened through the platform before the game shuts down.
        GameMIDlet.platformRequest(GameUtils.getStringResource((byte) 21), true);
        GameLoop.destroy();
        break;
      case 7: // '\007'
        GameMIDlet.platformRequest(GameUtils.getStringResource((byte) 22), true);
        GameLoop.destroy();
        break;
      default:
        flag = false;
        break;
    }
    return flag;
  }
  private static boolean handleMenuAction(javax.microedition.lcdui.Graphics gfx, int choice) {
    boolean handled = false;
    switch (choice) {
      // Saving to slot 1 returns false, so the caller's menu stays open.
      case 0: // '\0'
        GameLoop.saveSlot((byte) 1);
        break;
      case 1: // '\001'
        if (GameLoop.saveGame()) {
          GameLoop.startLevel();
          handled = true;
        }
        break;
      case 2: // '\002'
        handled = runSettingsMenu(gfx);
        break;
      case 3: // '\003'
        if (scrollTextDialog(gfx, "是否确定退回主菜单?", false)) {
          GameLoop.enterLevel(0, -1, -1, -1);
          handled = true;
        }
        break;

    }
    return handled;
  }
  public static boolean waitConfirm(javax.microedition.lcdui.Graphics g, String text) {
    // Input is reset first so a press from the previous screen is not read as the answer.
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
      BattleUi.drawLoadingScreen(g, text);
      flushFrame();
    }
    return result;
  }
  static {
    // Bound once at class load, so GameLoop.canvas must exist before BattleScreen is first
    // touched.
    renderer = GameLoop.canvas;
    canvas = renderer.getGraphics();
  }
}
