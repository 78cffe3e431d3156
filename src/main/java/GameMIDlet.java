/*
 * Runs the game's lifecycle: startApp builds the screen once, starts it and shows it; pauseApp
 * pauses then stops it; destroy or exit releases shared canvas resources before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	public Display display=null;
	private DragRaceScreen screen=null;
	public final void startApp(){
		this.display= Display.getDisplay(this);
		try{
			// Kept across pause and resume, so the screen is built only on the first start.
			if(this.screen==null)this.screen=new DragRaceScreen(this);
			this.screen.startGame();
			this.display.setCurrent(this.screen);
		}catch(Exception e){}
	}
	public final void pauseApp(){
		this.screen.pauseGame();
		this.screen.stopGame();
	}
	public final void destroyApp(boolean unconditional){exitGame();}
	public final void exitGame(){
		BaseGameCanvas.releaseResources();
		notifyDestroyed();
	}
}
