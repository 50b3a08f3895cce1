package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/**
 * J14: the pause menu (screen 18) opened by holding back in a race, and its entries.
 * J16: the phone hides the game (a call's screen is made current) and shows it again.
 */
public class PauseTest {
    private final Game game = new Game(null);
    private GameView view;

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    /** From the MIDlet start to the intro card of the first single-race stage, loaded. */
    private void toIntroCard() throws Exception {
        view = game.start();
        game.toMainMenu();
        game.toPlayMenu();
        game.choose(1);
        game.waitScreen(9, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(19, 5000);
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.screenId == 0, 15000);
        Phone.waitUntil(() -> view.loadPhase >= 9, 10000);
    }

    /** Any key on the loaded intro card starts the race; waits past the countdown. */
    private void startRace() throws Exception {
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.animFrame > 5, 10000);
    }

    /** Holds back until the pause menu is up. */
    private void pause() throws Exception {
        game.phone.press(Phone.SOFT2);
        game.waitScreen(18, 5000);
        game.phone.release(Phone.SOFT2);
    }

    /** As an incoming call does: another screen is made current, then the game again. */
    private void hideAndShow() throws Exception {
        game.midlet.d.setCurrent(new Form("call"));
        Phone.waitUntil(() -> view.paused, 5000);
        Thread.sleep(300);
        game.midlet.d.setCurrent(view);
        Phone.waitUntil(() -> !view.paused, 5000);
    }

    /** Moves the pause menu's cursor to the entry of that value (row 24 outside a series) and confirms. */
    private void choosePauseEntry(int value) throws Exception {
        int[] row = view.paletteRows[24];
        int entry = 0;
        while (row[entry] != value) {
            entry++;
        }
        game.choose(entry);
    }

    @Test
    public void pauseHoldsTheRaceResumeGoesOnFromThereAndExitAsks() throws Exception {
        toIntroCard();
        startRace();
        pause();
        final int time = view.animFrame;
        final int place = view.entities[5];
        Thread.sleep(500);
        assertEquals(time, view.animFrame);
        assertEquals(place, view.entities[5]);

        choosePauseEntry(12);
        Phone.waitUntil(() -> view.screenId == 0 && view.animFrame != time, 5000);
        // the race goes on from where it stopped: no new intro card, no restart of clock or track
        assertEquals(1, view.animFrame2);
        int now = view.animFrame;
        assertTrue(now > time && now <= time + 5);
        assertTrue(view.entities[5] >= place);

        // exit asks, and yes shows the exit screen
        pause();
        choosePauseEntry(1);
        game.waitScreen(16, 5000);
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.screenId == 29, 5000);
    }

    @Test
    public void settingsAndQuestionsFromThePauseMenuComeBackToIt() throws Exception {
        toIntroCard();
        startRace();
        pause();
        choosePauseEntry(16);
        game.waitScreen(14, 5000);
        game.key(Phone.SOFT2);
        game.waitScreen(18, 5000);
        choosePauseEntry(17);
        game.waitScreen(15, 5000);
        game.key(Phone.SOFT2);
        game.waitScreen(18, 5000);

        // no to "quit?" and to "exit?" returns to the pause menu
        choosePauseEntry(14);
        game.waitScreen(16, 5000);
        game.key(Phone.SOFT2);
        game.waitScreen(18, 5000);
        choosePauseEntry(1);
        game.waitScreen(16, 5000);
        game.key(Phone.SOFT2);
        game.waitScreen(18, 5000);

        // yes to "quit?" loads the main menu
        choosePauseEntry(14);
        game.waitScreen(16, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(3, 10000);
    }

    @Test
    public void hidingTheIntroCardOrTheRaceOpensThePauseMenu() throws Exception {
        toIntroCard();
        hideAndShow();
        game.waitScreen(18, 5000);
        // resume returns to the intro card, which still starts the race
        choosePauseEntry(12);
        Phone.waitUntil(() -> view.screenId == 0, 5000);
        assertEquals(0, view.animFrame2);
        startRace();

        hideAndShow();
        game.waitScreen(18, 5000);
        // the frame loop did not freeze: the menu takes keys, and restart runs the intro card again
        choosePauseEntry(13);
        Phone.waitUntil(() -> view.screenId == 0, 5000);
        assertEquals(0, view.animFrame2);
        assertTrue(view.animFrame < 0);
        Phone.waitUntil(() -> view.loadPhase >= 9, 10000);
    }
}
