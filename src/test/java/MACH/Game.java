package MACH;

import java.io.File;

/** Plays MACH_2 in the emulator as a player would: keys held for a few frames, screens awaited. */
public class Game {
    public final Phone phone;
    public MACH_2 midlet;
    public GameView view;

    /** rmsDir null keeps the record store in memory for as long as this Game lives. */
    public Game(File rmsDir) {
        phone = new Phone(rmsDir);
    }

    public GameView start() throws Exception {
        midlet = phone.start();
        view = midlet.gameLoop;
        return view;
    }

    /** Presses and releases a key, each for longer than a menu frame. */
    public void key(int code) throws Exception {
        phone.press(code);
        Thread.sleep(140);
        phone.release(code);
        Thread.sleep(220);
    }

    public void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    public void waitScreen(final int id, long ms) throws Exception {
        try {
            // a busy machine runs the game slowly: wait at least 15 s
            Phone.waitUntil(() -> view.screenId == id, Math.max(ms, 15000));
        } catch (AssertionError e) {
            throw new AssertionError("screen " + id + " not reached, at " + view.screenId);
        }
        // keys count once the screen has left its entry phase
        try {
            Phone.waitUntil(() -> view.drawMode == 1 || view.screenId != id, 3000);
        } catch (AssertionError e) {
            // screens without an entry phase
        }
        Thread.sleep(100);
    }

    /**
     * From the start of the MIDlet to the title; a first run answers the language, and the sound
     * question is answered with its entry 0 (on) or 1 (off).
     */
    public void toTitle(int soundEntry) throws Exception {
        Phone.waitUntil(() -> view.screenId == 13 || view.screenId == 15, 60000);
        if (view.screenId == 13) {
            waitScreen(13, 1000);
            key(Phone.SELECT);
        }
        waitScreen(15, 5000);
        if (soundEntry == 1) {
            key(Phone.RIGHT);
        }
        key(Phone.SELECT);
        waitScreen(2, 8000);
    }

    /** From the start of the MIDlet to the main menu, with sound on. */
    public void toMainMenu() throws Exception {
        toTitle(0);
        key(Phone.SELECT);
        waitScreen(3, 8000);
    }

    /** From the main menu to the Play menu; a first Play shows the tutorial pages before it. */
    public void toPlayMenu() throws Exception {
        choose(0);
        Phone.waitUntil(() -> view.screenId == 4 || view.screenId == 12, 15000);
        while (view.screenId != 4) {
            Thread.sleep(600);
            key(Phone.SELECT);
        }
        waitScreen(4, 5000);
    }

    /** Moves a carousel menu to the entry and confirms it. */
    public void choose(int entry) throws Exception {
        while (view.cursor != entry) {
            key(view.cursor < entry ? Phone.RIGHT : Phone.LEFT);
        }
        key(Phone.SELECT);
    }
}
