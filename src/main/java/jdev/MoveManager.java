package jdev;

/**
 * The AI of units of the other side, and the script interpreter.
 * <p>
 * A script is an int array, one instruction an int: bits 24..31 the operation, 16..23 the first
 * argument a, 8..15 the second b. The value is the script's stored value (Game.getScriptArg).
 * <ul>
 * <li>1 MODE a: the instructions up to the next MODE run only in mode a (0 the map opens, 2 the
 * unit resets, 4 the player bumps into it)</li>
 * <li>2 SAY: the script's line number value becomes the HUD message</li>
 * <li>3 ACTION a: the unit takes action a</li>
 * <li>4 WAYPOINT a b: the unit walks to tile (a, b) after its other waypoints</li>
 * <li>5 SET a, 6 ADD a: sets or adds to the value</li>
 * <li>7 IFEQ a: the next instruction runs only when the value is a</li>
 * <li>8 RETURN a: ends the script, with true for a non-zero a</li>
 * </ul>
 * An int that is no known operation does nothing. A script that runs out gives false. A true
 * result in mode 4 holds the player back: the player stops, and pushing on against the same unit
 * is the same bump, so the script runs again only on a new bump.
 */
public class MoveManager {
	private Game game;
	private MapUnit bumped;
	private int bumpTick;
	private boolean bumpResult;
	
	public MoveManager(Game game){
		this.game=game;
	}
	
	/**
	 * Called when an AI unit ends idle (0), a walk step (1; flag 1 arrived, 2 blocked), an attack
	 * (3), actions 4 and 7, or a hurt (8). Next to the player it attacks, or idles while the
	 * player is hurt; else, within its range or when aggressive, it at times uses its special
	 * action or casts a skill, and otherwise walks to the player; out of range it idles. While 16
	 * or more units are on the map it uses no special action that brings out units (43, 44, 52),
	 * and type 10, whose move is its summon, idles instead of moving. Types 30..32 roam. Units of
	 * the player's side stay put.
	 */
	void onUnitAction(MapUnit unit, int action, int flag, int actionType){
		// Units of the player's side, whose types are outside 2..44, do nothing.
		if(actionType<2 || actionType>44) return;
		Player player=game.player;
		if(actionType>=30 && actionType<=32){
			unit.roam(actionType);
			// Roaming units switch to idle after any action other than idle.
			if(action!=0) unit.setAction(unit.state[9], unit.state[11], 0);
			return;
		}
		int dx=player.state[0]-unit.state[0];
		int dy=player.state[1]-unit.state[1];
		// Near means within one tile in both axes, diagonals included.
		boolean near=Math.abs(dx)<=1 && Math.abs(dy)<=1;
		byte[] d=new byte[5];
		unit.computeDirections(d, player.position[0], player.position[1]);
		if(player.state[10]==5 || (action==1 && flag==2 && !near)){
			// An idle unit is not restarted, so its idle animation keeps running.
			if(action!=0) unit.setAction(unit.state[9], unit.state[11], 0);
			return;
		}
		if(near){
			// While the player is in action 8 the unit waits instead of attacking.
			if(player.state[10]!=8) unit.setAction(d[4], d[4], 3);
			else if(action!=0) unit.setAction(unit.state[9], unit.state[11], 0);
			return;
		}
		if(action==1 && flag==0){
			// Still walking: the target follows the player.
			unit.state[27]=player.state[0];
			unit.state[28]=player.state[1];
			return;
		}
		// Range is the tile distance dx+dy. dx=3, dy=4 gives 7, so a range of 6 idles.
		if(!unit.aggressive && Math.abs(dx)+Math.abs(dy)>unit.state[20]){
			if(action!=0) unit.setAction(unit.state[9], unit.state[11], 0);
			return;
		}
		boolean crowded=game.units.size()>=16;
		// There is a 1-in-6 chance each call, and units that bring out others are blocked at 16
		// units.
		if(unit.state[30]>0 && game.random(6)==0 && !(crowded && (unit.state[30]==43 || unit.state[30]==44 || unit.state[30]==52))){
			// What the special action waits on is set here.
			if(unit.state[30]==29) unit.chargeLeft=20;
			if(unit.state[30]==51) player.bonusA=50;
			if(unit.state[30]==53) player.bonusB=60;
			unit.setAction(d[4], d[4], unit.state[30]);
			return;
		}
		if(game.random(6)==0){
			// Only the first type-2 skill with a level above 0 is ever picked.
			for(int id=0;id<unit.skillData.length;id++){
				if(unit.skillData[id][0]==2 && unit.skillData[id][1]>0){
					unit.state[44]=(byte) id;
					unit.setAction(d[4], d[4], 6);
					return;
				}
			}
		}
		if(crowded && actionType==10){
			if(action!=0) unit.setAction(unit.state[9], unit.state[11], 0);
			return;
		}
		unit.state[27]=player.state[0];
		unit.state[28]=player.state[1];
		unit.setAction(d[4], d[4], 1);
	}
	
	/**
	 * Marks the unit as moving, for the camera.
	 */
	void onMove(MapUnit unit){
		unit.moving=true;
	}
	
	/**
	 * Runs script in mode, with arg as the stored value; see the format above.
	 */
	boolean runScript(int[] script, int mode, int arg, int arg2, String[] params, MapUnit unit){
		if(mode!=4) return execute(script, mode, arg, params, unit);
		// The same unit within 2 ticks counts as the same bump. Each push refreshes bumpTick, so
		// steady pushing never runs the script again.
		boolean again=unit==bumped && game.ticks[0]-bumpTick<=2;
		bumped=unit;
		bumpTick=game.ticks[0];
		if(!again) bumpResult=execute(script, mode, arg, params, unit);
		// While the stored result is true, every bump stops the player.
		if(bumpResult) game.player.setAction(game.player.state[9], game.player.state[11], 0);
		return bumpResult;
	}
	
	private boolean execute(int[] script, int mode, int arg, String[] params, MapUnit unit){
		// value starts from arg. SET and ADD write the stored value and update this copy too.
		int value=arg;
		boolean active=true;
		boolean skip=false;
		for(int i=0;i<script.length;i++){
			// 0x04030500 is op 4 with a=3 and b=5. The unsigned shift keeps op in 0..255.
			int op=script[i]>>>24;
			int a=(script[i]>>16)&0xff;
			int b=(script[i]>>8)&0xff;
			if(op==1){
				// MODE also clears a pending skip from IFEQ.
				active=a==mode;
				skip=false;
				continue;
			}
			if(!active) continue;
			if(skip){
				skip=false;
				continue;
			}
			switch(op){
			case 2:
				// A value outside the script's lines changes nothing.
				if(value>=0 && value<params.length) game.message=params[value];
				break;
			case 3:
				unit.setAction(unit.state[9], unit.state[11], a);
				break;
			case 4:
				unit.waypoints.addElement(new byte[]{(byte) a, (byte) b});
				break;
			case 5:
				// The stored value belongs to the script whose index is in state[8].
				value=game.getScriptArg(-1, unit.state[8], a, true);
				break;
			case 6:
				value=game.getScriptArg(-1, unit.state[8], value+a, true);
				break;
			case 7:
				// The skip applies to the next active instruction.
				skip=value!=a;
				break;
			case 8:
				return a!=0;
			}
		}
		return false;
	}
}
