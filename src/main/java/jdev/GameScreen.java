package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The phone screen: the game loop, the held keys, the camera, screen effects, the HUD and the
 * Save, Load and Exit commands.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Held keys as bits, handed to the player each tick.
	 */
	static final int KEY_UP=1;
	static final int KEY_DOWN=2;
	static final int KEY_LEFT=4;
	static final int KEY_RIGHT=8;
	static final int KEY_FIRE=16;
	/**
	 * Number key n is bit KEY_NUMBER << n.
	 */
	static final int KEY_NUMBER=32;
	Game game;
	MIDlet midlet;
	/**
	 * 0 is a short shake and 1 a flash with a stronger shake, for effectTime ticks.
	 */
	int effectType;
	int effectTime;
	/**
	 * While true only the player is updated.
	 */
	boolean frozen;
	int keys;
	boolean running;
	private Command saveCommand=new Command("Save", Command.SCREEN, 1);
	private Command loadCommand=new Command("Load", Command.SCREEN, 2);
	private Command exitCommand=new Command("Exit", Command.EXIT, 3);
	
	public GameScreen(Game game){
		this.game=game;
		addCommand(saveCommand);
		addCommand(loadCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}
	
	void start(){
		// Guards against a second loop thread.
		if(running) return;
		running=true;
		new Thread(this).start();
	}
	
	/**
	 * About 20 ticks a second.
	 */
	public void run(){
		while(running){
			long start=System.currentTimeMillis();
			// Ticks, painting and the Save and Load commands all lock the game, so none of them
			// sees a half-done tick.
			synchronized(game){
				game.tick(keys);
				if(effectTime>0) effectTime--;
			}
			repaint();
			// Waits for the paint to finish, so the frame time includes drawing.
			serviceRepaints();
			// Ticks are spaced 50 ms apart with at least 5 ms of sleep. A 30 ms tick sleeps 20 ms,
			// and a 48 ms tick sleeps 5 ms.
			long rest=50-(System.currentTimeMillis()-start);
			try{
				Thread.sleep(rest>5 ? rest : 5);
			}catch(InterruptedException e){
			}
		}
	}
	
	/**
	 * Centres the camera on the unit, clamped to the map.
	 */
	void follow(MapUnit unit){
		int mapWidth=game.resources.mapSize[0]*game.metrics[10];
		int mapHeight=game.resources.mapSize[1]*game.metrics[11];
		// The offset is added to pixel positions to put the unit at the screen centre.
		int x=game.screenSize[0]/2-unit.position[0];
		int y=game.screenSize[1]/2-unit.position[1];
		// The offset is kept between screenSize-mapWidth and 0, and stays 0 when the map is
		// narrower than the screen. A 240-wide screen, a 320-wide map and x=300 give -180, clamped
		// to -80.
		x=Math.max(Math.min(x, 0), Math.min(game.screenSize[0]-mapWidth, 0));
		y=Math.max(Math.min(y, 0), Math.min(game.screenSize[1]-mapHeight, 0));
		game.view[6]=(short) x;
		game.view[7]=(short) y;
		game.view[2]=(short) (-x/game.metrics[10]);
		game.view[3]=(short) (-y/game.metrics[11]);
		// The +1 covers a partly shown tile at the right and bottom edges.
		game.view[4]=(short) (game.view[2]+game.screenSize[0]/game.metrics[10]+1);
		game.view[5]=(short) (game.view[3]+game.screenSize[1]/game.metrics[11]+1);
	}
	
	protected void paint(Graphics g){
		int shake=0;
		if(effectTime>0) shake=effectType==0 ? 2 : 4;
		g.setClip(0, 0, getWidth(), getHeight());
		// While a flash runs, every fourth tick paints the background white.
		g.setColor(effectTime>0 && effectType==1 && effectTime%4==0 ? 0xffffff : 0x3a6a3a);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The shake alternates sides each tick.
		int dx=shake>0 ? (effectTime%2==0 ? shake : -shake) : 0;
		g.translate(dx, 0);
		synchronized(game){
			game.paint(g);
			// The translation is undone before the HUD, so the HUD does not shake.
			g.translate(-dx, 0);
			paintHud(g);
		}
	}
	
	/**
	 * Player hp, rage and level; the target bar; the combo count; the last script message.
	 */
	private void paintHud(Graphics g){
		Player player=game.player;
		Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int line=font.getHeight();
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), line);
		g.setColor(0xffffff);
		g.drawString("HP "+player.hp[0]+"/"+player.hp[1]+" Rage "+player.position[20]+" Lv "+player.state[5], 2, 0, Graphics.TOP|Graphics.LEFT);
		if(game.targetBarShown){
			g.setColor(0x000000);
			g.fillRect(0, line, getWidth(), line);
			g.setColor(0xff8080);
			g.drawString(player.targetName+" Lv "+player.targetInfo[2]+" "+player.targetInfo[1]+"/"+player.targetInfo[0], 2, line, Graphics.TOP|Graphics.LEFT);
		}
		if(player.comboTimer>0){
			g.setColor(0xffff00);
			g.drawString(player.comboCount+" Hits", getWidth()-2, line*2, Graphics.TOP|Graphics.RIGHT);
		}
		if(game.message.length()>0){
			g.setColor(0x000000);
			g.fillRect(0, getHeight()-line, getWidth(), line);
			g.setColor(0xffffff);
			g.drawString(game.message, 2, getHeight()-line, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	protected void keyPressed(int keyCode){
		// Keys change on the event thread. run hands the current bits to each tick.
		keys|=keyBit(keyCode);
	}
	
	protected void keyReleased(int keyCode){
		keys&=~keyBit(keyCode);
	}
	
	/**
	 * Number keys first, as phones also map 2, 4, 6 and 8 to game actions.
	 */
	private int keyBit(int keyCode){
		if(keyCode>=KEY_NUM0 && keyCode<=KEY_NUM9) return KEY_NUMBER<<(keyCode-KEY_NUM0);
		switch(getGameAction(keyCode)){
		case UP: return KEY_UP;
		case DOWN: return KEY_DOWN;
		case LEFT: return KEY_LEFT;
		case RIGHT: return KEY_RIGHT;
		case FIRE: return KEY_FIRE;
		}
		return 0;
	}
	
	public void commandAction(Command command, Displayable displayable){
		synchronized(game){
			try{
				if(command==saveCommand){
					game.save();
					game.message="Game saved";
				}else if(command==loadCommand){
					game.message=game.load() ? "Game loaded" : "Nothing saved";
				}
			}catch(Exception e){
				// Save and load errors go to the HUD message instead of stopping the loop.
				game.message="Error: "+e;
			}
		}
		// Exit is handled outside the lock.
		if(command==exitCommand){
			running=false;
			if(midlet!=null) midlet.notifyDestroyed();
		}
	}
}
