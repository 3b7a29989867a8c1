package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero
   
   extends Combatant
{

	public short levelCap;
	boolean paused;

	

	private short baseGrowth;
	private short vitalityGrowth;
	private short spiritGrowth;
	private short agilityGrowth;
	private short attackGrowth;
	private short defenseGrowth;
	private short critGrowth;
	private short dodgeGrowth;
	private short speedGrowth;
	private short initialPower; // MateData 中的初始等级
	public short healthBonus = 0;
	public short energyBonus = 0;
	public short speedBonus = 0;
	public short attackMinBonus = 0;
	public short attackMaxBonus = 0;
	public short defenseBonus = 0;
	public short dodgeBonus = 0;
	public short critBonus2 = 0;
	public int usedThisTurn = 0;
	public short[] equipSlots = null; // equipped item ids per slot
	public boolean enabled = true;
	public boolean savedAlive = false;
	public int savedLevelState = 0;
	public int savedVitality = 0;
	public int savedEnergy = 0;
	private short[] baseSkills = null;  //技能
	/**决定动作状态  恢复后的action下标*/
    private byte actionState = 1;



    /**第一个数组为 第一个武器， 第二个位第二个武器做对比值 攻击力、怒气等*/
	public static String[] compareItems(EquipItem firstWeapon, EquipItem secondWeapon)
	{
		// A missing item counts as all zeros, so the comparison shows the other item's full
		// values.
		if(firstWeapon == null){
			firstWeapon = new EquipItem();
		}
		
		if(secondWeapon == null ){
			secondWeapon = new EquipItem();
		}
		
		// The order matches getStatVector, since addItemStats adds minAttack to baseAttack and
		// maxAttack to baseCritBonus. Indices 5 and 7 are rates and are printed as percentages.
		int a[] = new int[] { firstWeapon.minAttack, firstWeapon.maxAttack, firstWeapon.hpBonus,
				firstWeapon.energyBonus, firstWeapon.defenseBonus, firstWeapon.critBonus, firstWeapon.skillPower,
				firstWeapon.dodgeBonus,	firstWeapon.attrs==null|| firstWeapon.attrs.length==0 ? 0 : firstWeapon.attrs[0] };
		
		int b[] = new int[] { secondWeapon.minAttack, secondWeapon.maxAttack,	secondWeapon.hpBonus,
				secondWeapon.energyBonus, secondWeapon.defenseBonus, secondWeapon.critBonus, secondWeapon.skillPower,
				secondWeapon.dodgeBonus, secondWeapon.attrs==null||secondWeapon.attrs.length==0 ? 0 : secondWeapon.attrs[0] };
		
		int obs[] = new int[b.length];
		for (int i = 0; i < obs.length; i++)
		{
			// Each entry is second minus first, and positive values get a "+". Example: minAttack
			// 10 against 14 gives "+4".
			obs[i] = b[i] - a[i];
		}
		
		//对比值
		String astring[] = new String[obs.length];
		for (int i = 0; i < astring.length; i++)
		{
			if (i != 5 && i != 7)
				astring[i] = (new StringBuffer()).append(obs[i] <= 0 ? "" : "+")
						.append(obs[i]).toString();
			else
				astring[i] = (new StringBuffer()).append(obs[i] <= 0 ? "" : "+")
						.append(GameUtils.formatPercent(obs[i])).toString();
		}
		return astring;
	}

	private boolean canLearn(int itemId){
		boolean flag = false;

		if (itemId >= 0 && itemId < ItemTable.skillCount)
		{
			EquipItem equipitem = ItemTable.getItem(2, itemId);
			short aword0[] = equipitem.skillChain;
			if (aword0 != null)
			{
				// Learning is refused when the hero already knows a skill from the same chain with
				// a higher id.
				short aword1[] = GameUtils.intersectShorts(aword0, skillIds);
				for (int i1 = 0; i1 < aword1.length; i1++)
				{
					if(aword1[i1] > itemId)
					{
						return flag;
					}
				}
			}
			flag = true;
		}
		return flag;
	}
	

	private boolean applyStatBoost(EquipItem item)
	{
		boolean flag = true;
		// The bonuses are permanent and saved with the hero. lastMissReason lists only positive
		// gains and is cleared when there are none.
		if (item.category == 1 && item.kind == 0 && item.rewardFlag)
		{
			attackMinBonus += item.minAttack;
			attackMaxBonus += item.maxAttack;
			healthBonus += item.hpBonus;
			energyBonus += item.energyBonus;
			defenseBonus += item.defenseBonus;
			critBonus2 += item.critBonus;
			dodgeBonus += item.dodgeBonus;
			lastMissReason = (new StringBuffer()).append(name)
					.append("属性成长").toString();
			boolean flag1 = false;
			if (item.minAttack > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|最小攻击+").append(item.minAttack).toString();
				flag1 = true;
			}
			if (item.maxAttack > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|最大攻击+").append(item.maxAttack).toString();
				flag1 = true;
			}
			if (item.hpBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|生命+").append(item.hpBonus).toString();
				flag1 = true;
			}
			if (item.energyBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|精气+").append(item.energyBonus).toString();
				flag1 = true;
			}
			if (item.defenseBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|防御+").append(item.defenseBonus).toString();
				flag1 = true;
			}
			if (item.critBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|暴击+").append(GameUtils.formatPercent(item.critBonus))
						.toString();
				flag1 = true;
			}
			if (item.dodgeBonus > 0)
			{
				lastMissReason = (new StringBuffer()).append(lastMissReason)
						.append("|闪避+").append(GameUtils.formatPercent(item.dodgeBonus))
						.toString();
				flag1 = true;
			}
			if (!flag1)
			{
				lastMissReason = "";
			}
		} else
		{
			flag = false;
		}
		return flag;
	}
	
	private void notifyNewSkills()
	{
		short aword0[] = equipSlots;
		 final int i=6;
		// Slots 6 and 7 hold set bonuses derived from the other slots. The old values are kept to
		// detect a change. Both are cleared before matching so that earlier bonus ids are not
		// counted as worn pieces.
		short word0 = aword0[i];
		short word1 = equipSlots[i+1];
		equipSlots[i] = -1;
		equipSlots[i+1] = -1;
		EquipItem[] es = ItemTable.getEquipmentByKind(6);
		int k = i;
		for (int l = 0; l < es.length;)
		{
			EquipItem equipitem = es[l];
			int i1 = GameUtils.intersectShorts(equipSlots, equipitem.altAttrs).length;
			i1 = Math.min(equipitem.altAttrs.length, i1);
			// A set counts from two worn pieces. The loop steps altAttrs.length - 1 entries per
			// set, and itemId is offset by the number of pieces missing. Example: a 4-piece set
			// with 3 worn gives itemId + 1.
			if (i1 >= 2)
			{
				equipSlots[k] = (short) (equipitem.itemId + (equipitem.altAttrs.length - i1));
				k++;
			}
			l += (equipitem.altAttrs.length - 2) + 1;
		}

		// A message is shown only when the bonuses changed and at least one of them is set.
		if (word0 != equipSlots[i] || word1 != equipSlots[i + 1])
		{
			if (equipSlots[i] != -1 || equipSlots[i + 1] != -1)
			{
				StringBuffer stringbuffer = new StringBuffer();
				stringbuffer.append(name).append(" 获得");
				if (equipSlots[i] != -1)
				{
					EquipItem equipitem = ItemTable.getItem(0, equipSlots[i]);
					stringbuffer.append('|').append(equipitem.name);
				}
				if (equipSlots[i + 1] != -1)
				{
					EquipItem equipitem = ItemTable.getItem(0, equipSlots[i + 1]);
					stringbuffer.append('|').append(equipitem.name);
				}
				BattleScreen.showDialog(GameLoop.graphics, stringbuffer.toString(), -1,
						0);
			}
		}
	}
	
	//选择动作
	@Override
	public byte chooseAction(boolean autoDecide)
	{
		BattleScreen.setPendingMessage(name);
		if(autoDecide)
		{
			actionState = 1;
		}
		else
		{
			// State 5 is never used as the menu start and falls back to 1.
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
		EquipItem[] aequipitem = ItemTable.getItemsByIdsAndFlags(2, skillIds, 0xc00000);
		EquipItem equipitem;
		if (useBuff)
		{
			equipitem = aequipitem[GameUtils.randomRange(0, aequipitem.length - 1)];
		} else
		{
			BattleScreen.setPendingMessage(null);
			equipitem = BattleScreen.selectEquipForHero(aequipitem, this);
		}
		return equipitem;
	}
	
	@Override
	public void onAttackFinished(Battle battle, Battle battle1, Combatant target)
	{
		
	  // The taunt appears only when the enemy side has a boss and no player unit is ready.
	  if (hp <= 0)
	  {
	    setAnimState(6);
	    BattleManager.instance.refreshTurnOrder();
	    BattleScreen.resetScrollFlag = true;
	    Combatant acombatant[] = BattleManager.instance.enemySide.units;
	    boolean flag = false;
	    for (int i = 0; i < acombatant.length; i++)
	      if (acombatant[i].isBoss)
	      {
	        flag = true;
	        break;
	      }

	    acombatant = BattleManager.instance.playerSide.units;
	    boolean flag1 = true;
	    for (int j = 0; j < acombatant.length; j++)
	      if (acombatant[j].ready)
	      {
	        flag1 = false;
	        break;
	      }

	    if (flag && flag1)
	      BattleScreen.slideInPanel(GameLoop.graphics, target, "你就这么点本事么？");
	  }	
		
	}

	/**读取指定信息  然后赋值*/
	@Override
	public void readState(DataInputStream inputstream)
	{
		try
		{
		// The read order is the data layout.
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
		int i = inputstream.readByte();
		skillIds = new short[i];
		for (int j = 0; j < skillIds.length; j++)
			skillIds[j] = inputstream.readShort();

		i = inputstream.readByte();
		equipSlots = new short[i];
		for (int k = 0; k < equipSlots.length; k++)
			equipSlots[k] = inputstream.readShort();

		path = inputstream.readUTF();
		faction = (short)inputstream.readByte();
	
		}
		catch(IOException ioexception)
		{
		}
		// levelDown restores skillIds from this copy.
		baseSkills = new short[skillIds.length];
		System.arraycopy(skillIds, 0, baseSkills, 0, skillIds.length);
	}
	
	/** 使用物品：技能书则学习技能，成长道具则增加属性，其余交给父类处理*/
	@Override
	public boolean useItemEffect(Battle inventory, EquipItem itemInfo)
	{
		boolean canUse = true;
		// kind 1 teaches the skill in reserved1, and kind 0 with rewardFlag is a permanent boost.
		// Either way, stats are recomputed.
		if (itemInfo.kind == 1)
		{
			canUse = learnSkill(itemInfo.reserved1);
		} 
		else if (itemInfo.kind == 0 && itemInfo.rewardFlag)
		{
			canUse = applyStatBoost(itemInfo);
		} 
		else
		{
			canUse = super.useItemEffect(inventory, itemInfo);
		}
		restoreStats();
		return canUse;
	}
	
	
	
	//装备item 第一个参数代表武器位置
	public int[] equipItem(int equipSlot, int itemSlot)
	{
		
		EquipItem equipitem = GameLoop.playerState.getItemEntry(itemSlot);
		int a[] = getStatVector();
		short word0 = equipSlots[equipSlot];
		if (word0 > -1)
		{
			// The previous item goes back to stock, and its linked skills are forgotten before the
			// new item's are learned. skillTable[id][slot] holds the per-slot ids passed to createItem.
			GameLoop.playerState.addStockItemWithAttrs(word0, GameLoop.skillTable[id][equipSlot], 1);
			EquipItem equipitem1 = ItemTable.createItem(word0, GameLoop.skillTable[id][equipSlot]);
			short aword0[] = equipitem1.getLinkedSkillIds();
			for (int i = 0; i < aword0.length; i++)
				forgetSkill(aword0[i]);

		}
		
		if (equipitem == null)
		{
			equipSlots[equipSlot] = -1;
			GameLoop.skillTable[id][equipSlot] = new short[0];
			notifyNewSkills();
		} 
		
		else
		{
			if (!canUseSkill(equipitem))
				return null;
			equipSlots[equipSlot] = equipitem.itemId;
			GameLoop.skillTable[id][equipSlot] = equipitem.getSlotIds();
			short aword1[] = equipitem.getLinkedSkillIds();
			StringBuffer stringbuffer = new StringBuffer();
			for (int i = 0; i < aword1.length; i++)
			{
				learnSkill(aword1[i]);
				// Each learnSkill call leaves its result in lastMissReason, and the results are
				// joined into one message.
				stringbuffer.append(lastMissReason);
				if (i == aword1.length - 1)
					stringbuffer.append('。');
				else
					stringbuffer.append('，');
			}
			BattleScreen.showMessage(stringbuffer.toString());
			GameLoop.playerState.removeStockEntry(itemSlot, 1);
			notifyNewSkills();
		}
		restoreStats();
		// The result is the change in each stat vector entry, after minus before.
		int ai1[] = getStatVector();
		for (int j = 0; j < a.length; j++)
		{
			ai1[j] -= a[j];
		}
		return ai1;
	}
	
	
	
	public void replaceSkill(int oldSkill, int newSkill)
	{
		for (int i = 0; i < skillIds.length; i++)
		{
			// Only the first match is replaced.
			if (skillIds[i] != oldSkill)
				continue;
			skillIds[i] = (short) newSkill;
			break;
		}
	}
	

	@Override
	public int calcPowerScore()
	{
		int ret = super.calcPowerScore();
		for (int i = 0; i < equipSlots.length; i++)
		{
			if (equipSlots[i] >= 0)
			{
				// Each equipped item adds its basePrice.
				ret += ItemTable.getItem(0, equipSlots[i]).basePrice;
			}
		}
		return ret;
	}

	/**选择一个物品，flag 为 true 时随机选取*/
	@Override
	public EquipItem chooseItem(Battle battle, boolean flag)
	{
		EquipItem aequipitem[] = GameLoop.playerState.listItems(new byte[] {
				0, 2 }, false);
		return flag && aequipitem.length > 0
				? aequipitem[GameUtils.randomRange(0, aequipitem.length - 1)]
				: BattleScreen.chooseItem(aequipitem);
	}
	
	//entry是一个 battle里的  turntaker  武将面对的敌人
	@Override
	public void faceEnemy(Combatant entity)
	{
		if (entity == null)
			return;
		setAnimState(3);
		BattleScreen.runFrames(bodySprite.getLength());
		int i;
		// Non-hero targets are approached from one side. Hero targets are approached from the
		// other, with the sprite flipped.
		if (!(entity instanceof Hero))
		{
			i = entity.homeX + Math.abs(entity.bodySprite.getWidth())
					+ Math.abs(bodySprite.getWidth()) - Math.abs(bodySprite.getWidth()) / 2;
		} 
		else
		{
			i = entity.homeX - Math.abs(entity.bodySprite.getWidth()) - Math.abs(bodySprite.getWidth()) + Math.abs(bodySprite.getWidth()) / 3;
			bodySprite.flipped = true;
		}
		setPosition(i, entity.homeY + 1);
		setAnimState(4);
		BattleScreen.runFrames(bodySprite.getLength());
	}
	
	public String[] previewItem(EquipItem equipitem, int i)
	{
		if (!canUseSkill(equipitem))
			return null;
		EquipItem equipitem1 = getEquipped(i);
		return compareItems(equipitem1, equipitem);
	}
	
	public void addExpQuiet(int i)
	{
		addExp(i, false);
	}

	public void applyGrowth(int gain)
	{
		// Each growth field feeds a differently named stat: attackGrowth raises rawAttack,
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
		// A hero that is not ready always shows state 6.
		if (!ready)
			actionState = 6;
		switch (actionState)
		{
		default:
			bodySprite.play(actionState, false, false, false);
			break;

		case 0: // '\0'
			bodySprite.play(actionState, false, false, true);
			// Example: with maxHp 300 the low-health pose shows below 100 hp.
			if (hp < maxHp / 3)
				bodySprite.play(7, false, false, true);
			break;
		}
	}
	
	public boolean hasSkill(int i)
	{
		boolean flag = false;
		for (int j = 0; j < skillIds.length; j++)
		{
			if (skillIds[j] == i)
			{
				flag = true;
				break;
			}
		}

		return flag;
	}

	public EquipItem getEquipped(int equipSlot)
	{
		return equipSlots[equipSlot] >= 0 ? ItemTable.createItem(equipSlots[equipSlot], GameLoop.skillTable[id][equipSlot]) : null;
	}
	
	public short getEquipId(int equipSlot)
	{
		return equipSlots[equipSlot];
	}
	
	public EquipItem[] listEquipCandidates(int equipSlot)
	{
		byte itemType = BattleScreen.hintCodes[equipSlot];
		EquipItem aequipitem[] = GameLoop.playerState.getUsableItems(new byte[] { itemType });
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		EquipItem equipitem = getEquipped(equipSlot);
		for (int i = 0; i < aequipitem.length; i++)
		{
			EquipItem equipitem1 = aequipitem[i];
			// The item already in this slot is left out.
			if ((equipitem == null || equipitem.itemId != equipitem1.itemId) && canUseSkill(equipitem1)){
				vector.addElement(equipitem1);
				vector1.addElement(Inventory.lastItemIndexes.elementAt(i));
			}
		}

		// lastItemIndexes is replaced so it stays index-aligned with the returned array. Each kept
		// item adds its index in the same step.
		Inventory.lastItemIndexes = vector1;
		return GameUtils.toItemArray(vector);
	}
	
	public int[] unequipSlot(int slot)
	{
		int a[] = getStatVector();
		short word0 = equipSlots[slot];
		equipSlots[slot] = -1;
		GameLoop.playerState.addStockItemWithAttrs(word0, GameLoop.skillTable[id][slot], 1);
		GameLoop.skillTable[id][slot] = new short[0];
		
		restoreStats();
		int ai1[] = getStatVector();
		for (int i = 0; i < a.length; i++)
		{
			ai1[i] -= a[i];
		}

		return ai1;
	}
	
	
	public boolean advanceLevels(int count)
	{
		int exp=0;
		for(int idx = 0; idx < count; idx++){
			// This sums the thresholds from the current power for count levels, skipping anything
			// past the end of the table. Example: power 3 and count 2 add priceTable[3] and
			// priceTable[4].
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
		int steps = targetLevel - power;
	    if (steps > 0) {
	      advanceLevels(steps);
	    }
		
	    return false;
	}
	
	public void levelUp(int n)
	{
		
		// The gain is capped so power never passes priceTable.length - 1. Example: table length
		// 60, power 58 and n 5 give amount 1.
		int amount = Math.min(n, GameLoop.priceTable.length - 1- this.power);
		this.power += amount;
		
		int leaveSkill = 0 ;
		// Every entry of levelSkills is offered on each call. Skills already known are refused by
		// learnSkill and only change lastMissReason.
		while(leaveSkill < GameLoop.levelValues.length){
			learnSkill((short) GameLoop.levelValues[leaveSkill]);
			leaveSkill++;
		}
      
		applyGrowth(amount);
		resetStats();
		resetForBattle();
		GameLoop.statsDirty = true;
		
	}
	
	public void levelDown(int n){
		// n is expected to be zero or negative. The bound keeps power at 1 or above. Example:
		// power 5 and n -10 give amount -4 and power 1.
		int amount = Math.max(n, -power+1);
		this.power +=amount ;
		// Learned skills fall back to the list captured in readState.
		this.skillIds = new short[this.baseSkills.length];
		System.arraycopy(baseSkills, 0, skillIds, 0, baseSkills.length);
		int slotIdx = 0;
		while(slotIdx < equipSlots.length - 2){
			
			/**如果装备存在  而且 需要的等级高于现在的等级 就卸下  最后两个槽位不处理*/
			if(equipSlots[slotIdx] >= 0){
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
		applyGrowth(amount);
		resetStats();
		resetForBattle();
		GameLoop.statsDirty = true;
	}

	public boolean learnSkill(short skillId)
	{
		EquipItem item = ItemTable.getItem(2, skillId);
		if (GameUtils.containsShort(skillId, skillIds))
		{
			lastMissReason = (new StringBuffer()).append("已经领悟")
					.append(item.name).toString();
			return false;
		}
		/**已领悟同系列较低等级的技能时直接提升等级*/
		for (int i = 0; i < skillIds.length; i++)
		{
			// When the new skill sits later in a chain than a known one, it replaces that entry in
			// place. nextSkillIdx is zero-based, so index 2 is shown as level 3.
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
		
		// Otherwise the skill is appended and the array grows by one.
		short destArray[] = new short[skillIds.length + 1];
		GameUtils.arraycopy(skillIds, 0, destArray, 0, skillIds.length);
		destArray[skillIds.length] = skillId;
		skillIds = destArray;
		restoreStats();
		return true;
	}

	public boolean forgetSkill(short skillId)
	{
		boolean flag = true;
		if (skillId < 0 || !GameUtils.containsShort(skillId, skillIds))
			flag = false;
		else//暂时看移除节点 剩余技能均向前移动
		{
			// The result is one shorter, and entries after the removed one shift left.
			short aword0[] = new short[skillIds.length - 1];
			int i = 0;
			for (int j = 0; j < skillIds.length; j++)
			{
				if (skillIds[j] == skillId)
					i = 1;
				else if (i != 0)
					aword0[j - 1] = skillIds[j];
				else
					aword0[j] = skillIds[j];
			}

			skillIds = aword0;
			restoreStats();
		}
		return flag;
	}

	/**获取等级名称*/
	public String getTitle()
	{
		int i = calcPowerScore();
		int j = 0;
		while (j < GameLoop.levelThresholdA.length)
		{
			// Only even indices of levelThresholdA are compared, and j is used directly as the
			// column. Example: thresholds 100 and 300 at indices 0 and 2 with a score of 150 give
			// j = 2.
			if (i < GameLoop.levelThresholdA[j])
				break;
			j += 2;
		}
		j = Math.min(j, GameLoop.levelThresholdA.length);
		return GameLoop.factionNames[id][j];
	}
	
	public void addExp(int exp, boolean noAnim)
	{
		// id 3 and heroes that are not ready never gain experience.
		if (id == 3 || !ready || power >= GameLoop.priceTable.length - 1)
			return;
		level += exp;
		StringBuffer buf = new StringBuffer();
		
		int statsBefore[] = getStatVector();
		int level = power;
		
		// The field level holds experience toward the next power. The local level keeps power as
		// it was on entry, for the level-up message. Example: threshold 100, level 30 and a gain
		// of 150 leave level at 80 with one more power.
		while (this.level >= GameLoop.priceTable[this.power])
		{
			if (this.power + 1 >= GameLoop.maxPower)
			{
				// At the cap, a true result from tryUseItem(9) repeats the check. Otherwise
				// experience is held one short of the threshold.
				if (GameLoop.tryUseItem(9))
				{
					continue;
				}
				this.level = GameLoop.priceTable[this.power] - 1;
				break;
			}
			
			this.level -= GameLoop.priceTable[this.power];
			this.power = (short) (this.power + 1);
			if (this.power >= GameLoop.priceTable.length - 1)
			{
				// At the last table index experience is pinned to the final entry, and the check
				// at the top stops further gains.
				this.level = GameLoop.priceTable[GameLoop.priceTable.length - 1];
				break;
			}
			
			applyRandomGrowth();
			restoreStats();
			resetForBattle();
		}
		
		
		if(this.power > level)
		{
			 String s = (new StringBuffer()).append(name).append("升级了")
					.toString();
			 
			  String s1 = (new StringBuffer()).append("").append(level)
						.append("级->").append(this.power).append("级|")
						.append(buf.toString()).toString();
			  
			  BattleScreen.showOptionMenu(GameLoop.graphics, s, s1);
			  if(BattleManager.inBattle)
				  BattleScreen.runFrames(1);
			  else{
				  BattleUi.drawHud(GameLoop.graphics);
				  BattleScreen.flushScreen();
			  }
			  
			
			if(noAnim)
				return;
			int[] a = getStatVector();
			String astring[] = new String[a.length];
			for (int j = 0; j < a.length; j++)
			{
				a[j] -= statsBefore[j];
				// Indices 5 and 7 are crit rate and dodge rate in getStatVector order, shown as
				// percentages.
				if (j != 5 && j != 7)
					astring[j] = (new StringBuffer()).append(a[j] > 0 ? "+" : "").append(a[j]).toString();
				else
					astring[j] = (new StringBuffer()).append(a[j] > 0 ? "+" : "").append(GameUtils.formatPercent(a[j])).toString();
			}
			BattleScreen.showAttrDetail(GameLoop.graphics, this, astring, false);
		}
		
	}

	
	public void save(DataOutputStream outputstream) throws IOException
	{
		try
		{
			outputstream.writeByte(equipSlots.length);
			for (int i = 0; i < equipSlots.length; i++)
				outputstream.writeShort(equipSlots[i]);

			outputstream.writeByte(skillIds.length);
			GameUtils.writeShorts(outputstream, skillIds);

			// power is written as one signed byte and baseMaxHp as a short, so they round-trip
			// only while they fit: power 0 to 127, baseMaxHp up to 32767. The write order must
			// match loadState exactly.
			outputstream.writeByte(power);
			outputstream.writeInt(level);
			outputstream.writeShort(attackMinBonus);
			outputstream.writeShort(attackMaxBonus);
			outputstream.writeShort(defenseBonus);
			outputstream.writeShort(critBonus2);
			outputstream.writeShort(dodgeBonus);
			outputstream.writeShort(healthBonus);
			outputstream.writeShort(energyBonus);
			outputstream.writeShort(speedBonus);
			outputstream.writeShort(baseMaxHp);
			outputstream.writeShort(hp);
			outputstream.writeShort(mp);
			outputstream.writeShort(rage);
			outputstream.writeBoolean(paused);
			return;
		}
		catch(IOException ioexception)
		{
			throw ioexception;
		}
	}
	
	public void addItemStats(EquipItem equipitem)
	{
		// tagE and tagF are percentages of the base maxima, and tagD scales both rawAttack and
		// rawCritBonus. Example: tagE 10 with baseMaxHp 400 adds 40 on top of hpBonus.
		maxHp += equipitem.hpBonus + equipitem.tagE * baseMaxHp / 100;
		maxMp += equipitem.energyBonus + equipitem.tagF * baseMaxMp / 100;
		baseAttack += equipitem.minAttack + equipitem.tagD * rawAttack / 100;
		baseCritBonus += equipitem.maxAttack + equipitem.tagD * rawCritBonus / 100;
		baseDefense += equipitem.defenseBonus;
		baseDodgeRate += equipitem.dodgeBonus;
		baseCritRate += equipitem.critBonus;
		baseSpeed += equipitem.skillPower;
		// Extra bonuses apply only when at least three are present.
		if (equipitem.attrs != null && equipitem.attrs.length >= 3)
		{
			baseStunResist += equipitem.attrs[0];
			basePoisonResist += equipitem.attrs[1];
			baseBlindResist += equipitem.attrs[2];
		}
		if (equipitem.category == 0 && equipitem.kind == 0)
		{
			if (equipitem.flagG == 1)
			{
				// Points add up across items, while the value is taken from the last item applied.
				baseStunChance += equipitem.pointsG;
				baseStunDuration = equipitem.pointsH;
			} else if (equipitem.flagG == 2)
			{
				basePoisonChance += equipitem.pointsG;
				basePoisonDuration = equipitem.pointsH;
			} else if (equipitem.flagG == 3)
			{
				baseBlindChance += equipitem.pointsG;
				baseBlindDuration = equipitem.pointsH;
			}
		}
	}
	
	//生命或精气未满时才可使用
	public boolean canUseSkill2(EquipItem equipitem)
	{
		
		lastMissReason = "";
		boolean result = false;

		// Each resource check may overwrite lastMissReason, so it can hold a message even when
		// true is returned. Read it only after false.
		if (hp < maxHp && (equipitem.pointsI > 0 || (hp > 0 && hp < maxHp && equipitem.flagH > 0))){
			result = true;
		}
		else{
			lastMissReason = "无需使用该技能";
		}
		
		
		if (mp < maxMp && (equipitem.pointsJ > 0 || (mp > 0 && mp < maxMp && equipitem.flagI > 0))){
			result = true;
		}
		else{
			lastMissReason = "无需使用该技能";
		}
		
		return result;
	}
	
	public boolean useSkill(EquipItem equipitem)
	{
		boolean result = true;
		if (canUseSkill2(equipitem))
		{
			// The amount is a percent of maxHp plus a flat value. Example: flagH 20, maxHp 500 and
			// pointsI 30 restore 130. A heal that leaves hp above 0 revives the hero.
			addHp(equipitem.flagH * maxHp / 100 + equipitem.pointsI);
			if (hp > 0)
			{
				ready = true;
			}
			addMp(equipitem.flagI * maxMp / 100 + equipitem.pointsJ);
			restoreStats();
		}else{
			result = false;
		}
		return result;
		
	}
	
	public void applySkillEffect(EquipItem equipitem)
	{
		if (equipitem.flagF != 0 || equipitem.pointsD != 0)
		{
			// These scale with current hp, mp and rage, not with their maxima.
			addHp(equipitem.flagF * hp / 100 + equipitem.pointsD);
		}
		addMp(equipitem.flagD * mp / 100 + equipitem.pointsB);
		addRage(equipitem.flagE * rage / 100 + equipitem.pointsC);
	}

	public void loadState(DataInputStream inputstream) throws IOException
	{
		try
		{
		equipSlots = new short[inputstream.readByte()];
		for (int i = 0; i < equipSlots.length; i++)
			equipSlots[i] = inputstream.readShort();

		skillIds = new short[inputstream.readByte()];
		for (int j = 0; j < skillIds.length; j++)
			skillIds[j] = inputstream.readShort();

		power = (short)inputstream.readByte();
		// Growth is replayed from initialPower up to the saved power before anything is
		// recomputed. baseMaxHp is then overwritten by the saved value, which keeps the random
		// part added by applyRandomGrowth.
		applyGrowth(power-initialPower);
		level = inputstream.readInt();
		attackMinBonus = inputstream.readShort();
		attackMaxBonus = inputstream.readShort();
		defenseBonus = inputstream.readShort();
		critBonus2 = inputstream.readShort();
		dodgeBonus = inputstream.readShort();
		healthBonus = inputstream.readShort();
		energyBonus = inputstream.readShort();
		speedBonus = inputstream.readShort();
		baseMaxHp = inputstream.readShort();
		// Stats are rebuilt and reset before hp, mp and rage are read, so the saved current values
		// survive instead of being refilled by resetForBattle.
		restoreStats();
		resetForBattle();
		hp = inputstream.readShort();
		mp = inputstream.readShort();
		rage = inputstream.readShort();
		if (hp == 0)
			ready = false;
		paused = inputstream.readBoolean();
		}
		catch(IOException ioexception)
		{
			throw ioexception;
		}
	}

	@Override
	public boolean canUseSkill(EquipItem equipitem)
	{
		boolean flag = false;
		if (equipitem == null)
		{
			// A null item leaves lastMissReason null, not empty.
			lastMissReason = null;
			return flag;
		}
		byte byte0 = equipitem.category;
		if (!super.canUseSkill(equipitem))
		{
			return flag;
		}
		if (byte0 == 0)  //装备
		{
			// attrGroup 0 means any hero. Otherwise attrGroup - 1 must equal this hero's id.
			if (equipitem.attrGroup != 0 && equipitem.attrGroup - 1 != id)  //该装备只允许指定角色使用
			{
				lastMissReason = (new StringBuffer()).append(GameLoop.mates[equipitem.attrGroup - 1].name).append("专属装备").toString();
				return flag;
			}
		}
		else if (byte0 == 1)  //技能书
		{
			if (equipitem.kind == 1)  //如果等级不够 或者已经学习了 技能也不行
			{
				// For a skill book, the level rule comes from the taught skill's level, not from
				// the book's level.
				if (ItemTable.getItem(2, equipitem.reserved1).level > power)
				{
					lastMissReason = "使用级别不够";
					return flag;
				}
				if (GameUtils.containsShort(equipitem.reserved1, skillIds))
				{
					lastMissReason = "已领悟此技能";
					return flag;
				}
			} 
			else if (equipitem.kind == 5 && power < equipitem.level)
			{
				lastMissReason = (new StringBuffer()).append("到达")
						.append(equipitem.level).append("级才可开启").toString();
				return flag;
			}
		}
		// An item with equipped set skips the death check.
		if (!ready && !equipitem.equipped)
		{
			lastMissReason = "已经死亡";
		} 
		else if (power < equipitem.level)
		{
			lastMissReason = "使用级别不够";
		} 
		else
		{
			flag = true;
		}
		return flag;
	}
	
	public boolean canUseTeamSkill(EquipItem equipitem)
	{
		// Every payload member must be in the party, pass its own check, and be neither
		// immobilized nor confused. The first failure is reported with that member's name.
		if (equipitem.hasPayload)
		{
			for (int i = 0; i < equipitem.payload.length; i++)
			{
				if (!BattleManager.instance.playerSide.hasUnitId(equipitem.payload[i]))
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[equipitem.payload[i]].name).append("不在队伍中").toString();
					return false;
				}
				if (!GameLoop.mates[equipitem.payload[i]].canUseSkill(equipitem))
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[equipitem.payload[i]].name).append(GameLoop.mates[equipitem.payload[i]].lastMissReason).toString();
					return false;
				}
				if (GameLoop.mates[equipitem.payload[i]].stunRounds > 0)
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[equipitem.payload[i]].name).append("被定身").toString();
					return false;
				}
				if (GameLoop.mates[equipitem.payload[i]].blindTurns > 0)
				{
					lastMissReason = (new StringBuffer()).append(GameLoop.mates[equipitem.payload[i]].name).append("混乱中").toString();
					return false;
				}
			}

			return true;
		} else
		{
			return canUseSkill(equipitem);
		}
	}
	
	public void saveState()
	{
		// savedLevelState holds hp, savedVitality holds mp and savedEnergy holds rage.
		savedAlive = ready;
		savedLevelState = hp;
		savedVitality = mp;
		savedEnergy = rage;
	}
	
	public void restoreState()
	{
		ready = savedAlive;
		hp = savedLevelState;
		mp = savedVitality;
		rage = savedEnergy;
	}
	
	public void applyRandomGrowth()
	{
		// This is one level of applyGrowth, except that baseMaxHp also gets a random offset from
		// randomRange(-1,1).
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
		// The order is superclass base, flat bonuses, equipped items, then passive skills of kind
		// 2. restoreStats clamps afterwards.
		super.resetStats();
		maxHp += healthBonus;
		maxMp += energyBonus;
		maxRage+= speedBonus;
		baseAttack += attackMinBonus;
		baseCritBonus += attackMaxBonus;
		baseDefense += defenseBonus;
		baseDodgeRate += dodgeBonus;
		baseCritRate += critBonus2;
		int i = 0;
		do
		{
			if (i >= equipSlots.length)
				break;
			if (equipSlots[i] > -1)
			{
				EquipItem equipitem = ItemTable.createItem(equipSlots[i], GameLoop.skillTable[id][i]);
				addItemStats(equipitem);
			}
			i++;
		} while (true);

		for (int j = 0; j < skillIds.length; j++)
			if (skillIds[j] > -1)
			{
				EquipItem equipitem1 = ItemTable.getItem(2, skillIds[j]);
				if (equipitem1.kind == 2)
					addItemStats(equipitem1);
			}

	}

	@Override
	public void restoreStats()
	{
		resetStats();
		clampStats();
	}

	@Override
	public void resetForBattle()
	{
		super.resetForBattle();
		usedThisTurn = 0;
	}
	
	@Override
	public void resetForRound()
	{
		super.resetForRound();
		usedThisTurn = 0;
	}

	/**获取技能 主动被动都有*/
	public EquipItem[] getSkills()
	{
		EquipItem aequipitem[] = new EquipItem[skillIds.length];
		for (int i = 0; i < skillIds.length; i++)
			if (skillIds[i] != -1)
				aequipitem[i] = ItemTable.getItem(2, skillIds[i]);

		return aequipitem;
	}
	
	public int[] getStatVector()
	{
		int ai[] = {
				baseAttack,
				baseCritBonus,
				maxHp,
				maxMp,
				baseDefense,
				baseCritRate,
				baseSpeed,
				baseDodgeRate, 0
		};
		return ai;
	}
	
	public EquipItem[] getEquipments()
	{
		EquipItem aequipitem[] = new EquipItem[equipSlots.length];
		for (int i = 0; i < equipSlots.length; i++)
		{
			aequipitem[i] = getEquipped(i);
		}

		return aequipitem;
	}
	
	/**获取武将等级信息*/
	public int[] getLevelStats()
	{
		int i = calcPowerScore();
		int j;
		// This is the same scan as getTitle, used to index colorPairs.
		for (j = 0; j < GameLoop.levelThresholdA.length;j+=2)
		{
			if (i < GameLoop.levelThresholdA[j])
				break;
		}
		j = Math.min(j, GameLoop.levelThresholdA.length);
		return GameLoop.colorPairs[j];
	}

}
