/*
 * Builds the game canvas when the MIDlet is constructed, which starts its loop thread, and shows
 * that canvas each time the app starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	GameMidlet canvas;
	
	public MainMidlet() {
		canvas = new GameMidlet( this );
	}

	public final void startApp() {
		( Display.getDisplay( this ) ).setCurrent( canvas );
	}

	public final void pauseApp() {
	}

	public final void destroyApp( boolean condition ) {
	}
}
