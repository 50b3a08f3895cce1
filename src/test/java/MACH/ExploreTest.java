package MACH;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class ExploreTest {
    static void log(GameView v, String s) {
        System.out.println("[x] " + s + " screen " + v.screenId);
    }

    @Test
    public void explore() throws Exception {
        File dir = Files.createTempDirectory("rms").toFile();
        Game game = new Game(dir);
        GameView v = game.start();
        game.toMainMenu();
        game.choose(0);
        while (v.screenId != 4) { Thread.sleep(600); game.key(Phone.SELECT); }
        game.waitScreen(4, 5000);
        game.choose(1);
        game.waitScreen(9, 5000);
        log(v, "stage cursor " + v.cursor);
        game.key(Phone.SELECT);
        game.waitScreen(19, 5000);
        game.key(Phone.SELECT);
        game.waitScreen(0, 8000);
        long t0 = System.currentTimeMillis();
        while (v.loadPhase < 9) { log(v, "loadPhase " + v.loadPhase); Thread.sleep(30); }
        log(v, "intro done after " + (System.currentTimeMillis() - t0));
        Thread.sleep(300);
        game.key(Phone.SELECT);
        t0 = System.currentTimeMillis();
        int n = 0;
        while (v.screenId == 0 && System.currentTimeMillis() - t0 < 60000) {
            int[] e = v.entities;
            log(v, "t " + (System.currentTimeMillis() - t0) + " anim " + v.animFrame + " pos " + e[5] + " x " + e[2] + " y " + e[3]
                + " spd " + e[9] + " e24 " + e[24] + " a14 " + e[14] + " a15 " + e[15] + " fl " + Integer.toHexString(e[18])
                + " ach " + Integer.toHexString(v.achievementFlags));
            if (n == 3) game.phone.press(Phone.LEFT);
            if (n == 6) game.phone.release(Phone.LEFT);
            if (n == 8) game.phone.press(Phone.UP);
            if (n == 11) game.phone.release(Phone.UP);
            n++;
            Thread.sleep(500);
        }
        log(v, "race over pending " + v.pendingEvent + " color " + v.currentColor);
        Phone.waitUntil(() -> v.screenId == 20 || v.screenId == 21 || v.screenId == 9, 15000);
        Thread.sleep(500);
        log(v, "after race " + v.pendingEvent);
        if (v.screenId == 20) {
            for (int k : new int[] {'2', '2', Phone.UP, Phone.RIGHT, '7', '7', '7', '7', Phone.DOWN, '9', '9'}) {
                game.key(k);
                log(v, "key " + k + " text " + v.inputText + " col " + v.cursorCol + " rc " + v.repeatCount + " dk " + v.digitKey);
            }
            game.key(Phone.SELECT);
            Phone.waitUntil(() -> v.screenId != 20, 5000);
            log(v, "name " + new String(v.scoreNames[0]) + " " + v.scoreData[0]);
        }
        Thread.sleep(1000);
        game.phone.stop();
    }
}
