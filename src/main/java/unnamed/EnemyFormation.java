/*
 * Builds the enemy side of a battle from a formation id. The constructor resolves the id.
 * startTurn then fills unitIds, either from the formation file or with one slot per live party
 * member, and sizes units and liveCount to match. Choosing which unit acts goes to the shared
 * first-ready search, because this side never waits for input.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * The enemy side of a battle: the monsters of one formation from /EnemyTeam.bin. BattleManager
 * loads the monster records named in unitIds and puts a copy of each into units.
 */
public class EnemyFormation extends Battle {
	private short formationId;

	/** A negative id repeats the formation of the last battle (BattleManager.lastFormationId). */
	public EnemyFormation(short formationId) {
		if (formationId < 0) {
			// The parameter is overwritten before it is stored, so the field always holds the
			// resolved id.
			formationId = (short) BattleManager.lastFormationId;
		}
		this.formationId = formationId;
	}

	@Override
	public void startTurn() {
		if (BattleUi.inBattle) {
			// A duel copies the party: one slot per active member, which BattleManager turns into a
			// copy of party member i, so monster 0 only serves as the template.
			unitIds = new short[GameLoop.playerState.liveCount];
		} else {
			unitIds = readFormation(formationId);
		}
		// units starts with one null entry per id, and liveCount begins at the full slot count, so
		// every slot counts as alive at the start.
		units = new Combatant[unitIds.length];
		liveCount = (short) unitIds.length;
	}

	/**
	 * Layout of /EnemyTeam.bin (big-endian, as the other data files):
	 * 
	 * <pre>
	 * short count                  number of formations
	 * per formation:
	 *   byte  n                    1 to 5 slots
	 *   n × short monsterId        record numbers in /MonsterData.bin, in slot order
	 * </pre>
	 * 
	 * Formation i is found by skipping the i formations before it. A read error leaves the ids
	 * read so far.
	 */
	private static short[] readFormation(int id) {
		short[] monsterIds = new short[0];
		try {
			DataInputStream ds = new DataInputStream(MIDPHelper.b(GameLoop.dataEnemyTeamPath.getClass(),
					GameLoop.dataEnemyTeamPath));
			// The formation count is read only to move past it.
			ds.readShort();
			for (int i = 0; i < id; i++) {
				// Each formation is one length byte followed by two bytes per id. Skipping length
				// × 2 bytes therefore lands on the next formation's length byte. For id 2 with
				// earlier lengths 3 and 1, it skips 6 bytes and then 2.
				ds.skipBytes(ds.readByte() * 2);
			}
			monsterIds = new short[ds.readByte()];
			for (int i = 0; i < monsterIds.length; i++) {
				monsterIds[i] = ds.readShort();
			}
			ds.close();
		} catch (IOException ex) {
		}
		return monsterIds;
	}

	/** The enemy side always acts automatically, so it takes the first unit that may act. */
	@Override
	public Combatant findUnit(int actionKind) {
		return findFirstReady(actionKind);
	}
}
