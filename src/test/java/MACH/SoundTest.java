/*
 * Tests the title music through a Game with no store root. The first test watches view.player from
 * a daemon thread to catch the player made when the clip loads. It then checks that the music
 * plays on a different player and that the loaded one is closed. It also checks that leaving the
 * title closes the music and sets playingSound back to -1. The second test enters with sound off
 * and checks that no player starts.
 */
package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** The title music: sound 0 plays on the title screen when sound is on, and not when it is off. */
public class SoundTest {
    private final Game game = new Game(null);
    private GameView view;

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    /**
     * Entry 0 turns sound on and entry 1 turns it off, as the asserts on soundOn show.
     */
    private void toTitle(int soundEntry) throws Exception {
        view = game.start();
        game.toTitle(soundEntry);
    }

    @Test
    public void soundOnPlaysTheTitleMusicUntilTheTitleIsLeft() throws Exception {
        view = game.start();
        // the answer loads the clip, which makes a player; the music's own player replaces it, closed
        final Player[] loaded = new Player[1];
        // The loop spins until view.player is first set, so it keeps the earliest player. It is
        // started before toTitle so that it cannot miss it.
        Thread watch = new Thread(() -> {
            while (loaded[0] == null) {
                loaded[0] = view.player;
                Thread.yield();
            }
        });
        // As a daemon, the thread cannot keep the JVM running if no player ever appears.
        watch.setDaemon(true);
        watch.start();
        game.toTitle(0);
        assertEquals(1, view.soundOn);
        Phone.waitUntil(() -> view.playingSound == 0 && view.player.getState() == Player.STARTED, 10000);
        final Player music = view.player;
        watch.join(5000);
        assertTrue(music != loaded[0]);
        assertEquals(Player.CLOSED, loaded[0].getState());
        game.key(Phone.SELECT);
        game.waitScreen(3, 8000);
        // Leaving for screen 3 must close the music player.
        Phone.waitUntil(() -> music.getState() == Player.CLOSED, 5000);
        assertEquals(-1, view.playingSound);
    }

    @Test
    public void soundOffStartsNoPlayer() throws Exception {
        toTitle(1);
        assertEquals(0, view.soundOn);
        // The wait gives the title time to start music if it were going to.
        Thread.sleep(3000);
        assertEquals(2, view.screenId);
        assertEquals(-1, view.playingSound);
        // view.player may be null if no clip was ever loaded.
        assertTrue(view.player == null || view.player.getState() != Player.STARTED);
    }
}
