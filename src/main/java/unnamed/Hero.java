/*
 * Models a playable party member on top of Combatant. readState loads the fixed definition and
 * per-level growth rates, and loadState and save round-trip the hero's progress. loadState needs
 * readState to have run first, because it rebuilds growth from initialPower. resetStats derives
 * the working stats from raw values, permanent bonuses, equipped items and kind-2 passive skills.
 * Each path that equips, unequips, learns, forgets or uses a growth item ends in restoreStats.
 * Levels change through addExp, which spends experience per GameLoop.priceTable entry, or through
 * levelUp and levelDown, which apply growth in bulk.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero
   
   extends Combatant
{

	public short levelCap;
	/**
	 * Written by save and read back by loadState.
	 */
	boolean inRoster;

	

	private short baseGrowth;
	/**
	 * Per-level growth rates from readState: applyGrowth multiplies them by a level delta, and
	 * applyRandomGrowth adds them once per level gained.
	 */
	private short vitalityGrowth;
	private short spiritGrowth;
	private short agilityGrowth;
	private short attackGrowth;
	private short defenseGrowth;
	private short critGrowth;
	private short dodgeGrowth;
	private short speedGrowth;
	/**
	 * loadState applies growth only for levels above this, so a saved level rebuilds its raw stats
	 * from the definition values.
	 */
	private short initialPower; // MateData 中的初始等级
	/**
	 * Permanent bonuses from growth items (see applyStatBoost), added by resetStats after the base
	 * stats and persisted by save and loadState.
	 */
	public short healthBonus = 0;
	public short energyBonus = 0;
	public short rageBonus = 0;
	public short attackMinBonus = 0;
	public short attackMaxBonus = 0;
	public short defenseBonus = 0;
	public short dodgeBonus = 0;
	public short critRateBonus = 0;
	/**
	 * Cleared to 0 by both resetForBattle and resetForRound.
	 */
	public int pendingExp = 0;
	/**
	 * A value of -1 marks an empty slot. Slots 6 and 7 hold set-bonus entries that
	 * updateSetBonuses writes, and levelDown leaves the last two slots alone.
	 */
	public short[] equipSlots = null; // equipped item ids per slot
	public boolean enabled = true;
	/**
	 * Snapshot written by saveState and put back by restoreState.
	 */
	public boolean savedAlive = false;
	public int savedHp = 0;
	public int savedMp = 0;
	public int savedRage = 0;
	/**
	 * Copy of the definition's skill list; levelDown resets skillIds to it.
	 */
	private short[] baseSkills = null;  //技能
	/**决定动作状态  恢复后的action下标*/
    private byte actionState = 1;



    /**第一个数组为 第一个武器， 第二个位第二个武器做对比值 攻击力、怒气等*/
	public static String[] compareItems(EquipItem firstWeapon, EquipItem secondWeapon)
	{
		// A missing side becomes a default EquipItem, so the other item is compared against that
		// item's default field values.
		if(firstWeapon == null){
			firstWeapon = new EquipItem();
		}
		
		if(secondWeapon == null ){
			secondWeapon = new EquipItem();
		}
		
		// The nine entries follow the same order as getStatVector: minAttack feeds baseAttack,
		// maxAttack feeds baseCritBonus, and so on, with attrs[0] last.
		int a[] = new int[] { firstWeapon.minAttack, firstWeapon.maxAttack, firstWeapon.hpBonus,
				firstWeapon.energyBonus, firstWeapon.defenseBonus, firstWeapon.critBonus, firstWeapon.skillPower,
				firstWeapon.dodgeBonus,	firstWeapon.attrs==null|| firstWeapon.attrs.length==0 ? 0 : firstWeapon.attrs[0] };
		
		int b[] = new int[] { secondWeapon.minAttack, secondWeapon.maxAttack,	secondWeapon.hpBonus,
				secondWeapon.energyBonus, secondWeapon.defenseBonus, secondWeapon.critBonus, secondWeapon.skillPower,
				secondWeapon.dodgeBonus, secondWeapon.attrs==null||secondWeapon.attrs.length==0 ? 0 : secondWeapon.attrs[0] };
		
		int diffs[] = new int[b.length];
		for (int i = 0; i < diffs.length; i++)
		{
			// The second minus the first, so a positive value means the second item gains.
			// Example: minAttack 10 against 14 gives "+4".
			diffs[i] = b[i] - a[i];
		}
		
		//对比值
		String texts[] = new String[diffs.length];
		for (int i = 0; i < texts.length; i++)
		{
			// Index 5 (crit) and index 7 (dodge) are rates shown through formatPercent, and the
			// rest are plain integers. Zero and negative values get no added sign, e.g. "-3" or
			// "0".
			if (i != 5 && i != 7)
				texts[i] = (new StringBuffer()).append(diffs[i] <= 0 ? "" : "+")
						.append(diffs[i]).toString();
			else
				texts[i] = (new StringBuffer()).append(diffs[i] <= 0 ? "" : "+")
						.append(GameUtils.formatPercent(diffs[i])).toString();
		}
		return texts;
	}

	/**
	 * True when itemId is a valid skill index and no known skill in its chain has a higher id.
	 * Example: chain {4,5,6} with 6 known makes 5 refused.
	 */
	private boolean canLearn(int itemId){
		boolean allowed = false;

		if (itemId >= 0 && itemId < ItemTable.skillCount)
		{
			EquipItem skill = ItemTable.getItem(2, itemId);
			short chain[] = skill.skillChain;
			if (chain != null)
			{
				short knownInChain[] = GameUtils.intersectShorts(chain, skillIds);
				for (int i = 0; i < knownInChain.length; i++)
				{
					if(knownInChain[i] > itemId)
					{
						return allowed;
					}
				}
			}
			allowed = true;
		}
		return allowed;
	}
	

	/**
	 * Accepts only items of category 1, kind 0, with rewardFlag set. It adds every field to the
	 * permanent bonuses and builds lastMissReason as a "|"-separated list of the positive gains.
	 */
	private boolean applyStatBoost(EquipItem item)
	{
		boolean applied = true;
		if (item.category == 1 && item.kind == 0 && item.rewardFlag)
		{
			attackMinBonus += item.minAttack;
			attackMaxBonus += item.maxAttack;
			healthBonus += item.hpBonus;
			energyBonus += item.energyBonus;
			defenseBonus += item.defenseBonus;
			critRateBonus += item.critBonus;
			dodgeBonus += item.dodgeBonus;
			lastMissReason = (new StringBuffer()).append(name)
					.append("属性成长").toString();
			boolean anyGain = false;
			if (item.minAttack > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|最小攻击+").append(item.minAttack).toString();
				anyGain = true;
			}
			if (item.maxAttack > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|最大攻击+").append(item.maxAttack).toString();
				anyGain = true;
			}
			if (item.hpBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|生命+").append(item.hpBonus).toString();
				anyGain = true;
			}
			if (item.energyBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|精气+").append(item.energyBonus).toString();
				anyGain = true;
			}
			if (item.defenseBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|防御+").append(item.defenseBonus).toString();
				anyGain = true;
			}
			if (item.critBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|暴击+").append(GameUtils.formatPercent(item.critBonus))
						.toString();
				anyGain = true;
			}
			if (item.dodgeBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|闪避+").append(GameUtils.formatPercent(item.dodgeBonus))
						.toString();
				anyGain = true;
			}
			// Zero or negative fields are still added above, but are left out of the text; with no
			// positive field the text is emptied.
			if (!anyGain)
			{
				lastMissReason = "";
			}
		} else
		{
			applied = false;
		}
		return applied;
	}
	
	/**
	 * Recomputes set bonuses from the worn pieces. Each set entry in the kind-6 table lists its
	 * piece ids in altAttrs, and two or more worn pieces select a bonus entry.
	 */
	private void updateSetBonuses()
	{
		short slots[] = equipSlots;
		 final int firstBonusSlot=6;
		short oldFirst = slots[firstBonusSlot];
		short oldSecond = equipSlots[firstBonusSlot+1];
		// Both bonus slots are emptied before the scan, so a set that no longer qualifies loses
		// its entry; the old ids are kept for the change check below.
		equipSlots[firstBonusSlot] = -1;
		equipSlots[firstBonusSlot+1] = -1;
		EquipItem[] sets = ItemTable.getEquipmentByKind(6);
		int k = firstBonusSlot;
		for (int setIndex = 0; setIndex < sets.length;)
		{
			EquipItem set = sets[setIndex];
			int worn = GameUtils.intersectShorts(equipSlots, set.altAttrs).length;
			// Capped at the set's piece count, so the offset below is never negative.
			worn = Math.min(set.altAttrs.length, worn);
			if (worn >= 2)
			{
				// The entries are ordered from full set downward. Example: a 4-piece set with 3
				// worn picks itemId + 1, and with all 4 worn it picks itemId.
				equipSlots[k] = (short) (set.itemId + (set.altAttrs.length - worn));
				k++;
			}
			// A set of n pieces takes n-1 consecutive table entries, one for each worn count from
			// n down to 2. Example: n=3 advances by 2.
			setIndex += (set.altAttrs.length - 2) + 1;
		}

		// The dialog appears only when a bonus changed and at least one remains, so losing every
		// bonus is silent.
		if (oldFirst != equipSlots[firstBonusSlot] || oldSecond != equipSlots[firstBonusSlot + 1])
		{
			if (equipSlots[firstBonusSlot] != -1 || equipSlots[firstBonusSlot + 1] != -1)
			{
				StringBuffer message = new StringBuffer();
				message.append(name).append(" 获得");
				if (equipSlots[firstBonusSlot] != -1)
				{
					EquipItem bonus = ItemTable.getItem(0, equipSlots[firstBonusSlot]);
					message.append('|').append(bonus.name);
				}
				if (equipSlots[firstBonusSlot + 1] != -1)
				{
					EquipItem bonus = ItemTable.getItem(0, equipSlots[firstBonusSlot + 1]);
					message.append('|').append(bonus.name);
				}
				BattleScreen.showDialog(GameLoop.graphics, message.toString(), -1,
						0);
			}
		}
	}
	
	//选择动作
	@Override
	public byte chooseAction(boolean autoDecide)
	{
		// Auto mode always returns action 1. Manual mode lets BattleScreen choose, starting from
		// the last action.
		BattleScreen.setPendingMessage(name);
		if(autoDecide)
		{
			actionState = 1;
		}
		else
		{
			if (actionState == 5)
			{
				actionState = 1;
			}
			actionState = BattleScreen.selectActionFor(this, actionState);
		}
		return actionState;
	}
	
	//从技能树中选择一个技能
	@Override
	public EquipItem chooseSkill(boolean useBuff)
	{
		// Only skills matching the 0xc00000 flag mask are offered. With useBuff set, one is picked
		// at random; otherwise the player picks.
		EquipItem[] skills = ItemTable.getItemsByIdsAndFlags(2, skillIds, 0xc00000);
		EquipItem skill;
		if (useBuff)
		{
			skill = skills[GameUtils.randomRange(0, skills.length - 1)];
		} else
		{
			BattleScreen.setPendingMessage(null);
			skill = BattleScreen.selectEquipForHero(skills, this);
		}
		return skill;
	}
	
	/**
	 * Runs only when this hero has dropped to 0 hp or below. It plays animation 6 and refreshes
	 * the turn order. If the enemy side has a boss and no player unit is ready, it slides in a
	 * taunt panel for target.
	 */
	@Override
	public void onAttackFinished(Battle ownTeam, Battle enemyTeam, Combatant target)
	{
		
	  if (hp <= 0)
	  {
	    setAnimState(6);
	    BattleManager.instance.refreshTurnOrder();
	    BattleScreen.resetScrollFlag = true;
	    Combatant units[] = BattleManager.instance.enemySide.units;
	    boolean hasBoss = false;
	    for (int i = 0; i < units.length; i++)
	      if (units[i].isBoss)
	      {
	        hasBoss = true;
	        break;
	      }

	    units = BattleManager.instance.playerSide.units;
	    boolean noneReady = true;
	    for (int j = 0; j < units.length; j++)
	      if (units[j].ready)
	      {
	        noneReady = false;
	        break;
	      }

	    if (hasBoss && noneReady)
	      BattleScreen.slideInPanel(GameLoop.graphics, target, "你就这么点本事么？");
	  }	
		
	}

	/**读取指定信息  然后赋值*/
	@Override
	public void readState(DataInputStream inputstream)
	{
		// Field order is the definition format, and each read must stay in this exact order and
		// width.
		try
		{
		name = inputstream.readUTF();
		shortName = inputstream.readUTF();
		id = inputstream.readShort();
		power = inputstream.readShort();
		initialPower = power;
		attackGrowth = inputstream.readShort();
		defenseGrowth = inputstream.readShort();
		vitalityGrowth = inputstream.readShort();
		spiritGrowth = inputstream.readShort();
		critGrowth = inputstream.readShort();
		speedGrowth = inputstream.readShort();
		dodgeGrowth = inputstream.readShort();
		rawAttack = (inputstream.readShort());
		rawCritBonus = (inputstream.readShort());
		baseMaxHp = (inputstream.readInt());
		baseMaxMp = (inputstream.readShort());
		rawDefense = inputstream.readShort();
		rawCritRate = inputstream.readShort();
		rawDodgeRate = inputstream.readShort();
		baseMaxRage = inputstream.readShort();
		rawSpeed = (inputstream.readShort());
		rawDamageReduction = (inputstream.readShort());
		defenseDivisor = (inputstream.readShort());
		rawStunResist = (inputstream.readShort());
		rawPoisonResist = (inputstream.readShort());
		rawBlindResist = (inputstream.readShort());
		rawStunChance = (inputstream.readShort());
		rawStunDuration = (inputstream.readShort());
		rawPoisonChance = (inputstream.readShort());
		rawPoisonDuration = (inputstream.readShort());
		rawSpeedRate = (inputstream.readShort());
		// Each count is a single signed byte, so at most 127 entries are read.
		int count = inputstream.readByte();
		skillIds = new short[count];
		for (int j = 0; j < skillIds.length; j++)
			skillIds[j] = inputstream.readShort();

		count = inputstream.readByte();
		equipSlots = new short[count];
		for (int k = 0; k < equipSlots.length; k++)
			equipSlots[k] = inputstream.readShort();

		path = inputstream.readUTF();
		faction = (short)inputstream.readByte();
	
		}
		catch(IOException ioexception)
		{
		}
		// A separate copy, so later learning and forgetting leave the definition list intact for
		// levelDown.
		baseSkills = new short[skillIds.length];
		System.arraycopy(skillIds, 0, baseSkills, 0, skillIds.length);
	}
	
	/** 使用物品：技能书则学习技能，成长道具则增加属性，其余交给父类处理*/
	@Override
	public boolean useItemEffect(Battle ownTeam, EquipItem itemInfo)
	{
		boolean canUse = true;
		// kind 1 teaches the skill in taughtSkill, and kind 0 with rewardFlag is a permanent boost.
		// Either way, stats are recomputed.
		if (itemInfo.kind == 1)
		{
			canUse = learnSkill(itemInfo.taughtSkill);
		} 
		else if (itemInfo.kind == 0 && itemInfo.rewardFlag)
		{
			canUse = applyStatBoost(itemInfo);
		} 
		else
		{
			canUse = super.useItemEffect(ownTeam, itemInfo);
		}
		// Stats are recomputed even when the item was refused.
		restoreStats();
		return canUse;
	}
	
	
	
	//装备item 第一个参数代表武器位置
	public int[] equipItem(int equipSlot, int itemSlot)
	{
		
		EquipItem newItem = GameLoop.playerState.getItemEntry(itemSlot);
		// Captured before any change, so the returned array is the net stat difference.
		int statsBefore[] = getStatVector();
		short oldId = equipSlots[equipSlot];
		if (oldId > -1)
		{
			// The previous item goes back to stock, and its linked skills are forgotten before the
			// new item's are learned. skillTable[id][slot] holds the per-slot ids passed to createItem.
			GameLoop.playerState.addStockItemWithAttrs(oldId, GameLoop.skillTable[id][equipSlot], 1);
			EquipItem oldItem = ItemTable.createItem(oldId, GameLoop.skillTable[id][equipSlot]);
			short oldSkills[] = oldItem.getLinkedSkillIds();
			for (int i = 0; i < oldSkills.length; i++)
				forgetSkill(oldSkills[i]);

		}
		
		// Without a new item, the slot and its per-slot ids are cleared.
		if (newItem == null)
		{
			equipSlots[equipSlot] = -1;
			GameLoop.skillTable[id][equipSlot] = new short[0];
			updateSetBonuses();
		} 
		
		else
		{
			// A refused item returns null. At that point the old item has already gone back to
			// stock and its skills have been forgotten.
			if (!canUseSkill(newItem))
				return null;
			equipSlots[equipSlot] = newItem.itemId;
			GameLoop.skillTable[id][equipSlot] = newItem.getSlotIds();
			short newSkills[] = newItem.getLinkedSkillIds();
			StringBuffer message = new StringBuffer();
			// Each learnSkill call leaves its result in lastMissReason. These are joined with '，'
			// and closed with '。' into one message.
			for (int i = 0; i < newSkills.length; i++)
			{
				learnSkill(newSkills[i]);
				message.append(lastMissReason);
				if (i == newSkills.length - 1)
					message.append('。');
				else
					message.append('，');
			}
			BattleScreen.showMessage(message.toString());
			GameLoop.playerState.removeStockEntry(itemSlot, 1);
			// Runs after the slot is written, because the set scan reads equipSlots.
			updateSetBonuses();
		}
		restoreStats();
		int statsDiff[] = getStatVector();
		for (int j = 0; j < statsBefore.length; j++)
		{
			statsDiff[j] -= statsBefore[j];
		}
		return statsDiff;
	}
	
	
	
	/**
	 * Replaces only the first match and does not call restoreStats, so passive-skill stats change
	 * on the next recompute.
	 */
	public void replaceSkill(int oldSkill, int newSkill)
	{
		for (int i = 0; i < skillIds.length; i++)
		{
			if (skillIds[i] != oldSkill)
				continue;
			skillIds[i] = (short) newSkill;
			break;
		}
	}
	

	/**
	 * Adds each equipped item's basePrice, the bonus slots included, to the base score.
	 */
	@Override
	public int calcPowerScore()
	{
		int ret = super.calcPowerScore();
		for (int i = 0; i < equipSlots.length; i++)
		{
			if (equipSlots[i] >= 0)
			{
				ret += ItemTable.getItem(0, equipSlots[i]).basePrice;
			}
		}
		return ret;
	}

	/**选择一个物品，isAuto 为 true 时随机选取*/
	@Override
	public EquipItem chooseItem(Battle ownTeam, boolean isAuto)
	{
		// Offers items of types 0 and 2. Auto mode picks at random when any exist; otherwise, or
		// when the list is empty, BattleScreen asks the player.
		EquipItem items[] = GameLoop.playerState.listItems(new byte[] {
				0, 2 }, false);
		return isAuto && items.length > 0
				? items[GameUtils.randomRange(0, items.length - 1)]
				: BattleScreen.chooseItem(items);
	}
	
	//entry是一个 battle里的  turntaker  武将面对的敌人
	@Override
	public void faceEnemy(Combatant entity)
	{
		// Plays animation 3 for its full length, moves beside the target, then plays animation 4.
		// Widths are taken as absolute values.
		if (entity == null)
			return;
		setAnimState(3);
		BattleScreen.runFrames(bodySprite.getLength());
		int targetX;
		if (!(entity instanceof Hero))
		{
			// Stands to the right of a non-hero target. Example: target width 40 and own width 30
			// give homeX + 40 + 30 - 15 = homeX + 55.
			targetX = entity.homeX + Math.abs(entity.bodySprite.getWidth())
					+ Math.abs(bodySprite.getWidth()) - Math.abs(bodySprite.getWidth()) / 2;
		} 
		else
		{
			// Stands to the left of a hero target and flips. Example: the same widths give homeX -
			// 40 - 30 + 10 = homeX - 60.
			targetX = entity.homeX - Math.abs(entity.bodySprite.getWidth()) - Math.abs(bodySprite.getWidth()) + Math.abs(bodySprite.getWidth()) / 3;
			bodySprite.flipped = true;
		}
		setPosition(targetX, entity.homeY + 1);
		setAnimState(4);
		BattleScreen.runFrames(bodySprite.getLength());
	}
	
	/**
	 * Returns null when the hero cannot use the item. Otherwise the current item is passed first,
	 * so positive texts mean the preview gains.
	 */
	public String[] previewItem(EquipItem item, int equipSlot)
	{
		if (!canUseSkill(item))
			return null;
		EquipItem current = getEquipped(equipSlot);
		return compareItems(current, item);
	}
	
	public void addExpQuiet(int exp)
	{
		// The level-up menu still shows; only the stat-gain screen is skipped.
		addExp(exp, false);
	}

	public void applyGrowth(int gain)
	{
		// Some growth fields feed a differently named stat: defenseGrowth raises rawCritBonus,
		// critGrowth raises rawDefense, and so on. applyRandomGrowth uses the same mapping, and
		// the two must stay in step. gain may be negative, as levelDown passes it. Example: gain 3
		// and vitalityGrowth 12 add 36 to baseMaxHp.
		baseMaxHp += vitalityGrowth *gain;
		baseMaxMp += spiritGrowth*gain;
		baseMaxRage += agilityGrowth*gain;
		rawAttack += attackGrowth*gain;
		rawCritBonus += defenseGrowth*gain;
		rawDefense += critGrowth*gain;
		rawDodgeRate += dodgeGrowth*gain;   
		rawCritRate += speedGrowth*gain;
	}

	/**更新actionStates  设置  bodySprite的动作状态*/
	@Override
	public void setAnimState(int actionState)
	{ 
		// Any state becomes 6 while the hero is not ready.
		if (!ready)
			actionState = 6;
		switch (actionState)
		{
		default:
			bodySprite.play(actionState, false, false, false);
			break;

		// The idle state loops, and below a third of maxHp animation 7 replaces it. Example: hp 99
		// of 300 plays 7.
		case 0: // '\0'
			bodySprite.play(actionState, false, false, true);
			if (hp < maxHp / 3)
				bodySprite.play(7, false, false, true);
			break;
		}
	}
	
	public boolean hasSkill(int skillId)
	{
		boolean found = false;
		for (int j = 0; j < skillIds.length; j++)
		{
			if (skillIds[j] == skillId)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	public EquipItem getEquipped(int equipSlot)
	{
		// Rebuilt from the id plus the per-slot ids in skillTable, or null for an empty slot.
		return equipSlots[equipSlot] >= 0 ? ItemTable.createItem(equipSlots[equipSlot], GameLoop.skillTable[id][equipSlot]) : null;
	}
	
	public short getEquipId(int equipSlot)
	{
		return equipSlots[equipSlot];
	}
	
	public EquipItem[] listEquipCandidates(int equipSlot)
	{
		// The slot's item type comes from BattleScreen.hintCodes. The list leaves out the item
		// already worn, matched by itemId, and items canUseSkill refuses.
		byte itemType = BattleScreen.hintCodes[equipSlot];
		EquipItem items[] = GameLoop.playerState.getUsableItems(new byte[] { itemType });
		Vector candidates = new Vector();
		Vector indexes = new Vector();
		EquipItem current = getEquipped(equipSlot);
		for (int i = 0; i < items.length; i++)
		{
			EquipItem item = items[i];
			if ((current == null || current.itemId != item.itemId) && canUseSkill(item)){
				candidates.addElement(item);
				// Inventory.lastItemIndexes is read in step with items and then replaced by the
				// filtered list, so result index i still maps to its stock position.
				indexes.addElement(Inventory.lastItemIndexes.elementAt(i));
			}
		}

		Inventory.lastItemIndexes = indexes;
		return GameUtils.toItemArray(candidates);
	}
	
	/**
	 * Unlike equipItem, this neither forgets the item's linked skills nor calls updateSetBonuses.
	 * It returns the stat difference.
	 */
	public int[] unequipSlot(int slot)
	{
		int statsBefore[] = getStatVector();
		short oldId = equipSlots[slot];
		equipSlots[slot] = -1;
		GameLoop.playerState.addStockItemWithAttrs(oldId, GameLoop.skillTable[id][slot], 1);
		GameLoop.skillTable[id][slot] = new short[0];
		
		restoreStats();
		int statsDiff[] = getStatVector();
		for (int i = 0; i < statsBefore.length; i++)
		{
			statsDiff[i] -= statsBefore[i];
		}

		return statsDiff;
	}
	
	
	/**
	 * Sums the experience costs of the next count levels from the current power, skipping levels
	 * past the table. Example: power 5 and count 2 give priceTable[5] + priceTable[6]. It always
	 * returns false.
	 */
	public boolean advanceLevels(int count)
	{
		int exp=0;
		for(int idx = 0; idx < count; idx++){
			int tmpPower = power + idx;
			if (tmpPower < GameLoop.priceTable.length) {
				exp += GameLoop.priceTable[tmpPower];
			}
		}
		
		addExpQuiet(exp);
		
		return false;
	}
	
	public boolean advanceToLevel(int targetLevel)
	{
		// Does nothing when targetLevel is not above the current power.
		int steps = targetLevel - power;
	    if (steps > 0) {
	      advanceLevels(steps);
	    }
		
	    return false;
	}
	
	public void levelUp(int n)
	{
		
		// Caps power at priceTable.length - 1. Example: length 60, power 57 and n 5 give amount 2.
		int amount = Math.min(n, GameLoop.priceTable.length - 1- this.power);
		this.power += amount;
		
		int entry = 0 ;
		while(entry < GameLoop.levelValues.length){
			// Attempts every skill id in levelValues; learnSkill returns false for ones already
			// known.
			learnSkill((short) GameLoop.levelValues[entry]);
			entry++;
		}
      
		applyGrowth(amount);
		resetStats();
		resetForBattle();
		GameLoop.statsDirty = true;
		
	}
	
	public void levelDown(int n){
		// n is a negative delta, and the floor keeps power at least 1. Example: power 5 and n -10
		// give -4, leaving power 1.
		int amount = Math.max(n, -power+1);
		this.power +=amount ;
		// Learned skills, those from equipment included, are dropped by the reset to the
		// definition list.
		this.skillIds = new short[this.baseSkills.length];
		System.arraycopy(baseSkills, 0, skillIds, 0, baseSkills.length);
		int slotIdx = 0;
		while(slotIdx < equipSlots.length - 2){
			
			/**如果装备存在  而且 需要的等级高于现在的等级 就卸下  最后两个槽位不处理*/
			if(equipSlots[slotIdx] >= 0){
				// Only ids below ItemTable.equipCount are checked against the new level; equipItem
				// with -1 takes the item off.
				if(equipSlots[slotIdx] < ItemTable.equipCount)
				{
					 EquipItem item = ItemTable.getItem(0, equipSlots[slotIdx]);
					 if(item.level > power){
						 equipItem(slotIdx, -1);
					 }
				}
			}
			slotIdx++;
		}
		// A negative amount reverses the growth applied for those levels.
		applyGrowth(amount);
		resetStats();
		resetForBattle();
		GameLoop.statsDirty = true;
	}

	public boolean learnSkill(short skillId)
	{
		EquipItem item = ItemTable.getItem(2, skillId);
		// A skill already known is refused, with a message naming it.
		if (GameUtils.containsShort(skillId, skillIds))
		{
			lastMissReason = (new StringBuffer()).append("已经领悟")
					.append(item.name).toString();
			return false;
		}
		/**已领悟同系列较低等级的技能时直接提升等级*/
		for (int i = 0; i < skillIds.length; i++)
		{
			short slot = skillIds[i];
			for (int k = 0; k < ItemTable.skillCount; k++)
			{
				short skills[] = ItemTable.getItem(2, k).skillChain;
				if (skills != null)
				{
					int curSlotIdx = GameUtils.indexOfShort(slot,
							skills);
					int nextSkillIdx = GameUtils.indexOfShort(skillId,
							skills);
					if (curSlotIdx >= 0 && nextSkillIdx > curSlotIdx)
					{
						lastMissReason = (new StringBuffer())
								.append(item.name).append("等级提升至")
								.append(nextSkillIdx + 1).append("重")
								.toString();
						skillIds[i] = skillId;
						restoreStats();
						return true;
					}
				}
			}
		}
        
		/**正常学习*/
		lastMissReason = (new StringBuffer()).append("习得")
				.append(item.name).toString();
		
		// Normal learning appends the new id at the end of the list.
		short destArray[] = new short[skillIds.length + 1];
		GameUtils.arraycopy(skillIds, 0, destArray, 0, skillIds.length);
		destArray[skillIds.length] = skillId;
		skillIds = destArray;
		restoreStats();
		return true;
	}

	public boolean forgetSkill(short skillId)
	{
		boolean removed = true;
		// A negative or unknown id returns false and changes nothing.
		if (skillId < 0 || !GameUtils.containsShort(skillId, skillIds))
			removed = false;
		else//暂时看移除节点 剩余技能均向前移动
		{
			// Entries after the match move down one place. Example: {3,7,9} with 7 forgotten gives
			// {3,9}.
			short remaining[] = new short[skillIds.length - 1];
			int shift = 0;
			for (int j = 0; j < skillIds.length; j++)
			{
				if (skillIds[j] == skillId)
					shift = 1;
				else if (shift != 0)
					remaining[j - 1] = skillIds[j];
				else
					remaining[j] = skillIds[j];
			}

			skillIds = remaining;
			restoreStats();
		}
		return removed;
	}

	/**获取等级名称*/
	public String getTitle()
	{
		int score = calcPowerScore();
		int j = 0;
		// Thresholds sit at the even indexes of levelThresholdA, and j stops at the first one
		// above score. Example: {100,_,300,_} with score 150 gives j=2.
		while (j < GameLoop.levelThresholdA.length)
		{
			if (score < GameLoop.levelThresholdA[j])
				break;
			j += 2;
		}
		j = Math.min(j, GameLoop.levelThresholdA.length);
		return GameLoop.factionNames[id][j];
	}
	
	public void addExp(int exp, boolean noAnim)
	{
		// Returns early for id 3, a hero that is not ready, or a hero already at the last table
		// level.
		if (id == 3 || !ready || power >= GameLoop.priceTable.length - 1)
			return;
		// Still the field, because the local of the same name is declared below; it holds progress
		// toward the next level.
		level += exp;
		StringBuffer buf = new StringBuffer();
		
		int statsBefore[] = getStatVector();
		// The local records the power before gaining, for the "from -> to" text.
		int level = power;
		
		while (this.level >= GameLoop.priceTable[this.power])
		{
			// At maxPower, tryUseItem(9) lets the loop continue. Otherwise progress is capped one
			// short of the threshold.
			if (this.power + 1 >= GameLoop.maxPower)
			{
				if (GameLoop.tryUseItem(9))
				{
					continue;
				}
				this.level = GameLoop.priceTable[this.power] - 1;
				break;
			}
			
			this.level -= GameLoop.priceTable[this.power];
			this.power = (short) (this.power + 1);
			// Reaching the last table index fixes progress at the last table entry and stops.
			if (this.power >= GameLoop.priceTable.length - 1)
			{
				this.level = GameLoop.priceTable[GameLoop.priceTable.length - 1];
				break;
			}
			
			// Each gained level adds one step of random growth and recomputes the stats.
			applyRandomGrowth();
			restoreStats();
			resetForBattle();
		}
		
		
		if(this.power > level)
		{
			 String title = (new StringBuffer()).append(name).append("升级了")
					.toString();
			 
			  String text = (new StringBuffer()).append("").append(level)
						.append("级->").append(this.power).append("级|")
						.append(buf.toString()).toString();
			  
			  BattleScreen.showOptionMenu(GameLoop.graphics, title, text);
			  if(BattleManager.inBattle)
				  BattleScreen.runFrames(1);
			  else{
				  BattleUi.drawHud(GameLoop.graphics);
				  BattleScreen.flushScreen();
			  }
			  
			
			// noAnim returns after the level-up menu, before the per-stat gain screen.
			if(noAnim)
				return;
			int[] gains = getStatVector();
			String texts[] = new String[gains.length];
			for (int j = 0; j < gains.length; j++)
			{
				gains[j] -= statsBefore[j];
				// Same formatting as compareItems: rates at indexes 5 and 7, with a sign only on
				// positive gains.
				if (j != 5 && j != 7)
					texts[j] = (new StringBuffer()).append(gains[j] > 0 ? "+" : "").append(gains[j]).toString();
				else
					texts[j] = (new StringBuffer()).append(gains[j] > 0 ? "+" : "").append(GameUtils.formatPercent(gains[j])).toString();
			}
			BattleScreen.showAttrDetail(GameLoop.graphics, this, texts, false);
		}
		
	}

	
	public void save(DataOutputStream outputstream) throws IOException
	{
		try
		{
			// The layout must match loadState read for read: power is written as one byte, and
			// baseMaxHp, hp, mp and rage as shorts.
			outputstream.writeByte(equipSlots.length);
			for (int i = 0; i < equipSlots.length; i++)
				outputstream.writeShort(equipSlots[i]);

			outputstream.writeByte(skillIds.length);
			GameUtils.writeShorts(outputstream, skillIds);

			outputstream.writeByte(power);
			outputstream.writeInt(level);
			outputstream.writeShort(attackMinBonus);
			outputstream.writeShort(attackMaxBonus);
			outputstream.writeShort(defenseBonus);
			outputstream.writeShort(critRateBonus);
			outputstream.writeShort(dodgeBonus);
			outputstream.writeShort(healthBonus);
			outputstream.writeShort(energyBonus);
			outputstream.writeShort(rageBonus);
			outputstream.writeShort(baseMaxHp);
			outputstream.writeShort(hp);
			outputstream.writeShort(mp);
			outputstream.writeShort(rage);
			outputstream.writeBoolean(inRoster);
			return;
		}
		catch(IOException ioexception)
		{
			throw ioexception;
		}
	}
	
	public void addItemStats(EquipItem item)
	{
		// maxHpPercent and maxMpPercent are percentages of the base maxima, and attackPercent scales both rawAttack and
		// rawCritBonus. Example: maxHpPercent 10 with baseMaxHp 400 adds 40 on top of hpBonus.
		maxHp += item.hpBonus + item.maxHpPercent * baseMaxHp / 100;
		maxMp += item.energyBonus + item.maxMpPercent * baseMaxMp / 100;
		baseAttack += item.minAttack + item.attackPercent * rawAttack / 100;
		baseCritBonus += item.maxAttack + item.attackPercent * rawCritBonus / 100;
		baseDefense += item.defenseBonus;
		baseDodgeRate += item.dodgeBonus;
		baseCritRate += item.critBonus;
		baseSpeed += item.skillPower;
		// Resistances are added only when attrs has at least three entries.
		if (item.attrs != null && item.attrs.length >= 3)
		{
			baseStunResist += item.attrs[0];
			basePoisonResist += item.attrs[1];
			baseBlindResist += item.attrs[2];
		}
		// Only equipment of kind 0 adds status effects. Chances add up across items, but each
		// duration is replaced by the last item's value.
		if (item.category == 0 && item.kind == 0)
		{
			if (item.statusEffect == 1)
			{
				baseStunChance += item.statusChance;
				baseStunDuration = item.statusDuration;
			} else if (item.statusEffect == 2)
			{
				basePoisonChance += item.statusChance;
				basePoisonDuration = item.statusDuration;
			} else if (item.statusEffect == 3)
			{
				baseBlindChance += item.statusChance;
				baseBlindDuration = item.statusDuration;
			}
		}
	}
	
	//生命或精气未满时才可使用
	public boolean canRestore(EquipItem item)
	{
		
		lastMissReason = "";
		boolean result = false;

		// A percent heal needs hp above 0, so only the flat healHp can apply to a downed hero. The
		// mp branch below follows the same rule.
		if (hp < maxHp && (item.healHp > 0 || (hp > 0 && hp < maxHp && item.healHpPercent > 0))){
			result = true;
		}
		else{
			lastMissReason = "无需使用该技能";
		}
		
		
		if (mp < maxMp && (item.healMp > 0 || (mp > 0 && mp < maxMp && item.healMpPercent > 0))){
			result = true;
		}
		else{
			lastMissReason = "无需使用该技能";
		}
		
		return result;
	}
	
	public boolean useSkill(EquipItem item)
	{
		boolean result = true;
		if (canRestore(item))
		{
			// The amount is a percent of maxHp plus a flat value. Example: healHpPercent 20, maxHp 500 and
			// healHp 30 restore 130. A heal that leaves hp above 0 revives the hero.
			addHp(item.healHpPercent * maxHp / 100 + item.healHp);
			if (hp > 0)
			{
				ready = true;
			}
			// The mp amount uses the same percent-plus-flat rule as hp.
			addMp(item.healMpPercent * maxMp / 100 + item.healMp);
			restoreStats();
		}else{
			result = false;
		}
		return result;
		
	}
	
	public void applySkillEffect(EquipItem item)
	{
		// Percentages apply to the current values, not the maxima. Example: casterHpPercent -10
		// with hp 200 and casterHp 0 adds -20.
		if (item.casterHpPercent != 0 || item.casterHp != 0)
		{
			addHp(item.casterHpPercent * hp / 100 + item.casterHp);
		}
		addMp(item.casterMpPercent * mp / 100 + item.casterMp);
		addRage(item.casterRagePercent * rage / 100 + item.casterRage);
	}

	public void loadState(DataInputStream inputstream) throws IOException
	{
		try
		{
		// Reads the layout save writes, in the same order and widths.
		equipSlots = new short[inputstream.readByte()];
		for (int i = 0; i < equipSlots.length; i++)
			equipSlots[i] = inputstream.readShort();

		skillIds = new short[inputstream.readByte()];
		for (int j = 0; j < skillIds.length; j++)
			skillIds[j] = inputstream.readShort();

		power = (short)inputstream.readByte();
		// Replays growth for the levels above the definition level. Example: initialPower 1 and
		// saved power 10 apply nine steps.
		applyGrowth(power-initialPower);
		level = inputstream.readInt();
		attackMinBonus = inputstream.readShort();
		attackMaxBonus = inputstream.readShort();
		defenseBonus = inputstream.readShort();
		critRateBonus = inputstream.readShort();
		dodgeBonus = inputstream.readShort();
		healthBonus = inputstream.readShort();
		energyBonus = inputstream.readShort();
		rageBonus = inputstream.readShort();
		baseMaxHp = inputstream.readShort();
		// Stats are rebuilt before hp, mp and rage are read, so the saved current values set
		// afterwards are not overwritten.
		restoreStats();
		resetForBattle();
		hp = inputstream.readShort();
		mp = inputstream.readShort();
		rage = inputstream.readShort();
		// A saved hp of 0 loads the hero as not ready.
		if (hp == 0)
			ready = false;
		inRoster = inputstream.readBoolean();
		}
		catch(IOException ioexception)
		{
			throw ioexception;
		}
	}

	@Override
	public boolean canUseSkill(EquipItem item)
	{
		boolean allowed = false;
		if (item == null)
		{
			// A null item clears the reason and is refused.
			lastMissReason = null;
			return allowed;
		}
		byte category = item.category;
		if (!super.canUseSkill(item))
		{
			return allowed;
		}
		if (category == 0)  //装备
		{
			// An attrGroup of n above 0 makes the item exclusive to the mate with id n-1.
			if (item.attrGroup != 0 && item.attrGroup - 1 != id)  //该装备只允许指定角色使用
			{
				lastMissReason = (new StringBuffer()).append(GameLoop.mates[item.attrGroup - 1].name).append("专属装备").toString();
				return allowed;
			}
		}
		else if (category == 1)  //技能书
		{
			if (item.kind == 1)  //如果等级不够 或者已经学习了 技能也不行
			{
				// For a skill book, the level rule comes from the taught skill's level, not from
				// the book's level.
				if (ItemTable.getItem(2, item.taughtSkill).level > power)
				{
					lastMissReason = "使用级别不够";
					return allowed;
				}
				if (GameUtils.containsShort(item.taughtSkill, skillIds))
				{
					lastMissReason = "已领悟此技能";
					return allowed;
				}
			} 
			else if (item.kind == 5 && power < item.level)
			{
				lastMissReason = (new StringBuffer()).append("到达")
						.append(item.level).append("级才可开启").toString();
				return allowed;
			}
		}
		// An item with revives set skips the death check.
		if (!ready && !item.revives)
		{
			lastMissReason = "已经死亡";
		} 
		else if (power < item.level)
		{
			lastMissReason = "使用级别不够";
		} 
		else
		{
			allowed = true;
		}
		return allowed;
	}
	
	public boolean canUseTeamSkill(EquipItem skill)
	{
		// With a payload, every listed mate must be on the player side, able to use the skill, and
		// neither stunned nor confused. Each failure message starts with that mate's name.
		if (skill.hasPayload)
		{
			for (int i = 0; i < skill.payload.length; i++)
			{
				if (!BattleManager.instance.playerSide.hasUnitId(skill.payload[i]))
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[skill.payload[i]].name).append("不在队伍中").toString();
					return false;
				}
				if (!GameLoop.mates[skill.payload[i]].canUseSkill(skill))
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[skill.payload[i]].name).append(GameLoop.mates[skill.payload[i]].lastMissReason).toString();
					return false;
				}
				if (GameLoop.mates[skill.payload[i]].stunRounds > 0)
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[skill.payload[i]].name).append("被定身").toString();
					return false;
				}
				if (GameLoop.mates[skill.payload[i]].blindTurns > 0)
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[skill.payload[i]].name).append("混乱中").toString();
					return false;
				}
			}

			return true;
		} else
		{
			// Without a payload, this hero's own checks decide.
			return canUseSkill(skill);
		}
	}
	
	public void saveState()
	{
		// savedHp holds hp, savedMp holds mp and savedRage holds rage.
		savedAlive = ready;
		savedHp = hp;
		savedMp = mp;
		savedRage = rage;
	}
	
	public void restoreState()
	{
		// Puts back the ready flag and current pools only; maxima stay as they are.
		ready = savedAlive;
		hp = savedHp;
		mp = savedMp;
		rage = savedRage;
	}
	
	public void applyRandomGrowth()
	{
		// One level's worth of growth, with the same field mapping as applyGrowth; only max hp
		// gets a random -1 to +1.
		baseMaxHp += vitalityGrowth + GameUtils.randomRange(-1,1);
		baseMaxMp += spiritGrowth;
		baseMaxRage += agilityGrowth;
		rawAttack += attackGrowth ;
		rawCritBonus += defenseGrowth ;
		rawDefense += critGrowth;
		rawDodgeRate += dodgeGrowth;   
		rawCritRate += speedGrowth;
	}
	
	@Override
	public void resetStats()
	{
		super.resetStats();
		// Permanent bonuses go on after super.resetStats.
		maxHp += healthBonus;
		maxMp += energyBonus;
		maxRage+= rageBonus;
		baseAttack += attackMinBonus;
		baseCritBonus += attackMaxBonus;
		baseDefense += defenseBonus;
		baseDodgeRate += dodgeBonus;
		baseCritRate += critRateBonus;
		int i = 0;
		// Every filled slot is added, the set-bonus slots included, then each kind-2 skill through
		// addItemStats.
		do
		{
			if (i >= equipSlots.length)
				break;
			if (equipSlots[i] > -1)
			{
				EquipItem item = ItemTable.createItem(equipSlots[i], GameLoop.skillTable[id][i]);
				addItemStats(item);
			}
			i++;
		} while (true);

		for (int j = 0; j < skillIds.length; j++)
			if (skillIds[j] > -1)
			{
				EquipItem skill = ItemTable.getItem(2, skillIds[j]);
				if (skill.kind == 2)
					addItemStats(skill);
			}

	}

	@Override
	public void restoreStats()
	{
		// clampStats follows so current values fit the rebuilt maxima.
		resetStats();
		clampStats();
	}

	@Override
	public void resetForBattle()
	{
		super.resetForBattle();
		pendingExp = 0;
	}
	
	@Override
	public void resetForRound()
	{
		super.resetForRound();
		pendingExp = 0;
	}

	/**获取技能 主动被动都有*/
	public EquipItem[] getSkills()
	{
		// Entries of -1 are left as null elements.
		EquipItem skills[] = new EquipItem[skillIds.length];
		for (int i = 0; i < skillIds.length; i++)
			if (skillIds[i] != -1)
				skills[i] = ItemTable.getItem(2, skillIds[i]);

		return skills;
	}
	
	public int[] getStatVector()
	{
		// The order matches compareItems, and the ninth entry is always 0.
		int stats[] = {
				baseAttack,
				baseCritBonus,
				maxHp,
				maxMp,
				baseDefense,
				baseCritRate,
				baseSpeed,
				baseDodgeRate, 0
		};
		return stats;
	}
	
	public EquipItem[] getEquipments()
	{
		// Empty slots give null elements.
		EquipItem items[] = new EquipItem[equipSlots.length];
		for (int i = 0; i < equipSlots.length; i++)
		{
			items[i] = getEquipped(i);
		}

		return items;
	}
	
	/**获取武将等级信息*/
	public int[] getLevelStats()
	{
		int score = calcPowerScore();
		int j;
		// Same threshold walk as getTitle, but the index selects from colorPairs.
		for (j = 0; j < GameLoop.levelThresholdA.length;j+=2)
		{
			if (score < GameLoop.levelThresholdA[j])
				break;
		}
		j = Math.min(j, GameLoop.levelThresholdA.length);
		return GameLoop.colorPairs[j];
	}

}
