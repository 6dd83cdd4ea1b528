/*
 * Models one map unit. It loads stats, skills and spawn lists from resource tables, runs a
 * per-tick animation and action state machine, resolves hits against other units, paints the
 * sprite with its hit, damage and status overlays, and saves and restores itself. Most state sits
 * in the index-addressed arrays state, position and statusTimers: state[7] and state[6] pick the
 * sprite sequence and frame, and state[10] holds the current action. setAction maps an action to a
 * sequence, update advances frames and reacts when a sequence wraps, and attack frames call
 * attackTargets, which writes damage and reactions into the target's own arrays. initArrays must
 * run before setup or loadTemplate, and load must read back exactly what save wrote.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapUnit {
	/**
	 * Script that update runs for a scripted call (mode >= 0) when the unit has no script of its
	 * own, that is when state[8] is 0.
	 */
	private static int defaultScript[]={273678753, 689963808, -1991245422};
	/**
	 * hp[0] is current and hp[1] maximum hit points; every refill in this class copies hp[1] into
	 * hp[0].
	 */
	protected int hp[];
	/**
	 * Pixel and stat slots. [0] and [1] are pixel x and y, [2] a reset countdown, [5..9] stats,
	 * [10] and [11] the damage range, [12] damage reduction, [13] the last damage taken, [14] the
	 * experience reward, [20] rage, [21] weapon attack, and [22] and [23] a stored position.
	 */
	protected short position[];
	/**
	 * Byte slots. [0] and [1] are the current tile, [2] and [3] the spawn tile, [5] level, [6]
	 * frame, [7] sequence (-1 hidden), [8] script index, [9] facing, [10] action, [11] sprite
	 * direction, [12] combo step, [13] unit id (1 for the player), [14..19] item ids, [21] and
	 * [22] animation delay and step size with base copies in [31] and [32], [27] and [28] a target
	 * tile, and [41..48] combat timers and markers.
	 */
	protected byte state[];
	/**
	 * Counts replays of action 17. The sequence ends on the completion that finds it at 3, so
	 * action 17 plays four times.
	 */
	private byte hitCount=0;
	/**
	 * Queued on a target by attackTargets and consumed by that target's next action-8 tick. Kind 0
	 * means no knockback is pending.
	 */
	private byte knockbackKind=0;
	private byte knockbackDirection=0;
	/**
	 * Set on a target hit by action 23. The attacker's action-23 ticks spawn skill 25's effect on
	 * every flagged unit and then clear the flag.
	 */
	private boolean piercing=false;
	/**
	 * Set by attackTargets for actions 15, 16 and 23 and cleared by every setAction. While it is
	 * set, a target whose state[41] already holds this unit's id is skipped, so a multi-frame
	 * attack hits each target once.
	 */
	private boolean rangedMode=false;
	protected boolean selected=false;
	/**
	 * Ticks since the last frame advance, wrapped at 126. It is reset to 0 on each advance, which
	 * lets the attack checks fire exactly on the advancing tick.
	 */
	private byte frameTick;
	protected Game game;
	private MoveManager moveMgr;
	private EffectManager effectMgr;
	protected boolean inView;
	protected short[][] frames;
	protected short[] overlayFrames;
	/**
	 * Bits 4..9 ((flags>>4)&0x3f) give the unit type that most branches test, bits 0..3 a default
	 * frame delay, and bits 16..23 and 24..31 are passed to the collision lookups.
	 */
	protected int flags;
	protected byte[][] skillData;
	protected byte[][] spawnData;
	protected short templateId;
	protected Vector pendingEvents;
	protected Vector damageTexts;
	protected byte[] buffer;
	protected Vector waypoints;
	/**
	 * Per-frame multiplier on the animation delay, read from bits 26..29 of the frame data;
	 * setAction resets it to 1.
	 */
	private byte speedScale;
	/**
	 * Attack box for the current frame, as left, top, right and bottom offsets from the pixel
	 * position. loadFrameInfo rebuilds it on every call.
	 */
	private byte[] hitBox;
	/**
	 * Box this unit can be hit in, with the same offset layout as hitBox. It is filled in mode 2
	 * of loadFrameInfo.
	 */
	protected byte[] bodyBox;
	protected short spriteHeight;
	protected short spriteWidth;
	/**
	 * Slots [0..7] hold bonuses summed from equipment in loadTemplate, such as the crit bonus [0],
	 * lifesteal [4] and proc chances [2], [3] and [6]. Slots [8..13] are timed statuses that
	 * update counts down every other tick.
	 */
	protected byte[] statusTimers;
	protected byte rank;
	protected boolean actionDone;
	protected boolean moving;
	protected boolean ready;
	protected int groupId;
	private boolean extended;
	protected byte animIndex=0;
	private byte animFrame=0;
	protected boolean loop=false;
	protected byte cooldown=0;
	protected byte stamina=0;
	protected short bonusA=0;
	protected short bonusB=0;
	protected short bonusC=0;
	protected short sleepTimer=0;
	private byte stackCount=0;
	boolean altSprite=false;
	private boolean stackMaxed=false;
	private boolean waitingRetry=false;
	byte countdown=0;
	byte summonCount=0;
	protected byte chargeLeft=0;
	private byte shots=0;
	/**
	 * Drag projectile position in pixels; -1 when none is in flight.
	 */
	private short dragX=-1;
	private short dragY=-1;
	private short dragTargetX;
	private short dragTargetY;
	private boolean dragging=false;
	/**
	 * Static, so one area attack in progress is visible to every unit's attackTargets.
	 */
	private static boolean areaAttack;
	protected boolean aggressive=false;
	protected boolean mounted=false;
	/**
	 * Rows 0..2 are cells near the player (randomizeOffsets mode 1) and rows 3..4 cells near this
	 * unit (any other mode).
	 */
	private byte[][] targetCells=new byte[5][2];
	private short[][] cellPos=new short[3][2];
	/**
	 * The drift values are static, so every roaming unit reads and counts down the same ones,
	 * while driftInit belongs to each unit.
	 */
	private static int driftX;
	private static int driftY;
	private static int driftTimer;
	private boolean driftInit=false;
	/**
	 * Home point and rectangle set by roam for types 30..32; the drift turns back at the rectangle
	 * edges.
	 */
	private short homeX;
	private short homeY;
	private short boundLeft;
	private short boundTop;
	private short boundRight;
	private short boundBottom;
	/**
	 * Number of points built into path; computeStepLength also divides by it.
	 */
	static short pathLength=6;
	/**
	 * Points leading from the current position toward home, rebuilt by roam and by actions 35 and
	 * 36.
	 */
	public int[][] path;
	
	/**
	 * Fetches only the shared managers and the small buffers. hp, position and state stay null
	 * until initArrays or load runs.
	 */
	public MapUnit(Game game){
		this.game=game;
		moveMgr=game.moveManager;
		effectMgr=game.effectManager;
		waypoints=new Vector();
		hitBox=new byte[4];
		bodyBox=new byte[4];
		speedScale=1;
	}
	
	/**
	 * Full units get combat arrays (HP, skills, event and damage-text queues, status timers).
	 * Light units get only 3 position shorts and 14 state bytes, so code that touches state[14]
	 * and above checks state.length>14 first.
	 */
	final void initArrays(boolean full){
		if(full){
			hp = new int[2];
			skillData=new byte[26][6];
			position=new short[24];
			state=new byte[49];
			pendingEvents=new Vector();
			damageTexts=new Vector();
			statusTimers=new byte[14];
		}else{
			position=new short[3];
			state=new byte[14];
		}
		// Starts hidden. paint draws nothing, and update skips animation, until a sequence is set.
		state[7]=-1;
	}
	
	/**
	 * A unit counts as inactive while hidden, while in action 5, or, when checkFlags is set, while
	 * its type is 40 or more. attackTargets skips such units.
	 */
	final boolean isInactive(boolean checkFlags){
		if(state[7]<0) return true;
		if(state[10]==5) return true;
		int actionType;
		if(checkFlags){
			actionType = (flags>>4)&0x3f;
			if(actionType>=40) return true;
		}
		return false;
	}
	
	/**
	 * Tests the unit's body box (bodyBox, relative to its converted position) against an
	 * absolute rect.
	 */
	final boolean overlapsRect(short[] rect){
		int boxLeft = bodyBox[0];
		int boxTop = bodyBox[1];
		int boxRight = bodyBox[2];
		int boxBottom = bodyBox[3];
		// A unit without frames has no body box, so it uses half of metrics[10] by half of
		// metrics[11] plus 2 px each way; with 16 by 16 the box spans -10..10.
		if(frames==null){
			boxLeft = - ((game.metrics[10] >> 1) + 2);
			boxTop = - ((game.metrics[11] >> 1) + 2);
			boxRight = (game.metrics[10] >> 1) + 2;
			boxBottom = (game.metrics[11] >> 1) + 2;
		}else{
			// Framed units that are hidden or in action 5 cannot be hit.
			if(isInactive(false)) return false;
		}

		short[] pos = game.convertPosition(position[0], position[1], null, false);
		return Utils.intersects(rect, new short[] {
				(short)(pos[0]+boxLeft), 
				(short)(pos[1]+boxTop), 
				(short)(pos[0]+boxRight), 
				(short)(pos[1]+boxBottom) 
		});
	}
	
	/**
	 * Sets facing, action and the sprite direction (state[11]), then picks the animation sequence
	 * as direction plus a per-action offset. Most cases also rewind the frame index.
	 */
	final void setAction(int facing, int direction, int action){
		state[9]=(byte)facing;
		state[10]=(byte)action;
		state[11]=(byte)direction;
		// Only full units have state[41]. Clearing the last attacker lets ranged attacks land on
		// this unit again.
		if(state.length>14) {
			state[41]=-1;
			rangedMode=false;
		}
		speedScale=1;
		// With no frames there is nothing to animate, so the unit stays hidden.
		if(frames==null){
			state[7]=-1;
			return;
		}
		// Directions run 0..3 and offsets are mostly multiples of 4, so each action owns a block
		// of four sequences; for example action 15 facing 3 gives 43. Most cases also rewind
		// state[6]. Cases 11, 12 and 29 keep the frame, and 34..38 and similar use one fixed
		// sequence whatever the direction.
		switch(state[10]){
		case 0:
		case 7:
			state[12]=0;
			state[6]=0;
			if(altSprite){
				state[7] = (byte) (direction+28);
				break;
			}
			state[7] = (byte) direction;
			break;
		case 1:
			state[6]=0;
			if(altSprite){
				// Walking uses direction + 4, plus 28 for the alternate sprite set. For example,
				// direction 2 gives sequence 6, or 34 with altSprite.
				state[7] = (byte) (direction+28+(state[10]<<2));
				break;
			}
			state[7] = (byte) (direction+(state[10]<<2));
			break;
		case 2:
			state[6]=0;
			state[7] = (byte) (direction+52);
			break;
		case 3:
			state[6]=0;
			// The player's attack sequence moves 4 forward per combo step in state[12]; step 2
			// facing 1 gives 25. awaitingInput is raised here, and case 3 of update continues the
			// combo only once it is false again.
			if(state[13]==1){
				game.player.awaitingInput=true;
				state[7] = (byte) (direction+16+(state[12]<<2));
				break;
			}
			if(altSprite){
				state[7] = (byte) (direction+12+(state[12]<<2)+28);
				break;
			}
			state[7] = (byte) (direction+12+(state[12]<<2));
			break;
		case 5:
			state[6]=0;
			if(state[13]==1){
				state[7] = (byte) (direction + 12);
				break;
			}
			state[7] = (byte) (direction+8);
			break;
		case 6:
			state[6]=0;
			if(state[13]==1){
				state[7] = (byte) (direction + 16);
				break;
			}
			state[7] = (byte) (direction+20);
			break;
		case 8:
			state[6]=0;
			if(altSprite){
				state[7] = (byte) (direction+8+28);
				break;
			}
			state[7] = (byte) (direction+8);
			break;
		case 9:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 10:
			state[6]=0;
			state[7] = (byte) (direction+93);
			break;
		case 69:
			state[6]=0;
			state[7] = (byte) (direction+84);
			break;
		// No rewind, so re-entering 11 or 12 keeps the animation running.
		case 11:
		case 12:
			state[7]=(byte) (direction+28);
			break;
		case 13:
			state[6]=0;
			// A non-player in action 13 keeps its previous sequence.
			if(state[13]==1){
				game.player.awaitingInput=true;
				state[7] = (byte) (direction+32);
				break;
			}
			break;
		case 15:
			state[6]=0;
			state[7] = (byte) (direction+40);
			break;
		case 16:
			state[6]=0;
			state[7] = (byte) (direction+44);
			break;
		case 17:
			state[6]=0;
			state[7] = (byte) (direction+48);
			break;
		case 18:
			state[6]=0;
			state[7] = (byte) (direction+56);
			break;
		case 19:
			state[6]=0;
			state[7] = (byte) (direction+60);
			break;
		case 20:
			state[6]=0;
			state[7] = (byte) (direction+64);
			break;
		case 21:
		case 23:
			state[6]=0;
			state[7] = (byte) (direction+68);
			break;
		case 22:
			state[6]=0;
			state[7] = (byte) (direction+72);
			break;
		case 25:
			state[6]=0;
			state[7] = (byte) (direction+76);
			break;
		case 26:
			state[6]=0;
			state[7] = (byte) (direction+80);
			break;
		case 24:
			state[6]=0;
			state[7] = (byte) (direction+84);
			break;
		case 27:
			state[6]=0;
			state[7] = 92;
			break;
		case 28:
			state[6]=0;
			state[7] = (byte) (direction+36);
			break;
		// No rewind. update re-enters action 29 on every tick while charging, and resetting the
		// frame here would freeze the animation at frame 0.
		case 29:
			state[7] = (byte) (direction+32);
			break;
		case 30:
			state[6]=0;
			if(state[13]==1){
				state[7] = (byte) (direction+36);
				break;
			}
			state[7] = (byte) (direction+16);
			break;
		case 31:
			state[6]=0;
			state[7] = (byte) (direction+88);
			break;
		case 32:
			state[6]=0;
			state[7] = (byte) (direction+24);
			break;
		case 33:
			state[6]=0;
			state[7] = (byte) (direction+20);
			break;
		case 34:
			state[6]=0;
			state[7] = 12;
			break;
		case 35:
			state[6]=0;
			state[7] = 13;
			break;
		case 36:
			state[6]=0;
			state[7] = 14;
			break;
		case 37:
			state[6]=0;
			state[7] = 15;
			break;
		case 38:
			state[6]=0;
			state[7] = 16;
			break;
		case 39:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 40:
			state[6]=0;
			state[7] = 16;
			break;
		case 41:
			state[6]=0;
			state[7] = (byte) (direction+17);
			break;
		case 42:
			state[6]=0;
			state[7] = 21;
			break;
		case 43:
		case 44:
			state[6]=0;
			state[7] = 22;
			break;
		case 45:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 46:
			state[6]=0;
			state[7] = (byte) (direction+16);
			break;
		case 47:
			state[6]=0;
			state[7] = 13;
			break;
		case 48:
			state[6]=0;
			state[7] = 14;
			break;
		case 49:
			state[6]=0;
			state[7] = 15;
			break;
		case 50:
		case 52:
		case 53:
			state[6]=0;
			state[7] = 16;
			break;
		case 51:
			state[6]=0;
			state[7] = 17;
			break;
		case 54:
			state[6]=0;
			if(altSprite){
				state[7] = (byte) (direction+44);
				break;
			}
			state[7] = (byte) (direction+24);
			break;
		case 55:
			state[6]=0;
			if(altSprite){
				state[7] = (byte) (direction+44);
				break;
			}
			state[7] = (byte) (direction+24);
			break;
		case 56:
			state[6]=0;
			state[7] = (byte) (direction+20);
			break;
		case 57:
			state[6]=0;
			state[7] = 28;
			break;
		case 58:
			state[6]=0;
			state[7] = (byte) (direction+20);
			break;
		case 59:
			state[6]=0;
			state[7] = (byte) (direction+16);
			break;
		case 60:
			state[6]=0;
			state[7] = (byte) (direction+24);
			break;
		case 61:
			state[6]=0;
			state[7] = 12;
			break;
		case 62:
			state[6]=0;
			state[7] = 16;
			break;
		case 63:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 64:
			state[6]=0;
			state[7] = (byte) (direction+24);
			break;
		case 65:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 66:
			state[6]=0;
			state[7] = (byte) (direction+12);
			break;
		case 67:
			state[6]=0;
			state[7] = (byte) (direction+20);
			break;
		case 68:
			state[6]=0;
			state[7] = 24;
			break;
		// Unlisted actions fall back to the idle block and also clear the combo step.
		default:
			state[12]=0;
			state[6]=0;
			state[7] = (byte) (direction);
			break;
		}
	}
	
	/**
	 * Fills the unit from its row in unitTable. With levelUp set it only applies a level-up and
	 * returns.
	 */
	final void loadTemplate(int level, int templateId, boolean levelUp){
		// Frameless units and type 50 keep no template.
		if(frames==null) return;
		int actionType = (flags>>4)&0x3f;
		if(actionType==50) return;
		int idx = 0;
		int digit;
		// The level is stored before the level-up branch, so a level-up call passes the new level
		// in.
		state[5]=(byte) level;
		if(levelUp){
			// Past 99 the level is clamped and nothing else changes.
			if(state[5]>99){
				state[5]=99;
				return;
			}
			// Each accepted level-up adds 10 to max HP, refills HP, copies position[6] into
			// position[4] and gives the player 10 stat points.
			game.updateAchievement(6, true);
			if(state[5]<=99) hp[1]+=10;
			hp[0]=hp[1];
			position[4]=position[6];
			game.player.statPoints+=10;
			return;
		}
		// A level of 0 or below is derived from the player's level as player level + random(5) - 1
		// and clamped to 1..99.
		if(state[5]<=0){
			state[5]=game.player.state[5];
			state[5]+=(game.random(5)-1);
			if(state[5]<1) state[5]=1;
			else if(state[5]>99) state[5]=99;
		}
		this.templateId=(short) templateId;
		state[20]=(byte)Utils.lookup(game.resources.unitTable, templateId, 10, 0, null, false);
		state[21]=(byte)Utils.lookup(game.resources.unitTable, templateId, 11, 0, null, false);                                 // animation delay
		state[31]=state[21];
		state[22]=(byte)Utils.lookup(game.resources.unitTable, templateId, 12, 0, null, false);                                 // step size
		state[32]=state[22];
		state[30]=(byte)Utils.lookup(game.resources.unitTable, templateId, 21, 0, null, false);
		for(int i=0;i<6;i++) {
			state[i+14]=(byte)Utils.lookup(game.resources.unitTable, templateId, i+13, 0, null, false);                         // equipped item ids
		}
		// Column 1 is a four-digit number split into state[23..26], most significant digit first;
		// 1203 gives 1, 2, 0, 3.
		digit=1000;
		short value=(short)Utils.lookup(game.resources.unitTable, templateId, 1, 0, null, false);
		for(int i=0;i<4;i++){
			state[i+23]=(byte)(value/digit);
			value-=state[i+23]*digit;
			digit/=10;
		}
		// state[39] starts as the second digit. attackTargets turns a 1 there into 2 when the unit
		// is hit.
		state[39]=state[24];
		// The one-element array receives a cell's text. An empty string means the template has no
		// spawn list.
		String cell[] = {""};
		Utils.lookup(game.resources.unitTable, templateId, 20, 0, cell, false);
		if(!cell[0].equals("")) {
			// The cell reads "ids%values", each a '/'-separated list of equal length. Each id
			// names a spawnTable row whose columns 0 and 1 are parallel '/' lists.
			cell=Utils.split(cell[0], '%');
			String[] spawnIds=Utils.split(cell[0], '/');
			String[] spawnValues=Utils.split(cell[1], '/');
			String[] firstColumns = {""};
			String[] secondColumns = {""};
			spawnData=new byte[spawnIds.length][];
			for(int i=0;i<spawnIds.length;i++){
				Utils.lookup(game.resources.spawnTable, Integer.parseInt(spawnIds[i]), 0, 0, firstColumns, false);
				Utils.lookup(game.resources.spawnTable, Integer.parseInt(spawnIds[i]), 1, 0, secondColumns, false);
				firstColumns=Utils.split(firstColumns[0], '/');
				secondColumns=Utils.split(secondColumns[0], '/');
				// Each row is laid out as [value, a0, b0, a1, b1, ...], so two column entries give
				// 5 bytes.
				spawnData[i]=new byte[1+(firstColumns.length<<1)];
				spawnData[i][0]=(byte) Integer.parseInt(spawnValues[i]);
				for(int j=0;j<firstColumns.length;j++){
					spawnData[i][1+(j<<1)]=(byte) Integer.parseInt(firstColumns[j]);
					spawnData[i][1+(j<<1)+1]=(byte) Integer.parseInt(secondColumns[j]);
				}
			}
		}
		// The cell must be cleared again, because the spawn branch reused the array.
		cell[0]="";
		Utils.lookup(game.resources.unitTable, templateId, 22, 0, cell, false);
		if(!cell[0].equals("")) {
			// "ids%levels" in parallel '/' lists. Each skill id indexes its own row of skillData,
			// so ids must be below 26.
			String[] parts=Utils.split(cell[0], '%');
			String skillIds[]=Utils.split(parts[0], '/');
			String skillLevels[]=Utils.split(parts[1], '/');
			for(int i=0;i<skillIds.length;i++){
				byte id=(byte) Integer.parseInt(skillIds[i]);
				skillData[id][0]=EffectManager.getSkillType(id);
				skillData[id][1]=(byte) Integer.parseInt(skillLevels[i]);
				skillData[id][3]=(byte) Utils.lookup(game.resources.skillTable, id, 1, 0, null, false);
				skillData[id][5]=(byte) Utils.lookup(game.resources.skillTable, id, 8, 0, null, false);
				byte basePower=(byte) Utils.lookup(game.resources.skillTable, id, 4, 0, null, false);
				// Power is base + base*(level-1)*growth/200, stored as both current [2] and base
				// [4]. Base 20, level 3 and growth 50 give 20 + 2000/2/100 = 30.
				skillData[id][4]=skillData[id][2]=(byte) (basePower+basePower*(skillData[id][1]-1)*skillData[id][5]/2/100);
				effectMgr.loadSkill(id);
			}
		}
		// Column 23 set to 1 marks the unit aggressive, which decides which attack filter can hit
		// it.
		if((byte)Utils.lookup(game.resources.unitTable, templateId, 23, 0, null, false)==1){
			aggressive=true;
		}
		// Column 2 is max HP, and columns 3..6 fill position[6..9].
		for(int i=0;i<5;i++){
			if(i==0) hp[1]=Utils.lookup(game.resources.unitTable, templateId, i+2, 0, null, false);
			else position[i+5]=(short) Utils.lookup(game.resources.unitTable, templateId, i+2, 0, null, false);
		}
		position[10]=(short) Utils.lookup(game.resources.unitTable, templateId, 7, 0, null, false);
		position[12]=(short) Utils.lookup(game.resources.unitTable, templateId, 9, 0, null, false);
		// The player's equipment rows are rebuilt from the player's item ids in state[14..19].
		// Each item is marked owned when its id is inside ownedItems.
		if(state[13]==1){ //player character
			for(int i=0;i<game.player.equipment.length;i++){
				game.player.equipment[i][0]=game.player.state[i+14];
				game.player.equipment[i][1]=0;
				game.player.equipment[i][2]=1;
				game.player.equipment[i][3]=(byte) Utils.lookup(game.resources.itemTable, game.player.state[i+14]-1, 1, 0, null, false);
				game.player.equipment[i][4]=0;
				game.player.equipment[i][5]=0;
				game.player.equipment[i][6]=0;
				game.player.equipment[i][7]=0;
				game.player.equipment[i][8]=0;
				if(game.player.state[i+14]>0 && game.player.state[i+14]-1<game.player.ownedItems.length) game.player.ownedItems[game.player.state[i+14]-1]=1;
			}
			// matchFlag turns non-zero when slots 15..18 all belong to one item set above 0. It
			// only widens which slots grant status bonuses below.
			byte matchFlag=0;
			if(state[15]!=0 && game.getItemSet(state[15])>0 && game.getItemSet(state[15]) == game.getItemSet(state[16]) && game.getItemSet(state[15]) == game.getItemSet(state[17]) && game.getItemSet(state[15]) == game.getItemSet(state[18])){
				matchFlag=25;
			}
			for(int j=0;j<6;j++){
				if(state[j+14]!=0){
					byte statMask=(byte) Utils.lookup(game.resources.itemTable, state[j + 14]-1, 2, 0, null, false);
					byte reduction=(byte) Utils.lookup(game.resources.itemTable, state[j + 14]-1, 7, 0, null, false);
					// Column 7 of every equipped item adds to damage reduction.
					position[12]+=reduction;
					if(j==0){
						short attack=(short) Utils.lookup(game.resources.itemTable, state[j + 14]-1, 6, 0, null, false);
						position[21]+=attack;
					}
					idx=0;
					// Each set bit k of the stat mask takes the next bonus column, from 3 upward,
					// and adds it to position[5+k]. Mask 0b00101 adds column 3 to position[5] (and
					// hp[1]) and column 4 to position[7].
					if(statMask>0){
						for(int k=0;k<5;k++){
							if(((statMask>>k)&1)==1){
								byte bonus=(byte) Utils.lookup(game.resources.itemTable, state[j + 14]-1, idx+3, 0, null, false);
								position[k+5]+=bonus;
								if(k==0) hp[1]+=bonus;
								idx++;
							}
						}
					}
					// The status mask works the same way over bits 0..7: it adds columns from 9
					// upward into statusTimers[0..7].
					byte statusMask=(byte) Utils.lookup(game.resources.itemTable, state[j + 14]-1, 8, 0, null, false);
					if(statusMask>0 && (j==0 || j==5 || matchFlag>0)){       // effects apply to slots 0 and 5, or to every slot of a matching set
						idx=0;
						for(int k=0;k<8;k++){
							if(((statusMask>>k)&1)==1){
								byte bonus=(byte) Utils.lookup(game.resources.itemTable, state[j + 14]-1, idx+9, 0, null, false);
								statusTimers[k]+=bonus;
								idx++;
							}
						}
					}
				}
			}
		}else{
			// Only non-players take the damage maximum from column 8. For the player,
			// attackTargets recomputes both bounds on each hit.
			position[11]=(short) Utils.lookup(game.resources.unitTable, templateId, 8, 0, null, false);
		}
		position[14]=(short) Utils.lookup(game.resources.unitTable, templateId, 19, 0, null, false);
		rank=(byte) Utils.lookup(game.resources.unitTable, templateId, 24, 0, null, false);
		// Loading ends with HP full, position[4] copied from position[6] and rage at 0.
		hp[0]=hp[1];
		position[4]=position[6];
		position[20]=0;
	}
	
	final void setup(int x, int y, short[][] frames, int flags, int script, int modelIndex){
		// The current tile (state[0] and state[1]) and the spawn tile (state[2] and state[3])
		// start equal.
		state[0]=state[2]=(byte) x; 
		state[1]=state[3]=(byte) y;
		// Full units start with no target tile. Case 1 of update treats -1 as having nowhere to
		// go.
		if(state.length>14){
			state[27]=-1;
			state[28]=-1;
			extended=true;
		}else{
			extended=false;
		}
		inView = false;
		game.tileToPixel(state[2], state[3], position);
		// A script index of 0 makes update fall back to the default script.
		state[8]=(byte) script;
		state[7]=-1;
		groupId=-1;
		if(frames!=null){
			this.flags = flags;
			this.frames = frames;
			groupId=modelIndex;
			// Mode 2 reads frame 0 of sequence 0 into bodyBox, so overlapsRect works before the
			// first animation tick.
			loadFrameInfo(0, 0, 2);
			short[] bounds = new short[4];
			short frame[] = this.frames[0]; 
			// Sprite width and height come from the bounds of that first frame. paint places
			// damage numbers and status icons spriteHeight above the feet.
			game.resources.getFrameBounds(x, y, frame[0], bounds, -1);
			spriteWidth = (short) (bounds[2] - bounds[0]);
			spriteHeight = (short) (bounds[3] - bounds[1]);
		}
		// position[2] is a countdown that calls reset when it runs out; 0 means none.
		position[2] = 0;
		actionDone = false;
		moving = false;
		ready = false;
	}
	
	/**
	 * Sort key for drawing. It is the pixel y, or for splitY 2 and above a tile key: tile (5, 3)
	 * gives 300 + 100 - 5 = 395.
	 */
	final int getDepth(int splitY){
		if(splitY<2){
			return position[1];
		}else{
			return state[1]*100+100-state[0];
		}
	}
	
	final boolean updateVisible(short[] paintArea) {
		boolean inside = false;
		if (state[7] >= 0 || frames == null) {
			if (frames == null) {
				// Frameless units test their tile against view[2..5], with one tile of margin each
				// side.
				inside = state[0] >= game.view[2]-1 && state[0] < game.view[4]+1 && state[1] >= game.view[3]-1 && state[1] < game.view[5]+1;
			} else {
				short[] tmp = new short[4];
				int posX = position[0] + game.view[6];
				int posY = position[1] + game.view[7];
				short[] frame = null;
				frame = frames[state[7]];
				// The frame index is clamped because state[6] may run past a shorter sequence
				// while an overlay is longer.
				int frameIndex = Math.min(state[6], frame.length - 1);
				game.resources.getFrameBounds(posX, posY, frame[frameIndex], tmp, -1);
				inside = Utils.intersects(paintArea, tmp);
			}
		}
		// Only a change of visibility marks dirty bit 0x2, so steady states cost no redraw.
		if (inView != inside) {
			game.dirtyFlags |= 0x2;
			inView = inside;
		}
		return inside;
	}
	
	final void paint(Graphics g, short[] clip){
		if(state[7]<0) return;
		int positionX = position[0] + game.view[6];
		int positionY = position[1] + game.view[7];
		// A unit in action 5 shows only its death overlay, except the player, whose body is still
		// drawn.
		if(state[10]!=5 || state[13]==1) {
			game.resources.drawFrame(g, frames[state[7]], positionX, positionY, Math.min(state[6], frames[state[7]].length-1), -1, clip, Utils.drawMode, Utils.drawFlags);
		}
		if(state.length>14){
			// state[43] counts down from 5 after a hit and selects frame length - state[43], so
			// the flash plays forward. state[45] 4 picks animation 0 and 5 picks animation 1 of
			// group entry 1; any other value uses entry 0.
			if(state[43]>0){
				int y=0;
				int z=0;
				if(state[45]==4) {
					y=1;
					z=0;
				}else if(state[45]==5){
					y=1;
					z=1;
				}
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[0][y]][z], positionX, positionY-5, game.resources.animations[game.spriteGroups[0][y]][z].length-state[43], -1, clip, Utils.drawMode, Utils.drawFlags);
				// critFlash starts on the first flash frame of a crit on any unit other than the
				// player.
				if(y==1 && this!=game.player && state[43]==5) {
					game.player.critFlash=10;
				}
			}
			if(damageTexts!=null){
				short textCoords[];
				for(int i=0;i<damageTexts.size();i++){
					textCoords = (short[]) damageTexts.elementAt(i);
					// The third field is the damage multiplier. 20 marks a critical hit, drawn
					// with the crit digit set starting 8 frames deep; normal hits start 12 deep.
					if(textCoords[2] == 20){
						game.resources.drawNumber(g, game.resources.critDigits, positionX, positionY-spriteHeight, 8-textCoords[1], String.valueOf(textCoords[0]), clip);
					}else{
						game.resources.drawNumber(g, game.resources.digits, positionX, positionY-spriteHeight, 12-textCoords[1], String.valueOf(textCoords[0]), clip);
					}
				}
			}
			// state[46] runs 9 down to 0 during action 5. The effect sprite is found by a linear
			// search for type 27 in group 1, falling back to index 0 when none matches.
			if(state[46]>0){
				int p=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==27){
						p=i;
						break;
					}
				}
				if(state[13]!=1) game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][p]][0], positionX, positionY, 9-state[46], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
			if(state[47]>0){
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[0][1]][1], positionX, positionY, 17-state[47], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
			// Status overlays for timers 9, 11, 12 and 13 loop on the global tick. Each one finds
			// its sprite by type (54, 59, 60, 61) with the same fallback to index 0.
			if(statusTimers!=null && statusTimers[9]>0){
				int r=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==54){
						r=i;
						break;
					}
				}
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][0], positionX, positionY-spriteHeight, game.ticks[0], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
			if(statusTimers!=null && statusTimers[11]>0){
				int r=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==59){
						r=i;
						break;
					}
				}
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][0], positionX, positionY, game.ticks[0], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
			if(statusTimers!=null && statusTimers[12]>0){
				int r=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==60){
						r=i;
						break;
					}
				}
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][0], positionX, positionY-spriteHeight, game.ticks[0], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
			if(statusTimers!=null && statusTimers[13]>0){
				int r=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==61){
						r=i;
						break;
					}
				}
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][0], positionX, positionY, game.ticks[0], -1, clip, Utils.drawMode, Utils.drawFlags);
			}
		}
	}
	
	final void paintOverlay(Graphics g, short[] clip){
		if(overlayFrames!=null) {
			// The overlay is drawn above the sprite and shifted down by half the screen height.
			game.resources.drawFrame(g, overlayFrames, position[0]+game.view[6], position[1]+game.view[7]-spriteHeight + game.screenSize[1]/2, Math.min(state[6], overlayFrames.length-1), -1, clip, Utils.drawMode, Utils.drawFlags);
		}
	}
	
	/**
	 * The animation frame advances once per paint call, not per update. A one-shot animation
	 * clears animIndex when it ends, and a looping one wraps to frame 0.
	 */
	final void paintAnimation(Graphics g){
		if(animIndex>0){
			int r=0;
			for(int i=0;i<game.spriteGroups[1].length;i++){
				short tmp=game.spriteGroups[1][i];
				int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
				if(actionType==52){
					r=i;
					break;
				}
			}
			game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][animIndex-1], position[0]+game.view[6], position[1]+game.view[7]-spriteHeight, animFrame, -1, null, Utils.drawMode, Utils.drawFlags);
			++animFrame;
			if(!loop && animFrame>game.resources.animations[game.spriteGroups[1][r]][animIndex-1].length-1){
				animFrame=0;
				animIndex=0;
				return;
			}
			if(loop && animFrame>game.resources.animations[game.spriteGroups[1][r]][animIndex-1].length-1){
				animFrame=0;
				return;
			}
		}
	}
	
	final void paintSkillEffect(Graphics g){
		int variant;
		int r;
		// Shown only for the player, with an enchanted weapon (equipment[0][4] > 0), outside map
		// 35, and while idle, walking, hit or in actions 11 and 12.
		if(game.player.equipment[0][4]>0 && game.mapId!=35 && state[13]==1){
			if((state[10]==0||state[10]==1||state[10]==8||state[10]==11||state[10]==12)){
				// The enchant value mod 3 picks the variant, with 0 read as 3. Variants 1..3 match
				// sprite types 55..57.
				if((variant=game.player.equipment[0][4]%3)==0) variant=3;
				r=0;
				for(int i=0;i<game.spriteGroups[1].length;i++){
					short tmp=game.spriteGroups[1][i];
					int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
					if(actionType==variant+55-1){
						r=i;
						break;
					}
				}
				// The animation index is facing + 4*row. The row is 1 for walking (3 if mounted),
				// 2 for action 8, 0 for idle and 3 otherwise, so unmounted walking facing 2 uses
				// 6.
				game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][state[9]+((state[10]==1 ? (game.player.mounted ? 3 : 1) : state[10]==8 ? 2 : state[10]==0 ? 0 : 3)<<2)], game.player.position[0]+game.view[6], game.player.position[1]+game.view[7], game.ticks[0]/2, -1, null, Utils.drawMode, Utils.drawFlags);
			}
		}
	}
	
	/**
	 * Runs every other tick from update.
	 */
	private void updateDrag(){
		if(dragging){
			int dxs=dragTargetX-dragX;
			int dys=dragTargetY-dragY;
			// Each step closes a third of the remaining gap, truncated. From 0 toward 90 the x
			// steps go 30, 50, 63, 72, ... and stop once both gaps are under 3.
			dragX+=dxs/3;
			dragY+=dys/3;
			// On arrival the screen shakes and skill 25 lands at the target point. The projectile
			// then clears itself.
			if( (Math.abs(dragTargetX-dragX)<3) && Math.abs(dragTargetY-dragY)<3 ){
				game.screen.effectType=1;
				game.screen.effectTime=15;
				state[44]=25;
				game.effectManager.spawnEffect(dragTargetX, dragTargetY, 0, skillData[state[44]][3], state[44], this);
				dragX=-1;
				dragY=-1;
				dragging=false;
			}
		}
	}
	
	final void paintDrag(Graphics g){
		if(dragging){
			int r=0;
			for(int i=0;i<game.spriteGroups[1].length;i++){
				short tmp=game.spriteGroups[1][i];
				int actionType=(game.resources.spriteFlags[tmp]>>4)&0x3f;
				if(actionType==24){
					r=i;
					break;
				}
			}
			game.resources.drawFrame(g, game.resources.animations[game.spriteGroups[1][r]][0], dragX+game.view[6], dragY+game.view[7], game.ticks[0]/2, -1, game.clipRect, Utils.drawMode, Utils.drawFlags);
		}
	}

	/**
	 * Per-tick hook for the player with the held keys. advanced is true when the frame advanced
	 * during an action that did not clear it. Subclasses override this.
	 */
	void hookAction(int keys, boolean advanced) {
	}

	/**
	 * The base class never permits it, so case 11 of update returns true only when a subclass
	 * overrides this.
	 */
	boolean canAct(int actionType) {
		return false;
	}
	
	/**
	 * A unit with a script runs it in mode 2, then goes idle and hidden.
	 */
	void resetState(){
		if(state[8]>0) game.moveManager.runScript(game.scripts[state[8]], 2, game.getScriptArg(-1, state[8], 0, false), game.getScriptArg(-1, 0, 0, false), game.scriptParams[state[8]], this);
		setAction(state[9], state[11], 0);
		state[7]=-1;
	}
	
	final void load(DataInputStream reader) throws IOException{
		extended=reader.readBoolean();
		// initArrays sizes state to 49 or 14 bytes, and reader.read(state) fills that fixed size.
		// The saved flag must therefore match the saved array.
		initArrays(extended);
		hp=(int[]) Utils.readArray(reader, 0, 1);
		position=(short[]) Utils.readArray(reader, 0, 2);
		overlayFrames=(short[]) Utils.readArray(reader, 0, 2);
		reader.read(state);
		reader.read(hitBox);
		reader.read(bodyBox);
		spriteHeight=reader.readShort();
		spriteWidth=reader.readShort();
		groupId=reader.readInt();
		flags=reader.readInt();
		if(state.length>14){
			templateId=reader.readShort();
			// Non-players come back at full HP; only the player keeps saved HP.
			if(state[13]!=1) hp[0]=hp[1];
			reader.read(statusTimers);
			int rows=reader.readInt();
			skillData=new byte[rows][6];
			for(int i=0;i<rows;i++){
				reader.read(skillData[i]);
			}
			byte spawnRows;
			// A count of 0 means no spawn data. Row count and row length are stored as single
			// bytes.
			if((spawnRows=reader.readByte())!=0){
				byte len;
				spawnData=new byte[spawnRows][];
				for(int i=0;i<spawnRows;i++){
					len=reader.readByte();
					spawnData[i]=new byte[len];
					reader.read(spawnData[i]);
				}
			}
			animIndex=reader.readByte();
			animFrame=reader.readByte();
			loop=reader.readBoolean();
			altSprite=reader.readBoolean();
			stackMaxed=reader.readBoolean();
			stackCount=reader.readByte();
			stamina=reader.readByte();
			bonusA=reader.readShort();
			bonusB=reader.readShort();
			bonusC=reader.readShort();
			waitingRetry=reader.readBoolean();
			countdown=reader.readByte();
			summonCount=reader.readByte();
			sleepTimer=reader.readShort();
		}
	}
	
	/**
	 * Field order must mirror load exactly. Anything added here must be read back at the same
	 * point there.
	 */
	final void save(DataOutputStream writer) throws IOException{
		writer.writeBoolean(extended);
		Utils.writeArray(writer, hp, 1);
		Utils.writeArray(writer, position, 2);
		Utils.writeArray(writer, overlayFrames, 2);
		writer.write(state);
		writer.write(hitBox);
		writer.write(bodyBox);
		writer.writeShort(spriteHeight);
		writer.writeShort(spriteWidth);
		writer.writeInt(groupId);
		writer.writeInt(flags);
		if(state.length>14){
			writer.writeShort(templateId);
			writer.write(statusTimers);
			writer.writeInt(skillData.length);
			for(int i=0;i<skillData.length;i++){
				writer.write(skillData[i]);
			}
			// A missing spawn list is written as count 0, which load reads back as null.
			if(spawnData!=null){
				writer.writeByte(spawnData.length);
				for(int i=0;i<spawnData.length;i++){
					writer.writeByte(spawnData[i].length);
					writer.write(spawnData[i]);
				}
			}else{
				writer.writeByte(0);
			}
			writer.writeByte(animIndex);
			writer.writeByte(animFrame);
			writer.writeBoolean(loop);
			writer.writeBoolean(altSprite);
			writer.writeBoolean(stackMaxed);
			writer.writeByte(stackCount);
			writer.writeByte(stamina);
			writer.writeShort(bonusA);
			writer.writeShort(bonusB);
			writer.writeShort(bonusC);
			writer.writeBoolean(waitingRetry);
			writer.writeByte(countdown);
			writer.writeByte(summonCount);
			writer.writeShort(sleepTimer);
		}
	}
	
	/**
	 * Fills directions with the four facings sorted for reaching the target. [0] is the main one,
	 * [1] the cross-axis one, [2] its opposite, [3] the opposite of [0], and [4] the sprite
	 * direction. 0 means larger tile y, 2 smaller y, 1 larger x and 3 smaller x.
	 */
	final void computeDirections(byte[] directions, int targetX, int targetY) {
		// The pixel offset is stretched 10 times before the tile conversion, so small offsets
		// still land in a different tile.
		targetX = position[0] + (targetX - position[0])*10;
		targetY = position[1] + (targetY - position[1])*10;
		short pos[] = game.convertPosition(targetX, targetY, null, true);
		int diffX = pos[0] - state[0];
		int diffY = pos[1] - state[1];
		// The larger tile difference picks the main axis. Offset (2, -5) gives [0]=2, [1]=1, [2]=3
		// and [3]=0.
		if(Math.abs(diffY) > Math.abs(diffX)){
			if(diffY>0) {
				directions[0]=0;
				directions[4]=0;
				directions[3]=2;
			}else{ 
				directions[0]=2;
				directions[4]=2;
				directions[3]=0;
			}
			if(diffX > 0){
				directions[1]=1;
				directions[2]=3;
				// With a digit state[23] of 3, the sprite direction turns sideways in two diagonal
				// cases: up and right gives 1, and down and left gives 3.
				if(state[23]!=2 && state[23]==3 && directions[0] == 2){
					directions[4]=1;
					return;
				}
				return;
			}else{
				directions[1]=3;
				directions[2]=1;
				if(state[23]==2){
					if(directions[0] == 0){
						return;
					}
					return;
				}else if(state[23]==3 && directions[0] == 0){
					directions[4]=3;
					return;
				}
				return;
			}
		}
		if(diffX > 0) { 
			directions[0]=1;
			directions[4]=1;
			directions[3]=3;
		}else{
			directions[0]=3;
			directions[4]=3;
			directions[3]=1;
		}
		if(diffY > 0) { 
			directions[1]=0;
			directions[2]=2;
			return;
		}else{
			directions[1]=2;
			directions[2]=0;
			return;
		}
	}
	
	/**
	 * Types 2..44 form side 1 and all others side 0. Hits apply only between units of different
	 * sides.
	 */
	private int faction(){
		int side=0;
		int actionType = (flags>>4)&0x3f;
		if(actionType>1 && actionType<45) side=1;
		return side;
	}
	
	/**
	 * Picks three distinct, non-zero offsets of random(8) - 4 on each axis, retrying a slot until
	 * it differs from zero and from the earlier slots.
	 */
	private void randomizeOffsets(int mode){
		byte[][] offsets=new byte[3][2];
		int index=0;
		while(index<3){
			offsets[index][0]=(byte) (game.random(8)-4);
			offsets[index][1]=(byte) (game.random(8)-4);
			if(index==0) {
				if(offsets[index][0]!=0||offsets[index][1]!=0) index++;
			}else if(index==1){
				if(offsets[index][0]!=0||offsets[index][1]!=0) {
					if(offsets[index][0]!=offsets[0][0]||offsets[index][1]!=offsets[0][1]) index++;
				}
			}else if(index==2){
				if(offsets[index][0]!=0||offsets[index][1]!=0) {
					if(offsets[index][0]!=offsets[0][0]||offsets[index][1]!=offsets[0][1]) {
						if(offsets[index][0]!=offsets[1][0]||offsets[index][1]!=offsets[1][1]) index++;
					}
				}
			}
		}
		if(mode==1){
			for(int i=0;i<3;i++){
				// Offsets are applied around the player's cell, taken as pixel position / 16.
				targetCells[i][0]=(byte)(game.player.position[0]/16+offsets[i][0]);
				targetCells[i][1]=(byte)(game.player.position[1]/16+offsets[i][1]);
			}
		}else{
			// In any mode other than 1, only the first two offsets are used, around this unit's
			// cell, and they go into rows 3 and 4.
			for(int i=3;i<5;i++){
				targetCells[i][0]=(byte)(position[0]/16+offsets[i-3][0]);
				targetCells[i][1]=(byte)(position[1]/16+offsets[i-3][1]);
			}
		}
	}
	
	/**
	 * With mode >= 0 this runs the unit's script and returns its result. With mode < 0 it does
	 * one tick of animation, movement and the action state machine.
	 */
	final boolean update(int mode, int keys){
		int frameTime = 0;
		int actionType = (flags>>4)&0x3f;
		boolean loopFrames=false;
		boolean advanced=false;
		if(mode>=0){
			// A framed unit of type 0 or below answers no script queries.
			if(actionType<=0 && frames!=null) return false;
			if(state[8]>0) {
				return game.moveManager.runScript(game.scripts[state[8]], mode, game.getScriptArg(-1, state[8], 0, false), game.getScriptArg(-1, 0, 0, false), game.scriptParams[state[8]], this);
			}else{
				// With no script of its own the unit uses the default script, passing 1 where a
				// scripted unit passes its own argument.
				return game.moveManager.runScript(defaultScript, mode, 1, game.getScriptArg(-1, 0, 0, false), game.scriptParams[0], this);
			}
		}else{
			if(state[7]>=0 && frames!=null){
				frameTick++;
				// The tick counter wraps at 126 so it stays within a byte.
				frameTick%=126;
				// Type 50 animates with the fixed delay from the low flag bits. Every other type
				// uses state[21] times speedScale.
				frameTime = flags&0xf;
				if(actionType!=50){
					if(state[43]>0){
						--state[43];
						// At the fourth frame from the end of a crit flash, the screen gets a
						// 3-tick effect of type 0.
						if(state[45]==4 && state[43]==3){
							game.screen.effectTime=3;
							game.screen.effectType=0;
						}
					}
					if(state[47]>0){
						--state[47];
					}
					if(state[48]>0){
						--state[48];
					}
					// Timers 8..13 fall every other tick. Timer 8 halves the animation delay,
					// timer 10 doubles it, and any timer reaching 0 restores both delay and step
					// from state[31] and state[32].
					if(game.ticks[0]%2==0){
						for(int i=0;i<6;i++){
							if(statusTimers[i+8]>0){
								if(i==0) {
									state[21]=(byte)(state[31]/2);
									state[22]=state[32];
								}else if(i==2){
									state[21]=(byte)(state[31]<<1);
									state[22]=state[32];
								}
								statusTimers[i+8]--;
								if(statusTimers[i+8]<=0){
									state[21]=state[31];
									state[22]=state[32];
								}
							}
						}
						updateDrag();
					}
					// Each damage number ages one tick until its frame count reaches 0, then it is
					// removed.
					if(damageTexts!=null && damageTexts.size()!=0){
						for(int i=0;i<damageTexts.size();i++){
							short[] text=(short[]) damageTexts.elementAt(i);
							if(text[1]>0) text[1]--;
						}
						for(int i=0;i<damageTexts.size();i++){
							short[] text=(short[]) damageTexts.elementAt(i);
							if(text[1]<=0){
								damageTexts.removeElementAt(i);
							}
						}
					}
					frameTime=state[21]*speedScale;
				}
				// The frame advances when the delay is under 2 or the counter is a multiple of it;
				// delay 3 advances every third tick.
				if(frameTime<2 || ((frameTick%frameTime)==0)){      // Animate
					frameTick=0;
					int lastFrame;
					lastFrame=frames[state[7]].length;
					// The longer of the body and overlay sequences sets the last frame.
					if(overlayFrames!=null && lastFrame<overlayFrames.length) lastFrame=overlayFrames.length;
					if(state[6]+1<lastFrame){
						state[6]++;
						if(overlayFrames!=null && state[6]==(overlayFrames.length<<1)/3){
						}
					}else if(!game.holdLastFrame){
						state[6]=0;
						loopFrames=true;
					}else{
						actionDone=true;
					}
					// Frame data is read only while the index is inside the body sequence, since a
					// longer overlay can push it past the end.
					if(state[6]<frames[state[7]].length) loadFrameInfo(state[7], state[6], 0);
					game.dirtyFlags|=0x1;
					advanced=true;
				}
			}
			// Each action reacts to the tick, usually by hitting on frames that carry a hitbox and
			// by changing action when loopFrames shows the sequence wrapped.
			switch(state[10]){
			case 0:
				// state[4] is a countdown that idle and action 7 reduce by one per tick.
				if(state[4]>0) {
					state[4]--;
				}
				// An idle sequence that wraps lets a non-player's manager pick the next move.
				if(loopFrames){
					if(actionType>1) {
						moveMgr.onUnitAction(this, 0, 0, actionType);
					}
					actionDone=true;
				}
				break;
			case 1:
				if(frames!=null){
					byte flag=0;
					byte[] directions = new byte[5];
					short[] pos=new short[2];
					MapUnit unit=null;
					
					boolean notified=false;
					
					// Waypoints take priority. A waypoint counts as reached once within one step
					// size on both axes, and is then dropped.
					if(waypoints!=null && waypoints.size()>0){
						byte[] waypoint=(byte[]) waypoints.firstElement();
						game.tileToPixel(waypoint[0], waypoint[1], pos);
						if(!(Math.abs(position[0]-pos[0])<=state[22] && Math.abs(position[1]-pos[1])<=state[22])){
							computeDirections(directions, pos[0], pos[1]);
							state[9]=directions[0];
							// Walking sequences are the direction + 4 block, +28 for the alternate
							// set, or the 28 block when mounted. state[11] is recovered as the
							// sequence mod 4.
							if(mounted){
								state[7]=(byte) (directions[4]+28);
							}else if(altSprite){
								state[7]=(byte) (directions[4]+4+28);
							}else{
								state[7]=(byte) (directions[4]+4);
							}
							state[11]=(byte) (state[7]%4);
							game.moveManager.onMove(this);
						}else{
							waypoints.removeElement(waypoint);
						}
						// The last waypoint ends the walk. The player and type 2 go idle, or
						// dismount into action 12, and bit 1 of flag reports arrival.
						if(waypoints.size()==0) {
							if(actionType==1||actionType==2){
								if(mounted){
									mounted=false;
									setAction(state[9], state[11], 12);
								}else{
									setAction(state[9]%4, state[11], 0);
								}
							}
							flag=1;
							state[40]=0;
						}
					}else if(actionType > 1){
						// A non-player with no target tile stops, notifies its manager and returns
						// false at once.
						if(state[27]==-1 || state[28]==-1){
							setAction(state[9]%4, state[11], 0);
							moveMgr.onUnitAction(this, 1,1,actionType);
							game.dirtyFlags|=2;
							return false;
						}
						game.tileToPixel(state[27],state[28],pos);
						if(Math.abs(position[0]-pos[0])<=state[22] && Math.abs(position[1]-pos[1])<=state[22]){
							if(actionType > 1){
								state[27]=-1;
								state[28]=-1;
								flag=1;
								state[40]=0;
							}
						}else{
							computeDirections(directions, pos[0], pos[1]);
							state[9]=directions[0];
							// Type 10 switches to action 61 instead of walking.
							if(((flags>>4)&0x3f)==10){
								state[10]=61;
							}else{
								if(altSprite){
									state[7]=(byte) (directions[4]+4+28);
								}else{
									state[7]=(byte) (directions[4]+4);
								}
								state[11]=(byte) (state[7]%4);
								game.moveManager.onMove(this);
							}
						}
					}
					// The next position is one step of state[22] pixels along facing state[9].
					short[] buf = game.nextPosition(position[0], position[1], state[22], state[9]);
					short nextPosX = buf[0];
					short nextPosY = buf[1];
					// Collision is checked only when no waypoints are queued, so scripted paths
					// pass through other units.
					if(waypoints==null || waypoints.size()<=0){
						unit = game.unitAt(nextPosX, nextPosY, (flags>>16)&0xFF, (flags>>>24), this, true, null, 3);
					}
					if(unit!=null && unit!=this){
						// The player stops with true, without moving, if the unit ahead has no
						// frames or its script in mode 4 returns true.
						if(actionType==1){
							if(unit.frames==null) return true;
							if(unit.update(4, 0)) return true;
						}else{
							if(unit.frames != null){
								flag|=2;
								notified=true;
								moveMgr.onUnitAction(this,1,flag, actionType);
							}
						}	
						// A frameless unit that got this far does not block movement.
						if(unit.frames==null) unit=null;
					}else if(unit!=null){
						if(actionType > 1){
							flag|=2;
							notified = true;
							moveMgr.onUnitAction(this,1,flag, actionType);
						}else{
							// When the lookup finds this unit itself, a non-player notifies its
							// manager. The player instead takes a half step in a pending push
							// direction.
							if(game.player.pushDirection >= 0){                                                        
								stepTo(state[22]/2,game.player.pushDirection);
								game.player.pushDirection = -1;
							}
						}
					}
					// The tile coordinates are refreshed only after a move, so state[0] and
					// state[1] always match the pixel position.
					if(unit==null){
						position[0]=nextPosX;
						position[1]=nextPosY;
						short tmp[];
						tmp=game.convertPosition(position[0],position[1],null,true);
						state[0]=(byte) tmp[0];
						state[1]=(byte) tmp[1];
						game.dirtyFlags|=0x2;
					}
					if(actionType > 1){
						if(moving && game.cameraFollow) game.screen.follow(this);
						// Managers hear about walking on even frames unless a block was already
						// reported this tick.
						if(state[6]%2==0 && !notified){
							moveMgr.onUnitAction(this, 1, flag, actionType);
						}
					}
				}
				break;
			case 2:
				advanced=false;
				if(loopFrames){
					// A queued repeat replays action 2 and uses one from the count. Otherwise the
					// unit goes idle.
					if(game.player.repeatCount>0){
						game.player.repeatCount--;
						game.player.consumeRepeat();
						setAction(state[9], state[11], 2);
					}else{
						setAction(state[9], state[11], 0);
					}
				}
				break;
			case 3:
				advanced=false;
				// Bit 1 of the mode-1 result means this frame has a hitbox. The frameTick test
				// fires only on the tick the frame advanced, so each hit frame strikes once.
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					//attack enemy
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 3, 0);
				}
				if(loopFrames){
					if(actionType > 1){
						moveMgr.onUnitAction(this, 3, 0, actionType);
					}else{
						// Sequences 32..35 end the combo: input is released and the combo step is
						// set to 0, so the combo ends in idle.
						if(state[7]>=32 && state[7]<=35){
							game.player.awaitingInput=false;
							state[12]=0;
						}
						// The combo continues with the next step only when state[12] is non-zero
						// and the player no longer awaits input; otherwise the unit goes idle.
						if(state[12]!=0 && !game.player.awaitingInput){
							setAction(state[9], state[11], 3);
						} else {
							setAction(state[9], state[11], 0);
						}
					}
					actionDone=true;
				}
				break;
			case 4:
				if(loopFrames && actionType > 1){
					moveMgr.onUnitAction(this, 4, 0, actionType);
				}
				break;
			case 5:
				advanced=false;
				// Drives the death overlay that paint draws while this count is above 0.
				state[46]--;				
				if(loopFrames){
					if(actionType>=30&&actionType<=32) path=null;
					// The player holds on frame 4 of the death sequence.
					if(state[13]==1){
						state[6]=4;
					}
					statusTimers[9]=0;
					statusTimers[11]=0;
					// resetState hides the unit and runs its script in mode 2.
					resetState();
					// Kill rewards and kill counters apply only to non-players and only outside
					// cutscenes. Summon types 11..13 give back one of the player's summon slots.
					if(state[13]!=1 && !game.cutscene){
						effectMgr.onUnitKilled(this);
						game.player.gainExperience(position[14], false);
						if(((flags>>4)&0x3f)==6 || ((flags>>4)&0x3f)==7){
							altSprite=false;
							stackCount=0;
						}
						if(((flags>>4)&0x3f)==11 || ((flags>>4)&0x3f)==12 || ((flags>>4)&0x3f)==13){
							game.player.summonCount--;
						}
						state[46] = 0;
						if(((flags>>4)&0x3f)>=2 && ((flags>>4)&0x3f)<=4){
							game.killsTypes2To4++;
							game.updateAchievement(0, true);
						}
						if((((flags>>4)&0x3f)>=18 && ((flags>>4)&0x3f)<=20) || (((flags>>4)&0x3f)>=30 && ((flags>>4)&0x3f)<=32)){
							game.killsTypes18To32++;
							game.updateAchievement(1, true);
						}
						if(((flags>>4)&0x3f)>=5 && ((flags>>4)&0x3f)<=8){
							game.killsTypes5To8++;
							game.updateAchievement(2, true);
						}
						// Kills on map 139 do not add to the total count, but the achievement is
						// still updated.
						if(game.mapId!=139) game.totalKills++;
						game.updateAchievement(4, true);
					}
					
					actionDone=true;
				}
				break;
			case 6:
				advanced=false;
				if(loopFrames){
					// Casting releases skill state[44] at the end of the sequence, then moves to
					// action 9 while state[42] is above 0, else goes idle.
					effectMgr.spawnEffect(position[0], position[1], state[9], skillData[state[44]][3], state[44], this);
					if(state[42]>0) setAction(state[9], state[11], 9);
					else setAction(state[9], state[11], 0);
				}
				break;
			case 7:
				if(state[4]>0){
					state[4]--;
				}
				if(loopFrames && actionType > 1){
					moveMgr.onUnitAction(this, 7, 0, actionType);
				}
				break;
			case 8:
				advanced=false;
				// Knockback set by the attacker runs once, on the first advance after frame 0.
				// Kind 1 is five 8-px steps toward knockbackDirection; kind 2 also marks the unit
				// as pierced.
				if(state[6]!=0 && !loopFrames && frameTick==0){
					if(knockbackKind>0){
						switch(knockbackKind){
							case 1:
								for(int i=0;i<5;i++){
									stepTo(8, knockbackDirection);
								}
								break;
							case 2:
								piercing=true;
								for(int i=0;i<5;i++){
									stepTo(8, knockbackDirection);
								}
								break;
						}
						knockbackKind=0;
					}
				}
				// Only at the end of the hit sequence is death decided. Type 8 waits through
				// action 59 with 20 ticks on the countdown, and others start the 9-tick death of
				// action 5.
				if(loopFrames){
					if(hp[0]<=0){
						hp[0]=0;
						if(((flags>>4)&0x3f)==8){
							waitingRetry=true;
							countdown=20;
							setAction(state[9], state[11], 59);
						}else{
							state[46]=9;
							setAction(state[9], state[11], 5);
						}
					}else{
						if(statusTimers[9]>0){
							setAction(state[9], state[11], 0);
						}else{
							setAction(state[9], state[11], 0);
							if(actionType > 1) moveMgr.onUnitAction(this, 8, 0, actionType);
						}
					}
					actionDone=true;
				}
				break;
			case 9:
				advanced=false;
				if(loopFrames && state[42]<=0){
					setAction(state[9], state[11], 0);
				}
				break;
			case 10:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 11:
				advanced=false;
				// The base canAct always returns false, so here this branch never ends the tick
				// early.
				if(canAct(actionType)) return true;
				break;
			case 12:
				advanced=false;
				break;
			case 13:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 13, 1);
				}

				if(loopFrames){
					// After action 13 the unit holds in action 12, which update leaves alone.
					setAction(state[9], state[11], 12);
					actionDone=true;
				}
				break;
			case 15:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					// Lunging attacks move 10 px forward on each hit frame before building the
					// box.
					stepTo(10, state[9]);
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 15, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 16:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					stepTo(10, state[9]);
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 16, 0);
					if(actionType!=1){
						game.screen.effectType=1;
						game.screen.effectTime=10;
					}
					// attackTargets ran first in this same tick, so rangedMode here means the
					// lunge connected. The player then chains into action 17 with animation delay
					// 0 and the screen frozen.
					if(rangedMode && actionType==1){
						state[21]=0;
						game.screen.frozen=true;
						hitCount=0;
						position[22]=position[0];
						position[23]=position[1];
						setAction(state[9], state[11], 17);
					}
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 17:
				advanced=false;
				// Frame 1 of each pass spawns effect 26 on the player.
				if(state[6]==1){
					effectMgr.spawnEffect(game.player.position[0],game.player.position[1], 0, 26, 80, null);
				}
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 17, 0);
				}
				if(loopFrames){
					// The fourth completion unfreezes the screen and restores the delay from
					// state[31].
					if(hitCount>=3){
						game.screen.frozen=false;
						state[21]=state[31];
						setAction(state[9], state[11], 0);
					}else{
						hitCount++;
						setAction(state[9], state[11], 17);
					}
				}
				break;
			case 18:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 18, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 19:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 19, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 20:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 20, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 21:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 21, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 22:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 22, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 23:
				advanced=false;
				if(state[6]!=0){
					if(((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
						short[] key2 = new short[4];
						key2[0]=(short)(hitBox[0]+position[0]);
						key2[1]=(short)(hitBox[1]+position[1]);
						key2[2]=(short)(hitBox[2]+position[0]);
						key2[3]=(short)(hitBox[3]+position[1]);
						if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 23, 0);
					}
					// Every unit flagged by action 23's hits gets skill 25's effect once, then the
					// flag clears.
					for(int i=0;i<game.allUnits.size();i++){
						MapUnit unit;
						if((unit=(MapUnit) game.allUnits.elementAt(i)).piercing){
							state[44]=25;
							game.effectManager.spawnEffect(unit.position[0], unit.position[1], 0, skillData[state[44]][3], state[44], this);
							unit.piercing=false;
						}
					}
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 25:
				advanced=false;
				if(loopFrames){
					effectMgr.spawnEffect(game.player.position[0],game.player.position[1], 0, skillData[state[44]][3], state[44], this);
					setAction(state[9], state[11], 0);
				}
				break;
			case 24:
				advanced=false;
				if(loopFrames){
					((MapUnit)game.player).gainRage((short)0, true);
					setAction(state[9], state[11], 0);
				}
				break;
			case 26:
				advanced=false;
				// Every advanced frame affects units of the other side within 8 tiles in x and 10
				// tiles in y. Each one that canBeTargeted accepts is made idle, given timer 9 for
				// 10 ticks, and stepped 8 px per axis.
				if(state[6]!=0 && ((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0)){
					MapUnit unit;
					for(int i=0;i<game.units.size();i++){
						unit=(MapUnit) game.units.elementAt(i);
						if(Math.abs(unit.state[0]-state[0])<8 && Math.abs(unit.state[1]-state[1])<10){
							if(faction()!=unit.faction() && canBeTargeted(unit)){
								if(unit.state[7]!=0) unit.setAction(unit.state[9], unit.state[11], 0);
								unit.statusTimers[9]=10;
								if(unit.state[0]-state[0]<0) unit.stepTo(8, 1);
								else if(unit.state[0]-state[0]>0) unit.stepTo(8, 3);
								if(unit.state[1]-state[1]<0) unit.stepTo(8, 0);
								else if(unit.state[1]-state[1]>0) unit.stepTo(8, 2);
							}
						}
					}
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 27:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 27, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 28:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 29:
				advanced=false;
				// areaAttack stays raised while charging, so other units' shot counts can react to
				// hits.
				areaAttack=true;
				if (this.chargeLeft>0){
					setAction(this.state[9], this.state[11], 29);
				}else{
					areaAttack=false;
					setAction(this.state[9], this.state[11], 0);
				}
				break;
			case 30:
				advanced=false;
				if(state[6]==1){
					effectMgr.spawnEffect(position[0], position[1], 0, 63, 80, null);
				}
				// The player's area attack ends as soon as the charge runs out.
				if(actionType==1 && chargeLeft==0){
					areaAttack=false;
					setAction(state[9], state[11], 0);
				}
				if(loopFrames){
					// With no shots left the attack ends; otherwise charging resumes.
					if(shots==0){
						areaAttack=false;
						setAction(state[9], state[11], 0);
					}
					else setAction(state[9], state[11], 29);
				}
				break;
			case 31:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 31, 2);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 32:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 32, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 33:
				advanced=false;
				// opposite of the current facing
				byte side=(byte)(state[11]%4+2>3 ? state[11]%4-2 : state[11]%4+2);
				// Backs off 2 px per tick, opposite the sprite direction.
				if(state[6]!=0){
					stepTo(2, side);
				}
				if(loopFrames){
					setAction(state[9], state[11], 32);
				}
				break;
			case 34:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 35);
				}
				break;
			case 35:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					// Lurches 12 px left on each hit frame, then rebuilds path toward home.
					position[0]-=12;
					path=new int[pathLength][2];
					for(int i=0;i<path.length;i++) for(int j=0;j<path[i].length;j++) path[i][j]=0;
					byte step = computeStepLength();
					int[] tmp=null;
					for(int i=0;i<6;i++){
						if(i==0) tmp = nextStep(position[0], position[1], homeX, homeY, position[0], position[1], step);
						else tmp = nextStep(position[0], position[1], homeX, homeY, path[i-1][0], path[i-1][1], step);
						path[i][0]=tmp[0];
						path[i][1]=tmp[1];
					}
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 35, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 36);
				}
				break;
			case 36:
				advanced=false;
				if(state[6]!=0){
					// Moves back 6 px right per advanced frame and rebuilds path.
					position[0]+=6;
					path=new int[pathLength][2];
					for(int i=0;i<path.length;i++) for(int j=0;j<path[i].length;j++) path[i][j]=0;
					byte step = computeStepLength();
					int[] tmp=null;
					for(int i=0;i<6;i++){
						if(i==0) tmp = nextStep(position[0], position[1], homeX, homeY, position[0], position[1], step);
						else tmp = nextStep(position[0], position[1], homeX, homeY, path[i-1][0], path[i-1][1], step);
						path[i][0]=tmp[0];
						path[i][1]=tmp[1];
					}
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 37:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 38);
				}
				break;
			case 38:
				advanced=false;
				if(loopFrames){
					// Launches the drag projectile from just above this unit toward where the
					// player stands now; updateDrag finishes it.
					dragX=position[0];
					dragY=(short)(position[1]-5);
					dragTargetX=game.player.position[0];
					dragTargetY=game.player.position[1];
					dragging=true;
					setAction(state[9], state[11], 0);
				}
				break;
			case 39:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 39, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 40:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 41);
				}
				break;
			case 41:
				advanced=false;
				if(state[6]!=0){
					// Dashes 10 px per tick, then faces the player and attacks with action 39.
					stepTo(10, state[9]);
				}
				if(loopFrames){
					setAction(state[9], state[11], 42);
				}
				break;
			case 42:
				advanced=false;
				if(loopFrames){
					byte directions[] = new byte[5];
					computeDirections(directions, game.player.position[0], game.player.position[1]);
					setAction(directions[4], directions[4], 39);
				}
				break;
			case 43:
				advanced=false;
				// Summon cells are picked once, on the first frame, and the unit appears when the
				// sequence ends.
				if(state[6]==1 && ((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0)){
					randomizeOffsets(1);
				}
				if(loopFrames){
					game.effectManager.spawnUnit(35, 8, 8, targetCells[0][0], targetCells[0][1], 49, false);
					setAction(state[9], state[11], 0);
				}
				break;
			case 44:
				advanced=false;
				if(state[6]==1 && ((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0)){
					randomizeOffsets(2);
				}
				if(loopFrames){
					game.effectManager.spawnUnit(6, 11, 11, targetCells[3][0], targetCells[3][1], 48, false);
					game.effectManager.spawnUnit(6, 12, 12, targetCells[4][0], targetCells[4][1], 48, false);
					setAction(state[9], state[11], 0);
				}
				break;
			case 45:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 45, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 46:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 46, 0);
				}
				if(loopFrames){
					game.screen.effectType=1;
					game.screen.effectTime=20;
					setAction(state[9], state[11], 0);
				}
				break;
			case 47:
				advanced=false;
				if(loopFrames){
					// Reappears in the player's column, 20 px below when the player's y is 192 or
					// less, else 20 px above.
					position[0]=game.player.position[0];
					if(game.player.position[1]<=192) position[1]=(short) (game.player.position[1]+20);
					else position[1]=(short) (game.player.position[1]-20);
					setAction(state[9], state[11], 48);
				}
				break;
			case 48:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 48, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 49:
				advanced=false;
				if(loopFrames){
					// Puts the player's stamina at 30. Action 50 releases skills 19 and 20 once,
					// at 29, and ends when stamina is 0.
					game.player.stamina=30;
					state[44]=19;
					setAction(state[9], state[11], 50);
				}
				break;
			case 50:
				advanced=false;
				if(game.player.stamina>0){
					if(game.player.stamina==29){
						for(int i=0;i<2;i++){
							effectMgr.spawnEffect(position[0], position[1], state[9], skillData[state[44]+i][3], state[44]+i, this);
						}
					}
				}else{
					setAction(state[9], state[11], 0);
				}
				break;
			case 51:
				advanced=false;
				aggressive=true;
				state[44]=21;
				// While the player's bonusA is positive, every multiple of 5 drops two effects
				// within 200 px of the player.
				if(game.player.bonusA>0){
					if(game.player.bonusA%5 == 0){
						for(int i=0;i<2;i++) {
							effectMgr.spawnEffect(game.player.position[0]+game.random(400)-200, game.player.position[1]+game.random(400)-200, state[9], skillData[state[44]][3], state[44], this);
						}
					}
				}else{
					aggressive=false;
					setAction(state[9], state[11], 0);
				}
				break;
			case 52:
				advanced=false;
				if(state[6]==1 && ((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0)){
					randomizeOffsets(1);
					for(int i=0;i<2;i++){
						game.tileToPixel(targetCells[i][0], targetCells[i][1], cellPos[i]);
						effectMgr.spawnEffect(cellPos[i][0], cellPos[i][1], 0, 41, 80, null);
					}
				}
				if(loopFrames){
					game.effectManager.spawnUnit(4, 4, 4, targetCells[0][0], targetCells[0][1], 47, false);
					game.effectManager.spawnUnit(4, 5, 5, targetCells[1][0], targetCells[1][1], 47, false);
					setAction(state[9], state[11], 0);
				}
				break;
			case 53:
				advanced=false;
				state[44]=22;
				// Skill 22 fires at bonusB values 50, 30 and 10, from a fixed offset above this
				// unit.
				if(game.player.bonusB>0){
					if(game.player.bonusB==50){
						effectMgr.spawnEffect(position[0]-30, position[1]-89, state[9], skillData[state[44]][3], state[44], this);
					}
					if(game.player.bonusB==30){
						effectMgr.spawnEffect(position[0]-30, position[1]-89, state[9], skillData[state[44]][3], state[44], this);
					}
					if(game.player.bonusB==10){
						effectMgr.spawnEffect(position[0]-30, position[1]-89, state[9], skillData[state[44]][3], state[44], this);
					}
				}else{
					setAction(state[9], state[11], 0);
				}
				break;
			case 54:
				advanced=false;
				side=(byte)(state[11]%4+2>3 ? state[11]%4-2 : state[11]%4+2);
				if(state[6]!=0){
					stepTo(2, side);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 55:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 55, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 56:
				advanced=false;
				if(loopFrames){
					// Repeats until altSprite is set.
					if(altSprite) setAction(state[9], state[11], 0);
					else setAction(state[9], state[11], 56);
				}
				break;
			case 57:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 57, 0);
				}
				if(loopFrames){
					waitingRetry=false;
					setAction(state[9], state[11], 5);
				}
				break;
			case 58:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 58, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 59:
				advanced=false;
				// Counts down the ticks, then attacks with 57 when waitingRetry is set (57 then
				// dies through action 5), or with 60 otherwise.
				if(countdown>0){
					countdown--;
				}else if(countdown == 0){
					if(!waitingRetry) setAction(state[9], state[11], 60);
					else setAction(state[9], state[11], 57);
				}
				break;
			case 60:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 60, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 61:
				advanced=false;
				if(loopFrames){
					int r;
					// random(10) below 3 summons the first kind, below 6 the second, and otherwise
					// the third. Each one adds to the player's summon count.
					if((r=game.random(10))<3) game.effectManager.spawnUnit(11, 9, 9, state[0], state[1], 15, true);
					else if(r<6) game.effectManager.spawnUnit(12, 10, 10, state[0], state[1], 16, true);
					else game.effectManager.spawnUnit(13, 11, 11, state[0], state[1], 17, true);
					game.player.summonCount++;
					setAction(state[9], state[11], 0);
				}
				break;
			case 62:
				advanced=false;
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 63:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 63, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 5);
				}
				break;
			case 64:
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 64, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 65:
				advanced=false;
				if(loopFrames){
					dragX=position[0];
					dragY=(short)(position[1]-5);
					dragTargetX=game.player.position[0];
					dragTargetY=game.player.position[1];
					dragging=true;
					setAction(state[9], state[11], 0);
				}
				break;
			case 66:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 66, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 67:
				advanced=false;
				state[44]=22;
				// Fires on frame 10, 39 px to the right unless the unit faces 0 or 3.
				if(state[6]==10){
					short key2[]=new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0){
						if(state[9]!=0 && state[9]!=3) effectMgr.spawnEffect(position[0]+39, position[1]-4, state[9], skillData[state[44]][3], state[44], this);
						else effectMgr.spawnEffect(position[0]-39, position[1]-4, state[9], skillData[state[44]][3], state[44], this);
					}
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 68:
				advanced=false;
				if(state[6]!=0 && ((loadFrameInfo(state[7], state[6], 1)>>1)&1)==1){
					short[] key2 = new short[4];
					key2[0]=(short)(hitBox[0]+position[0]);
					key2[1]=(short)(hitBox[1]+position[1]);
					key2[2]=(short)(hitBox[2]+position[0]);
					key2[3]=(short)(hitBox[3]+position[1]);
					if((frameTime=state[21]*speedScale)<2 || (frameTick%frameTime)==0) attackTargets(key2, 68, 0);
				}
				if(loopFrames){
					setAction(state[9], state[11], 0);
				}
				break;
			case 69:
				advanced=false;
				if(loopFrames){
					// Leaves sleepTimer at 400, which raises the counter chance in attackTargets.
					sleepTimer=400;
					setAction(state[9], state[11], 0);
				}
				break;
			}

			// The player's input hook runs outside cutscenes and only while timer 9 is 0.
			if(state[13] == 1){
				if(!game.cutscene){
					if(statusTimers[9] <= 0){
						hookAction(keys, advanced);
					}
				}
			}
			// When the reset countdown reaches 0, the unit is restored to full.
			if(position[2]>0){
				if(--position[2]<=0) reset();
			}
		}
		return false;
	}

	private void gainRage(short dmg, boolean force){
		// Rage per hit is 4 plus damage divided by (player level + 1) * 6. 300 damage at level 9
		// gives 4 + 5 = 9.
		short total = (short)(4 + dmg / ((game.player.state[5]+1) * 6));
		// Skill 10 adds a chance of (level*2 + 5) percent for one more point.
		if (game.player.skillData[10][1]>0){
			byte extra = (byte)((game.player.skillData[10][1]<<1)+5);
			if (game.random(100)<extra) total+=1;
		}
		// Option 2 doubles the gain and force sets it to 100. The cap is 100 with option 0 and 200
		// otherwise.
		if (game.resources.options[0]==2) total<<=1;
		if (force) total = 100;
		position[20]+=total;
		if (game.resources.options[0]==0){
			if (position[20]>=100){
				position[20]=100;
				return;
			}
		} else if (position[20]>=200){
			position[20]=200;
		}
	}
	
	/**
	 * Applies one hit from this unit to every unit in the rect. action names the attacking action,
	 * and targetFilter 0 hits only non-aggressive targets, 1 only aggressive ones, and 2 both.
	 */
	private void attackTargets(short[] rect, int action, int targetFilter){
		byte[] d = new byte[5];
		MapUnit unit;
		for(int i=0;i<game.units.size();i++){
			// A target must be active and of the other side, and not in one of the listed actions.
			// Non-player attackers also need the player's cooldown at 0.
			int actionType = (flags>>4)&0x3f;
			unit=(MapUnit) game.units.elementAt(i);
			if(!unit.isInactive(true) && faction()!=unit.faction() && (actionType==1 || game.player.cooldown<=0) && (!rangedMode || unit.state[41]!=state[13]) && (targetFilter==0? !unit.aggressive : targetFilter==1? unit.aggressive : true) && 
					unit.state[10]!=17 && (unit.state[10]==16 &&actionType==1?false:true) && unit.state[10]!=11 && unit.state[10]!=12 && unit.state[10]!=33 && unit.state[10]!=31 && unit.state[10]!=27 && unit.state[10]!=28 && unit.state[10]!=34 && unit.state[10]!=40 && unit.state[10]!=41 && unit.state[10]!=42 && unit.state[10]!=39 && unit.state[10]!=43 && unit.state[10]!=44 && unit.state[10]!=52 && unit.state[10]!=47 && unit.state[10]!=48 && unit.state[10]!=54 && unit.state[10]!=59 && unit.state[10]!=67 && unit.state[10]!=66 && unit.state[10]!=68 && unit.state[10]!=57){
				// Only targets whose body box meets the attack rect are hit.
				if(!unit.overlapsRect(rect)) {
					continue;
				}
				// 10 for a normal hit, 20 for a critical one
				int multiplier=10;
				int roll=game.random(100);
				unit.statusTimers[11]=0;
				int critBonus = 0;
				// A weapon enchant that is a positive multiple of 3 adds (enchant/3 + 1) * 5 to
				// the crit chance against non-players; enchant 6 adds 15.
				if(unit!=game.player && game.player.equipment[0][4]%3 == 0 && game.player.equipment[0][4]>0){
					critBonus=(game.player.equipment[0][4]/3+1)*5;
				}
				// A roll below rank + position[8]/20 + statusTimers[0] + bonus doubles the
				// multiplier to 20.
				if(roll<rank+((position[8]/20)+statusTimers[0])+critBonus) multiplier=20;
				if(actionType==1){
					// Player damage spans atk/2 + atk*p7/1300 + p7/3 up to atk*3/2 + p7/3. With
					// atk 100 and p7 30 that is 62..160; both bounds are stored in position[10]
					// and [11].
					position[10]=(short) ((position[21]/2)+((position[21]*position[7])/1300+(position[7]/3)));
					position[11]=(short) ((position[21]/2)+(position[21]+(position[7]/3)));
					short damage=(short) (position[10]+game.random(position[11]-position[10]+1));
					// The target's position[12] removes that percentage. Skill 3 then adds twice
					// its level as a percentage.
					unit.position[13]=(short) (damage-(damage*unit.position[12])/100);
					unit.position[13]+=(unit.position[13]<<1)*game.player.skillData[3][1]/100;
					// An enchant of 1 mod 3 adds (enchant/3 + 2) * 5 percent.
					if(game.player.equipment[0][4]%3 == 1){
						int level=game.player.equipment[0][4]/3;
						unit.position[13]+=(short) (unit.position[13]*(level+2)*5/100);
					}
					// Each active damage bonus adds twice its percentage against its group of
					// target types; bonus 4 applies to any type.
					if(game.damageBonuses[0][1]==1){
						if(((unit.flags>>4)&0x3f)>=2 && ((unit.flags>>4)&0x3f)<=4) {
							unit.position[13]+=(short) ((unit.position[13]<<1)*game.damageBonuses[0][0]/100);
						}
					}
					if(game.damageBonuses[1][1]==1){
						if((((unit.flags>>4)&0x3f)>=18 && ((unit.flags>>4)&0x3f)<=20) || 
								(((unit.flags>>4)&0x3f)>=30 && ((unit.flags>>4)&0x3f)<=32)) unit.position[13]+=(short) ((unit.position[13]<<1)*game.damageBonuses[1][0]/100);
					}
					if(game.damageBonuses[2][1]==1){
						if(((unit.flags>>4)&0x3f)>=5 && ((unit.flags>>4)&0x3f)<=8) {
							unit.position[13]+=(short) ((unit.position[13]<<1)*game.damageBonuses[2][0]/100);
						}
					}
					if(game.damageBonuses[4][1]==1){
						unit.position[13]+=(short) ((unit.position[13]<<1)*game.damageBonuses[4][0]/100);
					}
					// Map 139 multiplies player damage by 200 before the 9999 display cap; both
					// products are held within a short.
					if(game.mapId==139) unit.position[13]=(short) Math.min(unit.position[13]*200, Short.MAX_VALUE);
					// The crit multiplier applies last, capped to a short.
					unit.position[13]=(short) Math.min(unit.position[13]*multiplier/10, Short.MAX_VALUE);
					if(unit.position[13]<0) unit.position[13]=0;
				}else{
					short damage=(short) (position[10]+game.random(position[11]-position[10]+1));
					// Non-player damage loses a fifth of the target's position[9], then per mille
					// equal to its position[8] + position[12]. 100 against 50, 20 and 30 gives 90
					// - 4 = 86.
					unit.position[13]=(short) (damage-unit.position[9]/5-((damage-unit.position[9]/5)*(unit.position[8]+unit.position[12]))/1000);
					// The player's skill 0 removes twice its level as a percentage.
					unit.position[13]-=(unit.position[13]<<1)*game.player.skillData[0][1]/100;
					unit.position[13]=(short) (unit.position[13]*multiplier/10);
					if(unit.position[13]<0) unit.position[13]=0;
				}
				// The action number then rescales the damage and may queue knockback or statuses.
				// Most skill scales also add player position[8]/4000 of the result.
				if(action==3){
					if(actionType==1){
						gainRage(unit.position[13], false);
						// Basic attack sequences 24..27 queue knockback in direction sequence -
						// 24.
						if(state[7]>=24 && state[7]<=27){
							if(canBeTargeted(unit)){
								unit.knockbackKind=1;
								unit.knockbackDirection=(byte) (state[7]-24);
							}
						}
					}
					// Lifesteal heals this unit by statusTimers[4] percent of the damage, up to
					// max HP.
					if(statusTimers[4]>0){
						hp[0]+=(unit.position[13]*statusTimers[4])/100;
						if(hp[0]>hp[1]) hp[0]=hp[1];
					}
				}else if(action==13){
				}else if(action==15){
					rangedMode=true;
					unit.position[13]=(short) (unit.position[13]*(10+game.player.skillData[1][1])/20);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
				}else if(action==16){
					rangedMode=true;
					unit.position[13]=(short) (unit.position[13]*(4+game.player.skillData[5][1])/20);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
				}else if(action==17){
					unit.position[13]=(short) (unit.position[13]*(4+game.player.skillData[5][1])/20);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
				}else if(action==18){
					unit.position[13]=(short) (unit.position[13]*(4+game.player.skillData[8][1])/20);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
					if(canBeTargeted(unit)) unit.statusTimers[9]=(byte) (2+(3*game.player.skillData[8][1]));
				}else if(action==19){
					unit.position[13]=(short) (unit.position[13]*(10+game.player.skillData[6][1])/20);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
				}else if(action==20){
					unit.position[13]=(short) (unit.position[13]*(10+game.player.skillData[7][1])/10);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
					if(game.random(100)<20+(game.player.skillData[7][1]<<1) && canBeTargeted(unit)) unit.statusTimers[11]=50;
				}else if(action==21){
					unit.position[13]=(short) (unit.position[13]*(8+game.player.skillData[11][1])/5);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
					if(canBeTargeted(unit)){
						unit.knockbackKind=1;
						unit.knockbackDirection=(byte) (state[7]-68);
					}
				}else if(action==22){
					unit.position[13]=(short) (unit.position[13]*(6+game.player.skillData[9][1])/10);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
					if(game.random(100)<30+(game.player.skillData[9][1]*10) && canBeTargeted(unit)) unit.statusTimers[11]=50;
				}else if(action==23){
					unit.position[13]=(short) (unit.position[13]*(100+(15*game.player.skillData[13][1]))/100);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
					rangedMode=true;
					unit.piercing=true;
					if(canBeTargeted(unit)){
						unit.knockbackKind=2;
						unit.knockbackDirection=(byte) (state[7]-68);
					}
				}else if(action==26){
					// A damage of -1 is clamped to 0 further down.
					unit.position[13]=-1;
				}else if(action==27){
					unit.position[13]=(short) (unit.position[13]*(3+(2*game.player.skillData[14][1]))/10);
					unit.position[13]+=(short) (unit.position[13]*game.player.position[8]/4000);
				}else if(action==31){
					// Action 31 deals a flat 500 + 100 * player level and is never critical.
					unit.position[13]=(short) (500+100*game.player.state[5]);
					multiplier=10;
				}else if(action==35){
				}else if(action==39){
					unit.knockbackKind=1;
					unit.knockbackDirection=(byte) (state[7]-12);
				}else if(action==45){
				}else if(action==46){
					unit.position[13]=(short) (unit.position[13]*3/2);
					unit.statusTimers[9]=30;
				}else if(action==66){
					unit.statusTimers[11]=100;
				}else if(action==68){
				}else if(action==48){
					unit.statusTimers[9]=30;
				}else if(action==32 || action==55 || action==60 || action==58 || action==57){
				}else if(action==63){
					if(((flags>>4)&0x3f)==12) unit.statusTimers[13]=80;
					if(((flags>>4)&0x3f)==13 || ((flags>>4)&0x3f)==16) {
						game.player.recoveryTimer=0;
						unit.statusTimers[11]=100;
					}
					if(((flags>>4)&0x3f)==15) unit.statusTimers[12]=80;
				}else if(action==64){
					unit.statusTimers[12]=80;
				}
				// A player target that is asleep or has statusTimers[1] may counter a basic
				// attack: chance 30 + that timer while asleep, else the timer alone. It turns to
				// face the attacker, takes action 28, and the whole hit loop ends.
				if(((unit.flags>>4)&0x3f)==1 && (unit.sleepTimer>0 || unit.statusTimers[1]>0) && game.random(100)<(unit.sleepTimer>0 ? 30+unit.statusTimers[1] : unit.statusTimers[1]) && action==3){
					unit.computeDirections(d, position[0], position[1]);
					unit.setAction(d[4], d[4], 28);
					return;
				}
				// Types 3, 4, 6, 7 and 9 can block, as can any unit with shots during an area
				// attack.
				if(areaAttack && unit.shots>0 || ((unit.flags>>4)&0x3f)==3 || ((unit.flags>>4)&0x3f)==4 || ((unit.flags>>4)&0x3f)==6 || ((unit.flags>>4)&0x3f)==7 || ((unit.flags>>4)&0x3f)==9){
					if(((unit.flags>>4)&0x3f)==3 || ((unit.flags>>4)&0x3f)==4 || ((unit.flags>>4)&0x3f)==6 || ((unit.flags>>4)&0x3f)==7 || ((unit.flags>>4)&0x3f)==9){
						// Opposite of the target's sprite direction. A block needs the attacker's
						// facing to equal it and the action to be 3.
						byte side=(byte)(unit.state[11]%4+2>3 ? unit.state[11]%4-2 : unit.state[11]%4+2);
						int blockChance=0;
						if(((unit.flags>>4)&0x3f)==6){
							if(unit.stackCount<6) blockChance=100;
						}else if(((unit.flags>>4)&0x3f)==7){
							if(unit.stackCount<6) blockChance=100;
						}else blockChance=30;
						// Types 6 and 7 block every time until they have blocked 6 times, then
						// never; the others block 30 percent of the time.
						if(game.random(100)<blockChance && action==3 && state[9]==side){
							if((((unit.flags>>4)&0x3f)==6) || (((unit.flags>>4)&0x3f)==7)){
								// Each block steps the target back 10 px into action 30. The sixth
								// switches to the alternate sprite and plays action 56 once. A
								// block ends the whole hit loop.
								if(unit.stackCount<6){
									unit.stackCount++;
									unit.computeDirections(d, position[0], position[1]);
									unit.stepTo(10, side);
									unit.setAction(d[4], d[4], 30);
									if(unit.stackCount==6){
										unit.altSprite=true;
										if(!unit.stackMaxed){
											unit.stackMaxed=true;
											unit.computeDirections(d, position[0], position[1]);
											unit.setAction(d[4], d[4], 56);
										}
									}
									return;
								}
							}
							unit.computeDirections(d, position[0], position[1]);
							unit.stepTo(10, side);
							unit.setAction(d[4], d[4], 30);
							return;
						}
					}else{
						// A target with shots during an area attack spends one to push back
						// instead of taking damage, which also ends the hit loop.
						unit.shots--;
						unit.computeDirections(d, position[0], position[1]);
						unit.stepTo(10, (byte)(unit.state[11]%4+2 > 3 ? unit.state[11]%4-2 : unit.state[11]%4+2));
						unit.setAction(d[4], d[4], 30);
						return;
					}
				}
				// Player hits extend the combo by one and keep it alive for 20 ticks.
				if(actionType==1){
					game.player.comboCount++;
					game.player.comboTimer=20;
				}
				// An enchant of 2 mod 3 heals the player (enchant/3 + 1) * 2 percent of basic
				// attack damage, at least 1; enchant 5 heals 4 percent.
				if(actionType==1 && (game.player.equipment[0][4]%3 == 2) && action==3){
					int r=game.player.equipment[0][4]/3+1;
					r<<=1;
					short heal;
					if((heal=(short) (unit.position[13]*r/100))<1) heal=1;
					game.player.hp[0]+=heal;
					if(game.player.hp[0]>game.player.hp[1]) game.player.hp[0]=game.player.hp[1];
				}
				// Shown and applied damage stays within 0..9999.
				if(unit.position[13]<0) unit.position[13]=0;
				if(unit.position[13]>9999) unit.position[13]=9999;
				if(unit.state[39]==1) unit.state[39]=2;
				// Targets outside the listed actions turn toward the attacker, take action 8 and
				// may get status procs.
				if(unit.state[10]!=18 && unit.state[10]!=19 && unit.state[10]!=20 && unit.state[10]!=21 && unit.state[10]!=22 && unit.state[10]!=23 && unit.state[10]!=24 && unit.state[10]!=25 && unit.state[10]!=26 && unit.state[10]!=69 && unit.state[10]!=35 && unit.state[10]!=36 && unit.state[10]!=37 && unit.state[10]!=38 && unit.state[10]!=45 && unit.state[10]!=46 && unit.state[10]!=49 && unit.state[10]!=50 && unit.state[10]!=53 && unit.state[10]!=51 && unit.state[10]!=55){
					unit.computeDirections(d, position[0], position[1]);
					unit.setAction(d[4], d[4], 8);
					if(statusTimers[2]>0 && game.random(100)<statusTimers[2] && canBeTargeted(unit)) unit.statusTimers[9]=game.statusDurations[2];
					if(statusTimers[3]>0 && game.random(100)<statusTimers[3] && canBeTargeted(unit)) unit.statusTimers[11]=game.statusDurations[0];
					if(statusTimers[6]>0 && game.random(100)<statusTimers[6] && canBeTargeted(unit)) unit.statusTimers[10]=game.statusDurations[0];
					unit.state[42]=0;
				}
				// Zero HP forces action 8, so the death branch of update runs even for targets
				// whose action skipped the hit reaction.
				unit.hp[0]-=unit.position[13];
				if(unit.hp[0]<=0){
					unit.hp[0]=0;
					unit.state[42]=0;
					unit.setAction(d[4], d[4], 8);
				}
				// Hitting a unit other than the player fills the target bar on the first hit.
				// Later hits on the same id refresh its HP and timer.
				if(unit.state[13]>1){
					if(!game.targetBarShown){
						game.targetBarShown=true;
						game.player.targetBarTimer=30;
						game.player.targetInfo[0]=unit.hp[1];
						game.player.targetInfo[1]=unit.hp[0];
						game.player.targetInfo[2]=unit.state[5];
						game.player.targetInfo[3]=unit.state[13];
						game.player.targetInfo[4]=unit.state[24];
						String[] name={""};
						Utils.lookup(game.resources.unitTable, unit.templateId, 0, 0, name ,false);
						game.player.targetName=name[0];
					}else if(unit.state[13]==game.player.targetInfo[3]){
						game.player.targetBarTimer=30;
						game.player.targetInfo[1]=unit.hp[0];
					}
				}
				// Records the attacker's id so rangedMode attacks skip this target until its next
				// setAction.
				unit.state[41]=state[13];
				// The damage text holds the amount, the frame count of the digit animation, and
				// the multiplier that paint uses to pick crit digits.
				short[] text=new short[] { unit.position[13], multiplier>10 ? (short) ((short[])game.resources.critDigits.elementAt(1)).length : (short) ((short[]) game.resources.digits.elementAt(1)).length, (short) multiplier };
				unit.damageTexts.addElement(text);
				if(multiplier>10){
					unit.state[43]=5;
					unit.state[45]=4;
				}else{
					unit.state[43]=5;
					unit.state[45]=0;
				}
			}
		}
	}

	private int loadFrameInfo(int sequence, int frame, int mode) {
		// The hitbox is cleared on every call, so frames without a hitbox never reuse the previous
		// one.
		hitBox[0] = 0;
		hitBox[1] = 0;
		hitBox[2] = 0;
		hitBox[3] = 0;
		int frameData;
		// -1 means the frame has no data, and the result is then 0.
		if ((frameData = game.resources.getFrameData(frames[sequence][frame])) != -1) {
			int result = 0;
			switch (mode) {
				case 0:
					// Mode 0 reads bits 26..29 as the speed scale. Mode 1 reads bits 13..25 and
					// mode 2 bits 0..12 as box indexes, returning 1, 2 or 4 on success.
					speedScale = (byte) ((frameData >> 26) & 0xf);
					result = 1;
					break;
				case 1: {
					int box;
					if ((box = game.resources.getBox((frameData >> 13) & 0x1fff)) != 0) {  // hitbox
						// Each box byte stores an offset plus 128. The casts wrap it back, so 0x88
						// gives 8 and 0x78 gives -8.
						hitBox[0] = (byte) ((byte) (box >>> 24) - 128);
						hitBox[1] = (byte) ((byte) (box >> 16) - 128);
						hitBox[2] = (byte) ((byte) (box >> 8) - 128);
						hitBox[3] = (byte) ((byte) box - 128);
						result = 2;
					}
					break;
				}
				case 2: {
					int box;
					if ((box = game.resources.getBox(frameData & 0x1fff)) != 0) {  // attack box
						bodyBox[0] = (byte) ((byte) (box >>> 24) - 128);
						bodyBox[1] = (byte) ((byte) (box >> 16) - 128);
						bodyBox[2] = (byte) ((byte) (box >> 8) - 128);
						bodyBox[3] = (byte) ((byte) box - 128);
						result = 4;
					}
					break;
				}
				default:
					break;
			}
			return result;
		}
		return 0;
	}
	
	/**
	 * Moves distance pixels in direction only when no unit is at the destination. There is no
	 * partial move.
	 */
	private void stepTo(int distance, int direction){
		short[] tmp;
		tmp=game.nextPosition(position[0], position[1], distance, direction);
		short npx;
		short npy;
		MapUnit unit;
		npx=tmp[0];
		npy=tmp[1];
		unit=game.unitAt(npx, npy, (flags>>16)&0xFF, (flags>>>24), this, true, null, 3);
		if(unit==null){
			position[0]=npx;
			position[1]=npy;
			// Tile coordinates follow the pixel move.
			tmp=game.convertPosition(position[0], position[1], null, true);
			state[0]=(byte) tmp[0];
			state[1]=(byte) tmp[1];
		}
	}
	
	/**
	 * Restores full HP, drops queued waypoints, events and damage numbers, ends the 8..13 timers,
	 * hit flash and speed changes, and goes idle. It needs full arrays.
	 */
	void reset(){
		hp[0]=hp[1];
		position[4]=position[6];
		moving=false;
		waypoints.removeAllElements();
		pendingEvents.removeAllElements();
		damageTexts.removeAllElements();
		for(int i=0;i<6;i++) {
			statusTimers[i+8]=0;
		}
		state[43]=0;
		state[21]=state[31];
		state[22]=state[32];
		setAction(state[9], state[11], 0);
		game.dirtyFlags|=0x2;
	}
	
	/**
	 * Roams as type; y is not used.
	 */
	protected final void roamTo(int type, int y){
		roam(type);
	}

	public final void roam(int type){
		// Types 30..32 set fixed home points and rectangles. Any other type keeps the previous
		// ones.
		switch(type){
		case 30:
			homeX = 172;
			homeY = 176;
			boundLeft = 122;
			boundRight = 142;
			boundTop = 112;
			boundBottom = 132;
			break;
		case 31:
			homeX = 168;
			homeY = 180;
			boundLeft = 112;
			boundRight = 132;
			boundTop = 166;
			boundBottom = 186;
			break;
		case 32:
			homeX = 172;
			homeY = 194;
			boundLeft = 122;
			boundRight = 142;
			boundTop = 220;
			boundBottom = 240;
			break;
		}
		Random random = new Random();
		// Fresh drift of random.nextInt()%3 (-2..2 per axis) lasts up to 9 calls; when the timer
		// reaches 0 the next call draws again.
		if(!driftInit){
			driftInit=true;
			driftTimer = Math.abs(random.nextInt()%10);
			driftX = random.nextInt()%3;
			driftY = random.nextInt()%3;
		}else{
			if(driftTimer>0){
				driftTimer--;
			}else{
				driftInit=false;
			}
		}
		if(position[0] < boundLeft){ // If unit X position is left of the bound
			if(driftX < 0){ // If unit is moving in west direction, change direction to east
				driftX=-driftX+1;
			}
		}else if(position[0] > boundRight){
			if(driftX > 0){
				driftX=-driftX-1;
			}
		}
		// Outside the rectangle, drift that still points outward flips and grows by one, so -2
		// becomes 3 and 2 becomes -3.
		if(position[1] < boundTop){
			if(driftY < 0){
				driftY=-driftY+1;
			}
		}else if(position[1] > boundBottom){
			if(driftY > 0){
				driftY=-driftY-1;
			}
		}
		position[0] += driftX;
		position[1] += driftY;
		// Rebuilds path toward home with the step from computeStepLength.
		path=new int[pathLength][2];
		for(int i=0;i<path.length;i++) for(int j=0;j<path[i].length;j++) path[i][j]=0;
		byte step = computeStepLength();
		int[] tmp=null;
		for(int i=0;i<pathLength;i++){
			if(i==0) tmp = nextStep(position[0], position[1], homeX, homeY, position[0], position[1], step);
			else tmp = nextStep(position[0], position[1], homeX, homeY, path[i-1][0], path[i-1][1], step);
			path[i][0]=tmp[0];
			path[i][1]=tmp[1];
		}
	}

	/**
	 * Returns the distance to home divided by pathLength, so six steps reach home. Squared
	 * distances below 3 give distance 1 and step 0.
	 */
	private byte computeStepLength(){
		byte stepLength=0;
		int num = (position[0]-homeX)*(position[0]-homeX) + (position[1]-homeY)*(position[1]-homeY);
		int operand=num;
		int result;
		// A negative sum can only come from int overflow.
		if(num<0) result=0;
		else if(operand>=3){
			// integer square root by Newton iteration
			operand--;
			int estimate=operand;
			for(int previous=0;estimate!=previous;previous=estimate, estimate=(estimate+operand/previous+1)/2){
			}
			// For distance 30, 40 the sum is 2500. Newton runs 2499, 1250, 626, 315, 161, 88, 58,
			// 51, 50, 50 and returns 50, giving step 8.
			result=estimate;
		}else result=1;
		stepLength=(byte) (result/pathLength);
		return stepLength;
	}
	
	/**
	 * Steps from pos toward home along the line through target and home, on the axis where target
	 * is farther from home. When pos is within one step of home on that axis, it snaps onto home.
	 */
	private static int[] nextStep(int targetX, int targetY, int homeX, int homeY, int posX, int posY, int step){
		int nextX;
		int nextY;
		if(Math.abs(homeY-targetY) < Math.abs(homeX-targetX)){
			if(Math.abs(homeX-posX)<step){
				nextX=homeX;
				nextY=homeY;
			}else{
				// The step points toward home. With target (200, 176), home (172, 176) and step 4,
				// the next point is (196, 176).
				if(homeX < targetX) step = -step;
				nextX=posX+step;
				if(targetY!=homeY){
					// The other coordinate is interpolated along the line; the factor 100 cancels
					// out.
					nextY=(100*(nextX-homeX)*(targetY-homeY)/(targetX-homeX)+homeY*100)/100;
				}else{
					nextY=targetY;
				}
			}
		}else if(Math.abs(homeY-posY)<step){
			nextX=homeX;
			nextY=homeY;
		}else{
			if(homeY < targetY) step = -step;
			nextY=posY+step;
			if(targetX!=homeX){
				nextX=100*(nextY-homeY)*(targetX-homeX)/(targetY-homeY)/100+homeX;
			}else{
				nextX=targetX;
			}
		}
		return new int[]{ nextX, nextY };
	}
	
	/**
	 * Like nextStep, but with no snap to home, and the step toward a smaller home coordinate is
	 * always -8 whatever step is passed.
	 */
	public static short[] nextStepShort(int targetX, int targetY, int homeX, int homeY, int posX, int posY, int step){
		int nextX;
		int nextY;
		if(Math.abs(homeY-targetY) < Math.abs(homeX-targetX)){
			if(homeX < targetX) step = -8;
			nextX=posX+step;
			if(targetY!=homeY){
				nextY=(100*(nextX-homeX)*(targetY-homeY)/(targetX-homeX)+homeY*100)/100;
			}else{
				nextY=targetY;
			}
		}else{
			if(homeY < targetY) step = -8;
			nextY=posY+step;
			if(targetX!=homeX){
				nextX=100*(nextY-homeY)*(targetX-homeX)/(targetY-homeY)/100+homeX;
			}else{
				nextX=targetX;
			}
		}
		return new short[]{ (short)nextX, (short)nextY };
	}
	
	/**
	 * Types 10, 18..21, 30..32 and 35 reject knockback, statuses and the action-26 pull. Callers
	 * check this before queuing them.
	 */
	private static boolean canBeTargeted(MapUnit unit){
		if(((unit.flags>>4)&0x3f)==10 || ((unit.flags>>4)&0x3f)==18 || ((unit.flags>>4)&0x3f)==19 || ((unit.flags>>4)&0x3f)==20 || ((unit.flags>>4)&0x3f)==21 || ((unit.flags>>4)&0x3f)==30 || ((unit.flags>>4)&0x3f)==31 || ((unit.flags>>4)&0x3f)==32 || ((unit.flags>>4)&0x3f)==35) return false;
		return true;
	}
}
