/*
 * Builds the game once, on the first start, then on every start shows its screen and starts its
 * loop; destroying the app ends the loop by clearing the screen's running flag.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game and shows its screen.
 */
public class GameMIDlet extends MIDlet {
	private Game game;
	
	protected void startApp(){
		if(game==null){
			try{
				game=new Game();
			}catch(Exception e){
				throw new RuntimeException(e.toString());
			}
			// The screen keeps the MIDlet so its Exit command can call notifyDestroyed.
			game.screen.midlet=this;
		}
		Display.getDisplay(this).setCurrent(game.screen);
		game.screen.start();
	}
	
	protected void pauseApp(){
	}
	
	protected void destroyApp(boolean unconditional){
		if(game!=null) game.screen.running=false;
	}
}
