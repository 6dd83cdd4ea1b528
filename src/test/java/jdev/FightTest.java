/*
 * Drives combat through Game.tick on a map holding only the player and one grunt from
 * TestGame.besideGrunt. It checks hits, crits, the damage cap, blocking, kills, death and an
 * enemy's approach by the numbers they leave in hp, state and the target fields. Each test builds
 * its own game, so no state carries from one test to the next.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
	/**
	 * Starts the player's action 3, then ticks with no keys while state[10] still holds 3, for at
	 * most 12 ticks, so an action that never ends cannot hang the test.
	 */
	private static void combo(Game game) {
		game.player.setAction(1, 1, 3);
		for (int i = 0; i < 12 && game.player.state[10] == 3; i++) game.tick(0);
	}

	@Test
	public void playerHitUsesItsDamageRuleAndShowsTheTarget() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		combo(game);
		// 10, less the grunt's 10% reduction.
		assertEquals(51, grunt.hp[0]);
		// One hit leaves exactly one damage text queued on the grunt.
		assertEquals(1, grunt.damageTexts.size());
		assertTrue(game.targetBarShown);
		assertEquals("Grunt", game.player.targetName);
		assertEquals(51, game.player.targetInfo[1]);
		assertEquals(1, game.player.comboCount);
		// state[10] back at 0 shows the action ended within the 12 ticks.
		assertEquals(0, game.player.state[10]);
	}

	@Test
	public void critDoublesTheHit() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// rank 100, against the -100 that besideGrunt sets, turns the crit on, so the grunt loses
		// twice 9 and goes from 60 to 42.
		game.player.rank = 100;
		combo(game);
		assertEquals(42, grunt.hp[0]);
		assertEquals(4, grunt.state[45]);
	}

	@Test
	public void map139HitIsCappedAt9999() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		game.mapId = 139;
		// 200, less the grunt's 10%: 180 times 200, and that doubled by a crit, is past a short.
		game.player.position[7] = 600;
		game.player.rank = 100;
		combo(game);
		// The damage text holds the capped 9999, while hp stops at 0 and does not go below it.
		assertEquals(9999, ((short[]) grunt.damageTexts.elementAt(0))[0]);
		assertEquals(0, grunt.hp[0]);
	}

	@Test
	public void comboEndsAfterItsLastStep() throws Exception {
		Game game = TestGame.create();
		TestGame.besideGrunt(game);
		TestGame.only(game);
		// state[12] at 4 puts the combo at its last step, so starting action 3 reads step 33 into
		// state[7], and after 12 ticks state[10] is 0 with no step following.
		game.player.state[12] = 4;
		game.player.setAction(1, 1, 3);
		assertEquals(33, game.player.state[7]);
		TestGame.ticks(game, 12, 0);
		assertEquals(0, game.player.state[10]);
	}

	@Test
	public void fireDuringAStepMovesToTheNextStep() throws Exception {
		Game game = TestGame.create();
		TestGame.besideGrunt(game);
		// A first press of fire on its own starts action 3 from idle.
		game.tick(GameScreen.KEY_FIRE);
		assertEquals(3, game.player.state[10]);
		game.tick(0);
		// Pressing fire again while step 17 runs makes step 21 follow once 17 ends.
		game.tick(GameScreen.KEY_FIRE);
		for (int i = 0; i < 12 && game.player.state[7] == 17; i++) game.tick(0);
		assertEquals(21, game.player.state[7]);
	}

	@Test
	public void nonPlayerHitUsesTheDefenceRule() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		grunt.position[10] = 8;
		grunt.position[11] = 8;
		grunt.setAction(3, 3, 3);
		// Ticks until the player's hp leaves 120. With a raw hit of 8 from position[10] and [11],
		// and the player's defence 10, the loss is 8 - 10 / 5 = 6, so hp drops from 120 to 114.
		for (int i = 0; i < 12 && game.player.hp[0] == 120; i++) game.tick(0);
		// 8 less a fifth of the player's defence 10.
		assertEquals(114, game.player.hp[0]);
	}

	@Test
	public void faceToFaceHitOnAGuardIsBlocked() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// Bits 4 to 9 of flags hold the unit type, and type 6 is set here. The face-to-face combo
		// then leaves hp at 60 and puts the grunt into action 30.
		grunt.flags = (grunt.flags & ~0x3f0) | (6 << 4);
		combo(game);
		assertEquals(60, grunt.hp[0]);
		assertEquals(30, grunt.state[10]);
	}

	@Test
	public void killGivesExperienceLevelAndAchievementBonus() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// With hp 1 the combo kills; position[14] at 60 and killsTypes2To4 at 2 feed the reward
		// checks below.
		grunt.hp[0] = 1;
		grunt.position[14] = 60;
		game.killsTypes2To4 = 2;
		combo(game);
		// Thirty more ticks let the death play out until the grunt leaves game.units.
		TestGame.ticks(game, 30, 0);
		assertFalse(game.units.contains(grunt));
		// After the kill the player is at level 2, max hp has gone from 120 to 130, and it has 10
		// stat points and 10 experience; bonus slot 0 is set and slot 2 is not.
		assertEquals(2, game.player.state[5]);
		assertEquals(130, game.player.hp[1]);
		assertEquals(10, game.player.statPoints);
		assertEquals(10, game.player.experience);
		assertEquals(1, game.totalKills);
		assertEquals(1, game.damageBonuses[0][1]);
		assertEquals(0, game.damageBonuses[2][1]);
	}

	@Test
	public void targetInAnUninterruptedActionStillDies() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		grunt.hp[0] = 1;
		// Even during action 24 the grunt must take the killing hit; action 8 or action 5
		// afterwards shows its death has begun.
		grunt.setAction(3, 3, 24);
		combo(game);
		assertEquals(0, grunt.hp[0]);
		assertTrue(grunt.state[10] == 8 || grunt.state[10] == 5);
	}

	@Test
	public void enemyNextToAHurtPlayerWaits() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// onUnitAction is handed the unit type taken from bits 4 to 9 of flags.
		int type = (grunt.flags >> 4) & 0x3f;
		game.player.setAction(1, 1, 8);
		grunt.setAction(3, 3, 3);
		// While the player is in action 8 the call leaves the grunt idle at 0. Once the player is
		// back at 0, the second call puts the grunt into action 3.
		game.moveManager.onUnitAction(grunt, 3, 0, type);
		assertEquals(0, grunt.state[10]);
		game.player.setAction(1, 1, 0);
		game.moveManager.onUnitAction(grunt, 0, 0, type);
		assertEquals(3, grunt.state[10]);
	}

	@Test
	public void deadPlayerLiesDownAndComesBack() throws Exception {
		Game game = TestGame.create();
		Player player = TestGame.only(game).player;
		player.hp[0] = 0;
		// hp 0 and action 8 start the death. After 20 ticks the player lies in action 5 with
		// position[2] above 0, holding right does not get it up, and 60 more ticks bring it back
		// idle at full hp.
		player.setAction(0, 0, 8);
		TestGame.ticks(game, 20, 0);
		assertEquals(5, player.state[10]);
		assertTrue(player.position[2] > 0);
		TestGame.ticks(game, 5, GameScreen.KEY_RIGHT);
		assertEquals(5, player.state[10]);
		TestGame.ticks(game, 60, 0);
		assertEquals(0, player.state[10]);
		assertEquals(player.hp[1], player.hp[0]);
	}

	@Test
	public void enemyWalksToThePlayerThenAttacks() throws Exception {
		Game game = TestGame.create();
		MapUnit grunt = TestGame.besideGrunt(game);
		// state[20] at 5 and setup with 8 and 4 move the grunt off. It must first walk (action 1,
		// with state[27] at 4) within 20 ticks, then attack (action 3) within 80 more, ending with
		// state[0] at most 6.
		grunt.state[20] = 5;
		grunt.setup(8, 4, grunt.frames, grunt.flags, 0, grunt.groupId);
		grunt.setAction(3, 3, 0);
		for (int i = 0; i < 20 && grunt.state[10] != 1; i++) game.tick(0);
		assertEquals(1, grunt.state[10]);
		assertEquals(4, grunt.state[27]);
		for (int i = 0; i < 80 && grunt.state[10] != 3; i++) game.tick(0);
		assertEquals(3, grunt.state[10]);
		assertTrue(grunt.state[0] <= 6);
	}
}
