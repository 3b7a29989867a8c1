/*
 * Holds one entry of the game's item tables (equipment, consumables and skills, fetched through
 * ItemTable.getItem with table 0, 1 or 2) and handles gems, the kind-8 equipment entries, socketed
 * into an item's slots. socketGem and clearSlot move a gem between the player's stock and slotIds,
 * add or subtract its stat bonus, and leave a readable summary in the static lastChangeText.
 * drawTooltipAt first calls computeTipSize, which caches the box size in static fields keyed by
 * tipOwner, then draws the lines in the same order that size was counted. markMatching sets
 * GameLoop.visitedFlags for consumables by one of several tag rules.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import java.util.Vector;

/**
 * 包含道具属性及附属逻辑的调用，比如装备描述与属性加成。
 */
public class EquipItem {
    /**
     * computeTipSize sets this to the maxWidth it is given, and resetTip sets both sizes to -1;
     * the values are shared by every item.
     */
    public static int tipWidth = 0;       // 浮动提示宽度
    public static int tipHeight = 0;      // 浮动提示高度
    /**
     * While this equals the item being measured, computeTipSize does no work, so repeated frames
     * reuse the size; resetTip nulls it to force a recount.
     */
    public static EquipItem tipOwner = null; // 当前提示尺寸所属的对象
    /**
     * When socketGem replaces an occupied slot, clearSlot first writes its own removal text here,
     * and socketGem then overwrites it with the old-to-new comparison.
     */
    public static String lastChangeText = null; // 镶嵌或卸下时各属性变化的描述文本
    public byte category = 0;
    public short reqLevel = 0;
    public int seqNo = 0;
    /**
     * Gem ids per socket, -1 meaning empty; it may be null or shorter than slotCount until
     * socketGem creates or extends it.
     */
    private short[] slotIds = null;
    public String name = null;
    public byte kind = 0;
    public String tipText = null;
    public short itemId = 0;
    public byte level = 0;
    public short orderNo = 0;
    public short paramA = 0;
    public short paramB = 0;
    public byte mode = 0;
    public byte subMode = 0;
    public boolean usable = false;
    public boolean active = false;
    public byte hpPercent = 0;
    public short hpAmount = 0;
    public byte mpPercent = 0;
    public short mpAmount = 0;
    public byte ragePercent = 0;
    public short rageAmount = 0;
    public boolean curesStun = false;
    public boolean curesPoison = false;
    public boolean curesBlind = false;
    public boolean escapes = false;
    public short taughtSkill = 0;
    public short giftGold = 0;
    public short giftExp = 0;
    /**
     * Consumable ids given by a gift pack; rewardCounts is read at the same index, so it must be
     * at least as long as this array.
     */
    public short[] rewardIds = null;
    public short[] rewardCounts = null;
    /**
     * Despite the name, the tooltip looks these ids up as equipment entries (table 0, bounded by
     * equipCount).
     */
    public short[] rewardSkills = null;
    public boolean rewardFlag = false;
    public short minAttack = 0;
    public short maxAttack = 0;
    public short hpBonus = 0;
    public short energyBonus = 0;
    public short defenseBonus = 0;
    public short critBonus = 0;
    public short dodgeBonus = 0;
    public short extraA = 0;
    public short extraB = 0;
    public short extraC = 0;
    public short extraD = 0;
    public byte elementType = 0;
    /**
     * Threshold that markMatching compares against the level it is passed.
     */
    public int minLevel = 0;
    /**
     * gridX and gridY are matched against the column and row passed to markMatching under tag 7.
     */
    public int gridX = 0;
    public int gridY = 0;
    public short skillPower = 0;
    public short[] attrs = null;
    public short[] altAttrs = null;
    public byte attrTier = 0;
    public byte attrGroup = 0;
    public short bonusA = 0;
    public short bonusB = 0;
    /**
     * Starting figure for totalValue; a socketed gem adds its own basePrice to its host's value.
     */
    public short basePrice = 0;
    /**
     * A value below 0 means no skill; other values index the skill table and are checked against
     * ItemTable.skillCount before use.
     */
    public short linkedSkill = 0;
    /**
     * Index into BattleUi.QUALITY_COLORS for the name line of equipment tooltips.
     */
    public byte colorIndex = 0;
    /**
     * Number of socket badges drawn, and the length socketGem grows slotIds to.
     */
    public short slotCount = 0;
    public byte category1 = 0;
    public byte level1 = 0;
    public short statusDuration = 0;
    public byte healHpPercent = 0;
    public byte tagI = 0;
    public short healHp = 0;
    public byte tagJ = 0;
    public short healMp = 0;
    public byte tagK = 0;
    public short pointsK = 0;
    public short pointsL = 0;
    public short pointsM = 0;
    public byte tagL = 0;
    public short[] iconIds = null;
    public short pointsN = 0;
    public short pointsO = 0;
    public byte tagM = 0;
    public short pointsP = 0;
    public byte tagN = 0;
    public short pointsQ = 0;
    public byte tagO = 0;
    public short pointsR = 0;
    public short pointsS = 0;
    public short pointsT = 0;
    public short pointsU = 0;
    public short pointsV = 0;
    public boolean stackable = false;
    public boolean boss = false;
    public boolean eventItem = false;
    public boolean special = false;
    public boolean hiddenFlag = false;
    public byte tagA = 0;
    public byte tagB = 0;
    public byte tagC = 0;
    public byte attackPercent = 0;
    public byte maxHpPercent = 0;
    public byte maxMpPercent = 0;
    public boolean rare = false;
    /**
     * Ordered skill ids; finalSkill reads its last entry and totalCost sums skillCost from a given
     * position to the end.
     */
    public short[] skillChain = null;
    public short costA = 0;
    public short skillCost = 0;
    public String note = null;
    public boolean hasPayload = false;
    public byte[] payload = null;
    public byte flagA = 0;
    public byte tagG = 0;
    public boolean flagB = false;
    public short pointsW = 0;
    public short buyPrice = 0;       // 买入价格
    public short sellPrice = 0;      // 卖出价格，0 为不可出售
    public short upgradeCost = 0;
    public boolean revives = false; // 可用于阵亡角色（复活）
    public byte targetScope = 0;      // 作用范围
    public byte targetCount = 0;    // 目标数量
    public boolean steals = false;  // 偷窃技能
    public byte flagC = 0;
    public byte casterMpPercent = 0;
    public byte casterRagePercent = 0;
    public byte casterHpPercent = 0;
    public byte statusEffect = 0;
    public byte healMpPercent = 0;
    public byte flagJ = 0;
    public short pointsA = 0;
    public short casterMp = 0;
    public short casterRage = 0;
    public short casterHp = 0;
    public short pointsE = 0;
    public short pointsF = 0;
    public short statusChance = 0;

    // 按条件标记对应物品为已解锁
    public static void markMatching(byte  tag, int level, int col, int row) {
        // Flags are only ever set to true here, never cleared, so each call can only add unlocks.
        int i = 0;
        EquipItem[] items = ItemTable.getConsumablesByTag(tag);
        // A tag outside 0 to 7 matches no case, so nothing changes.
        switch (tag) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            // Tags 0 to 4 unlock every item whose minLevel is at or below the level; level 12
            // unlocks minLevel 5 and 12 but not 15.
            for (i = 0; i < items.length; i++)
                if (level >= items[i].minLevel)
                    GameLoop.visitedFlags[items[i].itemId] = true;
            break;
        case 5:
            // Tag 5 needs an exact match, so level 12 unlocks only items with minLevel 12.
            for (i = 0; i < items.length; i++)
                if (level == items[i].minLevel)
                    GameLoop.visitedFlags[items[i].itemId] = true;
            break;
        case 6:
            // 第4类物品全部解锁后才解锁
        	EquipItem[] kind4Items = ItemTable.getConsumablesByKind(4);
        	boolean allVisited = true;
            for (i = 0; i < kind4Items.length; i++) {
                if (!GameLoop.visitedFlags[kind4Items[i].itemId]) {
                    allVisited = false;
                    break;
                }
            }
            if (allVisited) {
                for (i = 0; i < items.length; i++)
                    GameLoop.visitedFlags[items[i].itemId] = true;
            }
            break;
        // Tag 7 ignores level and unlocks only items placed at exactly this grid cell.
        case 7: {
            // 坐标匹配时解锁
            for (i = 0; i < items.length; i++)
                if (col == items[i].gridX && row == items[i].gridY)
                    GameLoop.visitedFlags[items[i].itemId] = true;
            break;
        }
        }
    }

    // 清空浮动提示缓存与所有者标记
    public static void resetTip() {
        // Nulling the owner is what makes the next computeTipSize recount, even for the same item.
        EquipItem.tipWidth = -1;
        EquipItem.tipHeight = -1;
        EquipItem.tipOwner = null;
    }

    // 返回技能链中的最后一项，编号无效时返回 -1
    public static short finalSkill(short skillId) {
        // For a valid id whose chain is {3, 7, 9} the result is 9; with a null or empty chain the
        // given id comes back unchanged, and an id outside 0 to skillCount-1 gives -1.
        if (skillId >= 0 && skillId < ItemTable.skillCount) {
            short[] chain = ItemTable.getItem(2, skillId).skillChain;
            if (chain != null && chain.length > 0)
                skillId = chain[chain.length - 1];
        } else
            skillId = -1;
        return skillId;
    }

    // 在指定坐标，绘制装备身上镶嵌的内容
    private void drawSlots(Graphics g, int x, int y) {
        // Only equipment other than kinds 7 and 8 shows sockets; computeTipSize and drawTooltipAt
        // skip the slot row under the same condition.
        if (category != 0 || kind == 7 || kind == 8) {
            return;
        }
        // Badges follow slotCount rather than slotIds, so a null or short slotIds still draws
        // every socket, with -1 for the missing entries.
        for (int i = 0; i < slotCount; i++) {
            short gemId = -1;
            if (slotIds != null && i < slotIds.length) {
                gemId = slotIds[i];
            }
            BattleUi.drawSocketBadge(g, gemId, x, y, GameScreen.anchorTopLeft);
            // Each badge moves the next one right by its width plus a 3-pixel gap.
            x += BattleUi.badgeSize + 3;
        }
    }

    // 累加镶嵌物的属性加成
    private void addBonus(int equipId) {
        // Ids outside the equipment table and entries that are not kind 8 are ignored, so the -1
        // of an empty slot is harmless when applyAllBonuses passes it.
        if (equipId >= 0 && equipId < ItemTable.equipCount) {
            EquipItem e = ItemTable.getItem(0, equipId);
            if (e.kind == 8) {
                // Only the first positive stat in this order applies. An attack gem adds the
                // larger of its two attack values to both ends: min 5 and max 8 adds 8 to
                // minAttack and to maxAttack.
                if (e.minAttack > 0 || e.maxAttack > 0) {
                    minAttack += Math.max(e.minAttack, e.maxAttack);
                    maxAttack += Math.max(e.minAttack, e.maxAttack);
                } else if (e.hpBonus > 0) {
                    hpBonus += e.hpBonus;
                } else if (e.energyBonus > 0) {
                    energyBonus += e.energyBonus;
                } else if (e.defenseBonus > 0) {
                    defenseBonus += e.defenseBonus;
                } else if (e.critBonus > 0) {
                    critBonus += e.critBonus;
                } else if (e.dodgeBonus > 0) {
                    dodgeBonus += e.dodgeBonus;
                }
            }
        }
    }

    // 移除装备属性提升
    private void removeBonus(short equipId) {
        if (equipId < 0 || equipId >= ItemTable.equipCount)
            return;
        EquipItem e = ItemTable.getItem(0, equipId);
        if (e.kind == 8) {
            // The entry ItemTable returns for this itemId is the floor. With base minAttack 10,
            // current 18 and a gem worth 8, the result is 10; a current 15 would drop to 7 and is
            // raised back to 10.
            EquipItem base = ItemTable.getItem(0, itemId);
            if (e.minAttack > 0 || e.maxAttack > 0) {
                minAttack -= Math.max(e.minAttack, e.maxAttack);
                minAttack = (short) Math.max(minAttack, base.minAttack);
                maxAttack -= Math.max(e.minAttack, e.maxAttack);
                maxAttack = (short) Math.max(maxAttack, base.maxAttack);
            } else if (e.hpBonus > 0) {
                hpBonus -= e.hpBonus;
                hpBonus = (short) Math.max(hpBonus, base.hpBonus);
            } else if (e.energyBonus > 0) {
                energyBonus -= e.energyBonus;
                energyBonus = (short) Math.max(energyBonus, base.energyBonus);
            } else if (e.defenseBonus > 0) {
                defenseBonus -= e.defenseBonus;
                defenseBonus = (short) Math.max(defenseBonus, base.defenseBonus);
            } else if (e.critBonus > 0) {
                critBonus -= e.critBonus;
                critBonus = (short) Math.max(critBonus, base.critBonus);
            } else if (e.dodgeBonus > 0) {
                dodgeBonus -= e.dodgeBonus;
                dodgeBonus = (short) Math.max(dodgeBonus, base.dodgeBonus);
            }
        }
    }

    // 从指定槽位移除镶嵌物
    public boolean clearSlot(int slotIndex) {
        boolean cleared = true;
        // Returns false, and changes nothing, for a null array, an index out of range or a slot
        // holding no valid equipment id.
        if (slotIds != null && slotIndex >= 0 && slotIndex < slotIds.length && slotIds[slotIndex] >= 0
                && slotIds[slotIndex] < ItemTable.equipCount) {
            // The gem goes back into the player's stock before the slot is emptied.
            GameLoop.playerState.addStockItem(slotIds[slotIndex], 1);
            // Passing null as the replacement lists every stat of the removed gem as a loss, for
            // example a defense gem of 5 gives "防御-5。".
            lastChangeText = EquipItem.describeChange(ItemTable.getItem(0, slotIds[slotIndex]), null);
            // The id is kept because the slot is overwritten with -1 before removeBonus needs it.
            short removedId = slotIds[slotIndex];
            slotIds[slotIndex] = -1;
            removeBonus(removedId);
        } else
            cleared = false;
        return cleared;
    }

    // 从本技能在技能链中的位置起，累计到链尾的技能消耗
	public int totalCost(int skillItemId) {
        int ret = 0;
        short[] chain = ItemTable.getItem(2, skillItemId).skillChain;
        // The sum starts at this item's own position in the chain of the skill given by
        // skillItemId. For chain {4, 5, 6} with costs 2, 3 and 4 and this itemId 5, the result is
        // 3 + 4 = 7.
        for (int i = GameUtils.indexOfShort(itemId, chain); i <= chain.length - 1; i++)
            ret += ItemTable.getItem(2, chain[i]).skillCost;
        return ret;
    }

	/**
	 * Same as drawTooltipAt with a right limit of 190, which gives a text width of 180 and a box
	 * 190 wide.
	 */
	public void drawTooltip(Graphics g, int x, int y, int anchor, int wrapWidth) {
        drawTooltipAt(g, x, y, 190, anchor, wrapWidth);
    }

    // 物品图鉴浮动提示弹层
	public void drawTooltipAt(Graphics g, int x, int y, int maxRight, int anchor, int wrapWidth) {
        int colorStep = 0;
        // Width and height are recounted only when tipOwner differs, so calling again for the same
        // item with another maxRight keeps the earlier width.
        computeTipSize(maxRight - 10, 160);
        int[] palette = { 16504998, 16750848, 16776960, 16711680, 65280, 65535 };
        int paletteSize = palette.length;
        // Five pixels of padding on each side: a 180-wide, 64-high text area makes a 190 by 74
        // box.
        int mWidth = tipWidth + 10;
        int mHeight = tipHeight + 10;
        // The bits are the MIDP Graphics anchors TOP (16), VCENTER (2), LEFT (4) and HCENTER (1).
        // With TOP, y 300 and a box 90 high, the bottom would reach 390 past 360, so the box moves
        // up to y 200.
        if ((anchor & 0x10) != 0) {
            if (y + mHeight > 360)
                y -= mHeight + 10;
        } else if ((anchor & 0x2) != 0) {
            if (y + mHeight / 2 >= 360)
                y -= mHeight / 2 + 10;
        }
        // Two clamps run in turn; the later one into BattleUi.TOP to BOTTOM - mHeight decides the
        // final y.
        y = GameUtils.clampRange(y, 0, 360 - mHeight);
        if ((anchor & 0x4) != 0) {
            if (x + mWidth >= 360)
                x -= mWidth + 10;
        } else if ((anchor & 0x1) != 0) {
            if (x + mWidth / 2 >= 360)
                x -= mWidth / 2 + 10;
        }
        x = GameUtils.clampRange(x, 0, 360 - mWidth);
        y = GameUtils.clampRange(y, BattleUi.TOP, BattleUi.BOTTOM - mHeight);
        // 绘制提示框
        // 背景
        BattleUi.fillAlphaRect(g, x + 1, y + 1, mWidth - 2, mHeight - 2, 0xCC3C210F);
        // 装饰框
        GameLoop.canvas.drawBorderArray(g, x, y, mWidth, mHeight, BattleUi.GRADIENT_PAIR, false);
        // Top padding matching the 10 pixels added to the height.
        y += 0x5;
        GameScreen canvas = GameLoop.canvas;
        int rowHeight = GameScreen.fontHeight;
        if (category == 0) {
            // 名称
            GameScreen.instance.drawStringColor(g, name, (x + mWidth / 2), y, GameScreen.anchorTopCenter, BattleUi.QUALITY_COLORS[colorIndex]);
            y += rowHeight;
            // 槽位
            drawSlots(g, x + 7, y);
            // The slot row takes a line only when drawSlots actually drew badges, in step with the
            // count in computeTipSize.
            if (kind != 7 && kind != 8)
                y += rowHeight;
            if (kind == 5) {
                // 关联技能
                if (linkedSkill >= 0) {
                    canvas.drawStringColor(g, ItemTable.getItem(2, linkedSkill).name, x + 5, y, GameScreen.anchorTopLeft,
                            palette[colorStep]);
                    // colorStep cycles through the six palette colors, moving one step per section.
                    colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                    y += rowHeight;
                }
            } else if (kind != 7 && kind != 8) {
                // 等级+种类
                canvas.drawStringColor(g, level + "级" + ItemTable.categoryNames[category][kind], x
                        + 5, y, GameScreen.anchorTopLeft, palette[colorStep]);
                colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                y += rowHeight;
            }
        } else if (category == 1) {
            if (kind != 5) {
                // 名称
                int y1 = y + GameScreen.lineHeight / 2;
                String name = this.name;
                if (!usable) {
                    // Consumables that are not usable get a second line; itemId 33 takes quality
                    // color 1 for its name and the others take color 3.
                    int color = itemId == 33 ? BattleUi.QUALITY_COLORS[1] : BattleUi.QUALITY_COLORS[3];
                    GameScreen.instance.drawStringColor(g, name, x + mWidth / 2, y1, GameScreen.anchorMiddle, color);
                    y += rowHeight;
                    canvas.drawStringColor(g, (usable ? "转运物品" : "不消耗出手"), x + 5, y, GameScreen.anchorTopLeft,
                            palette[colorStep]);
                    colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                    y += rowHeight;
                } else {
                    GameScreen.instance.drawStringColor(g, name, x + mWidth / 2, y1, GameScreen.anchorMiddle,
                            BattleUi.QUALITY_COLORS[0]);
                    y += rowHeight;
                }
                // 种类
                canvas.drawStringColor(g, ItemTable.categoryNames[1][kind], x + 5, y, GameScreen.anchorTopLeft,
                        palette[colorStep]);
                colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                y += rowHeight;
            } else {
                // 名称
                int y1 = y + GameScreen.lineHeight / 2;
                String name = this.name;
                int color = BattleUi.QUALITY_COLORS[3];
                GameScreen.instance.drawStringColor(g, name, x + mWidth / 2, y1, GameScreen.anchorMiddle, color);
                y += rowHeight;
                // 礼包等级
                canvas.drawStringColor(g, level + "级礼包", x + 5, y, GameScreen.anchorTopLeft, palette[colorStep]);
                colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                y += rowHeight;
                // 金钱
                if (giftGold > 0) {
                    canvas.drawStringColor(g, "赠" + giftGold + "金", x + 5, y, GameScreen.anchorTopLeft,
                            palette[colorStep]);
                    colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                    y += rowHeight;
                }
                // 附带道具
                if (rewardIds != null && rewardIds.length > 0) {
                    for (int id = 0; id < rewardIds.length; id++) {
                        // Rewards outside the consumable table are skipped here and in
                        // computeTipSize alike, so the height still matches the lines drawn.
                        if (rewardIds[id] >= 0 && rewardIds[id] < ItemTable.consumableCount) {
                            final EquipItem c = ItemTable.getItem(1, rewardIds[id]);
                            canvas.drawStringColor(g, c.name + rewardCounts[id] + "件", x + 5, y,
                                    GameScreen.anchorTopLeft, palette[colorStep]);
                            y += rowHeight;
                        }
                    }
                    // The color advances once per reward group, so all item lines of a pack share
                    // one color.
                    colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                }
                // 附带装备
                if (rewardSkills != null && rewardSkills.length > 0) {
                    for (int id = 0; id < rewardSkills.length; id++) {
                        if (rewardSkills[id] >= 0 && rewardSkills[id] < ItemTable.equipCount) {
                            final EquipItem e = ItemTable.getItem(0, rewardSkills[id]);
                            // 名称
                            canvas.drawStringColor(g, e.name, x + 5, y, GameScreen.anchorTopLeft, palette[colorStep]);
                            y += rowHeight;
                        }
                    }
                    colorStep = GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
                }
            }
        }
        // 描述
        if ((category != 1 || kind != 5) && tipText != null && tipText.length() > 0) {
            g.setColor(palette[colorStep]);
            GameUtils.wrapRange(colorStep + 1, 0, paletteSize - 1);
            BattleUi.drawFixedText(g, tipText, x + 5, y, tipWidth, rowHeight, wrapWidth);
        }
    }

    public boolean socketGem(short gemId, int slotIndex) {
        boolean success = true;
        // The array is created or grown to slotCount with -1 entries even when the call then
        // returns false.
        if (slotIds == null) {
            slotIds = new short[slotCount];
            GameUtils.fillShorts(slotIds, (short) -1);
        }
        while (slotIds.length < slotCount) {
            slotIds = GameUtils.appendShort(slotIds, (short) -1);
        }
        // Fails on an id outside the equipment table, a slot index out of range, an entry that is
        // not a kind-8 gem, or a gem the player holds none of.
        if (gemId < 0 || gemId >= ItemTable.equipCount)
            success = false;
        else if (slotIndex < 0 || slotIndex >= slotIds.length)
            success = false;
        else {
            EquipItem e = ItemTable.getItem(0, gemId);
            if (e.kind != 8) {
                success = false;
            } else if (GameLoop.playerState.getItemCount((byte) 0, gemId, true) <= 0)
                success = false;
            else {
                EquipItem old = null;
                // An occupied slot is cleared first: its gem returns to stock and its bonus is
                // removed, while old is kept for the change text.
                if (slotIds[slotIndex] >= 0) {
                    old = ItemTable.getItem(0, slotIds[slotIndex]);
                    clearSlot(slotIndex);
                }
                slotIds[slotIndex] = gemId;
                // The bonus is added before one gem is taken from stock; the stock check above
                // already ensured there is one.
                addBonus(gemId);
                GameLoop.playerState.removeStockItem(gemId, 1);
                lastChangeText = EquipItem.describeChange(old, ItemTable.getItem(0, gemId));
            }
        }
        return success;
    }

	/**
	 * The array is stored as given and no bonuses are added; applyAllBonuses is what applies the
	 * socketed gems to the stats.
	 */
	public void setSlotIds(short[] slotIds) {
        this.slotIds = slotIds;
    }

    public int totalValue() {
        // Each term is truncated on its own. basePrice 100 with minAttack 20 (+2), maxAttack 30
        // (+4), defenseBonus 7 (+3) and critBonus 250 (+2) gives 111. For equipment, attrs must
        // hold at least three entries.
        int price = basePrice;
        if (category == 0) {
            price += minAttack * 10 / 100;
            price += maxAttack * 15 / 100;
            price += hpBonus * 10 / 100;
            price += energyBonus * 10 / 100;
            price += defenseBonus * 50 / 100;
            price += critBonus * 100 / 100 / 100;
            price += dodgeBonus * 100 / 100 / 100;

            price += skillPower * 1000 / 100;
            price += attrs[0] * 200 / 100;
            price += attrs[1] * 200 / 100;
            price += attrs[2] * 200 / 100;

            // Empty and invalid slots come back as null and add nothing.
            EquipItem[] gems = getSocketedGems();
            for (int i = 0; i < gems.length; i++)
                if (gems[i] != null)
                    price += gems[i].basePrice;
        }
        return price;
    }

    /**
     * Returns the live array, so writes through it change this item's sockets without touching its
     * stats.
     */
    public short[] getSlotIds() {
        return slotIds;
    }

    // 获取装备槽位中的镶嵌物，空槽位为 null
    public EquipItem[] getSocketedGems() {
        // Entry i matches slot i; a slot that is empty, out of range or not a kind-8 entry stays
        // null, and a null slotIds gives an empty array.
        EquipItem[] equippedItems = null;
        if (slotIds == null) {
            equippedItems = new EquipItem[0];
        } else {
            equippedItems = new EquipItem[slotIds.length];
            for (int i = 0; i < equippedItems.length; i++) {
                short gemId = slotIds[i];
                if (gemId >= 0 && gemId < ItemTable.equipCount) {
                    EquipItem e = ItemTable.getItem(0, gemId);
                    if (e.kind == 8) {
                        equippedItems[i] = e;
                    }
                }
            }
        }
        return equippedItems;
    }

    public void applyAllBonuses() {
        // Each call adds every gem's bonus again, so the stats match the sockets only if it runs
        // once on fields that do not already include those bonuses.
        if (slotIds == null || slotIds.length == 0) {
            return;
        }

        for (int i = 0; i < slotIds.length; i++) {
            addBonus(slotIds[i]);
        }
    }

    // 获取装备能带来的所有技能，即身上技能与镶嵌物上全部技能总和
    public short[] getLinkedSkillIds() {
        // The item's own skill comes first, then each gem's skill in slot order; duplicate ids are
        // kept.
        Vector v = new Vector();
        if (linkedSkill >= 0 && linkedSkill < ItemTable.skillCount)
            v.addElement(new Short(linkedSkill));
        EquipItem[] gems = getSocketedGems();
        for (int i = 0; i < gems.length; i++) {
            EquipItem gem = gems[i];
            if (gem != null && gem.linkedSkill >= 0 && gem.linkedSkill < ItemTable.skillCount)
                v.addElement(new Short(gem.linkedSkill));
        }
        short[] ret = new short[v.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = ((Short) v.elementAt(i)).shortValue();
        return ret;
    }

    
    // 判断是否为同一物品：大类与ID相同，可镶嵌的装备还需镶嵌内容相同
    public boolean isSameAs(Object o) {
        // Consumables, skills and kinds 7 and 8 compare by category and itemId only; other
        // equipment must also hold the same slot contents.
        if (o == null || !(o instanceof EquipItem))
            return false;
        EquipItem e = (EquipItem) o;
        boolean same = category == e.category && itemId == e.itemId;
        if (category == 0 && kind != 7 && kind != 8) {
            same = same && GameUtils.equalsShorts(slotIds, e.slotIds);
        }
        return same;
    }

    // 计算提示大小
    public void computeTipSize(int maxWidth, int maxHeight) {
        if (EquipItem.tipOwner != this) {
        	// maxWidth becomes the text width as given, and the height is counted in whole lines
        	// of fontHeight.
        	EquipItem.tipWidth = maxWidth;
        	EquipItem.tipOwner = this;
            int h = 0;
            int lineHeight = GameScreen.fontHeight;
            // Equipment of kind 5 counts a name line and a slot line, plus one for a linked skill;
            // other kinds count the name, then the slot line and the level line unless they are
            // kind 7 or 8.
            if (category == 0) {
                if (kind == 5) {
                    h += lineHeight + lineHeight;
                    if (linkedSkill >= 0)
                        h += lineHeight;
                } else {
                    h += lineHeight;
                    if (kind != 7 && kind != 8)
                        h += lineHeight;
                    if (kind != 7 && kind != 8)
                        h += lineHeight;
                }
            } else if (category == 1) {
                // Mirrors the drawing: name, the extra line when not usable, then the kind line.
                if (kind != 5) {
                    h += lineHeight;// 名称
                    if (!usable)
                        h += lineHeight;// 不消耗出手
                    h += lineHeight;// 种类
                } else {
                    h += lineHeight + lineHeight;// 礼包标题
                    if (giftGold > 0)
                        h += lineHeight;// 金钱发放
                    if (rewardIds != null && rewardIds.length > 0) {
                        for (int i = 0; i < rewardIds.length; i++)
                            if (rewardIds[i] >= 0 && rewardIds[i] < ItemTable.consumableCount)
                                h += lineHeight;
                    }
                    if (rewardSkills != null && rewardSkills.length > 0) {
                        for (int i = 0; i < rewardSkills.length; i++)
                            if (rewardSkills[i] >= 0 && rewardSkills[i] < ItemTable.equipCount)
                                h += lineHeight;
                    }
                }

            }
            // One line is added for a non-empty description, except on gift packs. With a
            // fontHeight of 16, equipment of kind 2 with text gives 3 × 16 + 16 = 64.
            EquipItem.tipHeight = ((category == 1 && kind == 5) || tipText == null || tipText.length() <= 0) ? h : (h + lineHeight);
        }
    }

    // 更换镶嵌物前后的属性变化文字描述
    private static String describeChange(EquipItem old, EquipItem replacement) {
        // A missing side is replaced by a blank item whose stats are all 0. Its linkedSkill is set
        // to -1 because the default 0 would read as skill 0.
        StringBuffer buf = new StringBuffer();
        if (old == null) {
            old = new EquipItem();
            old.linkedSkill = -1;
        }
        if (replacement == null) {
            replacement = new EquipItem();
            replacement.linkedSkill = -1;
        }
        int delta = 0;
        // Stats are listed in a fixed order, each with its signed change. Replacing a defense 5
        // gem with an hp 30 gem gives "生命上限+30，防御-5。".
        if ((delta = replacement.minAttack - old.minAttack) != 0) {
            buf.append("最小攻击").append(delta > 0 ? "+" : "").append(delta).append('，');
        }
        if ((delta = replacement.maxAttack - old.maxAttack) != 0) {
            buf.append("最大攻击").append(delta > 0 ? "+" : "").append(delta).append('，');
        }
        if ((delta = replacement.hpBonus - old.hpBonus) != 0) {
            buf.append("生命上限").append(delta > 0 ? "+" : "").append(delta).append('，');
        }
        if ((delta = replacement.energyBonus - old.energyBonus) != 0) {
            buf.append("精气上限").append(delta > 0 ? "+" : "").append(delta).append('，');
        }
        if ((delta = replacement.defenseBonus - old.defenseBonus) != 0) {
            buf.append("防御").append(delta > 0 ? "+" : "").append(delta).append('，');
        }
        if ((delta = replacement.critBonus - old.critBonus) != 0) {
            // Crit and dodge changes are written through GameUtils.formatPercent, while the other
            // stats are written as plain numbers.
            buf.append("暴击").append(delta > 0 ? "+" : "").append(GameUtils.formatPercent(delta)).append('，');
        }
        if ((delta = replacement.dodgeBonus - old.dodgeBonus) != 0) {
            buf.append("闪避").append(delta > 0 ? "+" : "").append(GameUtils.formatPercent(delta)).append('，');
        }
        EquipItem oldSkill = null;
        EquipItem newSkill = null;
        if (old.linkedSkill >= 0)
            oldSkill = ItemTable.getItem(2, old.linkedSkill);
        if (replacement.linkedSkill >= 0)
            newSkill = ItemTable.getItem(2, replacement.linkedSkill);

        // A skill line appears only when a skill is gained, lost or swapped; the same skill on
        // both sides adds nothing.
        if (oldSkill == null) {
            if (newSkill != null)
                buf.append("获得附加技能：").append(newSkill.name).append('。');
        } else if (newSkill == null) {
            buf.append("失去附加技能：").append(oldSkill.name).append('。');
        } else if (newSkill.itemId != oldSkill.itemId) {
            buf.append("附加技能改变：").append(oldSkill.name).append('→').append(newSkill.name).append('。');
        }
        // The last comma becomes a full stop. A skill line already ends in one, and when nothing
        // changes the result is an empty string.
        if (buf.length() > 0 && buf.charAt(buf.length() - 1) == '，')
            buf.deleteCharAt(buf.length() - 1).append('。');
        return buf.toString();
    }

    /**
     * Returns the item's name, which is null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }
}
