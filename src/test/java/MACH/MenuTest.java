/*
 * Drives MACH_2 through the emulator by key presses and checks the start-up flow, main menu, help,
 * about and digit code by polling the game view's fields. Each test makes a fresh Game with an
 * in-memory record store, starts the MIDlet, walks to a screen by id, and stops the MIDlet in
 * tearDown.
 */
package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J2, J3, J4, J6 and J7: the start-up screens, the main menu, help, about and the digit code. */
public class MenuTest {
    private final Game game = new Game(null);
    private GameView view;

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    /** Waits until the screen is shown and counts the confirms it took. */
    private int confirmUntil(int screen) throws Exception {
        int presses = 0;
        // The cap of 12 presses stops a screen that never comes from looping forever; waitScreen
        // then fails naming the screen reached. The count is 0 if the screen is already up.
        while (view.screenId != screen && presses < 12) {
            game.key(Phone.SELECT);
            presses++;
            // The pause lets the game switch screens before the next check, so a confirm is not
            // counted twice.
            Thread.sleep(300);
        }
        game.waitScreen(screen, 5000);
        return presses;
    }

    @Test
    public void firstRunAsksLanguageThenSoundThenShowsTitle() throws Exception {
        view = game.start();
        // A first run on an empty store opens on the language question (13), which can take long
        // to reach.
        game.waitScreen(13, 60000);
        game.key(Phone.RIGHT);
        assertEquals(1, view.cursor);
        game.key(Phone.SELECT);
        game.waitScreen(15, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(2, 8000);
        assertEquals(1, view.languageIndex);
    }

    @Test
    public void anyKeyOnTheTitleLoadsTheMainMenu() throws Exception {
        view = game.start();
        game.toTitle(0);
        // A digit key sends its character code; screen 27 passes before the main menu (3) appears.
        game.key('7');
        Phone.waitUntil(() -> view.screenId == 27, 3000);
        game.waitScreen(3, 8000);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        view = game.start();
        game.toMainMenu();
        game.key(Phone.LEFT);
        // Left from entry 0 wraps to 4 and right from 4 back to 0.
        assertEquals(4, view.cursor);
        game.key(Phone.RIGHT);
        assertEquals(0, view.cursor);
        int[] pages = {5, 6, 7, 16};
        for (int entry = 1; entry <= 4; entry++) {
            game.choose(entry);
            game.waitScreen(pages[entry - 1], 5000);
            // The about page (7) is left by confirming, the others by back.
            if (entry == 3) {
                confirmUntil(3);
            } else {
                game.key(Phone.SOFT2);
                game.waitScreen(3, 5000);
            }
        }
        // with no saved record the first Play shows the tutorial pages before the play menu
        game.choose(0);
        game.waitScreen(12, 5000);
        assertTrue(confirmUntil(4) >= 2);
        game.key(Phone.SOFT2);
        game.waitScreen(3, 5000);
        game.choose(0);
        game.waitScreen(4, 5000);
    }

    @Test
    public void backOnTheMainMenuDoesNothing() throws Exception {
        view = game.start();
        game.toMainMenu();
        game.key(Phone.RIGHT);
        game.key(Phone.SOFT2);
        Thread.sleep(500);
        assertEquals(3, view.screenId);
        // nextScreen also stays 3, so back queued no change; the cursor keeps entry 1.
        assertEquals(3, view.nextScreen);
        assertEquals(1, view.cursor);
    }

    @Test
    public void helpPagesRunInSequenceAndAboutReturnsToTheMainMenu() throws Exception {
        view = game.start();
        game.toMainMenu();
        game.choose(2);
        game.waitScreen(6, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(12, 5000);
        // pendingScreen is the screen that follows the page: the main help menu (6) resolves to 7,
        // then to 10.
        assertEquals(7, view.pendingScreen);
        confirmUntil(6);
        assertEquals(10, view.pendingScreen);
        // the second entry is a single page that returns to the help menu
        game.choose(1);
        game.waitScreen(12, 5000);
        assertEquals(11, view.pendingScreen);
        assertEquals(1, confirmUntil(6));
        game.key(Phone.SOFT2);
        game.waitScreen(3, 5000);
        game.choose(3);
        game.waitScreen(7, 5000);
        assertEquals("0.5.5", view.hints[1].toString());
        game.key(Phone.SELECT);
        game.waitScreen(23, 5000);
        assertEquals(13, view.pendingScreen);
        game.key(Phone.SELECT);
        game.waitScreen(3, 5000);
    }

    @Test
    public void digitCodeUnlocksEverythingAndAWrongDigitStartsOver() throws Exception {
        view = game.start();
        game.toMainMenu();
        game.keys("84839");
        // A wrong fifth digit resets cheatIndex to 0, so the later "6316" alone unlocks nothing.
        assertEquals(0, view.cheatIndex);
        game.keys("6316");
        assertEquals(0, view.highestLevel);
        game.keys("84836316");
        assertEquals(2, view.highestLevel);
        assertEquals(3, view.maxUnlocked);
        // saved: a new start on the same record store has everything unlocked
        view = game.start();
        Phone.waitUntil(() -> view.loadProgress == 7, 30000);
        assertEquals(2, view.highestLevel);
        assertEquals(3, view.maxUnlocked);
    }
}
