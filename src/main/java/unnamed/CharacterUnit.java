/*
 * Models a non-player combatant loaded from a data stream. readState fills its stats, skills,
 * trigger chances and drop and spoil tables, then derives MP, rage and spoil limits. In battle,
 * chooseAction chooses between no action, a plain action and a skill, and stores any chosen skill
 * in selectedSkill for chooseSkill to return next. faceEnemy and setAnimState drive its sprite.
 * onAttackFinished handles its defeat: it hands rewards to the player side, updates the kill
 * counters and refreshes the turn order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class CharacterUnit extends Combatant {
    /**
     * Skill id stored by chooseAction when it returns 2. chooseSkill reads it back, so
     * chooseAction must run first for the value to be current.
     */
    public short selectedSkill = 0;
    public short rareFlag;
    public int rewardGold;
    public int rewardCash;
    public short[] dropItemIds;
    public short[] dropItemChances;
    public short[] dropGearIds;
    public short[] dropGearChances;
    /**
     * Per-slot chance for the skill at the same index in skillIds. chooseAction walks both arrays
     * together, and its loop is bounded by this array's length.
     */
    public short[] triggerChances;

    public CharacterUnit() {
    }

    /**
     * Copies the reward values, the drop, trigger and spoil tables (each through
     * GameUtils.copyShorts) and the boss flag, on top of what the superclass constructor copies.
     * selectedSkill is not copied and starts at 0.
     */
    public CharacterUnit(CharacterUnit unit) {
        super(unit);
        this.rewardGold = unit.rewardGold;
        this.rewardCash = unit.rewardCash;
        this.dropItemIds = GameUtils.copyShorts(unit.dropItemIds);
        this.dropItemChances = GameUtils.copyShorts(unit.dropItemChances);
        this.dropGearIds = GameUtils.copyShorts(unit.dropGearIds);
        this.dropGearChances = GameUtils.copyShorts(unit.dropGearChances);
        this.triggerChances = GameUtils.copyShorts(unit.triggerChances);
        this.spoilItemIds = GameUtils.copyShorts(unit.spoilItemIds);
        this.spoilGearIds = GameUtils.copyShorts(unit.spoilGearIds);
        this.maxItemSpoils = unit.maxItemSpoils;
        this.maxGearSpoils = unit.maxGearSpoils;
        this.isBoss = unit.isBoss;
    }

    /**
     * Returns 0 when not automatic. In automatic mode it returns 2 after storing a skill in
     * selectedSkill and 1 in every other case, including an empty triggerChances table.
     */
    @Override
    public byte chooseAction(boolean isAuto) {
        int index = 0;
        if (isAuto) {
            if (this.triggerChances.length > 0) {
                while (index < this.triggerChances.length) {
                    // Blindness forces a return of 1 on the first pass, before any skill is
                    // considered.
                    if (this.blindTurns > 0) {
                        return 1;
                    }
                    if (BattleUi.inBattle) {
                        // While BattleUi.inBattle is set, skills rotate by the enemy side's turn
                        // count instead of by chance. With three skills and turns 7, index 7 % 3 =
                        // 1 is used. Either way the method returns on this first pass.
                        short skillId = this.skillIds[BattleManager.instance.enemySide.turns % this.skillIds.length];
                        // A negative id in the rotated slot yields 1 instead of a skill.
                        if (skillId >= 0) {
                            this.selectedSkill = skillId;
                            return 2;
                        }
                        return 1;
                    }
                    // Each slot rolls GameUtils.randomBelow(99) against its chance. Bit 0x40 of
                    // battleFlags makes every slot pass, so the first valid, usable skill is
                    // chosen.
                    if (GameUtils.randomBelow(99) < this.triggerChances[index] || (BattleManager.battleFlags & 0x40) != 0) {
                        // The id must lie between 0 and ItemTable.skillCount - 1, and canUseSkill
                        // must accept its table entry; otherwise the next slot is tried.
                        if (this.skillIds[index] >= 0 && this.skillIds[index] < ItemTable.skillCount && canUseSkill(ItemTable.getItem(2, this.skillIds[index]))) {
                            this.selectedSkill = this.skillIds[index];
                            return 2;
                        }
                    }
                    index++;
                }
                return 1;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Looks up category 2, the same category chooseAction checks skills against, using the id
     * stored by the last chooseAction call that returned 2.
     */
    @Override
    public EquipItem chooseSkill(boolean isAuto) {
        return ItemTable.getItem(2, this.selectedSkill);
    }

    @Override
    public void onAttackFinished(Battle defendingSide, Battle enemySide, Combatant attacker) {
        // Only a defeated unit is handled; a call while hp is above 0 does nothing.
        if (this.hp <= 0) {
            // A boss whose ultimate has not been used runs 17 frames and then slides in a panel
            // with a line of text, before the sprite is hidden.
            if (this.isBoss && !ultimateUsed) {
                BattleScreen.runFrames(17);
                BattleScreen.slideInPanel(GameLoop.graphics, this, "\u6211\u600e\u4e48\u53ef\u80fd\u8f93\uff1f");
            }
            this.bodySprite.setVisible(false);
            this.bodySprite.setActive(false);
            showHitEffect(9);
            // Rewards are given only when the opposing side is the player's. A Hero attacker is
            // passed to applyReward; any other attacker is passed as null.
            if (enemySide == GameLoop.playerState) {
                if (attacker instanceof Hero) {
                    System.out.println("被害死的属于 Mate");
                    GameLoop.playerState.applyReward(this, (Hero) attacker);
                } else {
                    System.out.println("被害死的 不属于 Mate");
                    GameLoop.playerState.applyReward(this, null);
                }
            }
            // Outside BattleUi.inBattle, the defeat increments one of two counters, with bosses
            // and other units counted apart. It then marks matching items with kind 1 or 0 and the
            // new count.
            if (!BattleUi.inBattle) {
                if (this.isBoss) {
                    GameLoop.purchaseCountB++;
                    EquipItem.markMatching((byte) 1, GameLoop.purchaseCountB, 0, 0);
                } else {
                    GameLoop.purchaseCountA++;
                    EquipItem.markMatching((byte) 0, GameLoop.purchaseCountA, 0, 0);
                }
            }
            // The turn order is rebuilt after the unit's sprite has been hidden and deactivated.
            BattleManager.instance.refreshTurnOrder();
            BattleScreen.resetScrollFlag = true;
        }
    }

    /**
     * Reads fields in a fixed order that must match the writer field for field. Each table is
     * prefixed by a signed byte count, so it holds at most 127 entries. An IOException stops
     * reading where it occurred: fields read so far keep their values, and the adjustments after
     * the try block still run.
     */
    @Override
    public void readState(DataInputStream in) {
        try {
            this.name = in.readUTF();
            this.shortName = in.readUTF();
            this.id = in.readShort();
            this.power = in.readShort();
            this.rawAttack = in.readShort();
            this.rawCritBonus = in.readShort();
            this.baseMaxHp = in.readInt();
            this.baseMaxMp = in.readShort();
            this.rawDefense = in.readShort();
            this.rawCritRate = in.readShort();
            this.rawDodgeRate = in.readShort();
            this.baseMaxRage = in.readShort();
            this.rawSpeed = in.readShort();
            this.rawDamageReduction = in.readShort();
            this.defenseDivisor = in.readShort();
            this.rawStunResist = in.readShort();
            this.rawPoisonResist = in.readShort();
            this.rawBlindResist = in.readShort();
            this.rawStunChance = in.readShort();
            this.rawStunDuration = in.readShort();
            this.rawPoisonChance = in.readShort();
            this.rawPoisonDuration = in.readShort();
            this.rawBlindChance = in.readShort();
            this.rawBlindDuration = in.readShort();
            this.rawSpeedRate = in.readShort();
            this.skillIds = new short[in.readByte()];
            for (int i = 0; i < this.skillIds.length; i++) {
                this.skillIds[i] = in.readShort();
            }
            this.triggerChances = new short[in.readByte()];
            for (int i = 0; i < this.triggerChances.length; i++) {
                this.triggerChances[i] = in.readShort();
            }
            this.level = in.readInt();
            this.rewardGold = in.readShort();
            this.rewardCash = in.readShort();
            this.dropItemIds = new short[in.readByte()];
            for (int i = 0; i < this.dropItemIds.length; i++) {
                this.dropItemIds[i] = in.readShort();
            }
            this.dropItemChances = new short[in.readByte()];
            for (int i = 0; i < this.dropItemChances.length; i++) {
                this.dropItemChances[i] = in.readShort();
            }
            this.dropGearIds = new short[in.readByte()];
            for (int i = 0; i < this.dropGearIds.length; i++) {
                this.dropGearIds[i] = in.readShort();
            }
            this.dropGearChances = new short[in.readByte()];
            for (int i = 0; i < this.dropGearChances.length; i++) {
                this.dropGearChances[i] = in.readShort();
            }
            this.path = in.readUTF();
            // Faction is stored as a single byte and widened to short.
            this.faction = (short) in.readByte();
            this.spoilItemIds = new short[in.readByte()];
            for (int i = 0; i < this.spoilItemIds.length; i++) {
                this.spoilItemIds[i] = in.readShort();
            }
            this.spoilGearIds = new short[in.readByte()];
            for (int i = 0; i < this.spoilGearIds.length; i++) {
                this.spoilGearIds[i] = in.readShort();
            }
            this.isBoss = in.readBoolean();
        } catch (IOException e) {
        }
        // Bit 64 of battleFlags, the same 0x40 bit that forces skill triggers in chooseAction,
        // multiplies attack and crit bonus by ten.
        if ((BattleManager.battleFlags & 64) != 0) {
            this.rawCritBonus *= 10;
            this.rawAttack *= 10;
        }
        // The MP and rage values read from the stream are overwritten here. MP becomes power × 20
        // + 140, so power 5 gives 240, and rage is fixed at 100.
        this.baseMaxMp = (this.power * 20) + 140;
        this.baseMaxRage = 100;
        // The spoil arrays stay null only if reading stopped before them; the spoil limits then
        // fall back to 0.
        if (this.spoilItemIds == null) {
            this.maxItemSpoils = 0;
        } else {
            this.maxItemSpoils = this.spoilItemIds.length;
        }
        if (this.spoilGearIds == null) {
            this.maxGearSpoils = 0;
        } else {
            this.maxGearSpoils = this.spoilGearIds.length;
        }
    }

    /**
     * Always returns null, so this unit never chooses an item.
     */
    @Override
    public EquipItem chooseItem(Battle ownTeam, boolean isAuto) {
        return null;
    }

    /**
     * Moves this unit beside target. Effect 22 plays and is waited out, the unit is placed, then
     * effect 23 plays and is waited out. The body sprite is unlocked during the move and locked
     * again afterwards; a null target does nothing.
     */
    @Override
    public void faceEnemy(Combatant target) {
        if (target != null) {
            this.bodySprite.locked = false;
            showHitEffect(22);
            BattleScreen.runFrames(this.hitSprite.getLength());
            int x;
            if (target instanceof Hero) {
                // A Hero target gets this unit on its left, overlapping by a quarter of this
                // unit's width. Target width 40 and own width 32 give homeX - 40 - 32 + 8 = homeX
                // - 64. Widths go through Math.abs, so a negative width still counts as a size.
                x = target.homeX - Math.abs(target.bodySprite.getWidth()) - Math.abs(this.bodySprite.getWidth()) + (Math.abs(this.bodySprite.getWidth()) / 4);
            } else {
                // Any other target gets this unit on its right by the mirrored amount, with the
                // sprite flipped.
                x = target.homeX + Math.abs(target.bodySprite.getWidth()) + Math.abs(this.bodySprite.getWidth()) - (Math.abs(this.bodySprite.getWidth()) / 4);
                this.bodySprite.flipped = true;
            }
            // The unit is placed on the target's home row plus one.
            setPosition(x, target.homeY + 1);
            showHitEffect(23);
            BattleScreen.runFrames(this.hitSprite.getLength());
            this.bodySprite.locked = true;
        }
    }

    /**
     * Does nothing until ready is set. Sprites of kind 1 play the state id directly and load a
     * movement table, which moveStepsLeft counts through starting from its last index. Other
     * sprites map state ids onto their own animations.
     */
    @Override
    public void setAnimState(int stateId) {
        if (this.ready) {
            if (this.bodySprite.getKind() == 1) {
                this.bodySprite.play(stateId, false, false, true);
                switch (stateId) {
                    case 0:
                        // State 0 stops any movement by setting the step count to
                        // Integer.MIN_VALUE.
                        this.moveStepsLeft = Integer.MIN_VALUE;
                        return;
                    case 1:
                    case 8:
                    case 9:
                    case 10:
                        // States 1, 8, 9 and 10 share the lunge table. For a table of n offsets,
                        // the count starts at n - 1.
                        this.moveOffsets = LUNGE_MOVES;
                        this.moveStepsLeft = this.moveOffsets.length - 1;
                        return;
                    case 2:
                        this.moveOffsets = SHAKE_MOVES;
                        this.moveStepsLeft = this.moveOffsets.length - 1;
                        return;
                    case 5:
                        this.moveOffsets = DODGE_MOVES;
                        this.moveStepsLeft = this.moveOffsets.length - 1;
                        return;
                    default:
                        return;
                }
            }
            switch (stateId) {
                case 0:
                    this.bodySprite.play(stateId, false, false, true);
                    return;
                case 1:
                case 8:
                    // For other sprite kinds, states 1 and 8 both play animation 1, and states 3,
                    // 9 and 10 play animation 0 with the second flag set.
                    this.bodySprite.play(1, false, false, false);
                    return;
                case 2:
                    this.bodySprite.play(stateId, true, false, false);
                    return;
                case 3:
                case 9:
                case 10:
                    this.bodySprite.play(0, true, false, false);
                    return;
                case 7:
                    // State 7 is handled as state 0 through recursion.
                    setAnimState(0);
                    return;
                default:
                    // Any other state plays at the sprite's current position.
                    this.bodySprite.playAt(stateId, false, false, false, false, this.bodySprite.x, this.bodySprite.y);
                    return;
            }
        }
    }

    /**
     * After the base clamping, MP and rage are refilled to their maxima.
     */
    @Override
    public void clampStats() {
        super.clampStats();
        this.mp = this.maxMp;
        this.rage = this.maxRage;
    }
}
