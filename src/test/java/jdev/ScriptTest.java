/*
 * Runs unit scripts through Game.tick: an elder that speaks when bumped, a walker that follows its
 * waypoints, and a unit without a script whose update has no effect.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
	@Test
	public void bumpingTheElderSaysItsLinesAndHoldsThePlayerBack() throws Exception {
		Game game = TestGame.create();
		Player player = game.player;
		MapUnit elder = TestGame.unit(game, 3);
		TestGame.only(game);
		game.units.addElement(elder);
		game.allUnits.addElement(elder);
		// Placed at 2,5 and walking down, the player runs into the elder. state[1] held at 6 shows
		// it was held back, and scriptValues[1] counts the lines said.
		player.setup(2, 5, player.frames, player.flags, 0, 0);
		player.setAction(0, 0, 0);
		TestGame.ticks(game, 20, GameScreen.KEY_DOWN);
		assertEquals("Welcome, traveller.", game.message);
		assertEquals(6, player.state[1]);
		assertEquals(1, game.scriptValues[1]);
		// Five ticks with no key, then down again, bring the elder's second line.
		TestGame.ticks(game, 5, 0);
		TestGame.ticks(game, 5, GameScreen.KEY_DOWN);
		assertEquals("Grunts roam to the east.", game.message);
		// Resetting the elder starts its lines over.
		elder.resetState();
		assertEquals(0, game.scriptValues[1]);
	}

	@Test
	public void walkerWalksItsWaypointsAndStopsAtTheLast() throws Exception {
		Game game = TestGame.create();
		MapUnit walker = TestGame.unit(game, 6);
		assertEquals(1, walker.state[10]);
		// The walker starts in action 1. Within 200 ticks it empties its waypoints and goes idle
		// with state[0] at 8.
		TestGame.ticks(game, 200, 0);
		assertEquals(0, walker.state[10]);
		assertEquals(0, walker.waypoints.size());
		assertEquals(8, walker.state[0]);
		assertTrue(walker.state[1] >= 11);
	}

	@Test
	public void unitWithoutAScriptRunsTheDefaultOneWithoutEffect() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.unit(game, 1);
		int action = grunt.state[10];
		// update(4, 0) returns false and changes neither the action nor the message.
		assertFalse(grunt.update(4, 0));
		assertEquals(action, grunt.state[10]);
		assertEquals("", game.message);
	}
}
