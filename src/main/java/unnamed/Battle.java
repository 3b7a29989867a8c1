/*
 * Abstract base for one side of a battle, holding that side's combatants and a timeline of turns.
 * placeUnits positions units from a formation table. advanceTurn compares this side's turnEnd with
 * the other side's to decide whether it may act, starts a round on every unit, lets units act
 * through performActions and the abstract findUnit, then slides turnStart and turnEnd forward by
 * step. Shared state lives in BattleManager.instance (firstTurn, timeShift, the two sides) and in
 * static BattleScreen helpers. releaseUnits frees every sprite and sets units to null, so
 * placeUnits and advanceTurn need units assigned again afterwards.
 */
package unnamed;

import java.util.Vector;

public abstract class Battle {
    // Formation slot indices used for each party size (index = size - 1)
    private static final byte[][] LAYOUTS = {
        {1},
        {0, 2},
        {0, 1, 2},
        {0, 2, 3, 4},
        {0, 1, 2, 3, 4},
    };

    public int turns;
    public int pos;
    public short kind;
    public Combatant[] units;
    /**
     * Turn interval: starts at 1, is recomputed by nextPhase and is added to turnEnd each turn by
     * advanceTurn.
     */
    public int step;
    public long turnStart;
    /**
     * turnStart and turnEnd bound this side's current turn on the shared timeline; advanceTurn
     * compares turnEnd with the other side's.
     */
    public long turnEnd;
    /**
     * Holds the step value from before the latest nextPhase call.
     */
    public int counter;
    public int averageLevel;
    /**
     * Set to the full unit count by refreshAll; performActions stops once it is 0.
     */
    public short liveCount;
    /**
     * Cleared by placeUnits; when set, advanceTurn returns before any unit acts.
     */
    public boolean fled;
    public short[] unitIds;

    public Battle() {
        this.turns = 0;
        this.pos = 0;
        this.step = 1;
        this.turnStart = 0L;
        this.turnEnd = 0L;
        this.counter = 0;
        this.averageLevel = 0;
    }

    public abstract void startTurn();

    public void nextPhase() {
        counter = step;
        int speedSum = 0;
        int activeCount = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].ready) {
                speedSum += units[i].speedRate;
                activeCount++;
            }
        }
        // step is the mean speedRate (turn interval) of ready units, falling back to 10 when none
        // are ready so there is no division by zero. For example, 8 and 13 give 21/2 = 10.
        if (activeCount > 0)
            step = speedSum / activeCount;
        else
            step = 10;
        // turnEnd is taken from turnStart rather than the old turnEnd, so a new speed resizes the
        // current turn.
        turnEnd = turnStart + step;
    }

    public abstract Combatant findUnit(int actionKind);

    /**
     * Plays effect 14 on every unit and shakes the screen, then gives each ready unit a hp change
     * of -999999999 and runs its onAttackFinished against the enemy side and player state.
     */
    public void finishWith(Combatant caster) {
        BattleScreen.slideInPanel(GameLoop.graphics, caster, "\u6a2a\u65ad\u5343\u519b\uff01\uff01\uff01");
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].showEffect(14);
            }
            BattleScreen.startShake(true, false);
            BattleScreen.runFrames(10);
            for (int j = 0; j < units.length; j++) {
                if (units[j].ready) {
                    units[j].addHp(-999999999);
                    units[j].onAttackFinished(BattleManager.instance.enemySide, GameLoop.playerState, null);
                }
            }
        }
        BattleScreen.runFrames(5);
    }

    /**
     * Outside the first turn, or whenever a boss is present, an Inventory side waits while its
     * turnEnd is later than the other's, and an EnemyFormation side also waits on a tie, so with
     * both at 30 the Inventory side acts and the EnemyFormation side returns.
     */
    public void advanceTurn(Battle other, boolean isAuto) {
        if (!BattleManager.instance.firstTurn || BattleManager.instance.hasBoss) {
            if ((this instanceof Inventory && turnEnd > other.turnEnd)
                    || (this instanceof EnemyFormation && turnEnd >= other.turnEnd)) {
                return;
            }
        } else {
            // firstTurn is cleared here, so this branch runs at most once until the flag is set
            // again.
            BattleManager.instance.firstTurn = false;
            // The player side's window is pulled back to end where the enemy's begins, keeping its
            // length: enemy turnStart 20 and player step 12 give a player window of 8 to 20.
            if ((this instanceof Inventory) && turnEnd > (BattleManager.instance.enemySide).turnEnd) {
                (BattleManager.instance.playerSide).turnEnd = BattleManager.instance.enemySide.turnStart;
                BattleManager.instance.playerSide.turnStart =
                    BattleManager.instance.playerSide.turnEnd - BattleManager.instance.playerSide.step;
                BattleManager.instance.timeShift = BattleManager.instance.enemySide.turnStart;
                BattleManager.instance.refreshTurnOrder();
            }
        }
        pos = 0;
        if (fled) {
            return;
        }
        // Every unit's round starts before any unit acts.
        for (int i = 0; i < units.length; i++) {
            units[i].startRound();
        }
        performActions(other, isAuto);
        BattleManager.instance.finishTurn();
        // The window slides forward: turnEnd 30 and step 12 give a next window of 30 to 42, with
        // timeShift moved to 30.
        turnStart = turnEnd;
        BattleManager.instance.timeShift = turnEnd;
        turnEnd += step;
        // For each unit, effects tick before stats are recalculated.
        for (int j = 0; j < units.length; j++) {
            units[j].tickEffects();
            units[j].recalcStats();
        }
        BattleManager.instance.refreshTurnOrder();
        BattleScreen.resetEffectFlag = true;
        turns++;
    }

    public void placeUnits(int[][] formation) {
        fled = false;
        pos = 0;
        turns = 0;
        // The layout row is picked by party size, so units.length must be 1 to 5; four units use
        // formation slots 0, 2, 3 and 4.
        byte[] layout = LAYOUTS[units.length - 1];
        for (int i = 0; i < units.length; i++) {
            units[i].setAnimState(0);
            units[i].bodySprite.x = formation[layout[i]][0];
            units[i].bodySprite.y = formation[layout[i]][1];
            // A lone unit takes x from formation slot 1 but y from PLAYER_POSITIONS[1][1].
            if (units.length == 1) {
                units[i].bodySprite.y = BattleManager.PLAYER_POSITIONS[1][1];
            }
            // Keeps y at least bodyHeight + 25, so the overhead sprite sits at y 25 or lower:
            // bodyHeight 60 and y 70 give y 85 and overhead y 25.
            if (units[i].bodyHeight > units[i].bodySprite.y - 25) {
                units[i].bodySprite.y = units[i].bodyHeight + 25;
            }
            // Home is saved after the y clamp, and the marker sprite sits bodyHeight above it.
            units[i].homeX = (short) units[i].bodySprite.x;
            units[i].homeY = (short) units[i].bodySprite.y;
            units[i].markerSprite.x = units[i].homeX;
            units[i].markerSprite.y = units[i].homeY - units[i].bodyHeight;
            units[i].setPosition(units[i].homeX, units[i].homeY);
            if (units[i].flipBody) {
                units[i].bodySprite.flipped = true;
            }
            // Units whose home x is right of 180 get a flipped hit sprite.
            if (units[i].homeX > 180) {
                units[i].hitSprite.flipped = true;
            }
        }
        averageLevel = averageLevel();
    }

    /**
     * Candidates are units that canAct(actionFlags), other than exclude, in array order;
     * searchForward is false only while BattleScreen.selectUnit picks needed of them and is set
     * back to true afterwards.
     */
    public Combatant[] selectTargets(int actionFlags, Combatant exclude, int needed) {
        Vector candidates = new Vector(5);
        for (int i = 0; i < units.length; i++) {
            if (units[i].canAct(actionFlags) && units[i] != exclude) {
                candidates.addElement(units[i]);
            }
        }
        Combatant[] opts = new Combatant[candidates.size()];
        for (int j = 0; j < candidates.size(); j++) {
            opts[j] = (Combatant) candidates.elementAt(j);
        }
        GameScreen.searchForward = false;
        Combatant[] picks = BattleScreen.selectUnit(opts, needed, true);
        GameScreen.searchForward = true;
        return picks;
    }

    /**
     * Releases five effect sprites and then the body, hit and marker sprites, nulling each
     * reference and finally the array.
     */
    public void releaseUnits() {
        for (int i = 0; i < units.length; i++) {
            units[i].skillSprite.release();
            units[i].castSprite.release();
            units[i].poisonSprite.release();
            units[i].stunSprite.release();
            units[i].blindSprite.release();
            units[i].castSprite = null;
            units[i].skillSprite = null;
            units[i].poisonSprite = null;
            units[i].stunSprite = null;
            units[i].blindSprite = null;
            units[i].bodySprite.release();
            units[i].hitSprite.release();
            units[i].markerSprite.release();
            units[i].bodySprite = null;
            units[i].hitSprite = null;
            units[i].markerSprite = null;
            units[i] = null;
        }
        units = null;
    }

    /**
     * Integer mean of power, truncated: 7, 8 and 8 give 23 / 3 = 7.
     */
    public int averageLevel() {
        int sum = 0;
        for (int i = 0; i < units.length; i++) {
            sum += units[i].power;
        }
        return sum / units.length;
    }

    public short countActive() {
        short alive = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].ready) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * With no units yet, the player's party members are reset instead, and liveCount is left
     * unchanged.
     */
    public void refreshAll() {
        if (units == null) {
            for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
                GameLoop.playerState.partyMembers[i].resetForBattle();
            }
        } else {
            for (int j = 0; j < units.length; j++) {
                units[j].resetForBattle();
            }
            liveCount = (short) units.length;
        }
    }

    public void refreshStats() {
        for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
            GameLoop.playerState.partyMembers[i].resetForRound();
            // Each member's hp becomes a tenth of maxHp, truncated: 95 gives 9.
            GameLoop.playerState.partyMembers[i].hp = GameLoop.playerState.partyMembers[i].maxHp / 10;
        }
    }

    /**
     * Tries action kinds 22, 18 and 2 in that order, one unit per pass; when no unit is found for
     * a kind it moves to the next and switches to findFirstReady for the rest. It ends after kind
     * 2 finds no unit, on a result of 2, on flight, or when either side has nothing left.
     */
    public void performActions(Battle enemy, boolean isAuto) {
        int[] actionKinds = {22, 18, 2};
        boolean done = false;
        int i = 0;
        while (!done && i < 3) {
            Combatant unit = isAuto ? findFirstReady(actionKinds[i]) : findUnit(actionKinds[i]);
            if (unit != null) {
                unit.marked = false;
                // Nudge the unit toward the centre while it acts
                if (unit.homeX < 180) {
                    unit.bodySprite.x += 4;
                } else {
                    unit.bodySprite.x -= 4;
                }
                // The 4-pixel shift is undone after takeTurn, returning the sprite to its place.
                int result = unit.takeTurn(this, enemy, isAuto);
                if (unit.homeX < 180) {
                    unit.bodySprite.x -= 4;
                } else {
                    unit.bodySprite.x += 4;
                }
                // Ending on flight can be turned off with bit 4 of battleFlags; a takeTurn
                // result of 2 always ends the loop.
                if (fled && (BattleManager.instance.battleFlags & 4) == 0) {
                    done = true;
                }
                if (2 == result) {
                    done = true;
                }
            } else {
                i++;
                isAuto = true;
            }
            // This side is checked through liveCount, the enemy through a fresh countActive.
            if (liveCount == 0 || enemy.countActive() == 0) {
                done = true;
            }
        }
    }

    /**
     * Returns the first unit in array order whose turnDone is false and that canAct(actionKind),
     * or null when there is none.
     */
    public Combatant findFirstReady(int actionKind) {
        int i = 0;
        while (true) {
            if (i >= units.length) {
                return null;
            }
            if (!units[i].turnDone && units[i].canAct(actionKind)) {
                return units[i];
            }
            i++;
        }
    }

    /**
     * Returns false when units is null.
     */
    public boolean hasUnitId(int id) {
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (id == units[i].id) {
                    return true;
                }
            }
        }
        return false;
    }

    public Combatant[] pickRandomTargets(int actionFlags, Combatant exclude, int needed) {
        Vector candidates = new Vector();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != exclude && units[i].canAct(actionFlags)) {
                candidates.addElement(units[i]);
            }
        }
        // Picks a contiguous run, not scattered units: with 5 candidates and needed 2 the start is
        // drawn from randomRange(0, 3), and a start of 1 yields candidates 1 and 2; needed above
        // the candidate count returns them all.
        int count = Math.min(needed, candidates.size());
        int start = GameUtils.randomRange(0, candidates.size() - count);
        Combatant[] result = new Combatant[count];
        for (int j = 0; j < count; j++) {
            result[j] = (Combatant) candidates.elementAt(start + j);
        }
        return result;
    }
}
