package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J9: a series of four rounds. Level 0 runs stages 0 to 3 (time trial, rivals, gates, rivals). Races
 * are ended early by diving (up descends with the default inverted controls): on the ground the plane
 * loses energy every frame and, once empty, its race is finished as lost, with the plane last.
 */
public class SeriesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Game game;
    private GameView view;

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    private void start(File rms) throws Exception {
        game = new Game(rms);
        view = game.start();
        game.toMainMenu();
    }

    /** Main menu to the level screen; a first Play shows the tutorial pages before the Play menu. */
    private void toLevelSelect() throws Exception {
        game.toPlayMenu();
        game.choose(0);
        game.waitScreen(8, 5000);
    }

    /** Level screen to the first round's intro: level, plane, name. */
    private void startSeries(int level, int plane) throws Exception {
        game.choose(level);
        game.waitScreen(19, 5000);
        game.choose(plane);
        game.waitScreen(20, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(24, 5000);
    }

    /** Round intro to the intro card of the race, loaded. */
    private void toRace() throws Exception {
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.screenId == 0, 10000);
        Phone.waitUntil(() -> view.loadPhase >= 9, 10000);
        Thread.sleep(300);
    }

    /**
     * Starts the race, dives unless told not to, and ends it with fire once the plane has finished.
     * Returns the finishing order as the finish left it: plane id, score and out flag per place.
     */
    private int[] race(boolean dive) throws Exception {
        game.key(Phone.SELECT);
        if (dive) {
            game.phone.press(Phone.UP);
        }
        Phone.waitUntil(() -> view.entities != null && (view.entities[18] & 0x20000) != 0, 60000);
        // the frame that sets the finish flag fills the order after it
        Thread.sleep(250);
        int[] order = view.positionTable.clone();
        if (dive) {
            game.phone.release(Phone.UP);
        }
        game.key(Phone.SELECT);
        game.waitScreen(21, 15000);
        return order;
    }

    /** Points by place: 10, 8, 6, 4, 2, 1, then none. */
    private static final int[] POINTS = {10, 8, 6, 4, 2, 1, 0, 0};

    @Test
    public void fourRoundsAddUpThePointsByPlace() throws Exception {
        start(null);
        toLevelSelect();
        assertEquals(1, view.filledSlots);
        // the second plane, so plane ids and standings slots differ
        startSeries(0, 1);
        int[] total = new int[8];
        for (int round = 0; round < 4; round++) {
            assertEquals(round, view.currentStage);
            toRace();
            // the time trial is flown, the other rounds are dived
            int[] order = race(round != 0);
            for (int place = 0; place < 8; place++) {
                // a plane that ran out of energy forfeits its place's points
                if (order[place * 3 + 2] == 0) {
                    total[order[place * 3]] += POINTS[place];
                }
            }
            game.key(Phone.SELECT);
            game.waitScreen(22, 5000);
            // each standings row shows the points of its plane (its icon), best first
            for (int row = 0; row < 8; row++) {
                int plane = (view.rankOrder[row] + view.playerPlane) % 8;
                assertEquals("round " + round + " row " + row, total[plane] + " pts", GameView.hints[1 + row].toString());
                if (row > 0) {
                    assertTrue(total[plane] <= total[(view.rankOrder[row - 1] + view.playerPlane) % 8]);
                }
            }
            game.key(Phone.SELECT);
            if (round < 3) {
                game.waitScreen(24, 5000);
            }
        }
        // diving in three rounds cannot win: the message for a lost series, then the main menu
        game.waitScreen(23, 5000);
        assertEquals(21, view.pendingScreen);
        game.key(Phone.SELECT);
        game.waitScreen(3, 5000);
        assertEquals(0, view.highestLevel);
    }

    /**
     * Makes the loaded race the series' last round, with the player 30 points ahead as after three
     * won rounds, so that one race stands for a whole series won; the race, the scoring, the
     * standings and everything after them run as played.
     */
    private void makeLastRoundWithALead() {
        view.seriesRound = 3;
        view.prevRow[0] = 30;
    }

    @Test
    public void winningTheLatestLevelUnlocksTheNextAndTheSaveKeepsIt() throws Exception {
        File rms = folder.getRoot();
        start(rms);
        toLevelSelect();
        startSeries(0, 0);
        toRace();
        makeLastRoundWithALead();
        race(true);
        game.key(Phone.SELECT);
        game.waitScreen(22, 5000);
        assertEquals(0, view.rankOrder[0]);
        game.key(Phone.SELECT);
        // "series won", then the unlock message, then the main menu
        game.waitScreen(23, 5000);
        assertEquals(22, view.pendingScreen);
        game.key(Phone.SELECT);
        Phone.waitUntil(() -> view.screenId == 23 && view.pendingScreen == 26, 5000);
        game.waitScreen(23, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(3, 5000);
        toLevelSelect();
        assertEquals(2, view.filledSlots);
        game.phone.stop();
        start(rms);
        toLevelSelect();
        assertEquals(2, view.filledSlots);
        // the win also opened the next pair of planes
        game.choose(1);
        game.waitScreen(19, 5000);
        assertEquals(4, view.filledSlots);
    }

    @Test
    public void winningTheTopLevelShowsTheEnding() throws Exception {
        start(null);
        // the digit code opens all three levels
        game.keys("84836316");
        toLevelSelect();
        assertEquals(3, view.filledSlots);
        startSeries(2, 0);
        assertEquals(8, view.currentStage);
        toRace();
        makeLastRoundWithALead();
        race(true);
        game.key(Phone.SELECT);
        game.waitScreen(22, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(23, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(17, 5000);
        // the count of open levels stays at its top
        assertEquals(2, view.highestLevel);
        game.key(Phone.SELECT);
        game.waitScreen(3, 5000);
    }

    @Test
    public void backOnTheStandingsAsksAndYesQuitsToTheMainMenu() throws Exception {
        start(null);
        toLevelSelect();
        startSeries(0, 0);
        toRace();
        race(true);
        game.key(Phone.SELECT);
        game.waitScreen(22, 5000);
        String leader = GameView.hints[1].toString();
        game.key(Phone.SOFT2);
        game.waitScreen(16, 5000);
        // no: back to the same standings
        game.key(Phone.SOFT2);
        game.waitScreen(22, 5000);
        assertEquals(leader, GameView.hints[1].toString());
        game.key(Phone.SOFT2);
        game.waitScreen(16, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(3, 8000);
    }
}
