package MACH;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J1: the phone starts MACH_2, which builds GameView, loads its data and runs its frame loop. */
public class StartTest {
    private final Game game = new Game(null);

    @After
    public void tearDown() throws Exception {
        game.phone.stop();
    }

    @Test
    public void startLoadsAndRunsTheBootAndSplashScreens() throws Exception {
        final GameView view = game.start();
        // paint counts loadBarValue up on every loading frame, and run waits for each paint
        Phone.waitUntil(() -> view.loadBarValue > 3 || view.loadProgress == 7, 10000);
        Phone.waitUntil(() -> view.loadProgress == 7, 30000);
        assertTrue(view.isShown());
        Phone.waitUntil(() -> view.screenId == 1, 10000);
        // the splash takes its three steps, then a first run asks for the language
        game.waitScreen(13, 60000);
    }
}
