/*
 * Tests that the settings survive a restart of the MIDlet. Each test runs a Game over a temporary
 * folder used as the record store root and changes a setting with key presses. restart then stops
 * the phone and starts a new Game on the same folder, so the values can only come back from record
 * store S0. The game and view fields are replaced on each restart, and tearDown stops whichever
 * phone is current, so every test must set game before it ends.
 */
package MACH;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J5: language, invert up/down and sound are saved in record store S0 and read back on the next start. */
public class SettingsTest {
    /**
     * Each test gets a new empty folder, so it begins as a first run; reusing the same root within
     * a test keeps the store across restart.
     */
    @Rule
    public TemporaryFolder rms = new TemporaryFolder();
    private Game game;
    private GameView view;

    @After
    public void tearDown() throws Exception {
        // After restart this is the second phone; the first one was already stopped in restart.
        game.phone.stop();
    }

    /** A first run on an empty store, to the settings screen. */
    private void toSettings() throws Exception {
        game = new Game(rms.getRoot());
        view = game.start();
        game.toMainMenu();
        // Entry 1 of the main menu leads to screen 5, which these tests use as the settings
        // screen.
        game.choose(1);
        game.waitScreen(5, 5000);
    }

    /** Starts the MIDlet again on the same store, to the point where the menus run. */
    private void restart() throws Exception {
        // The old phone is stopped before the new Game opens the same root, so only the saved
        // record carries state across.
        game.phone.stop();
        game = new Game(rms.getRoot());
        view = game.start();
        // Screen 13 means the language is asked again; callers assert which of the two screens was
        // reached.
        Phone.waitUntil(() -> view.screenId == 13 || view.screenId == 15, 60000);
    }

    @Test
    public void languageIsSavedAndTheLanguageScreenIsNotAskedAgain() throws Exception {
        toSettings();
        game.choose(0);
        game.waitScreen(13, 5000);
        // One LEFT from the starting choice, then SELECT, leaves languageIndex at 4.
        game.key(Phone.LEFT);
        game.key(Phone.SELECT);
        game.waitScreen(5, 5000);
        assertEquals(4, view.languageIndex);
        restart();
        // Reaching 15 rather than 13 shows the saved language skipped the language screen.
        assertEquals(15, view.screenId);
        assertEquals(4, view.languageIndex);
        assertEquals(4, view.fillValue);
    }

    @Test
    public void invertIsSavedOnConfirmOnly() throws Exception {
        toSettings();
        game.choose(1);
        game.waitScreen(14, 5000);
        // The cursor opens on the current value, 1 by default.
        assertEquals(1, view.cursor);
        // back leaves the setting as it was
        game.key(Phone.LEFT);
        // SOFT2 leaves without confirming, so the LEFT move is dropped and mirrorState stays 1.
        game.key(Phone.SOFT2);
        game.waitScreen(5, 5000);
        assertEquals(1, view.mirrorState);
        game.choose(1);
        game.waitScreen(14, 5000);
        game.key(Phone.LEFT);
        game.key(Phone.SELECT);
        game.waitScreen(5, 5000);
        restart();
        // The confirmed 0 is read back, and the screen then reopens with its cursor on 0.
        assertEquals(0, view.mirrorState);
        game.toMainMenu();
        game.choose(1);
        game.waitScreen(5, 5000);
        game.choose(1);
        game.waitScreen(14, 5000);
        assertEquals(0, view.cursor);
    }

    @Test
    public void soundOffIsSaved() throws Exception {
        toSettings();
        game.choose(2);
        game.waitScreen(15, 5000);
        game.key(Phone.RIGHT);
        game.key(Phone.SELECT);
        game.waitScreen(5, 5000);
        assertEquals(0, view.soundOn);
        restart();
        assertEquals(0, view.soundOn);
    }

    @Test
    public void aRecordWithAnotherTagGivesTheDefaultsAndTheFirstRun() throws Exception {
        game = new Game(rms.getRoot());
        view = game.start();
        game.toMainMenu();
        // This key sequence raises highestLevel to 2, so the saved record differs from the
        // defaults.
        game.keys("84836316");
        assertEquals(2, view.highestLevel);
        byte[] record = RecordStore.openRecordStore("S0", false).getRecord(1);
        // Changing the first byte gives the record another tag; it is then written back through a
        // second open of S0.
        record[0] = 100;
        RecordStore store = RecordStore.openRecordStore("S0", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        restart();
        // With the tag rejected, every value returns to its default and the language screen is
        // shown as on a first run.
        assertEquals(13, view.screenId);
        assertEquals(0, view.highestLevel);
        assertEquals(1, view.soundOn);
        assertEquals(1, view.mirrorState);
        assertEquals(1, view.defaultsFlag);
    }
}
