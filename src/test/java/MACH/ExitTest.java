package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/**
 * J15: the main menu's Exit asks, shows the exit screen, and back then ends the MIDlet.
 * J16 off the race: a screen hidden by the phone and shown again is drawn anew.
 */
public class ExitTest {
    private final Game game = new Game(null);

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    /** The thread running GameView.run, the game loop. */
    private static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("MACH.GameView") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    @Test
    public void exitAsksThenBackOnTheExitScreenEndsTheMidlet() throws Exception {
        final GameView view = game.start();
        game.toMainMenu();
        Thread loop = gameThread();
        assertNotNull(loop);

        // no returns to the main menu
        game.choose(4);
        game.waitScreen(16, 5000);
        game.key(Phone.SOFT2);
        game.waitScreen(3, 5000);

        game.choose(4);
        game.waitScreen(16, 5000);
        game.key(Phone.SELECT);
        // (not game.waitScreen: it may wait longer than the two seconds)
        Phone.waitUntil(() -> view.screenId == 29, 5000);
        // back is taken only two seconds after the exit screen was drawn
        game.key(Phone.SOFT2);
        assertFalse(game.phone.destroyed());

        // hidden and shown again, the exit screen is drawn anew and its two seconds start over
        game.midlet.d.setCurrent(new Form("call"));
        Phone.waitUntil(() -> view.paused, 5000);
        game.midlet.d.setCurrent(view);
        Phone.waitUntil(() -> !view.paused && view.frame > 2, 5000);
        assertEquals(29, view.screenId);
        // the exit screen's background, not the white of the screen that hid it
        assertEquals(0x250C0D, game.phone.screen().getRGB(5, 150) & 0xFFFFFF);
        game.key(Phone.SOFT2);
        assertFalse(game.phone.destroyed());

        Thread.sleep(2000);
        game.phone.press(Phone.SOFT2);
        // run saw start == 0, called destroyApp and notifyDestroyed and returned
        Phone.waitUntil(game.phone::destroyed, 3000);
        assertEquals(0, game.midlet.start);
        loop.join(3000);
        assertFalse(loop.isAlive());
    }
}
