/*
 * From the cover menu, starts a new game and checks the level it lands in. The mode must be
 * MODE_PLAY, the stage must be 青石村 with a map, and the main actor must be the party leader's actor
 * at (100, 240). vars[6] must show that the level's first-entry event ran.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job: 开始游戏 on the cover menu starts a new game in the first level, led by the party's first member. */
public class NewGameTest {
	@Test
	public void newGameFromTheCoverMenuReachesTheFirstLevel() {
		GameHarness.toCoverMenu();
		GameHarness.newGameInPlay(); // 开始游戏, then the welcome text is read away
		assertEquals(GameLoop.MODE_PLAY, GameLoop.mode);
		Stage stage = GameLoop.playScreen;
		assertEquals("青石村", stage.name);
		assertNotNull(stage.map);
		assertNotNull(stage.mainActor);
		// memberActors is indexed by a hero's id, so the leader's actor is found through
		// partyMembers[0].id.
		assertSame("the main actor is the leader's", stage.memberActors[GameLoop.playerState.partyMembers[0].id], stage.mainActor);
		assertEquals(100, stage.mainActor.x);
		assertEquals(240, stage.mainActor.y);
		assertEquals("the first-entry event ran", 1, GameLoop.vars[6]);
	}
}
