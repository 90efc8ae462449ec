/*
 * MIDlet entry point that builds the game canvas once, shows it and runs it on its own thread. It
 * also flags pauses and saves progress before exiting.
 */
package game.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SL3510i_2 extends MIDlet {
   final long appId = 21385934L;
   public static boolean paused = false;
   public static SL3510i_2 instance;
   public static boolean running;
   Display display;
   public static GameCanvas canvas;

   public SL3510i_2() {
      instance = this;
   }

   public void startApp() {
      // The null check stops a resumed startApp from creating a second canvas and thread.
      if (canvas == null) {
         this.display = Display.getDisplay(this);
         canvas = new GameCanvas();
         this.display.setCurrent(canvas);
         new Thread(canvas).start();
         canvas.onAppStart();
      }
   }

   public void pauseApp() {
      paused = true;
   }

   public void destroyApp(boolean unconditional) {
      canvas.saveProgress();
      this.display.setCurrent(null);
      this.notifyDestroyed();
   }
}
