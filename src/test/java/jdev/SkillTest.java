/*
 * Exercises skills and their effects: casting that spends rage, effect boxes that hit only the
 * other side, stun timers, summoning up to a cap, thrown projectiles, roaming inside a box, and
 * the straight-line step helper.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class SkillTest {
	@Test
	public void skillKeyCastsWithEnoughRageAndScalesTheDamage() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		Player player = game.player;
		// position[20] holds the rage. At 10 the skill key (KEY_NUMBER shifted left by one) leaves
		// the player idle. At 25 the cast starts action 15 and leaves 10, so it costs 15.
		player.position[20] = 10;
		game.tick(GameScreen.KEY_NUMBER << 1);
		assertEquals(0, player.state[10]);
		assertEquals(10, player.position[20]);
		player.position[20] = 25;
		game.tick(0);
		game.tick(GameScreen.KEY_NUMBER << 1);
		assertEquals(15, player.state[10]);
		assertEquals(10, player.position[20]);
		// In integer math 9 * 11 / 20 is 4, so hp drops from 60 to 56.
		for (int i = 0; i < 12 && grunt.hp[0] == 60; i++) game.tick(0);
		// 9 after the grunt's reduction, times (10 + level 1) / 20.
		assertEquals(56, grunt.hp[0]);
	}

	@Test
	public void effectHitsTheOtherSideInsideItsBoxOnce() throws Exception {
		Game game = TestGame.create();
		Player player = game.player;
		MapUnit thrower = TestGame.unit(game, 14);
		TestGame.only(game);
		// An effect with a null owner leaves hp at 120. The same effect owned by the thrower takes
		// 15 only once over ten ticks, from 120 to 105.
		game.effectManager.spawnEffect(player.position[0], player.position[1], 0, 7, 80, null);
		TestGame.ticks(game, 10, 0);
		assertEquals(120, player.hp[0]);
		game.effectManager.spawnEffect(player.position[0], player.position[1], 0, 7, 25, thrower);
		TestGame.ticks(game, 10, 0);
		assertEquals(105, player.hp[0]);
	}

	@Test
	public void stunShowsUntilItWearsOff() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// A stun timer of 3 is still above 0 after 4 ticks and is at 0 after 8.
		grunt.statusTimers[9] = 3;
		TestGame.ticks(game, 4, 0);
		assertTrue(grunt.statusTimers[9] > 0);
		TestGame.ticks(game, 4, 0);
		assertEquals(0, grunt.statusTimers[9]);
	}

	@Test
	public void summonerBringsOutTwoUnits() throws Exception {
		Game game = TestGame.create();
		MapUnit summoner = TestGame.unit(game, 13);
		int count = game.units.size();
		// Action 52 adds two units before it ends, within 30 ticks.
		summoner.setAction(0, 0, 52);
		for (int i = 0; i < 30 && summoner.state[10] == 52; i++) game.tick(0);
		assertEquals(count + 2, game.units.size());
	}

	@Test
	public void summonerBringsOutNoMoreUnitsOnceTheMapHolds16() throws Exception {
		Game game = TestGame.create();
		MapUnit summoner = TestGame.only(game).addUnit(10, 13, 3, 6, 6, 0, 0);
		summoner.aggressive = true;
		// Filler units at x 0, 1, 2 and on bring the count to 16. After 600 ticks with an
		// aggressive summoner there are still 16.
		for (int x = 0; game.units.size() < 16; x++) game.addUnit(45, 3, 2, x, 0, 1, 0);
		TestGame.ticks(game, 600, 0);
		assertEquals(16, game.units.size());
	}

	@Test
	public void thrownProjectileReachesThePlayerAndTheChainEndsIdle() throws Exception {
		Game game = TestGame.create();
		MapUnit thrower = TestGame.unit(game, 14);
		TestGame.only(game).units.addElement(thrower);
		game.allUnits.addElement(thrower);
		// Action 37 must end at idle within 30 ticks. The next 30 ticks let the thrown projectile
		// reach the player and lower its hp.
		thrower.setAction(0, 0, 37);
		for (int i = 0; i < 30 && thrower.state[10] != 0; i++) game.tick(0);
		assertEquals(0, thrower.state[10]);
		TestGame.ticks(game, 30, 0);
		assertTrue(game.player.hp[0] < 120);
	}

	@Test
	public void roamingStaysNearItsBoxWithAPathHome() throws Exception {
		Game game = TestGame.create();
		MapUnit wisp = TestGame.unit(game, 7);
		// Each of 300 roam calls must keep the wisp within 10 of its box, x 122 to 142 and y 112
		// to 132, and path must end up with pathLength entries.
		for (int i = 0; i < 300; i++) {
			wisp.roam(30);
			assertTrue(wisp.position[0] > 122 - 10 && wisp.position[0] < 142 + 10);
			assertTrue(wisp.position[1] > 112 - 10 && wisp.position[1] < 132 + 10);
		}
		assertEquals(MapUnit.pathLength, wisp.path.length);
	}

	@Test
	public void nextStepShortStepsAlongTheLine() {
		// Stepping 5 from 100,100 towards 0,0 lands at 92,92. From 0,0 towards 100,50, x moves 5
		// and y moves 2, since the line rises 50 over 100.
		short[] step = MapUnit.nextStepShort(100, 100, 0, 0, 100, 100, 5);
		assertEquals(92, step[0]);
		assertEquals(92, step[1]);
		step = MapUnit.nextStepShort(0, 0, 100, 50, 0, 0, 5);
		assertEquals(5, step[0]);
		assertEquals(2, step[1]);
	}
}
