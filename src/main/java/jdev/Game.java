package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The world: the units on the map, the tick, painting in depth order, achievements, and save and
 * load of every unit through a RecordStore.
 */
public class Game {
	Player player;
	Resources resources;
	GameScreen screen;
	MoveManager moveManager;
	EffectManager effectManager;
	/**
	 * Full units that fight. allUnits holds them and the frameless markers.
	 */
	Vector units=new Vector();
	Vector allUnits=new Vector();
	/**
	 * [10],[11] are the tile width and height.
	 */
	int[] metrics=new int[12];
	/**
	 * [2]..[5] are the visible tile bounds (left, top, right, bottom), [6],[7] the scroll offset.
	 */
	short[] view=new short[8];
	short[] screenSize=new short[2];
	short[] clipRect=new short[4];
	/**
	 * 0x1 a frame advanced, 0x2 positions or visibility changed.
	 */
	int dirtyFlags;
	short[][] spriteGroups;
	int[] ticks=new int[1];
	int mapId;
	boolean holdLastFrame;
	boolean cutscene;
	boolean cameraFollow;
	boolean targetBarShown;
	int[][] scripts;
	String[][] scriptParams;
	/**
	 * The stored value of each script, read and written through getScriptArg.
	 */
	int[] scriptValues;
	int killsTypes2To4;
	int killsTypes18To32;
	int killsTypes5To8;
	int totalKills;
	/**
	 * [i][0] is the percent and [i][1] is 1 once achievement i turned it on.
	 */
	int[][] damageBonuses={{10, 0}, {10, 0}, {10, 0}, {10, 0}, {10, 0}};
	byte[] statusDurations={40, 40, 40};
	/**
	 * Goal of each achievement. Ids 3 and 5 have no counter, so their goal is never met.
	 */
	static int[] achievementGoals={3, 3, 3, 1000, 10, 1000, 3};
	boolean[] achievements=new boolean[7];
	/**
	 * The last line a script said, shown on the HUD.
	 */
	String message="";
	private int nextId;
	private Random random=new Random();
	
	public Game() throws IOException{
		resources=new Resources();
		moveManager=new MoveManager(this);
		effectManager=new EffectManager(this);
		screen=new GameScreen(this);
		metrics[10]=16;
		metrics[11]=16;
		screenSize[0]=(short) screen.getWidth();
		screenSize[1]=(short) screen.getHeight();
		clipRect[2]=screenSize[0];
		clipRect[3]=screenSize[1];
		spriteGroups=resources.spriteGroups;
		scripts=resources.scripts;
		scriptParams=resources.scriptParams;
		loadMap();
	}
	
	/**
	 * The player comes first with id 1, then the other units with ids from 2. Wall markers are
	 * frameless light units.
	 */
	void loadMap(){
		units.removeAllElements();
		allUnits.removeAllElements();
		// With no player, the first full unit that addUnit makes becomes the player.
		player=null;
		// Id 1 is kept for the player, so other units count from 2.
		nextId=2;
		// Script values start at 0 every time the map loads.
		scriptValues=new int[scripts.length];
		for(int i=0;i<resources.placements.size();i++){
			int[] p=(int[]) resources.placements.elementAt(i);
			MapUnit unit=addUnit(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
			// Mode 0 starts the unit's script when the map opens.
			if(p[6]>0) unit.update(0, 0);
		}
		screen.follow(player);
	}
	
	/**
	 * A full unit of action type type from sprite group group, loaded from template templateId,
	 * shown idle on tile (tx, ty). A negative group makes a frameless marker. The first full unit
	 * made while there is no player is the player.
	 */
	MapUnit addUnit(int type, int templateId, int group, int tx, int ty, int level, int script){
		MapUnit unit;
		if(group<0){
			unit=new MapUnit(this);
			unit.initArrays(false);
			// Markers take ids from the same counter as full units.
			unit.state[13]=(byte) nextId++;
			unit.setup(tx, ty, null, 0, script, -1);
			allUnits.addElement(unit);
			return unit;
		}
		if(player==null){
			unit=player=new Player(this);
		}else{
			unit=new MapUnit(this);
		}
		unit.initArrays(true);
		unit.state[13]=(byte) (unit==player ? 1 : nextId++);
		// The group's flags are kept apart from bits 4..9, which take the type. Type 10 puts 0xa0
		// there.
		unit.setup(tx, ty, resources.animations[group], (resources.spriteFlags[group]&~0x3f0)|(type<<4), script, group);
		unit.loadTemplate(level, templateId, false);
		unit.setAction(0, 0, 0);
		units.addElement(unit);
		allUnits.addElement(unit);
		// The new unit needs sorting and a visibility check on the next tick.
		dirtyFlags|=0x2;
		return unit;
	}
	
	/**
	 * One tick: player countdowns, every unit's update (only the player's while the screen is
	 * frozen), effects, camera, then draw order and visibility when positions changed.
	 */
	void tick(int keys){
		ticks[0]++;
		// Player countdowns run every tick, also while the screen is frozen.
		player.countDown();
		// The loop works on a copy, because updates may add or remove units. Removed units are
		// skipped through the contains check, and markers are never updated.
		MapUnit[] list=new MapUnit[allUnits.size()];
		allUnits.copyInto(list);
		for(int i=0;i<list.length;i++){
			if(screen.frozen && list[i]!=player) continue;
			if(list[i].frames==null || !allUnits.contains(list[i])) continue;
			if(list[i].chargeLeft>0) list[i].chargeLeft--;
			list[i].update(-1, keys);
		}
		effectManager.tick();
		if(!cameraFollow) screen.follow(player);
		if((dirtyFlags&0x2)!=0){
			// Insertion sort by depth, so units lower on the screen are drawn later.
			for(int i=1;i<allUnits.size();i++){
				MapUnit unit=(MapUnit) allUnits.elementAt(i);
				int j=i;
				while(j>0 && ((MapUnit) allUnits.elementAt(j-1)).getDepth(0)>unit.getDepth(0)) j--;
				if(j!=i){
					allUnits.removeElementAt(i);
					allUnits.insertElementAt(unit, j);
				}
			}
			// Visibility is worked out after sorting, against the current clip rect.
			for(int i=0;i<allUnits.size();i++) ((MapUnit) allUnits.elementAt(i)).updateVisible(clipRect);
		}
		// Both dirty bits are cleared every tick, whether or not they were acted on.
		dirtyFlags=0;
	}
	
	/**
	 * Wall markers as grey tiles, then the units in depth order, then the effects.
	 */
	void paint(Graphics g){
		MapUnit unit;
		g.setColor(0x707070);
		for(int i=0;i<allUnits.size();i++){
			unit=(MapUnit) allUnits.elementAt(i);
			// Markers are painted first so units draw over them. The 16 x 16 square centred on the
			// position matches the 16-pixel tile.
			if(unit.frames==null) g.fillRect(unit.position[0]+view[6]-8, unit.position[1]+view[7]-8, 16, 16);
		}
		for(int i=0;i<allUnits.size();i++){
			unit=(MapUnit) allUnits.elementAt(i);
			if(unit.frames==null) continue;
			unit.paint(g, clipRect);
			unit.paintOverlay(g, clipRect);
			unit.paintAnimation(g);
			unit.paintSkillEffect(g);
			unit.paintDrag(g);
			// A roaming unit's path home, drawn as its chain.
			if(unit.path!=null){
				g.setColor(0xc0c0c0);
				for(int j=0;j<unit.path.length;j++) g.fillRect(unit.path[j][0]+view[6]-1, unit.path[j][1]+view[7]-1, 3, 3);
			}
		}
		effectManager.paint(g);
		// The clip is reset because drawFrame leaves its own clip set.
		g.setClip(0, 0, screenSize[0], screenSize[1]);
	}
	
	/**
	 * toTile gives the tile of a pixel point, otherwise the pixel point itself.
	 */
	short[] convertPosition(int x, int y, short[] out, boolean toTile){
		if(out==null) out=new short[2];
		// Integer division rounds toward zero, so x=-1 gives tile 0, like x=0.
		out[0]=(short) (toTile ? x/metrics[10] : x);
		out[1]=(short) (toTile ? y/metrics[11] : y);
		return out;
	}
	
	/**
	 * The pixel centre of a tile.
	 */
	void tileToPixel(int tx, int ty, short[] out){
		// With 16-pixel tiles, tile 3 has its centre at pixel 56.
		out[0]=(short) (tx*metrics[10]+(metrics[10]>>1));
		out[1]=(short) (ty*metrics[11]+(metrics[11]>>1));
	}
	
	/**
	 * One step from (x, y). dir 0 is +y, 1 +x, 2 -y and 3 -x.
	 */
	short[] nextPosition(int x, int y, int step, int dir){
		switch(dir){
		case 0: y+=step; break;
		case 1: x+=step; break;
		case 2: y-=step; break;
		case 3: x-=step; break;
		}
		// A dir outside 0..3 returns (x, y) unchanged.
		return new short[]{(short) x, (short) y};
	}
	
	/**
	 * The unit whose box meets the w x h foot box centred on (x, y), or self when the foot box
	 * leaves the map, or null.
	 */
	MapUnit unitAt(int x, int y, int w, int h, MapUnit self, boolean flag, short[] rect, int mode){
		// Odd sizes round down on both sides: w=5 spans x-2..x+2.
		short[] foot={(short) (x-w/2), (short) (y-h/2), (short) (x+w/2), (short) (y+h/2)};
		// Returning self marks a position off the map, as distinct from null, which means free.
		if(foot[0]<0 || foot[1]<0 || foot[2]>resources.mapSize[0]*metrics[10] || foot[3]>resources.mapSize[1]*metrics[11]) return self;
		for(int i=0;i<allUnits.size();i++){
			MapUnit unit=(MapUnit) allUnits.elementAt(i);
			// The first hit in allUnits' depth order wins.
			if(unit!=self && unit.overlapsRect(foot)) return unit;
		}
		return null;
	}
	
	int random(int n){
		// The result is 0..n-1, and n must be positive.
		return random.nextInt(n);
	}
	
	/**
	 * The item's set, column 1 of its row; 0 for no item or no set.
	 */
	int getItemSet(int itemId){
		// Item ids start at 1, so item 1 is table row 0.
		return Utils.lookup(resources.itemTable, itemId-1, 1, 0, null, false);
	}
	
	/**
	 * Marks achievement id done once its counter meets the goal. Ids 0..4 turn on their damage
	 * bonus row.
	 */
	void updateAchievement(int id, boolean flag){
		int count=0;
		switch(id){
		case 0: count=killsTypes2To4; break;
		case 1: count=killsTypes18To32; break;
		case 2: count=killsTypes5To8; break;
		case 4: count=totalKills; break;
		case 6: count=player.state[5]; break;
		}
		// A done achievement stays done. The goal test uses the counter at the moment of the call.
		if(achievements[id] || count<achievementGoals[id]) return;
		achievements[id]=true;
		if(id<5) damageBonuses[id][1]=1;
	}
	
	/**
	 * The stored value of script index; with set it first stores value.
	 */
	int getScriptArg(int unused, int index, int value, boolean set){
		if(set) scriptValues[index]=value;
		return scriptValues[index];
	}
	
	/**
	 * Writes the player, then every other unit with its kind, then the experience, kill counters,
	 * script values and ids to the record store "save".
	 */
	void save() throws Exception{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		// The count includes the player.
		out.writeInt(allUnits.size());
		// The player is written first, whatever its place in allUnits, because load makes record 0
		// the Player.
		player.save(out);
		for(int i=0;i<allUnits.size();i++){
			MapUnit unit=(MapUnit) allUnits.elementAt(i);
			if(unit==player) continue;
			unit.save(out);
			// Markers get no aggressive or rank fields. load skips them the same way, by their
			// frames.
			if(unit.frames==null) continue;
			out.writeBoolean(unit.aggressive);
			out.writeByte(unit.rank);
		}
		for(int i=0;i<player.equipment.length;i++) out.write(player.equipment[i]);
		out.writeInt(player.experience);
		out.writeInt(player.statPoints);
		out.writeInt(killsTypes2To4);
		out.writeInt(killsTypes18To32);
		out.writeInt(killsTypes5To8);
		out.writeInt(totalKills);
		// The number of script values is not stored. load reads as many as the current scripts
		// have, so the script count must match.
		for(int i=0;i<scriptValues.length;i++) out.writeInt(scriptValues[i]);
		out.writeInt(nextId);
		byte[] data=bytes.toByteArray();
		RecordStore store=RecordStore.openRecordStore("save", true);
		// The game is kept in one record. A new store's first record gets id 1, which load reads.
		if(store.getNumRecords()==0) store.addRecord(data, 0, data.length);
		else store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}
	
	/**
	 * Reads back what save wrote and rebuilds the lists; false when nothing was saved.
	 */
	boolean load() throws Exception{
		// Opening with create set makes a missing store empty instead of failing.
		RecordStore store=RecordStore.openRecordStore("save", true);
		if(store.getNumRecords()==0){
			store.closeRecordStore();
			return false;
		}
		DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		int count=in.readInt();
		units.removeAllElements();
		allUnits.removeAllElements();
		for(int i=0;i<count;i++){
			// Record 0 becomes a new Player that replaces the old one.
			MapUnit unit=i==0 ? player=new Player(this) : new MapUnit(this);
			unit.load(in);
			// Frames are not saved: they come back from the unit's sprite group.
			if(unit.groupId>=0) unit.frames=resources.animations[unit.groupId];
			// Only non-player full units carry the extra fields, matching the order save used.
			if(i>0 && unit.frames!=null){
				unit.aggressive=in.readBoolean();
				unit.rank=in.readByte();
			}
			if(unit.frames!=null) units.addElement(unit);
			allUnits.addElement(unit);
		}
		for(int i=0;i<player.equipment.length;i++) in.read(player.equipment[i]);
		player.experience=in.readInt();
		player.statPoints=in.readInt();
		killsTypes2To4=in.readInt();
		killsTypes18To32=in.readInt();
		killsTypes5To8=in.readInt();
		totalKills=in.readInt();
		for(int i=0;i<scriptValues.length;i++) scriptValues[i]=in.readInt();
		// Restoring nextId keeps new unit ids from clashing with loaded ones.
		nextId=in.readInt();
		// Effects and transient screen state are not saved, so they are reset here.
		targetBarShown=false;
		screen.frozen=false;
		effectManager.clear();
		screen.follow(player);
		dirtyFlags|=0x2;
		return true;
	}
}
