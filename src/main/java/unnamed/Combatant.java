/*
 * Models one battle unit for a turn-based fight drawn on a Java ME Graphics screen; Hero and
 * CharacterUnit are the subclasses the code tests for. Stats are kept in layers: resetStats copies
 * raw* values into base*, recalcStats adds each stored effect through applyEffectBonus, and
 * clampStats copies base* into the live values that combat reads. A turn runs from takeTurn into
 * performActions, which asks the subclass's chooseAction for a code and dispatches to the attack,
 * skill, item, shop, ultimate or defend action. Those actions resolve hits through attackTarget or
 * applySkillHits, animate through playAnimations, and report back through onAttackFinished.
 * Per-hit results pass through damageBuffer, dodgeFlags and the static hitCount, which every unit
 * shares.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;

/**
 * Subclasses decide the unit's choices and look: action, skill and item choice, facing, animation
 * states and the reaction after being attacked. The rest of the battle flow, stat upkeep and hp
 * bookkeeping live here, and behaviour splits on instanceof Hero or CharacterUnit.
 */
public abstract class Combatant {
  private static final int MAX_CHAIN = 5;

  public static final int TARGET_SELF = 2;
  public static final int TARGET_ALLY = 4;
  public static final int TARGET_ENEMY = 8;
  public static final int TARGET_ALL = 16;
  public static final int ACTION_NONE = 0;
  public static final int ACTION_ATTACK = 1;
  public static final int ACTION_SKILL = 2;
  public static final byte ACTION_CANCEL = -1;
  public static final byte ACTION_WAIT = 0;
  public static final int ANIM_FRAMES = 24;

  public static final byte ELEMENT_METAL = 1;
  public static final byte ELEMENT_WOOD = 2;
  public static final byte ELEMENT_WATER = 3;
  public static final byte ELEMENT_FIRE = 4;
  public static final byte ELEMENT_EARTH = 5;
  public static final byte ELEMENT_LIGHT = 6;

  public static final short STATE_NORMAL = 0;
  public static final short STATE_POISONED = 1;
  public static final short STATE_STUNNED = 2;
  public static final short STATE_SILENCED = 3;
  public static final short STATE_CONFUSED = 4;
  public static final short STATE_SLEEP = 5;

  public static final int LAYER_SHADOW = 3;
  public static final int LAYER_BODY = 4;
  public static final int LAYER_EFFECT = 8;

  public static final int FACING_LEFT = 0;
  public static final int FACING_RIGHT = 2;

  public static final int SPEED_SLOW = 5;
  public static final int SPEED_NORMAL = 1;
  public static final int SPEED_FAST = 2;

  public static final int HIT_RANGE = 10;
  public static final int GUARD_TIME = 7;
  public static final int DODGE_TIME = 6;
  public static final int SKILL_COOLDOWN = 9;

  public static final int ROW_FRONT = 2;
  public static final int ROW_MIDDLE = 2;
  public static final int ROW_BACK = 2;
  /**
   * Counts how many damageBuffer slots the next applyPendingChanges replays. It is static, so
   * every unit shares it. attackTarget, addHp and useItemEffect set it to 1, applySkillHits sets
   * it to the skill's hit count, and itemAction sets it to 0 for items of a kind other than 0.
   */
  public static int hitCount = 0;

  /**
   * Only the length of this table is used in the shown code. Its 13 entries become animSteps after
   * a hit, and the first target's animSteps is the closing pause of playAnimations.
   */
  public static final int[] ANIM_STEPS = new int[] { 0, 2, 4, 6, 8, 10, 12, 14, 16, 17, 18, 19, 20 };
  /**
   * Indexed as [formationId][payload mate index], with six ints per mate: start frame, strike
   * animation state, move flag (1 = jump to the formation point), effect id (negative keeps the
   * previous one), and x and y offsets. Example: formation 2, mate 2 = {1, 8, 1, -1, 32, 56}. The
   * mate shows at frame 1, jumps at frame 3 to the formation point plus (32, 56), and plays state
   * 8 at frame 5.
   */
  public static final int[][][] FORMATION_TABLE =
      new int[][][] { { { 0, 8, 1, -1, 0, 0 }, { 1, 8, 1, -1, 0, -1 }, { 0, 0, 0, 0, 0, 0 } },
                     { { 0, 8, 1, -1, 0, 0 }, { 0, 0, 0, -1, 0, 0 }, { 5, 8, 0, -1, 0, 0 } },
                     { { 0, 8, 1, -1, 0, 0 }, { 1, 8, 1, -1, 0, -1 }, { 1, 8, 1, -1, 32, 56 } } };
  /**
   * Set only by ultimateAction, after GameLoop.tryUseItem(4) succeeds.
   */
  public static boolean ultimateUsed = false;
  private static int[] MIRRORED_EFFECTS = new int[] { 13, 19, 20 };
  /**
   * maxHp and maxMp are rebuilt by recalcStats from baseMaxHp and baseMaxMp plus effect bonuses.
   * hp, mp and rage are clamped against them by clampStats.
   */
  public int maxHp;
  public int mp;
  public int maxMp;
  public int rage;
  public int maxRage;
  /**
   * attack and critBonus go together to GameUtils.randomRange for a damage roll, and critBonus is
   * added once more on a critical hit. Both are live copies of baseAttack and baseCritBonus.
   */
  public int attack;
  public int baseAttack;
  public int critBonus;
  public int baseCritBonus;
  public int defense;
  public int baseDefense;
  /**
   * dodgeRate and critRate are compared against GameUtils.randomBelow(9999) rolls, so they work on
   * a 0 to 9999 scale; capStats limits them to 3000.
   */
  public int dodgeRate;
  public int baseDodgeRate;
  public int critRate;
  public int baseCritRate;
  /**
   * Acts as accuracy in attackTarget and applySkillHits, where speed * 100 - dodgeRate is compared
   * with a roll. attackTarget rewrites speed each call, and the value stays until clampStats
   * copies baseSpeed back.
   */
  public short speed;
  public short baseSpeed;
  public int slotIndex;
  public int baseMaxHp;
  public int hp;
  /**
   * A percent taken off incoming damage in computeDamage, before the defense term is taken off.
   */
  public short damageReduction;
  public short baseDamageReduction;
  /**
   * Divided down by each effect's orderNo in applyEffectBonus. recalcStats refreshes the turn
   * order when the rebuilt base differs from the live value.
   */
  public short speedRate;
  public short baseSpeedRate;
  public short spareA;
  public short baseEvade;
  public short stunChance;
  public short baseStunChance;
  public short stunDuration;
  public short baseStunDuration;
  public short stunResist;
  public short baseStunResist;
  public short poisonChance;
  public short basePoisonChance;
  public short poisonDuration;
  public short basePoisonDuration;
  public short poisonResist;
  public short basePoisonResist;
  public short blindChance;
  public short baseBlindChance;
  public short blindDuration;
  public short baseBlindDuration;
  public short blindResist;
  public short baseBlindResist;
  public short spareB;
  public short rawBlindChance;
  public short rawBlindDuration;
  public short rawBlindResist;
  /**
   * attackTarget adds a third of the gap between attacker and target power to the attacker's
   * speed.
   */
  public short power;
  public int level = 0;
  public short[] skillIds = new short[0];
  public boolean isBoss = false;
  /**
   * stealSpoils hands these out in order. spoilItemIndex and spoilGearIndex advance up to
   * maxItemSpoils and maxGearSpoils, so those maxima must not exceed the array lengths.
   */
  public short[] spoilItemIds = new short[0];
  public short[] spoilGearIds = new short[0];
  public int spoilItemIndex = 0;
  public int spoilGearIndex = 0;
  public int maxItemSpoils = 0;
  public int maxGearSpoils = 0;
  public short faction = -1;
  /**
   * Home spot that resetPosition returns to. faceTarget picks a screen side by whether homeX is
   * below 180, and attackAction compares its distance to BattleUi.CENTER_X with the target's.
   */
  public short homeX = 20;
  public short homeY = 20;
  public AnimationSet panelSprite = null;
  /**
   * Becomes false when changeHp brings hp to 0. A unit that is not ready skips the action part of
   * takeTurn, does not draw status icons, and is skipped by startRound.
   */
  public boolean ready = true;

  /**
   * The field initializer runs during construction and tests the runtime class, so a subclass
   * instance gets the right value before any subclass constructor body runs.
   */
  public boolean isHero = this instanceof Hero;
  private final int slotCount = 10;
  public boolean lastHitCritical = false;
  /**
   * One flag per hit slot, matching damageBuffer by index. A true flag means that hit was dodged.
   */
  public boolean[] dodgeFlags = new boolean[this.slotCount];
  /**
   * Holds the signed change shown for each hit slot: negative damage buffered by applySkillHits,
   * or a real hp delta from changeHp. addMp and addRage also write their gains into slot 0.
   */
  public int[] damageBuffer = new int[this.slotCount];
  public int stunTurns = 0;
  public int sleepTurns = 0;
  /**
   * These six snapshots are filled by saveStats or the setters and written back by
   * restoreSavedStats.
   */
  private int savedRawDodgeRate = 0;
  private int savedLiveDodgeRate = 0;
  private int savedBaseDodgeRate = 0;
  private int savedRawCritRate = 0;
  private int savedLiveCritRate = 0;
  private int savedBaseCritRate = 0;
  /**
   * Set by canUseSkill and stealSpoils only on failure; a later success leaves the old text.
   * skillAction logs it after a failed steal.
   */
  public String lastMissReason = null;
  /**
   * Damage taken each poison tick in takeTurn; applyStatusEffects and applySkillStatus recompute
   * it so leftover poison carries over.
   */
  public int poisonDamage = 0;

  /**
   * Frame numbers for runFormationAttack. A value of -1 never matches, because the frame counter
   * starts at 0.
   */
  public int showAtFrame = 0;
  public int jumpAtFrame = 0;
  public int strikeAtFrame = 0;
  public int strikeState = 0;
  public int strikeX = 0;
  public int strikeY = 0;
  /**
   * False while this unit is attacking or casting, which hides its status icons in draw.
   */
  private boolean idle = true;
  /**
   * Chooses which of the poison and blind icons draw shows while both statuses are active.
   */
  private boolean showPoisonIcon = true;
  /**
   * Movement steps left for playAnimations. Integer.MIN_VALUE fails both the "== 0" and the ">= 0"
   * tests, so the unit neither stops early nor moves.
   */
  public int moveStepsLeft = Integer.MIN_VALUE;

  public final int[] LUNGE_MOVES = new int[] { 0, 10, 1, 0, 0, 0 };
  public final int[] SHAKE_MOVES = new int[] { -20, 20, 0, -20, 20, 0 };
  public final int[] DODGE_MOVES = new int[] { 0, -7, -3, 0, 0, 0, 0 };

  /**
   * A packed list of timed or lasting effects. The first effectCount entries are filled, and
   * removeEffect shifts later entries down. addEffect stores at most 24.
   */
  public EquipItem[] effects = new EquipItem[24];
  public int effectCount = 0;

  public String name;
  public String shortName;
  public short id;
  public String path;
  public AnimationSet bodySprite;
  public String tag;
  public short attackStyle;
  public short defenseStyle;
  public short bodyWidth;
  public short bodyHeight;
  public int rawAttack;
  public int rawCritBonus;
  public int rawDefense;
  public int rawDodgeRate;
  public int rawCritRate;
  public int baseMaxMp;
  public int baseMaxRage;
  public short rawSpeedRate;
  public short rawSpeed;
  public short rawDamageReduction;
  public short defenseDivisor;
  public short rawEvade;
  public short rawStunChance;
  public short rawStunDuration;
  public short rawStunResist;
  public short rawPoisonChance;
  public short rawPoisonDuration;
  public short rawPoisonResist;
  /**
   * Per-step x offsets read by playAnimations from the front as moveStepsLeft counts down.
   */
  public int[] moveOffsets;
  public boolean flipBody;
  public AnimationSet castSprite;
  public AnimationSet hitSprite;
  public AnimationSet markerSprite;
  public AnimationSet skillSprite;
  public AnimationSet poisonSprite;
  public AnimationSet stunSprite;
  public AnimationSet blindSprite;
  /**
   * Set when takeTurn ends and cleared by startRound.
   */
  public boolean turnDone;
  public boolean hidden;
  /**
   * While set, draw shows the marker sprite; actions clear it on every unit they touch.
   */
  public boolean marked;
  /**
   * While positive, takeTurn forces auto play and leaves the team order unswapped, so the unit
   * acts against its own side.
   */
  public short blindTurns;
  public short poisonRounds;
  public short stunRounds;
  /**
   * Frames of closing pause after playAnimations, read from the first target only.
   */
  public int animSteps;
  /**
   * Reset to -1 by revives and battle resets, and set to the buff duration by applyBuffSkill.
   */
  public short pendingIndex;

  public Combatant() {}

  /**
   * Hp, pools and live stats are not copied and stay zero until resetStats and a recalc run.
   * bodyWidth takes the source's bodyHeight.
   */
  public Combatant(Combatant src) {
    this.name = src.name;
    this.shortName = src.shortName;
    this.id = src.id;
    this.path = src.path;
    this.faction = src.faction;

    this.skillIds = GameUtils.copyShorts(src.skillIds);
    // Only bodySprite is carried over. castSprite, hitSprite, skillSprite and the status and
    // marker sprites stay null here, so they must be assigned before draw, setPosition or any
    // action uses the copy.
    if (src.bodySprite != null) {
      this.bodySprite = src.bodySprite.copy();
    }
    this.power = src.power;
    this.level = src.level;
    this.tag = src.tag;
    this.attackStyle = src.attackStyle;
    this.defenseStyle = src.defenseStyle;
    this.bodyWidth = src.bodyHeight;
    this.bodyHeight = src.bodyHeight;
    this.homeX = src.homeX;
    this.homeY = src.homeY;
    this.rawAttack = src.rawAttack;
    this.rawCritBonus = src.rawCritBonus;
    this.rawDefense = src.rawDefense;
    this.rawDodgeRate = src.rawDodgeRate;
    this.rawCritRate = src.rawCritRate;
    this.baseMaxHp = src.baseMaxHp;
    this.baseMaxMp = src.baseMaxMp;
    this.baseMaxRage = src.baseMaxRage;
    this.rawSpeedRate = src.rawSpeedRate;
    this.rawSpeed = src.rawSpeed;
    this.rawDamageReduction = src.rawDamageReduction;
    this.defenseDivisor = src.defenseDivisor;
    this.rawEvade = src.rawEvade;
    this.rawStunChance = src.rawStunChance;
    this.rawStunDuration = src.rawStunDuration;
    this.rawStunResist = src.rawStunResist;
    this.rawPoisonChance = src.rawPoisonChance;
    this.rawPoisonDuration = src.rawPoisonDuration;
    this.rawPoisonResist = src.rawPoisonResist;
    this.rawBlindChance = src.rawBlindChance;
    this.rawBlindDuration = src.rawBlindDuration;
    this.rawBlindResist = src.rawBlindResist;
  }

  /**
   * Clamps the incoming value before reduction. In a BattleUi battle against a Hero, the underdog
   * side gets a floor of maxHp/5 and the other side a cap of maxHp/2. Against a CharacterUnit when
   * BattleUi.enemyStronger is set, the cap is maxHp/3. Example: not underdog, Hero maxHp 1000,
   * base 700 becomes 500. The result can be zero or negative, so callers raise it to 1.
   */
  private int computeDamage(int baseAttack, Combatant target) {
    if (BattleUi.inBattle && target instanceof Hero) {
      if (BattleUi.iAmUnderdog) {
        if (baseAttack < target.maxHp / 5) baseAttack = target.maxHp / 5;
      } else if (baseAttack > target.maxHp / 2) {
        baseAttack = target.maxHp / 2;
      }
    } else if (BattleUi.inBattle && target instanceof CharacterUnit &&
               BattleUi.enemyStronger &&
               baseAttack > target.maxHp / 3) {
      baseAttack = target.maxHp / 3;
    }

    // Damage is reduced by flat percent (damageReduction) plus defense divided by defenseDivisor,
    // so defenseDivisor must not be zero. Example: damageReduction 10, defense 200, defenseDivisor
    // 10, base 500 gives (100 - 10 - 20) * 500 / 100 = 350.
    return (100 - target.damageReduction - target.defense / target.defenseDivisor) * baseAttack / 100;
  }

  /**
   * Stages a combined attack by the mates listed in skill.payload and plays it until it ends. Each
   * payload entry indexes GameLoop.mates and the mate row of FORMATION_TABLE, so entries must be 0
   * to 2. The damage, crit and team arguments are not read here; hits are applied afterwards by
   * skillAction.
   */
  public static void runFormationAttack(int damage,
                                        boolean isCritical,
                                        EquipItem skill,
                                        Combatant[] targets,
                                        Battle ownTeam,
                                        Battle enemyTeam) {
    // A match on the first skill name picks formation 0, a match on the second picks 1, and every
    // other name picks formation 2.
    int formationId = skill.name.equals("游鱼戏凤") ? 0 : skill.name.equals("阎罗苏生") ? 1 : 2;

    BattleScreen.runFrames(15);
    // All moving mates gather around the third enemy slot's position, shifted by (60, 1), plus
    // their own table offsets.
    int formationX = BattleManager.ENEMY_POSITIONS[2][0] + 60;
    int formationY = BattleManager.ENEMY_POSITIONS[2][1] + 1;
    // Keeps the last non-negative effect id in payload order; -1 means no hit effect is shown on
    // the targets.
    int effectItemId = -1;
    for (int step = 0; step < skill.payload.length; step++) {
      Combatant actor = GameLoop.mates[skill.payload[step]];
      int[] stepData = FORMATION_TABLE[formationId][skill.payload[step]];
      // Moving mates show at the start frame, jump two frames later and strike two frames after
      // that. Mates that stay put strike at the start frame from home.
      boolean requiresMove = stepData[2] == 1;
      actor.strikeState = stepData[1];
      if (stepData[3] >= 0) {
        effectItemId = stepData[3];
      }
      if (requiresMove) {
        actor.showAtFrame = stepData[0];
        actor.jumpAtFrame = actor.showAtFrame + 2;
        actor.strikeAtFrame = actor.jumpAtFrame + 2;
        actor.strikeX = formationX + stepData[4];
        actor.strikeY = formationY + stepData[5];
      } else {
        actor.showAtFrame = -1;
        actor.jumpAtFrame = -1;
        actor.strikeAtFrame = stepData[0];
        actor.strikeX = actor.homeX;
        actor.strikeY = actor.homeY;
      }
    }
    // The loop ends once frame passes lastFrame, which is set three frames after the mate with id
    // 0 strikes, so the payload must include that mate. Example: formation 0, mate 0 strikes at
    // frame 4, lastFrame is 7, and frames 0 to 7 are drawn.
    int done = 0;
    int lastFrame = Integer.MAX_VALUE;
    int frame = 0;
    // play the formation frame by frame until three frames after the leader strikes
    while (done == 0) {
      for (int i = 0; i < skill.payload.length; i++) {
        Hero unit = GameLoop.mates[skill.payload[i]];
        if (frame == unit.showAtFrame) {
          unit.setAnimState(3);
        }
        if (frame == unit.jumpAtFrame) {
          unit.setPosition(unit.strikeX, unit.strikeY);
          unit.setAnimState(3);
        }
        if (frame == unit.strikeAtFrame) {
          unit.setAnimState(unit.strikeState);
          if (unit.id == 0) lastFrame = frame + 3;
        }
      }
      BattleScreen.drawMainFrame(GameLoop.graphics);
      BattleScreen.flushScreen();
      frame++;
      done = frame > lastFrame ? 1 : done;
      // Once an effect id is set, every target replays it on each pass after the screen is drawn.
      for (int i = 0; i < targets.length; i++) {
        if (effectItemId >= 0) targets[i].showHitEffect(effectItemId);
      }
    }
  }

  /**
   * Runs one frame per pass, at most maxSteps + 1 passes; a negative maxSteps gives no passes,
   * only the closing pause. The loop stops early when this unit's body animation ends or its
   * movement reaches zero, unless a target's skill icon is still playing.
   */
  private void playAnimations(Combatant[] targets, int maxSteps) {
    boolean finished = false;
    int steps = 0;
    while ((!finished) && (steps++ <= maxSteps)) {
      BattleScreen.runFrames(1);
      if ((this.bodySprite.finished) || (this.moveStepsLeft == 0)) {
        setAnimState(0);
        finished = true;
      }
      if (this.moveStepsLeft >= 0) {
        int currentX = this.bodySprite.x;
        // moveStepsLeft counts down through moveOffsets from the front. With length 4 and index
        // 3 the steps use offsets[0], [1], [2]. It must stay below moveOffsets.length. Flipped
        // sprites move toward negative x.
        int moveStep = this.moveOffsets[this.moveOffsets.length - this.moveStepsLeft - 1];
        setPosition((this.bodySprite.flipped ? -1 : 1) * moveStep + currentX, this.bodySprite.y);
        this.moveStepsLeft -= 1;
      }
      for (int j = 0; j < targets.length; j++) {
        if ((targets[j].bodySprite.finished) || (targets[j].moveStepsLeft == 0)) {
          targets[j].setAnimState(0);
        }
        // Targets move only while their count is above zero, and this unit's own movement also
        // runs at zero, so a target uses one offset fewer for the same starting count.
        if (targets[j].moveStepsLeft > 0) {
          int targetX = targets[j].bodySprite.x;
          int moveStep = targets[j].moveOffsets[targets[j].moveOffsets.length - targets[j].moveStepsLeft - 1];
          targetX = (targets[j].bodySprite.flipped ? -1 : 1) * moveStep + targetX;
          targets[j].setPosition(targetX, targets[j].bodySprite.y);
          targets[j].moveStepsLeft -= 1;
        }
        // An unfinished skill icon on any target keeps the loop going, still bounded by maxSteps.
        if ((targets[j].skillSprite.active) && (!targets[j].skillSprite.finished)) {
          finished = false;
        }
      }
    }
    // targets must be non-empty. The closing pause is the first target's animSteps.
    BattleScreen.runFrames(targets[0].animSteps);
  }

  /**
   * Moves only the body and cast sprites to one of two fixed spots, chosen by which half of the
   * screen homeX lies in. The other sprites stay put until the next setPosition.
   */
  private void faceTarget() {
    if (this.homeX < 180) {
      this.bodySprite.x = 90;
      this.bodySprite.y = 216;
      this.castSprite.x = this.bodySprite.x;
      this.castSprite.y = this.bodySprite.y;
    } else {
      this.bodySprite.x = 270;
      this.bodySprite.y = 216;
      this.castSprite.x = this.bodySprite.x;
      this.castSprite.y = this.bodySprite.y;
    }
  }

  /**
   * Runs only outside a BattleUi battle and only changes anything when a revive is granted.
   * Setting battleResult back to 0 is what lets callers, who test for 2 again afterwards, keep the
   * battle going.
   */
  private void handleDefeatRevive() {
    if (!BattleUi.inBattle) {
      // While GameLoop.vars[0] is below 14 the revive is free and no offer is shown. Otherwise the
      // offer is made only when battle flag bits 0x8 and 0x40 are both clear.
      boolean revive = GameLoop.vars[0] < 14;
      if (revive) {
        BattleScreen.showDialog(GameLoop.graphics, "试玩阶段免费复活", -1, 3);
      }
      if ((!revive) && ((BattleManager.battleFlags & 0x8) == 0) && ((BattleManager.battleFlags & 0x40) == 0)) {
        revive = askRevive(GameLoop.graphics);
      }

      // Revives the whole party and gives each unit 300 rage, which addRage clamps to maxRage. It
      // also counts the revive and sets the player position to 28.
      if (revive) {
        GameLoop.playerState.refreshAll();
        for (int i = 0; i < GameLoop.playerState.units.length; i++) {
          GameLoop.playerState.units[i].addRage(300);
        }
        GameLoop.reviveCount += 1;
        GameLoop.playerState.pos = 28;
        BattleManager.battleResult = 0;
        BattleManager.instance.updateTurnOrder(true);
      }
    }
  }

  /**
   * Returns true when the player accepts and a revive item from table 1, id 104, is taken from the
   * bag, or the fallback price is paid. The item record is looked up even when one is held, but it
   * is only used for pricing.
   */
  private static boolean askRevive(Graphics g) {
    boolean revive = true;
    if (BattleScreen.waitConfirm(g, "复活全队，需使用一个复活药，是否使用？")) {
      EquipItem reviveItem = ItemTable.getItem(1, 104);
      if (GameLoop.playerState.countItem(1, 104) > 0) {
        GameLoop.playerState.removeBagItem(104, 1);
      }
      else {
        // With no item 104 held, the price is ceilDiv(buyPrice, 16). Example: buyPrice 40 costs 3.
        // spendCurrency runs only after the second confirmation, and any refusal or failed payment
        // returns false.
        int cost = GameUtils.ceilDiv(reviveItem.buyPrice, 16);
        if ((BattleScreen.waitConfirm(g, new StringBuffer().append("队伍中无复活药，是否使用").append(cost).append("个真元复活全队？").toString())) &&
            (GameLoop.playerState.payCash(cost))) {
        } else { revive = false;
        }
      }
    } else {
      revive = false;
    }
    return revive;
  }

  /**
   * The returned code drives performActions: 1 attack, 2 skill, 3 item, 4 shop, 5 ultimate, 6
   * defend, 0 wait and -1 cancel. Any other value finishes nothing and asks again.
   */
  public abstract byte chooseAction(boolean isAuto);

  /**
   * Returning null makes skillAction spend one frame and report the action as not finished.
   */
  public abstract EquipItem chooseSkill(boolean isAuto);

  /**
   * Returns 1 when the turn is done, 0 when the action was cancelled and 2 when the battle was
   * lost and not revived. Units that are not ready or are stunned skip the action but still count
   * down their statuses.
   */
  public int takeTurn(Battle ownTeam, Battle enemyTeam, boolean isAuto)
  {
    int result = 1;
    if ((this.ready) && (this.stunRounds <= 0)) {
      // a blinded unit acts automatically with the sides reversed
      if (this.blindTurns > 0)
        isAuto = true;
      else {
        Battle temp = ownTeam;ownTeam = enemyTeam;enemyTeam = temp;
      }
      this.castSprite.setActive(false);
      this.castSprite.flipped = false;
      // The arguments are passed in reverse order to undo the swap above. A normal unit gets its
      // real own and enemy teams. A blinded unit, never swapped, gets them reversed and so targets
      // its own side.
      int actionResult = performActions(enemyTeam, ownTeam, isAuto);
      if (actionResult != 1) {
        return actionResult;
      }
      this.marked = false;

      // Only the sides swapped above are swapped back, so a blinded unit keeps its own sides for
      // the checks below.
      if (this.blindTurns <= 0) {
        Battle temp = ownTeam;ownTeam = enemyTeam;enemyTeam = temp;
      }
    }
    // When the own team has fled, statuses do not count down this turn.
    if (ownTeam.fled) {
      this.turnDone = true;
    } else {
      if (this.blindTurns > 0) this.blindTurns = (short)(this.blindTurns - 1);
      // The count goes down before damage, so the last round deals none. Example: poisonRounds 3
      // deals damage at 2 and 1, then reaches 0 without damage. Poison is not counted while the
      // enemy has no active units.
      if ((this.poisonRounds > 0) && (enemyTeam.countActive() > 0)) {
        this.poisonRounds = (short)(this.poisonRounds - 1);
        if (this.poisonRounds > 0) {
          addHp(-this.poisonDamage);
          BattleScreen.runFrames(8);
          onAttackFinished(ownTeam, enemyTeam, null);
          BattleScreen.runFrames(5);
        }
        BattleManager.instance.finishTurn();
        // Tested twice because handleDefeatRevive can reset battleResult to 0.
        if (BattleManager.battleResult == 2) handleDefeatRevive();
        if (BattleManager.battleResult == 2) return 2;
      }
      if (this.stunRounds > 0) this.stunRounds = (short)(this.stunRounds - 1);
      this.turnDone = true;
    }
    return result;
  }

  /**
   * Takes the effect record from table 2, stores the category in pointsK and the duration in
   * seqNo, and shows its icon. An effect with the same itemId is replaced and its duration
   * refreshed. A duration of 0 is ignored, and a negative one never expires through tickEffects or
   * clearEffects.
   */
  public void addEffect(int itemId, int duration, short category)
  {
    if (duration == 0) {
      return;
    }
    EquipItem e = ItemTable.getItem(2, itemId);
    e.pointsK = category;

    showSkillIcon(e.pointsM);

    for (int i = 0; i < this.effectCount; i++) {
      if (e.itemId == this.effects[i].itemId) {
        this.effects[i] = e;
        this.effects[i].seqNo = duration;
        return;
      }
    }
    // When all 24 slots are full, the new effect is not stored.
    if (this.effectCount < 24) {
      this.effects[this.effectCount] = e;
      this.effects[this.effectCount].seqNo = duration;
      this.effectCount += 1;
    }
  }

  /**
   * Called on the target with the attacker after a landed normal attack. Stun, poison and blind
   * each roll on their own, succeeding when the roll is below the attacker's chance minus the
   * target's resist.
   */
  public void applyStatusEffects(Combatant attacker, int damage) {
    if (GameUtils.randomBelow(99) < attacker.stunChance - this.stunResist) {
      this.stunRounds = attacker.stunDuration;
      BattleScreen.showMessage(new StringBuffer().append(this.name).append("定身")
                              .append(this.stunRounds).append("回合").toString());
      this.stunSprite.play(2, true, false, false);
      BattleScreen.runFrames(5);
    }
    if (GameUtils.randomBelow(99) < attacker.poisonChance - this.poisonResist) {
      // Leftover poison is spread over the new duration. Example: 2 rounds of 10 left is 20; with
      // a new duration of 4 and damage 100, 4 * 100 * 20 / 100 = 80 is added, giving (20 + 80) / 4
      // = 25 per round. The attacker's poisonDuration must be non-zero whenever this roll can
      // pass.
      int previousTotal = this.poisonRounds * this.poisonDamage;
      this.poisonRounds = attacker.poisonDuration;
      this.poisonDamage = ((previousTotal + attacker.poisonDuration * damage * 20 / 100) / attacker.poisonDuration);
      BattleScreen.showMessage(new StringBuffer().append(this.name).append("中毒")
                              .append(this.poisonRounds).append("回合").toString());
      this.poisonSprite.play(3, true, false, true);
      BattleScreen.runFrames(5);
    }
    if (GameUtils.randomBelow(99) < attacker.blindChance - this.blindResist) {
      this.blindTurns = attacker.blindDuration;
      BattleScreen.showMessage(new StringBuffer().append(this.name).append("目盲")
                              .append(this.blindTurns).append("回合").toString());
      this.blindSprite.play(1, true, false, true);
      BattleScreen.runFrames(5);
    }
  }

  public void attackTarget(Combatant target, int damage, boolean critical)
  {
    // dodgeFlags[0] is set before the roll. changeHp clears it on non-zero damage, so it stays true
    // only when the target dodged.
    target.dodgeFlags[0] = true;
    target.animSteps = ANIM_STEPS.length;
    // Example: baseSpeed 90 and power 40 against 10 give speed 100. With target dodgeRate 500 the
    // dodge test compares 9500 with the roll.
    this.speed = (short)(this.baseSpeed + (this.power - target.power) / 3);

    // Under battle flag 0x40, a CharacterUnit attacker gets speed 999, so the comparison value
    // becomes 99900 - dodgeRate.
    if (((BattleManager.battleFlags & 0x40) != 0) && ((this instanceof CharacterUnit))) {
      this.speed = 999;
    }

    // A stunned target never dodges.
    if ((target.stunRounds <= 0) &&
        (this.speed * 100 - target.dodgeRate < GameUtils.randomBelow(9999))) {
      target.setAnimState(5);
      hitCount = 1;
      BattleScreen.showMessage(new StringBuffer().append(target.name).append("躲过攻击").toString());
    } else {
      int finalDamage = computeDamage(damage, target);
      if (finalDamage <= 0) finalDamage = 1;
      // Rage is added before hp is changed: addRage writes its gain to damageBuffer[0], and the
      // later addHp overwrites that slot with the hp delta.
      if (!critical) target.addRage(5); else {
        target.addRage(10);
      }
      // The target also gains a tenth of its maxRage scaled by the share of maxHp lost. Example:
      // maxRage 100, damage 300, maxHp 1000 gives 100 * 300 / 1000 = 30, times 10 / 100 = 3.
      target.addRage(target.maxRage * finalDamage / target.maxHp * 10 / 100);

      target.applyStatusEffects(this, finalDamage);
      target.setAnimState(2);
      hitCount = 1;
      target.lastHitCritical = critical;
      target.addHp(-finalDamage);
    }

  }

  public abstract void onAttackFinished(Battle ownTeam, Battle enemyTeam, Combatant attacker);

  public void draw(Graphics g)
  {
    if (this.id == 55) {
      System.out.println(new StringBuffer().append("role isBoss = ").append(this.isBoss).toString());
    }
    if ((this.bodySprite.active) && (this.bodySprite.visible)) {
      this.bodySprite.draw(g, 0, 0);
      // The hp bar is drawn for a CharacterUnit, or for any unit during a BattleUi battle. It is a
      // gray frame with a red fill 20 * hp / maxHp pixels wide, so maxHp must be non-zero.
      if (((this instanceof CharacterUnit)) || (BattleUi.inBattle)) {
        g.setColor(3355443);
        g.drawRect(this.bodySprite.x - 10 - 1, this.bodySprite.y + this.bodySprite.getTopOffset() - 5, 21, 3);
        g.setColor(16711680);
        g.fillRect(this.bodySprite.x - 10, this.bodySprite.y + this.bodySprite.getTopOffset() - 4, 20 * this.hp / this.maxHp, 2);
      }

    }
    else
    {
      this.markerSprite.active = false;
      this.markerSprite.visible = false;
    }
    // Status icons show only while the unit is ready and not acting.
    if ((this.ready) && (this.idle)) {
      if ((this.poisonRounds > 0) && (this.blindTurns > 0)) {
        // alternate the poison and blind icons
        if (this.showPoisonIcon) {
          this.poisonSprite.paint(g);
          if ((this.poisonSprite.frame == 0) && (this.poisonSprite.tick == 0)) {
            this.showPoisonIcon = false;
          }
        } else {
          this.blindSprite.paint(g);
          if ((this.blindSprite.frame == 0) && (this.blindSprite.tick == 0)) {
            this.showPoisonIcon = true;
          }
        }
      }
      else {
        if (this.poisonRounds > 0) this.poisonSprite.paint(g);
        if (this.blindTurns > 0) this.blindSprite.paint(g);
      }
      if (this.stunRounds > 0) {
        this.stunSprite.paint(g);
      }
    }
    if (this.skillSprite.active) {
      this.skillSprite.paint(g);
    }
    if (this.hitSprite.active) {
      this.hitSprite.draw(g, 0, 0);
      this.hitSprite.updateFrame();
    }
    if (this.castSprite.active) {
      this.castSprite.draw(g, 0, 0);
      this.castSprite.updateFrame();
    }
    if (this.marked) {
      this.markerSprite.active = true;
      this.markerSprite.visible = true;
      this.markerSprite.enabled = true;
      this.markerSprite.draw(g, 0, 0);
      this.markerSprite.updateFrame();
    }
    // A stunned unit's body frame does not advance, so its pose holds until the stun ends.
    if (this.stunRounds <= 0) this.bodySprite.updateFrame();
  }

  /**
   * Rolls each of the skill's hits against the target and buffers the results without changing hp.
   * Skills with flagC 1 cannot be dodged. It also clears all ten dodge flags and plays the skill's
   * effect on the target.
   */
  public void applySkillHits(EquipItem skill, Combatant target, int damage, boolean isCritical) {
    for (int i = 0; i < target.dodgeFlags.length; i++) {
      target.dodgeFlags[i] = false;
    }
    target.showEffect(skill.pointsM);
    if (((BattleManager.battleFlags & 0x40) != 0) && ((this instanceof CharacterUnit))) {
      this.speed = 999;
    }
    // skill.mode is the number of hits and must not exceed the 10 buffer slots. Each hit rolls
    // dodge on its own. Dodged slots hold 0 and a true dodgeFlag. Landed slots hold negative damage,
    // which is applied later by applyPendingChanges.
    hitCount = skill.mode;
    for (int i = 0; i < hitCount; i++) {
      if ((target.stunRounds <= 0) &&
          (this.speed * 100 - target.dodgeRate < GameUtils.randomBelow(9999)) && (skill.flagC != 1)) {
        target.damageBuffer[i] = 0;
        target.dodgeFlags[i] = true;
        target.setAnimState(5);
      } else {
        int dmg = damage;
        dmg = computeDamage(dmg, target);
        if (dmg <= 0) dmg = 1;
        target.setAnimState(2);
        // addRageValue is called with recording off so the rage gain does not overwrite
        // damageBuffer[0], which holds a buffered hit.
        target.addRageValue(target.maxRage * Math.abs(dmg) / target.maxHp * 10 / 100, false);
        target.lastHitCritical = isCritical;
        target.damageBuffer[i] = (-dmg);
        target.applySkillStatus(skill, dmg);
      }
    }
  }

  /**
   * Applies the screen staging of a skill. The stackable flag sets the blackout, boss hides the
   * caster's teammates, and eventItem hides the target team except castTarget. special moves
   * castTarget, when eventItem is set, and the caster to fixed spots.
   */
  public void applySkillVisuals(EquipItem skill, Battle sourceTeam, Battle targetTeam, Combatant castTarget)
  {
    BattleScreen.setBlackout(skill.stackable);
    if (skill.boss) {
      for (int i = 0; i < sourceTeam.units.length; i++) {
        sourceTeam.units[i].bodySprite.setVisible(false);
      }
      this.bodySprite.setVisible(true);
    }
    if (skill.eventItem) {
      for (int i = 0; i < targetTeam.units.length; i++) {
        targetTeam.units[i].bodySprite.setVisible(false);
      }
      if (skill.special) {
        castTarget.faceTarget();
      }
      castTarget.bodySprite.setVisible(true);
    }
    if (skill.special) {
      faceTarget();
    }
  }

  public void readState(DataInputStream in)
  {
  }

  /**
   * Returns false only for item kinds other than 0 and 2. Kind 0 restores pools and may revive;
   * kind 2 cures statuses or flags the team as fled. Dodge slots 0 to 2 are cleared so the healed
   * values are not shown as dodges.
   */
  public boolean useItemEffect(Battle ownTeam, EquipItem item)
  {
    boolean result = true;
    this.dodgeFlags[0] = false;
    this.dodgeFlags[1] = false;
    this.dodgeFlags[2] = false;
    hitCount = 1;
    this.lastHitCritical = false;
    switch (item.kind) {
    case 0:
      // Pools are restored only for a ready unit, unless the item revives, so a downed unit cannot
      // be healed without a revive.
      if ((item.revives) || (this.ready)) {
        this.dodgeFlags[0] = false;
        this.dodgeFlags[1] = false;

        // Each gain is a percent of the maximum plus a flat amount; zero or negative gains are
        // skipped. Example: maxHp 800, hpPercent 25, hpAmount 50 gives 250.
        int hpGain = this.maxHp * item.hpPercent / 100 + item.hpAmount;
        int mpGain = this.maxMp * item.mpPercent / 100 + item.mpAmount;

        int rageGain = this.maxRage * item.ragePercent / 100 + item.rageAmount;
        if (hpGain > 0) {
          addHp(hpGain);
          // Set after addHp because changeHp sets animSteps to the full table length.
          this.animSteps = 1;
        }
        if (mpGain > 0) addMp(mpGain);
        if (rageGain > 0) addRage(rageGain);
      }
      // A reviving item revives and clears statuses. The turn order is refreshed only if the unit
      // was down. Otherwise the switch falls through to the cures of case 2.
      if (item.revives) {
        boolean wasReady = this.ready;
        this.ready = true;
        if (!wasReady) {
          BattleManager.instance.refreshTurnOrder();
          BattleScreen.resetScrollFlag = true;
        }
        this.pendingIndex = -1;
        this.blindTurns = 0;
        this.stunRounds = 0;
        this.poisonRounds = 0;
        break;
      }
      // otherwise continue with the status cures below
    case 2:
      if (item.curesStun) this.stunRounds = 0;
      if (item.curesPoison) this.poisonRounds = 0;
      if (item.curesBlind) this.blindTurns = 0;
      if (item.escapes) ownTeam.fled = true;
      break;
    default:
      result = false;
      break;
    }
    return result;
  }

  /**
   * Maps targetScope to a side and count: 0 one ally, 1 targetCount allies, 2 all allies, 3 one
   * enemy, 4 targetCount enemies, 5 or 6 all enemies. Other scopes leave targetTeam null, so
   * targetScope must be 0 to 6. A null or empty result means nothing was chosen.
   */
  public Combatant[] selectTargets(Battle ownTeam, Battle enemyTeam, boolean isAuto, EquipItem item)
  {
    Battle targetTeam = ownTeam;
    int targetCount = 1;
    switch (item.targetScope) {
    case 0:
      break;
    case 1:
      targetCount = item.targetCount; break;
    case 2:
      targetCount = ownTeam.units.length; break;
    case 3:
      targetTeam = enemyTeam; break;
    case 4:
      targetCount = item.targetCount;
      targetTeam = enemyTeam; break;
    case 5:
    case 6:
      targetCount = enemyTeam.units.length;
      targetTeam = enemyTeam; break;
    default:
      targetTeam = null; break;
    }

    int mask = 0;
    // Mask 2 is passed unless the item revives.
    if (!item.revives) mask = 2;
    Combatant[] targets = isAuto ? targetTeam.pickRandomTargets(mask, null, targetCount) :
        targetTeam.selectTargets(mask, null, targetCount);
    return targets;
  }

  /**
   * Applies one hp delta and records it in the given slot for display. Example: hp 50 with delta
   * -80 sets hp to 0 and records -80 unchanged; only an overheal is trimmed.
   */
  public void changeHp(int delta, int slot)
  {
    if (((BattleManager.battleFlags & 0x40) == 0) || (!(this instanceof CharacterUnit))) {
      this.hp += delta;
    }
    // The buffer keeps the requested delta even when flag 0x40 leaves a CharacterUnit's hp
    // untouched. An overheal is trimmed to the real gain. Example: hp 900/1000 healed 300 records
    // 100. slot must be below 10.
    this.damageBuffer[slot] = delta;
    // Reaching 0 hp clears both kinds of timed effect and all statuses and marks the unit not
    // ready.
    if (this.hp <= 0) {
      this.hp = 0;
      clearEffects(true);
      clearEffects(false);
      this.ready = false;
    } else if (this.hp > this.maxHp) {
      this.damageBuffer[slot] -= this.hp - this.maxHp;
      this.hp = this.maxHp;
    }
    if (this.damageBuffer[slot] != 0) this.dodgeFlags[slot] = false;
    this.animSteps = ANIM_STEPS.length;
  }

  /**
   * Moves every sprite to the same anchor. The skill, poison and blind icons are raised by the
   * body's top offset, so all sprites must already exist.
   */
  public void setPosition(int x, int y) {
    this.bodySprite.x = x;
    this.bodySprite.y = y;
    this.castSprite.x = x;
    this.castSprite.y = y;
    this.hitSprite.x = x;
    this.hitSprite.y = y;
    this.skillSprite.x = x;
    this.skillSprite.y = (this.bodySprite.getTopOffset() + y);
    this.stunSprite.x = x;
    this.stunSprite.y = y;
    this.poisonSprite.x = x;
    this.poisonSprite.y = (this.bodySprite.getTopOffset() + y);
    this.blindSprite.x = x;
    this.blindSprite.y = (this.bodySprite.getTopOffset() + y);
  }

  /**
   * Keeps asking chooseAction until an action reports finished. finishTurn runs after every
   * attempt, including failed ones, and a lost battle that is not revived returns 2. Cancel
   * returns 0 at once without finishTurn.
   */
  public int performActions(Battle ownTeam, Battle enemyTeam, boolean isAuto)
  {
    int result = 1;

    boolean finished = false;
    while (!finished) {
      byte action = chooseAction(isAuto);
      this.marked = false;
      switch (action) {
      case 1:
        BattleScreen.showMessage("普通攻击");
        finished = attackAction(ownTeam, enemyTeam, isAuto); break;
      case 2:
        BattleScreen.showMessage("释放技能");
        finished = skillAction(ownTeam, enemyTeam, isAuto); break;
      case 3:
        BattleScreen.showMessage("使用物品");
        finished = itemAction(ownTeam, enemyTeam, isAuto); break;
      case 4:
        BattleScreen.showMessage("商店购物");
        finished = buyItem(); break;
      case 5:
        BattleScreen.showMessage("上古神力，破灭昆仑");
        finished = ultimateAction(); break;
      case 6:
        BattleScreen.showMessage("防御状态");
        finished = defendAction(); break;
      case -1:
        BattleScreen.showMessage("取消出手");
        result = 0;
        return result;
      case 0:
        BattleScreen.showMessage("未出手");
        finished = true; break;
      }

      // Runs even when the chosen action did not finish.
      BattleManager.instance.finishTurn();
      if (BattleManager.battleResult == 2) handleDefeatRevive();
      if (BattleManager.battleResult == 2) {
        result = 2;
        return result;
      }
    }

    return result;
  }

  /**
   * A weighted sum of base stats plus the basePrice of each skill in table 2. Each term is
   * truncated on its own. maxHp and maxMp include effect bonuses, while the other stats are base
   * values. Example: baseAttack 500 adds 50, baseDefense 100 adds 50, and baseSpeed 100 adds (100
   * - 95) * 10 = 50. A speed below 95 lowers the score.
   */
  public int calcPowerScore()
  {
    int score = this.baseAttack * 10 / 100 + this.baseCritBonus * 15 / 100 + this.maxHp * 10 / 100 +
        this.maxMp * 10 / 100 + this.baseDefense * 50 / 100 + this.baseDamageReduction * 1000 / 100 +
        this.baseCritRate * 100 / 100 / 100 + this.baseDodgeRate * 100 / 100 / 100 + (this.baseSpeed - 95) * 1000 / 100 +
        this.basePoisonResist * 200 / 100 + this.baseStunResist * 200 / 100 +
        this.baseBlindResist * 200 / 100;
    if (this.skillIds != null)
    {
      for (int i = 0; i < this.skillIds.length; i++)
        score += ItemTable.getItem(2, this.skillIds[i]).basePrice;
    }
    return score;
  }

  public abstract EquipItem chooseItem(Battle ownTeam, boolean isAuto);

  /**
   * Returns false only when no target list comes back. An empty list still returns true, so the
   * turn ends without an attack. Auto play picks one random enemy; manual play lets the player
   * pick one.
   */
  public boolean attackAction(Battle ownTeam, Battle enemyTeam, boolean isAuto)
  {
    boolean result = false;
    if (this.isHero) BattleScreen.showMessage("选择目标");
    Combatant[] targets;
    if (isAuto) {
      targets = enemyTeam.pickRandomTargets(2, this, 1);
      BattleScreen.runFrames(8);
    } else {
      targets = enemyTeam.selectTargets(2, this, 1);
    }
    if (targets == null) {
      BattleScreen.runFrames(1);
    } else {
      if (targets.length > 0) {
        if (BattleUi.inBattle) {
          String side = (this instanceof Hero) ? BattleUi.myName : BattleUi.enemyName;
          BattleScreen.showMessage(new StringBuffer().append(side).append("的").append(this.name).append("开始攻击").toString());
        } else {
          BattleScreen.showMessage(new StringBuffer().append(this.name).append("开始攻击").toString());
        }
        // The critical roll comes before the BattleUi override below, so the slide-in can show for
        // a hit that is later made non-critical.
        boolean isCritical = GameUtils.randomBelow(9999) < this.critRate;
        if ((isCritical) && (this.isHero) && (this.blindTurns <= 0)) {
          BattleScreen.slideInPanel(GameLoop.graphics, this, "会心一击！");
        }
        boolean wasFlipped = this.bodySprite.flipped;
        // A blinded attacker nearer the screen centre than its target flips its sprite for the
        // swing. wasFlipped restores it afterwards.
        if ((this.blindTurns > 0) &&
            (Math.abs(this.homeX - BattleUi.CENTER_X) < Math.abs(targets[0].homeX - BattleUi.CENTER_X))) {
          this.bodySprite.flipped = (!this.bodySprite.flipped);
        }
        this.idle = false;
        faceEnemy(targets[0]);
        // Example: a critical hit adds critBonus on top of the roll. In a BattleUi battle where
        // the enemy is not stronger, a critical hit is rerolled as randomRange plus attack and
        // counted as non-critical.
        int damage = GameUtils.randomRange(this.attack, this.critBonus);
        damage += (isCritical ? this.critBonus : 0);
        if ((BattleUi.inBattle) && (isCritical) && (!BattleUi.enemyStronger)) {
          damage = GameUtils.randomRange(this.attack, this.critBonus) + this.attack;
          isCritical = false;
        }
        setAnimState(isCritical ? 8 : 1);
        BattleScreen.runFrames(2);
        for (int i = 0; i < targets.length; i++) {
          targets[i].marked = false;
          attackTarget(targets[i], damage, isCritical);
        }
        addRage(isCritical ? 10 : 5);
        // The red flash needs the first target not to have dodged; attackTarget leaves
        // dodgeFlags[0] true only on a dodge.
        if ((isCritical) && (!targets[0].dodgeFlags[0])) {
          BattleScreen.setFlashState(3, 16711680);
        }
        playAnimations(targets, 10);
        BattleScreen.showMessage(null);
        for (int i = 0; i < targets.length; i++) {
          targets[i].onAttackFinished(enemyTeam, ownTeam, this);
        }
        this.bodySprite.flipped = wasFlipped;
        this.idle = true;
        resetPosition();
        BattleScreen.runFrames(1);
      }
      // Every target is put back home, even those that moved while hit.
      for (int i = 0; i < targets.length; i++) {
        targets[i].setPosition(targets[i].homeX, targets[i].homeY);
      }
      result = true;
    }
    return result;
  }

  /**
   * Returns true once targets are chosen and the skill has played, and false when no skill or no
   * target was chosen. Kind 0 skills buffer damage per target and apply it mid-animation. Kind 1
   * skills heal or buff straight away.
   */
  public boolean skillAction(Battle ownTeam, Battle enemyTeam, boolean isAuto)
  {
    boolean result = false;

    EquipItem skill = chooseSkill(isAuto);
    if (skill == null) {
      BattleScreen.runFrames(1);
    } else {
      Combatant[] targets = selectTargets(ownTeam, enemyTeam, isAuto, skill);
      if ((targets != null) && (targets.length > 0)) {
        this.idle = false;

        // Costs use the current value rather than the maximum. Example: casterMpPercent -10 on mp 200 with
        // casterMp -5 costs 25. Payload skills charge every listed mate.
        if (!skill.hasPayload) {
          if ((skill.casterHpPercent != 0) || (skill.casterHp != 0)) {
            addHp(skill.casterHpPercent * this.hp / 100 + skill.casterHp);
          }
          addMp(skill.casterMpPercent * this.mp / 100 + skill.casterMp);

          addRageValue(skill.casterRagePercent * this.rage / 100 + skill.casterRage, false);
        } else {
          for (int k = 0; k < skill.payload.length; k++) {
            Combatant unit = GameLoop.mates[skill.payload[k]];
            if ((skill.casterHpPercent != 0) || (skill.casterHp != 0)) {
              unit.addHp(skill.casterHpPercent * unit.hp / 100 + skill.casterHp);
            }
            unit.addMp(skill.casterMpPercent * unit.mp / 100 + skill.casterMp);

            unit.addRageValue(skill.casterRagePercent * unit.rage / 100 + skill.casterRage, false);
          }
        }
        BattleScreen.showMessage(new StringBuffer().append("使用技能").append(skill.name).toString());
        for (int i = 0; i < targets.length; i++)
          targets[i].marked = false;
        if (!skill.hasPayload) {
          // For a single caster, an inactive skill plays state 9 and effect pointsN on the caster.
          // An active skill turns to the first target and plays state 8.
          if (!skill.active) {
            setAnimState(9);
            showHitEffect(skill.pointsN);
          } else {
            faceEnemy(targets[0]);
            setAnimState(8);
          }
        }

        if (!skill.hasPayload) BattleScreen.runFrames(Math.max(this.bodySprite.getLength() / 2, this.strikeAtFrame / 2));
        if (skill.tagA == 2) { applySkillVisuals(skill, ownTeam, enemyTeam, targets[0]);
        }
        if (skill.kind == 0) {
          boolean isCritical;
          int attack;
          // Example: roll 200, no critical, pointsF 50, pointsE 30 gives 200 * 150 / 100 + 30 =
          // 330.
          if (!skill.hasPayload) {
            isCritical = GameUtils.randomBelow(9999) < this.critRate;
            int baseAttack = GameUtils.randomRange(this.attack, this.critBonus);
            attack = baseAttack + (isCritical ? this.critBonus : 0);
            attack = attack * (skill.pointsF + 100) / 100;
            attack += skill.pointsE;
            // The caster gains 15 rage on a critical hit and 10 otherwise, unless casterRage and
            // casterRagePercent are both negative.
            if ((skill.casterRage >= 0) || (skill.casterRagePercent >= 0))
              addRageValue((isCritical ? 3 : 2) * 5, false);
          } else {
            // A combined skill uses the mates' summed attack and critBonus and their average
            // critRate. Each mate gains 15 rage on a critical hit and 10 otherwise through
            // addRage.
            int totalCritRate = 0;
            int totalAttack = 0;
            int totalCritBonus = 0;
            for (int i = 0; i < skill.payload.length; i++) {
              totalCritRate += GameLoop.mates[skill.payload[i]].critRate;
              totalAttack += GameLoop.mates[skill.payload[i]].attack;
              totalCritBonus += GameLoop.mates[skill.payload[i]].critBonus;
            }
            int avgCritRate = totalCritRate / skill.payload.length;
            isCritical = GameUtils.randomBelow(9999) < avgCritRate;
            attack = (isCritical ? totalCritBonus : 0) + GameUtils.randomRange(totalAttack, totalCritBonus);
            System.out.println(new StringBuffer().append("合击attckRate= ").append(0).toString());
            attack = attack * 1 * (skill.pointsF + 100) / 100;
            attack += skill.pointsE;

            for (int l = 0; l < skill.payload.length; l++) {
              if ((skill.casterRage >= 0) || (skill.casterRagePercent >= 0)) {
                if (!isCritical) GameLoop.mates[skill.payload[l]].addRage(10); else {
                  GameLoop.mates[skill.payload[l]].addRage(15);
                }
              }
            }
          }
          // The formation animation plays before any hit is rolled, so all targets are hit after
          // the mates have struck.
          if (skill.hasPayload) runFormationAttack(attack, isCritical, skill, targets, ownTeam, enemyTeam);
          for (int i = 0; i < targets.length; i++) {
            applySkillHits(skill, targets[i], attack, isCritical);
            // Each target gains 5 rage, or 10 if its last landed hit was critical; the flag may be
            // left over from an earlier attack when every hit was dodged.
            int multiplier = targets[i].lastHitCritical ? 2 : 1;
            targets[i].addRageValue(multiplier * 5, false);
          }
        } else if (skill.kind == 1) {
          // Kind 1 waits the same windup before healing or buffing.
          BattleScreen.runFrames(Math.max(this.bodySprite.getLength() / 2, this.strikeAtFrame / 2));
          for (int i = 0; i < targets.length; i++) {
            targets[i].applyBuffSkill(skill);
            targets[i].showEffect(skill.pointsM);
          }
        }
        // The first target's cast length is read before playing, then split into two phases:
        // pointsO passes before the buffered damage is applied and the remainder after. Example:
        // length 20 and pointsO 8 give 8 then 12, each plus one pass.
        int castFrames = targets[0].castSprite.getLength();
        playAnimations(targets, skill.pointsO);
        if (skill.tagA == 1) {
          applySkillVisuals(skill, ownTeam, enemyTeam, targets[0]);
        }
        // tagB 1, 2 and 3 pick the shake axes passed to startShake.
        if (skill.tagB == 1)
          BattleScreen.startShake(true, false);
        else if (skill.tagB == 2)
          BattleScreen.startShake(false, true);
        else if (skill.tagB == 3)
          BattleScreen.startShake(true, true);
        if (skill.tagC == 1)
          BattleScreen.setFlashState(1, 16711680);
        else if (skill.tagC == 2)
          BattleScreen.setFlashState(1, 16711680);
        if (skill.kind == 0) {
          for (int i = 0; i < targets.length; i++) {
            targets[i].applyPendingChanges();
            targets[i].onAttackFinished(enemyTeam, ownTeam, this);
          }
        }
        playAnimations(targets, castFrames - skill.pointsO);
        BattleScreen.setBlackout(false);
        // A Hero casting a stealing skill on a CharacterUnit tries stealSpoils on each target.
        // When a single target has nothing, the rage term of the cost is refunded as an absolute
        // value and the reason is logged. The refund uses the current rage, so it can differ from
        // what was charged.
        if (((skill.steals) || (GameUtils.randomBelow(100) < 0)) &&
            (targets[0] instanceof CharacterUnit) && (this instanceof Hero)) {
          for (int i = 0; i < targets.length; i++) {
            if (!targets[i].stealSpoils()) {
              if ((targets.length == 1) && (skill.steals)) {
                if (skill.steals) {
                  addRageValue(Math.abs(skill.casterRagePercent * this.rage / 100 + skill.casterRage), false);
                }
                BattleScreen.addLogLine(targets[i].lastMissReason);
              }
            }
          }
        }
        BattleScreen.runFrames(2);
        // A decided battle gets one more animation run of up to 11 frames.
        if (BattleManager.battleResult != 0) {
          playAnimations(targets, 10);
        }
        this.idle = true;
        BattleManager.instance.refreshUnits();
        result = true;
      } else {
        BattleScreen.runFrames(1);
      }
    }
    return result;
  }

  public abstract void faceEnemy(Combatant target);

  /**
   * Returns true for a used escape item, or for a targeted use of an item whose usable flag is
   * set. Otherwise performActions asks for another action.
   */
  public boolean itemAction(Battle ownTeam, Battle enemyTeam, boolean isAuto)
  {
    boolean result = false;
    BattleScreen.showMessage("选择物品");
    EquipItem item = chooseItem(ownTeam, isAuto);
    if (item == null) {
      BattleScreen.runFrames(1);
    } else {
      // For an item without the usable flag, the active unit is switched to the active hero, and
      // after a targeted use the active hero is set from the active unit.
      if (!item.usable) {
        BattleManager.setActiveUnit(BattleManager.getActiveHero());
      }
      BattleScreen.showMessage(new StringBuffer().append("使用物品").append(item.name).toString());
      if (item.escapes) {
        if ((BattleManager.battleFlags & 0x4) != 0) {
          BattleScreen.showDialog(GameLoop.graphics, "不允许逃跑", -1, 3);
          BattleScreen.runFrames(1);
        } else {
          useItemEffect(ownTeam, item);
          // Battle flag 0x4 blocks escape items before the item is spent.
          GameLoop.playerState.removeBagItem(item.itemId, 1);
          setAnimState(10);
          showEffect(21);
          BattleScreen.runFrames(this.castSprite.getLength());
          setAnimState(0);
          BattleScreen.runFrames(2);
          result = true;
        }
      } else {
        // The item leaves the bag before its effect, one per use, however many targets it hits.
        Combatant[] targets = selectTargets(ownTeam, enemyTeam, isAuto, item);
        if ((targets != null) && (targets.length > 0)) {
          GameLoop.playerState.removeBagItem(item.itemId, 1);
          setAnimState(10);
          for (int i = 0; i < targets.length; i++) {
            targets[i].useItemEffect(ownTeam, item);
            // Kind 0 items get the full closing pause. Other kinds get none, and hitCount 0 keeps
            // any later applyPendingChanges from replaying old slots.
            if (item.kind == 0) {
              targets[i].animSteps = ANIM_STEPS.length;
            } else {
              hitCount = 0;
              targets[i].animSteps = 0;
            }
            targets[i].showEffect(21);
          }

          playAnimations(targets, 30);
          if (!item.usable) {
            BattleManager.setActiveHero((Hero)BattleManager.getActiveUnit());
          }
          result = item.usable;
        } else {
          BattleScreen.runFrames(1);
        }
      }
    }
    return result;
  }

  public abstract void setAnimState(int state);

  public void applySkillStatus(EquipItem skill, int damage) {
    int i = 0;
    // statusEffect 1, 2 and 3 try stun, poison and blind. flagC 1 skips the resist roll. Otherwise the
    // roll under statusChance must exceed the resist. statusEffect 4 adds timed effects lasting statusDuration, and 5
    // clears buffs.
    if ((skill.statusEffect >= 4) || (skill.statusDuration > 0)) {
      // These rolls succeed when randomBelow(statusChance) is strictly greater than the resist,
      // the reverse of the test in applyStatusEffects. Example: statusChance 100 and stunResist 40
      // need a roll above 40. Only the first status that matches statusEffect is tried.
      if ((skill.statusEffect == 1) && ((skill.flagC == 1) || (GameUtils.randomBelow(skill.statusChance) > this.stunResist))) {
        this.stunRounds = skill.statusDuration;
        BattleScreen.showMessage(new StringBuffer().append(this.name).append("定身")
                                .append(this.stunRounds).append("回合").toString());
        this.stunSprite.play(2, true, false, false);
      }
      else if ((skill.statusEffect == 2) && ((skill.flagC == 1) || (GameUtils.randomBelow(skill.statusChance) > this.poisonResist))) {
        int previousTotal = this.poisonRounds * this.poisonDamage;
        this.poisonRounds = skill.statusDuration;
        // statusDuration is positive in this branch, because the outer test only admits statusEffect below 4
        // when statusDuration > 0. That keeps this divisor non-zero.
        this.poisonDamage = ((previousTotal + skill.statusDuration * damage * 20 / 100) / skill.statusDuration);
        this.poisonSprite.play(3, true, false, true);
        BattleScreen.showMessage(new StringBuffer().append(this.name).append("中毒")
                                .append(this.poisonRounds).append("回合").toString());
      } else if ((skill.statusEffect == 3) && ((skill.flagC == 1) || (GameUtils.randomBelow(skill.statusChance) > this.blindResist))) {
        this.blindTurns = skill.statusDuration;
        this.blindSprite.play(1, true, false, true);
        BattleScreen.showMessage(new StringBuffer().append(this.name).append("目盲")
                                .append(this.blindTurns).append("回合").toString());
      }
      short duration = skill.statusDuration;

      // Every icon id becomes an effect with the skill's category, then stats are rebuilt so the
      // bonuses apply at once.
      if (skill.statusEffect == 4) {
        for (; i < skill.iconIds.length; i++) {
          addEffect(skill.iconIds[i], duration, skill.pointsK);
        }
        recalcStats();
      }
      if (skill.statusEffect == 5) {
        clearEffects(true);
        recalcStats();
      }
    }
  }

  public void setSavedBaseCritRate(int v) {
    this.savedBaseCritRate = v;
  }

  public void setSavedBaseDodgeRate(int v) {
    this.savedBaseDodgeRate = v;
  }

  /** Returns false if any state selected by the flag bits (2 down, 4 blind, 8 poison, 16 stun) applies. */
  public boolean canAct(int actionFlags)
  {
    return ((this.ready) || ((actionFlags & 0x2) == 0)) && ((this.blindTurns <= 0) || ((actionFlags & 0x4) == 0)) &&
        ((this.poisonRounds <= 0) || ((actionFlags & 0x8) == 0)) &&
        ((this.stunRounds <= 0) || ((actionFlags & 0x10) == 0));
  }

  /**
   * Always writes slot 0 and sets hitCount to 1, so a later applyPendingChanges replays only that
   * slot.
   */
  public void addHp(int hpGain) {
    hitCount = 1;
    changeHp(hpGain, 0);
  }

  /**
   * Clamps to 0..maxMp. Only a real gain from below the maximum is written to damageBuffer[0].
   * Example: mp 90/100 plus 30 stores 10; losses are not recorded.
   */
  public void addMp(int mpGain) {
    int before = this.mp;
    this.mp += mpGain;
    this.mp = GameUtils.clampRange(this.mp, 0, this.maxMp);
    if ((mpGain > 0) && (before < this.maxMp))
      this.damageBuffer[0] = (this.mp - before);
  }

  /**
   * Works like addMp but for rage. Because it writes damageBuffer[0], a following addHp or
   * changeHp on slot 0 replaces the value.
   */
  public void addRage(int rageGain) {
    int before = this.rage;
    this.rage += rageGain;
    this.rage = GameUtils.clampRange(this.rage, 0, this.maxRage);
    if ((rageGain > 0) && (before < this.maxRage)) this.damageBuffer[0] =
        (this.rage - before);
  }

  public void showEffect(int effectId) {
    if (effectId >= 0) {
      this.castSprite.playAt(effectId, true, true, false, false, this.bodySprite.x, this.bodySprite.y);
      // Effect ids in MIRRORED_EFFECTS are mirrored for heroes.
      if (((this instanceof Hero)) && (GameUtils.containsInt(effectId, MIRRORED_EFFECTS))) {
        this.castSprite.flipped = true;
      }
    }
  }

  /**
   * A negative id plays nothing; otherwise the hit sprite plays the effect at the body's position.
   */
  public void showHitEffect(int effectId) {
    if (effectId >= 0)
      this.hitSprite.playAt(effectId, true, true, false, false, this.bodySprite.x, this.bodySprite.y);
  }

  public void showSkillIcon(int iconId)
  {
    if (iconId >= 0) {
      this.skillSprite.play(iconId, true, true, false);
    }
  }

  /**
   * Example: with entries a, b, c, removing index 0 leaves b, c, null and effectCount 2. index
   * must be below effectCount.
   */
  public void removeEffect(int index) {
    this.effects[index] = null;
    for (int i = index; i < this.effectCount - 1; i++) {
      this.effects[i] = this.effects[(i + 1)];
    }
    if (this.effectCount > 0) {
      this.effects[this.effectCount - 1] = null;
    }
    this.effectCount -= 1;
  }

  public void setSavedRawCritRate(int v) {
    this.savedRawCritRate = v;
  }

  public void setSavedRawDodgeRate(int v) {
    this.savedRawDodgeRate = v;
  }

  public void setSavedLiveCritRate(int v) {
    this.savedLiveCritRate = v;
  }

  public void setSavedLiveDodgeRate(int v) {
    this.savedLiveDodgeRate = v;
  }

  /**
   * true removes timed effects whose rare flag is set, and false removes those without it; effects
   * with seqNo 0 or less are kept. false also clears all three statuses. The loop runs backwards
   * so the shifting in removeEffect does not skip entries.
   */
  public void clearEffects(boolean isBuffClear) {
    for (int i = this.effectCount - 1; i >= 0; i--) {
      if ((this.effects[i].seqNo > 0) && (isBuffClear == this.effects[i].rare)) {
        removeEffect(i);
      }
    }
    if (!isBuffClear) {
      this.poisonRounds = 0;
      this.blindTurns = 0;
      this.stunRounds = 0;
    }
  }

  /**
   * Same clamping as addRage, but the gain is recorded only when recordGain is true, so buffered
   * hit values can be kept.
   */
  public void addRageValue(int rageGain, boolean recordGain) {
    int before = this.rage;
    this.rage += rageGain;
    this.rage = GameUtils.clampRange(this.rage, 0, this.maxRage);
    if ((recordGain) && (rageGain > 0) &&
        (before < this.maxRage)) this.damageBuffer[0] = (this.rage - before);
  }

  /**
   * Checks hp, then mp, then rage, stops at the first shortfall, and sets its reason.
   */
  public boolean canUseSkill(EquipItem skill) {
    boolean result = true;
    if (skill.category == 2)
    {
      // Costs are negative values scaled by the maximum. Example: hp 50 with casterHp -80 gives
      // -30, so the skill is refused. Only category 2 skills are checked.
      if (this.hp + skill.casterHp + skill.casterHpPercent * this.maxHp / 100 < 0) {
        this.lastMissReason = "生命不足";
        result = false;
      } else if (this.mp + skill.casterMp + skill.casterMpPercent * this.maxMp / 100 < 0) {
        this.lastMissReason = "精气不足";
        result = false;
      } else if (this.rage + skill.casterRage + skill.casterRagePercent * this.maxRage / 100 < 0) {
        this.lastMissReason = "怒气不足";
        result = false;
      }
    }
    return result;
  }

  /**
   * Leaves hp, mp, rage and the live stats alone; clampStats or recalcStats must run for combat to
   * see the new values.
   */
  public void resetStats() {
    this.maxHp = this.baseMaxHp;
    this.maxMp = this.baseMaxMp;
    this.maxRage = this.baseMaxRage;

    // The raw fields pair by name, not by position. baseAttack takes rawAttack, baseSpeed takes
    // rawSpeed, and so on. Keep this pairing when editing.
    this.baseAttack = this.rawAttack;
    this.baseCritBonus = this.rawCritBonus;
    this.baseDefense = this.rawDefense;
    this.baseDodgeRate = this.rawDodgeRate;
    this.baseCritRate = this.rawCritRate;

    this.baseSpeed = this.rawSpeed;
    this.baseDamageReduction = this.rawDamageReduction;
    this.baseEvade = this.rawEvade;
    this.baseStunChance = this.rawStunChance;
    this.baseStunDuration = this.rawStunDuration;
    this.baseStunResist = this.rawStunResist;
    this.basePoisonChance = this.rawPoisonChance;
    this.basePoisonDuration = this.rawPoisonDuration;
    this.basePoisonResist = this.rawPoisonResist;
    this.baseBlindChance = this.rawBlindChance;
    this.baseBlindDuration = this.rawBlindDuration;
    this.baseBlindResist = this.rawBlindResist;
    this.baseSpeedRate = this.rawSpeedRate;
  }

  /**
   * Rebuilds from raw values with no effects and copies them to the live stats.
   */
  public void restoreStats() {
    resetStats();
    clampStats();
  }

  /**
   * Refills hp and mp to the current maxima, so a recalcStats should come first if effects
   * changed. Rage is kept.
   */
  public void resetForBattle()
  {
    this.ready = true;
    this.hp = this.maxHp;
    this.mp = this.maxMp;
    this.pendingIndex = -1;
    this.blindTurns = 0;
    this.stunRounds = 0;
    this.poisonRounds = 0;
    clampStats();
  }

  /**
   * A downed unit comes back at a tenth of its maxima; example: maxHp 1000 gives 100 hp. Living
   * units keep their pools.
   */
  public void resetForRound()
  {
    if (!this.ready) {
      this.hp = (this.maxHp / 10);
      this.mp = (this.maxMp / 10);
    }
    this.ready = true;
    this.pendingIndex = -1;
    this.blindTurns = 0;
    this.stunRounds = 0;
    this.poisonRounds = 0;
    clampStats();
  }

  public void clampStats()
  {
    this.hp = GameUtils.clampRange(this.hp, 0, this.maxHp);
    this.mp = GameUtils.clampRange(this.mp, 0, this.maxMp);
    this.rage = GameUtils.clampRange(this.rage, 0, this.maxRage);

    // Overwrites the live stats with the base values, dropping changes made directly to them, such
    // as the speed set by attackTarget.
    this.attack = this.baseAttack;
    this.critBonus = this.baseCritBonus;
    this.defense = this.baseDefense;
    this.dodgeRate = this.baseDodgeRate;
    this.speedRate = this.baseSpeedRate;
    this.critRate = this.baseCritRate;

    this.speed = this.baseSpeed;
    this.damageReduction = this.baseDamageReduction;

    this.stunChance = this.baseStunChance;
    this.stunDuration = this.baseStunDuration;
    this.stunResist = this.baseStunResist;
    this.poisonChance = this.basePoisonChance;
    this.poisonDuration = this.basePoisonDuration;
    this.poisonResist = this.basePoisonResist;
    this.blindChance = this.baseBlindChance;
    this.blindDuration = this.baseBlindDuration;
    this.blindResist = this.baseBlindResist;
  }

  /**
   * Returns false after the selection loop, so performActions asks for another action.
   */
  public boolean buyItem() {
    BattleScreen.runItemSelectLoop();
    boolean result = false;
    return result;
  }

  public void onTurnStart() {
  }

  public void resetPosition() {
    setPosition(this.homeX, this.homeY);
  }

  /**
   * Unlike clearEffects, this also drops effects whose duration is 0 or negative, then rebuilds
   * stats.
   */
  public void clearAllEffects() {
    for (int i = 0; i < this.effectCount; i++)
      this.effects[i] = null;
    this.effectCount = 0;
    recalcStats();
  }

  /**
   * Runs backwards so removals do not skip entries. Example: seqNo 1 drops to 0 and is removed in
   * the same call; a negative seqNo never changes.
   */
  public void tickEffects() {
    for (int i = this.effectCount - 1; i >= 0; i--) {
      if (this.effects[i].seqNo > 0) this.effects[i].seqNo -= 1;
      if (this.effects[i].seqNo == 0) removeEffect(i);
    }
  }

  /**
   * Rebuilds stats from raw values and every stored effect, keeping hp in proportion when maxHp
   * grows. Example: hp 500 of 1000 becomes 600 when maxHp rises to 1200. A shrink only clamps hp,
   * and a living unit keeps at least 1 hp.
   */
  public void recalcStats() {
    int prevMaxHp = this.maxHp;
    int prevHp = this.hp;
    resetStats();
    // speedRate still holds the live value from before, so the test below refreshes the turn order
    // whenever effects moved baseSpeedRate away from it.
    short prevSpeedRate = this.speedRate;
    for (int i = 0; i < this.effectCount; i++) applyEffectBonus(this.effects[i]);
    if (prevSpeedRate != this.baseSpeedRate) {
      BattleScreen.resetScrollFlag = true;
      BattleManager.instance.refreshTurnOrder();
    }
    if (this.maxHp <= 1) this.maxHp = 1;
    if ((this.maxHp > prevMaxHp) && (prevMaxHp > 0)) this.hp = (this.maxHp * prevHp / prevMaxHp);
    if ((this.hp <= 0) && (prevHp > 0)) this.hp = 1;
    if (this.hp > this.maxHp) this.hp = this.maxHp;
    if (this.maxMp <= 1) this.maxMp = 1;
    if (this.mp > this.maxMp) this.mp = this.maxMp;
    clampStats();
  }

  /**
   * Outside a BattleUi battle, gives the player one item or one gear piece from this unit's spoil
   * lists and returns true. Items go to the bag and gear to the stock.
   */
  public boolean stealSpoils()
  {
    boolean stolen = true;
    if ((!BattleUi.inBattle) && ((this.spoilGearIndex < this.maxGearSpoils) || (this.spoilItemIndex < this.maxItemSpoils)))
    {
      // Items come first while gear is exhausted, and gear while items are exhausted. Otherwise
      // the choice is 50/50. The lists in spoilGearIds are looked up as gear (table 0).
      boolean stealItem = (this.spoilItemIndex >= this.maxItemSpoils) ? false : this.spoilGearIndex >= this.maxGearSpoils ? true : (GameUtils.randomBelow(100) % 2 == 1);if (stealItem) {
        EquipItem item = ItemTable.getItem(1, this.spoilItemIds[this.spoilItemIndex]);
        BattleScreen.addLogLine(new StringBuffer().append("获得").append(item.name)
                               .toString());
        GameLoop.playerState.addBagItem(item.itemId, 1);
        this.spoilItemIndex += 1;
      } else {
        EquipItem gear = ItemTable.getItem(0, this.spoilGearIds[this.spoilGearIndex]);
        BattleScreen.addLogLine(new StringBuffer().append("获得").append(gear.name).toString());
        GameLoop.playerState.addStockItem(gear.itemId, 1);
        this.spoilGearIndex += 1;
      }
    } else {
      this.lastMissReason = "敌人没有丢下物品";
      stolen = false;
    }
    return stolen;
  }

  public int getSavedRawCritRate() {
    return this.savedRawCritRate;
  }

  public int getSavedRawDodgeRate() {
    return this.savedRawDodgeRate;
  }

  public int getSavedLiveCritRate() {
    return this.savedLiveCritRate;
  }

  public int getSavedLiveDodgeRate() {
    return this.savedLiveDodgeRate;
  }

  public int getSavedBaseCritRate() {
    return this.savedBaseCritRate;
  }

  public int getSavedBaseDodgeRate() {
    return this.savedBaseDodgeRate;
  }

  /**
   * saveStats, restoreSavedStats and the getter/setter pairs must stay in step. Each pair shares
   * one field; for example, setSavedRawCritRate and getSavedRawCritRate both use savedRawCritRate.
   */
  public void saveStats() {
    this.savedRawDodgeRate = this.rawDodgeRate;
    this.savedLiveDodgeRate = this.dodgeRate;
    this.savedBaseDodgeRate = this.baseDodgeRate;
    this.savedRawCritRate = this.rawCritRate;
    this.savedLiveCritRate = this.critRate;
    this.savedBaseCritRate = this.baseCritRate;
  }

  /**
   * Limits the six crit and dodge fields to 3000 on the 0 to 9999 roll scale; saveStats beforehand
   * lets restoreSavedStats undo it.
   */
  public void capStats() {
    this.rawDodgeRate = Math.min(this.rawDodgeRate, 3000);
    this.dodgeRate = Math.min(this.dodgeRate, 3000);
    this.baseDodgeRate = Math.min(this.baseDodgeRate, 3000);
    this.rawCritRate = Math.min(this.rawCritRate, 3000);
    this.critRate = Math.min(this.critRate, 3000);
    this.baseCritRate = Math.min(this.baseCritRate, 3000);
  }

  public void restoreSavedStats() {
    this.rawDodgeRate = this.savedRawDodgeRate;
    this.dodgeRate = this.savedLiveDodgeRate;
    this.baseDodgeRate = this.savedBaseDodgeRate;
    this.rawCritRate = this.savedRawCritRate;
    this.critRate = this.savedLiveCritRate;
    this.baseCritRate = this.savedBaseCritRate;
  }

  /**
   * Only ready units start a round: turn and mark flags are cleared, the idle pose is set and
   * stats are rebuilt.
   */
  public void startRound() {
    if (this.ready) {
      this.turnDone = false;
      this.marked = false;
      setAnimState(0);
      recalcStats();
    }
  }

  /**
   * Adds effect 80 with a duration of 1, so the next tickEffects removes it. Always finishes the
   * action.
   */
  public boolean defendAction()
  {
    addEffect(80, 1, (short)0);
    recalcStats();
    setAnimState(10);
    showEffect(12);
    BattleScreen.runFrames(5);
    return true;
  }

  public void applyPendingChanges() {
    // Replays the hits buffered by applySkillHits. hitCount is static and shared by all units,
    // so nothing may change it between buffering a skill's hits and applying them.
    for (int i = 0; i < hitCount; i++) changeHp(this.damageBuffer[i], i);
  }

  /**
   * Returns true only when the battle ends through enemySide.finishWith. It is refused in a
   * BattleUi battle, and battle flag 0x40 blocks it with a message.
   */
  public boolean ultimateAction()
  {
    boolean result = false;
    if (BattleUi.inBattle) {
      BattleScreen.showDialog(GameLoop.graphics, "决斗无法使用本功能", 20, 3);
      BattleScreen.runFrames(1);
    } else {
      if ((BattleManager.battleFlags & 0x40) == 0) {
        // GameLoop.tryUseItem(4) must succeed; if it fails, no message is shown and the action
        // does not finish.
        if (GameLoop.tryUseItem(4)) {
          ultimateUsed = true;
          BattleManager.instance.enemySide.finishWith(this);
          return true;
        }
      }
      else {
        BattleScreen.showDialog(GameLoop.graphics, "上古神力使用无效", -1, 3);
      }
      BattleScreen.runFrames(1);
    }

    return result;
  }

  /**
   * Percent bonuses use the running value, so the order of effects changes the result. Example:
   * maxHp 1000, hpBonus 50, maxHpPercent 10, pointsK 1 gives (50 + 100) * 2 = 300, making 1300.
   */
  public void applyEffectBonus(EquipItem item) {
    // pointsK + 1 multiplies every bonus.
    this.maxHp += (item.hpBonus + item.maxHpPercent * this.maxHp / 100) * (item.pointsK + 1);
    this.maxMp += (item.energyBonus + item.maxMpPercent * this.maxMp / 100) * (item.pointsK + 1);
    this.baseAttack += (item.minAttack + item.attackPercent * this.baseAttack / 100) * (item.pointsK + 1);
    this.baseCritBonus += (item.maxAttack + item.attackPercent * this.baseCritBonus / 100) * (item.pointsK + 1);
    this.baseDefense += item.defenseBonus * (item.pointsK + 1);
    this.baseDefense = Math.max(0, this.baseDefense);
    this.baseDodgeRate += item.dodgeBonus * (item.pointsK + 1);
    this.baseCritRate += item.critBonus * (item.pointsK + 1);

    this.baseSpeed += item.skillPower * (item.pointsK + 1);
    if ((item.attrs != null) && (item.attrs.length >= 3)) {
      this.baseStunResist += item.attrs[0] * (item.pointsK + 1);
      this.basePoisonResist += item.attrs[1] * (item.pointsK + 1);
      this.baseBlindResist += item.attrs[2] * (item.pointsK + 1);
    }
    // Example: baseSpeedRate 100, orderNo 25 and pointsK 0 give 100 * 100 / 125 = 80. orderNo *
    // (pointsK + 1) + 100 must be non-zero.
    this.baseSpeedRate = ((short)(this.baseSpeedRate * 100 / (item.orderNo * (item.pointsK + 1) + 100)));
  }

  /**
   * Called by skillAction for kind 1 skills. It heals first, then revives, then adds or clears
   * buffs according to flagJ.
   */
  public void applyBuffSkill(EquipItem skill) {
    for (int i = 0; i < this.dodgeFlags.length; i++) {
      this.dodgeFlags[i] = false;
    }
    int hpGain = this.maxHp * skill.healHpPercent / 100 + skill.healHp;
    int mpGain = this.maxMp * skill.healMpPercent / 100 + skill.healMp;
    // On a downed unit, a zero or negative heal leaves hp at 0, and changeHp keeps the unit not
    // ready and clears its effects again.
    addHp(hpGain);
    addMp(mpGain);
    // A revive on a downed unit first clears all effects and statuses. Setting ready keeps the
    // unit up even if the heal left 0 hp.
    if (skill.revives) {
      if (!this.ready) {
        clearEffects(true);
        clearEffects(false);
        recalcStats();
        this.pendingIndex = -1;
        this.blindTurns = 0;
        this.stunRounds = 0;
        this.poisonRounds = 0;
      }
      this.ready = true;
    }
    // flagJ 1 adds each icon effect for pointsL turns and records pointsL in pendingIndex. flagJ 2
    // removes timed effects without the rare flag and clears all statuses.
    if (skill.flagJ == 1) {
      this.pendingIndex = skill.pointsL;
      for (int i = 0; i < skill.iconIds.length; i++) {
        addEffect(skill.iconIds[i], skill.pointsL, skill.pointsK);
      }
      recalcStats();
    }
    if (skill.flagJ == 2) {
      clearEffects(false);
      recalcStats();
    }
  }
}
