package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Skill types and table data, effect animations that can damage units, kills and new units.
 */
public class EffectManager {
	/**
	 * Skill type by id: 0 passive, 1 cast by the player, 2 cast by other units.
	 */
	private static final byte[] skillTypes={0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};
	private Game game;
	/**
	 * Skill table columns 2 (the action that casts it, 0 for action 6) and 3 (the rage cost), by
	 * skill id, filled by loadSkill.
	 */
	private byte[] skillActions=new byte[skillTypes.length];
	private short[] skillCosts=new short[skillTypes.length];
	private boolean[] skillLoaded=new boolean[skillTypes.length];
	/**
	 * Each effect is {x, y, kind, skill, frame, owner, units already hit}.
	 */
	private Vector effects=new Vector();
	
	public EffectManager(Game game){
		this.game=game;
	}
	
	static byte getSkillType(byte id){
		// Ids outside the table count as passive (type 0) rather than throwing.
		return id>=0 && id<skillTypes.length ? skillTypes[id] : 0;
	}
	
	void loadSkill(int id){
		// Each id reads the skill table only once, and later calls return here.
		if(skillLoaded[id]) return;
		skillLoaded[id]=true;
		skillActions[id]=(byte) Utils.lookup(game.resources.skillTable, id, 2, 0, null, false);
		skillCosts[id]=(short) Utils.lookup(game.resources.skillTable, id, 3, 0, null, false);
	}
	
	/**
	 * Number key n: the player's n-th skill of type 1 with a level above 0, cast when rage covers
	 * its cost. The cost is taken and the skill's action started with what it waits on.
	 */
	boolean castSkill(Player player, int n){
		for(int id=0;id<player.skillData.length;id++){
			// Only player skills of type 1 with a level above 0 count down n. For n=2, the first
			// such skill leaves n at 1 and is skipped, and the second brings n to 0 and is cast.
			if(player.skillData[id][0]!=1 || player.skillData[id][1]<=0 || --n>0) continue;
			// Too little rage ends the search without trying later skills, and nothing is taken.
			if(player.position[20]<skillCosts[id]) return false;
			player.position[20]-=skillCosts[id];
			player.state[44]=(byte) id;
			// A 0 in the action column means action 6.
			int action=skillActions[id]==0 ? 6 : skillActions[id];
			// Action 2 repeats once per skill level.
			if(action==2) player.repeatCount=player.skillData[id][1];
			// Charge lasts 10 ticks per level, so level 3 gives 30, counted down in Game.tick.
			if(action==29 || action==30) player.chargeLeft=(byte) (10*player.skillData[id][1]);
			player.setAction(player.state[9], player.state[9], action);
			return true;
		}
		return false;
	}
	
	/**
	 * Starts sequence kind of the effects group at (x, y). With an owner and a skill other than
	 * 80, a frame with a hit box damages the other side inside it by skillData[skill][2].
	 */
	void spawnEffect(int x, int y, int dir, int kind, int skill, MapUnit owner){
		// The per-effect Vector collects the units already hit, so each unit is damaged at most
		// once by this effect.
		effects.addElement(new Object[]{new int[]{x, y, kind, skill, 0}, owner, new Vector()});
	}
	
	private short[][] effectGroup(){
		for(int i=0;i<game.spriteGroups[1].length;i++){
			int group=game.spriteGroups[1][i];
			// The effects group is the one in spriteGroups[1] whose action type is 62.
			if(((game.resources.spriteFlags[group]>>4)&0x3f)==62) return game.resources.animations[group];
		}
		return null;
	}
	
	/**
	 * Advances every effect a frame each second tick, applies its hits and drops it at its end.
	 */
	void tick(){
		short[][] group=effectGroup();
		// Walks backwards so removing a finished effect does not skip the next one.
		for(int i=effects.size()-1;i>=0;i--){
			Object[] effect=(Object[]) effects.elementAt(i);
			int[] e=(int[]) effect[0];
			short[] sequence=group[e[2]];
			// The effect is dropped once its frame index runs past the last frame, before anything
			// is drawn or hit for that index.
			if(e[4]>=sequence.length){
				effects.removeElementAt(i);
				continue;
			}
			MapUnit owner=(MapUnit) effect[1];
			// Bits 13..25 of the frame data are the hit box id, and 0 means the frame has no hit
			// box.
			int box=game.resources.getBox((game.resources.getFrameData(sequence[e[4]])>>13)&0x1fff);
			if(owner!=null && e[3]!=80 && box!=0){
				// Each edge is a byte biased by 128, as in MapUnit.loadFrameInfo.
				short[] rect={(short) (e[0]+(byte) ((byte) (box>>>24)-128)), (short) (e[1]+(byte) ((byte) (box>>16)-128)), (short) (e[0]+(byte) ((byte) (box>>8)-128)), (short) (e[1]+(byte) ((byte) box-128))};
				hit(owner, owner.skillData[e[3]][2], rect, (Vector) effect[2]);
			}
			// Frames advance only on even ticks, so each frame lasts two ticks.
			if(game.ticks[0]%2==0) e[4]++;
		}
	}
	
	/**
	 * Action types 2..44 are the other side, and every other type is the player's side.
	 */
	private static int side(MapUnit unit){
		int actionType=(unit.flags>>4)&0x3f;
		return actionType>1 && actionType<45 ? 1 : 0;
	}
	
	/**
	 * Damages each targetable unit of the other side inside rect once: hp, damage text, hurt.
	 */
	private void hit(MapUnit owner, int damage, short[] rect, Vector done){
		byte[] d=new byte[5];
		for(int i=0;i<game.units.size();i++){
			MapUnit unit=(MapUnit) game.units.elementAt(i);
			// A unit already hit, inactive, on the owner's side or outside rect is passed over.
			if(done.contains(unit) || unit.isInactive(true) || side(unit)==side(owner) || !unit.overlapsRect(rect)) continue;
			done.addElement(unit);
			unit.hp[0]-=damage;
			unit.damageTexts.addElement(new short[]{(short) damage, (short) ((short[]) game.resources.digits.elementAt(1)).length, 10});
			unit.computeDirections(d, owner.position[0], owner.position[1]);
			// The hurt action 8 faces the direction d[4] worked out from the owner's position.
			unit.setAction(d[4], d[4], 8);
		}
	}
	
	void paint(Graphics g){
		short[][] group=effectGroup();
		for(int i=0;i<effects.size();i++){
			int[] e=(int[]) ((Object[]) effects.elementAt(i))[0];
			game.resources.drawFrame(g, group[e[2]], e[0]+game.view[6], e[1]+game.view[7], e[4], -1, game.clipRect, Utils.drawMode, Utils.drawFlags);
		}
	}
	
	void clear(){
		effects.removeAllElements();
	}
	
	/**
	 * A dead non-player unit leaves the map.
	 */
	void onUnitKilled(MapUnit unit){
		// The unit leaves both lists. Game.tick skips units no longer in allUnits, even inside the
		// tick that removed them.
		game.units.removeElement(unit);
		game.allUnits.removeElement(unit);
		game.dirtyFlags|=0x2;
	}
	
	/**
	 * A new full unit of action type type on tile (tileX, tileY), kept inside the map. Summoned
	 * units are aggressive.
	 */
	void spawnUnit(int type, int templateId, int group, int tileX, int tileY, int level, boolean summoned){
		// Clamped to the map, so on a 20-tile-wide map tileX 25 becomes 19.
		tileX=Math.max(0, Math.min(tileX, game.resources.mapSize[0]-1));
		tileY=Math.max(0, Math.min(tileY, game.resources.mapSize[1]-1));
		MapUnit unit=game.addUnit(type, templateId, group, tileX, tileY, level, 0);
		// The or keeps aggressive true if it was already set when the unit was made.
		unit.aggressive|=summoned;
	}
}
