package MACH;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J1: the phone starts MACH_2, which builds GameView, loads it and runs its frame loop. */
public class StartTest {
    private final Phone phone = new Phone(null);

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void startRunsTheFrameLoop() throws Exception {
        MACH_2 midlet = phone.start();
        final GameView view = midlet.gameLoop;
        // paint counts animTick up on every loading frame and run waits for each paint
        Phone.waitUntil(() -> view.animTick > 3, 10000);
        final int painted = view.animTick;
        Phone.waitUntil(() -> view.loadProgress == 7 || view.animTick > painted, 10000);
        assertTrue(view.isShown());
    }
}
