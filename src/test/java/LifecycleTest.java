/*
 * Launches its own headless MIDlet and checks that pausing stops frames, that repeated startApp
 * calls keep one frame loop and that destroyApp ends it. loops counts live threads named "frame
 * loop". waitFrames polls Game.frameCount every 10 ms, up to 400 times.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class LifecycleTest {

    static int loops() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("frame loop") && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    static void waitFrames(int n) throws Exception {
        int end = Game.frameCount + n;
        for (int i = 0; i < 400 && Game.frameCount < end; i++) {
            Thread.sleep(10);
        }
        assertTrue(Game.frameCount >= end);
    }

    @Test
    public void pauseIdlesResumeRunsOneLoopAndDestroyEndsIt() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "GloftHARR"});
        Field field = GloftHARR.class.getDeclaredField("instance");
        field.setAccessible(true);
        GloftHARR midlet = (GloftHARR) field.get(null);
        waitFrames(3);
        assertEquals(1, loops());
        Game game = GloftHARR.canvas;
        game.keyPressed('6');
        waitFrames(3);
        assertEquals(2, Game.player.state);
        midlet.pauseApp();
        // Pausing returns the walking hero to state 1, and frameCount does not move for 300 ms.
        assertEquals(1, Game.player.state);
        int frames = Game.frameCount;
        Thread.sleep(300);
        assertEquals(frames, Game.frameCount);
        midlet.startApp();
        // Two startApp calls still give one loop, and the '6' that is still held puts the hero
        // back in state 2.
        midlet.startApp();
        waitFrames(3);
        assertEquals(1, loops());
        assertEquals(2, Game.player.state);
        game.keyReleased('6');
        midlet.destroyApp(true);
        Thread.sleep(300);
        assertEquals(0, loops());
    }
}
