/*
 * MIDlet entry point: the first start builds one GameCore, shows it and runs its loop on a new
 * thread, and destroy saves scores before exiting.
 */
package ElreRix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SSMIDlet extends MIDlet {
	static long buildStamp = 21742073L;
	public static SSMIDlet instance;
	public static int frameMillis = 50;
	Display display;
	static GameCore gameScreen;

	public SSMIDlet(){
		// The static field holds the most recently constructed MIDlet.
		instance = this;
	}

	public void startApp() {
		// After a pause the platform calls startApp again: the running game is shown once more.
		if (display != null) {
			display.setCurrent(gameScreen);
			return;
		}
		display = Display.getDisplay( this );
		gameScreen = new GameCore();
		display.setCurrent(gameScreen);
		GameCore.initMenuLabels();
		// GameCore is run as a Runnable, so its loop runs apart from the platform's calling
		// thread.
		new Thread(gameScreen).start();
	}

	public void pauseApp() { }

	public void destroyApp( boolean arg0 ) {
		gameScreen.saveScores();
		display.setCurrent( null );
		notifyDestroyed();
	}
}
