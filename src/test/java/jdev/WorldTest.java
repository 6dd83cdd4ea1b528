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
		assertEquals(20, player.position[21]);
		assertEquals(35, player.position[7]);
		assertEquals(10, player.statusTimers[0]);
		// Set bonus: the counter chance of slots 1..4 applies.
		assertEquals(12, player.statusTimers[1]);
		assertEquals(5, player.statusTimers[4]);
		assertEquals(1, player.equipment[1][3]);
	}
}
