package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J8, J10-J13: a single race from stage select to the finish, scoring, name entry and the records;
 * on stage 1 a rival's triple shot and a hit across the track start; the finish line drawn over a
 * shot just beyond it.
 */
public class RaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Game game;
    private GameView view;

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    /** From the MIDlet start to the Play menu; a first Play shows the tutorial pages before it. */
    private void toPlayMenu(File rmsDir) throws Exception {
        game = new Game(rmsDir);
        view = game.start();
        game.toMainMenu();
        game.toPlayMenu();
    }

    /** Single race on the stage with the first plane, up to the loaded intro card. */
    private void toIntroCard(int stage) throws Exception {
        game.choose(1);
        game.waitScreen(9, 5000);
        game.choose(stage);
        game.waitScreen(19, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(0, 8000);
        Phone.waitUntil(() -> view.loadPhase >= 9, 10000);
    }

    /** Holds the key until the car's lateral place (entities[2]) passes the mark that way. */
    private void steer(int key, final int mark) throws Exception {
        game.phone.press(key);
        Phone.waitUntil(() -> (view.entities[2] - mark) * (key == Phone.LEFT ? -1 : 1) > 0, 3000);
        game.phone.release(key);
    }

    private boolean finished() {
        int[] e = view.entities;
        return e != null && (e[18] & 0x20000) != 0;
    }

    /** Fire after the finish flag ends the race; scoring then leads to 20, 21 or 9. Returns the mode bits at the finish. */
    private int endRace() throws Exception {
        Phone.waitUntil(this::finished, 60000);
        Thread.sleep(200);
        final int flags = view.achievementFlags;
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.screenId == 20 || view.screenId == 21 || view.screenId == 9, 15000);
        return flags;
    }

    @Test
    public void aRecordLapAsksForTheNameAndTheRecordsKeepIt() throws Exception {
        File rms = folder.getRoot();
        toPlayMenu(rms);
        toIntroCard(0);
        game.key('7');
        Phone.waitUntil(() -> view.animFrame > 3, 5000);
        final int start = view.entities[5];
        steer(Phone.RIGHT, 10000);
        steer(Phone.LEFT, -10000);
        assertTrue(view.entities[5] > start);
        endRace();
        // a lap in time mode beats the default record of 9:00.0 (5400 tenths)
        assertEquals(20, view.screenId);
        final int time = view.pendingEvent;
        assertTrue(time > 50 && time < 5400);

        game.waitScreen(20, 3000);
        game.keys("222"); // multi-tap: A, B, C
        game.key('3'); // another digit moves the caret on: D
        game.key(Phone.RIGHT);
        game.key(Phone.DOWN); // the next letter of the alphabet: B
        assertEquals("CDB", view.inputText.toString());
        game.key(Phone.SELECT);
        game.waitScreen(10, 5000);
        assertEquals("CDB", new String(view.scoreNames[0]));
        assertEquals(time, view.scoreData[0]);

        game.phone.stop();
        toPlayMenu(rms);
        game.choose(2);
        game.waitScreen(10, 5000);
        Phone.waitUntil(() -> view.hideState == 1, 3000);
        assertEquals("CDB", view.hints[1].toString());
        assertEquals(time, view.scoreData[0]);
    }

    @Test
    public void aWorseScoreSkipsNameEntry() throws Exception {
        toPlayMenu(null);
        // stage 2 counts gates (higher wins); a stored record no run reaches
        view.scoreData[2 * 3] = 99;
        toIntroCard(2);
        game.key('7');
        // off the line of gates: the first one missed ends the run
        game.phone.press(Phone.LEFT);
        // with energy left the run counts (0x20 cleared), so the compare decides
        assertEquals(0, endRace() & 0x20);
        game.phone.release(Phone.LEFT);
        assertEquals(9, view.screenId);
        assertEquals(99, view.scoreData[2 * 3]);
    }

    @Test
    public void theNameCaretStaysOnItsThreeLetters() throws Exception {
        toPlayMenu(null);
        // a series asks for the name right after the plane
        game.choose(0);
        game.waitScreen(8, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(19, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(20, 5000);
        game.key(Phone.LEFT);
        assertEquals(0, view.cursorCol);
        game.keys("2345");
        assertEquals(2, view.cursorCol);
        // no auto-advance past the last letter
        Thread.sleep(1000);
        game.key(Phone.RIGHT);
        assertEquals(2, view.cursorCol);
        assertEquals("ADJ", view.inputText.toString());
        game.key(Phone.LEFT);
        game.key(Phone.LEFT);
        game.key(Phone.LEFT);
        assertEquals(0, view.cursorCol);
    }

    /** Rivals use items only while one of them trails the plane with energy left (and no 0x11000 flags). */
    private boolean aRivalTrails() {
        int[] e = view.entities;
        for (int c = 1; c < 8; c++) {
            if (e[c * 27 + 21] > e[21] && e[c * 27 + 24] > 0 && (e[c * 27 + 18] & 0x11000) == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRivalFiresItsThreeShotsTwentyFramesApart() throws Exception {
        toPlayMenu(null);
        toIntroCard(1);
        game.key(Phone.SELECT);
        final int[] e = view.entities;
        // once the plane has passed the first rival, the next one ahead (run every frame, its
        // frame counter past 20, no item) is given item 7
        Phone.waitUntil(() -> {
            int s = (view.currentSlot + 1) * 27;
            return aRivalTrails() && e[s + 21] < e[21] && e[s + 12] > 20 && e[s + 19] == 0;
        }, 30000);
        final int s = (view.currentSlot + 1) * 27;
        e[s + 19] = 7;
        // each shot counts the item down and restarts the frame counter, so the next one waits
        // until it passes 20 again; the last leaves no item
        int[] frames = new int[3];
        for (int shot = 0; shot < 3; shot++) {
            final int held = 7 - shot;
            Phone.waitUntil(() -> e[s + 19] != held, 5000);
            frames[shot] = view.animFrame;
            assertEquals(shot < 2 ? held - 1 : 0, e[s + 19]);
        }
        for (int shot = 1; shot < 3; shot++) {
            int gap = frames[shot] - frames[shot - 1];
            assertTrue("shot " + shot + " after " + gap + " frames", gap >= 18 && gap <= 24);
        }
    }

    @Test
    public void aShotHitsARivalAcrossTheTrackStart() throws Exception {
        toPlayMenu(null);
        toIntroCard(1);
        // set while the intro card waits, so the game thread does not touch the entities
        final int[] e = view.entities;
        final int length = view.trackLength;
        // rival 1 (the one on screen) 256 past the start, where it stays during the countdown:
        // its span wraps, length-512 .. 1024
        e[27 + 5] = 256;
        e[27 + 4] = 256;
        // a free shot on the rival's line, which can hit rivals only (field 23 = 0); its first
        // step (3344, a plane-0 shot's speed) takes it 1400 past the start, so its span 376..2424
        // meets the rival's on 376..1024 only; it then flies on ahead of the rival
        final int shot = 8 * 27;
        assertEquals(-1, e[shot + 5]);
        e[shot] = 51;
        e[shot + 10] = 100;
        e[shot + 9] = 3344;
        e[shot + 2] = e[27 + 2];
        e[shot + 3] = e[27 + 3];
        e[shot + 23] = 0;
        e[shot + 4] = (length + 1400 - 3344) % 0x20000;
        e[shot + 5] = length + 1400 - 3344;
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.animFrame >= -12, 5000);
        // the hit frees the shot and leaves the rival without energy
        assertEquals(-1, e[shot + 5]);
        assertEquals(0, e[27 + 24]);
        assertTrue((e[27 + 18] & 0x40) != 0);
    }

    @Test
    public void theFinishLineIsDrawnOverAShotJustBeyondIt() throws Exception {
        toPlayMenu(null);
        toIntroCard(0);
        // set while the intro card waits: the plane 8192 before the line at the track start, the
        // camera 768 behind it, so the countdown brings the line (shown once flag 0x40 is set) near
        final int[] e = view.entities;
        e[5] = view.trackLength - 8192;
        e[4] = e[5] % 0x20000;
        view.cameraZ = e[5] - 768;
        view.cameraSpanZ = view.cameraZ % 0x20000;
        // a still shot (not kind 51, no speed) 256 beyond the line, left of the plane and a little
        // below the ground, so on screen its sprite straddles the line
        final int shot = 8 * 27;
        e[shot] = e[shot + 9] = e[shot + 23] = 0;
        e[shot + 2] = -20000;
        e[shot + 3] = -1536;
        e[shot + 5] = e[shot + 4] = 256;
        final int pink = ImageIO.read(GameView.class.getResource("BS23.png")).getRGB(0, 0);
        game.key(Phone.SELECT);
        // the nearer line is drawn last: somewhere a column of the shot shows it as two white rows
        boolean over = false;
        for (int frame = -6; frame < -1; frame++) {
            final int f = frame;
            Phone.waitUntil(() -> view.animFrame >= f, 5000);
            Thread.sleep(30);
            BufferedImage screen = game.phone.screen();
            for (int x = 0; x < 120; x++) {
                StringBuilder column = new StringBuilder();
                for (int y = 212; y < 320; y++) {
                    int c = screen.getRGB(x, y);
                    column.append(c == pink ? 'p' : c == 0xFFFFFFFF ? 'w' : '.');
                }
                over |= column.indexOf("pwwp") >= 0;
            }
        }
        assertTrue(over);
    }
}
