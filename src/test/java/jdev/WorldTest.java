/*
 * Checks the starting player built from its template and item set, walking and the camera that
 * follows it, and walking into a unit, a wall and the map edge.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
	@Test
	public void playerLoadsFromTemplateWithItemAndSetBonus() throws Exception {
		Game game = TestGame.create();
		Player player = game.player;
		assertEquals(1, player.state[13]);
		// 100 from the template, +5 from each of the four set pieces.
		assertEquals(120, player.hp[1]);
		// These values come from the template and items; besideGrunt overrides position[21],
		// position[7] and both status timers.
		assertEquals(20, player.position[21]);
		assertEquals(35, player.position[7]);
		assertEquals(10, player.statusTimers[0]);
		// Set bonus: the counter chance of slots 1..4 applies.
		assertEquals(12, player.statusTimers[1]);
		assertEquals(5, player.statusTimers[4]);
		assertEquals(1, player.equipment[1][3]);
		assertTrue(game.units.size() >= 4);
	}

	@Test
	public void walkingMovesTheCameraAndStopsOnRelease() throws Exception {
		Game game = TestGame.only(TestGame.create());
		Player player = game.player;
		int x = player.position[0];
		short scroll = game.view[6];
		// Twenty ticks of right must move the player more than 40 with state[7] at 5 and lower
		// view[6]; one tick with no key then stops it.
		TestGame.ticks(game, 20, GameScreen.KEY_RIGHT);
		assertEquals(1, player.state[10]);
		assertEquals(5, player.state[7]);
		assertTrue(player.position[0] > x + 40);
		assertTrue(game.view[6] < scroll);
		TestGame.ticks(game, 1, 0);
		assertEquals(0, player.state[10]);
	}

	@Test
	public void walkingStopsAtAUnitAWallAndTheEdgeAndSlidesAlongTheEdge() throws Exception {
		Game game = TestGame.only(TestGame.create());
		Player player = game.player;
		// A unit at 7,4 and a wall from template 0 with -1 at 6,7 block the walk. Right stops with
		// state[0] at 6 and x at most 108 (7*16+8-12). Down stops with state[1] at 6 and y at most
		// 106 (7*16+8-14).
		game.addUnit(45, 1, 1, 7, 4, 1, 0);
		game.addUnit(0, 0, -1, 6, 7, 0, 0);
		TestGame.ticks(game, 40, GameScreen.KEY_RIGHT);
		assertEquals(6, player.state[0]);
		assertTrue(player.position[0] <= 7 * 16 + 8 - 12);
		TestGame.ticks(game, 40, GameScreen.KEY_DOWN);
		assertEquals(6, player.state[1]);
		assertTrue(player.position[1] <= 7 * 16 + 8 - 14);
		// Up runs to the top edge, leaving y from 4 to 6. Holding up and left there keeps y and
		// moves x left.
		TestGame.ticks(game, 40, GameScreen.KEY_UP);
		int y = player.position[1];
		assertTrue("y " + y + " x " + player.position[0], y >= 4 && y < 7);
		int x = player.position[0];
		TestGame.ticks(game, 10, GameScreen.KEY_UP | GameScreen.KEY_LEFT);
		assertEquals(y, player.position[1]);
		assertTrue(player.position[0] < x);
	}
}
