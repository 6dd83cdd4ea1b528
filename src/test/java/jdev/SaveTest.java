/*
 * Checks that Game.save and Game.load round-trip the player and every unit through the in-memory
 * record store that TestGame.create makes fresh for each game.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
	@Test
	public void saveAndLoadBringBackEveryUnit() throws Exception {
		Game game = TestGame.create();
		Player player = game.player;
		MapUnit grunt = TestGame.unit(game, 1);
		// Ten ticks to the left move the player off its start, so the saved x can be told apart
		// from it. Everything changed after save must then be undone by load.
		TestGame.ticks(game, 10, GameScreen.KEY_LEFT);
		player.hp[0] = 77;
		grunt.hp[0] = 5;
		int count = game.allUnits.size();
		short x = player.position[0];
		short gruntX = grunt.position[0];
		byte gruntLevel = grunt.state[5];
		game.save();
		TestGame.ticks(game, 10, GameScreen.KEY_DOWN);
		// Taking the grunt out of both lists shows that load rebuilds the units and does not keep
		// the live ones.
		game.units.removeElement(grunt);
		game.allUnits.removeElement(grunt);
		assertTrue(game.load());
		assertEquals(count, game.allUnits.size());
		assertNotSame(player, game.player);
		assertEquals(x, game.player.position[0]);
		assertEquals(77, game.player.hp[0]);
		assertEquals(1, game.player.equipment[0][0]);
		MapUnit back = TestGame.unit(game, 1);
		assertEquals(gruntX, back.position[0]);
		assertEquals(gruntLevel, back.state[5]);
		// The loaded grunt shares its frames with the resource table, and six units come back with
		// null frames.
		assertSame(game.resources.animations[1], back.frames);
		int walls = 0;
		for (int i = 0; i < game.allUnits.size(); i++) if (((MapUnit) game.allUnits.elementAt(i)).frames == null) walls++;
		assertEquals(6, walls);
		// Walking right after load shows the new player object still takes input.
		TestGame.ticks(game, 10, GameScreen.KEY_RIGHT);
		assertTrue(game.player.position[0] > x);
	}

	@Test
	public void loadWithNothingSavedChangesNothing() throws Exception {
		Game game = TestGame.create();
		Player player = game.player;
		// A fresh store holds no save, so load returns false and keeps the same player object.
		assertFalse(game.load());
		assertSame(player, game.player);
	}
}
