/*
 * Runs the game as a MIDlet: the constructor builds the view, loads its resources and starts its
 * thread, then startApp shows it once.
 */
package MACH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MACH_2 extends MIDlet {

    public GameView gameLoop;

    // 1 = not yet shown, 2 = running, 0 = destroyed
    public byte start = 1;

    public Display d;


    public MACH_2() {
        d = Display.getDisplay(this);

        if (start == 1) {
            gameLoop = new GameView(this);
            gameLoop.loadResources();

            new Thread(gameLoop).start();
        }
    }


    public void startApp() {
        // Resuming after pauseApp calls startApp again, and this check keeps the view from being
        // re-set.
        if (start == 1) {
            d.setCurrent(gameLoop);
            start = 2;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean profundo) {
        start = 0;
    }

}
