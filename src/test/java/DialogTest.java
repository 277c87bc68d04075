/*
 * Checks dialog boxes: a talker's balloon that freezes the hero, a portrait panel stepped by '5',
 * the hero's own dialog and final boxes with and without a delay. Private Slot fields are read by
 * reflection. open installs a Slot directly as Game.dialog, and untilClosed waits for that to
 * become null.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Reads a private Slot field by name, such as position, label or current.
     */
    static Object field(Slot slot, String name) throws Exception {
        Field f = Slot.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(slot);
    }

    static Slot open(int first, int last, int delay, boolean isFinal) {
        Game.dialog = new Slot();
        Game.dialog.init(null, Game.fonts[1], false, first, last, delay, isFinal);
        return Game.dialog;
    }

    static void untilClosed() {
        // The 2000-frame cap makes a dialog that never closes fail instead of hanging the test.
        for (int i = 0; i < 2000 && Game.dialog != null; i++) {
            Play.frames(1);
        }
        assertNull(Game.dialog);
    }

    @Test
    public void talkerSpeaksInABalloonThatFreezesTheHeroUntilItCloses() throws Exception {
        Hero hero = Play.place(150, 220, 0);
        assertSame(Play.actor(11), hero.target);
        Play.tap('5');
        for (int i = 0; i < 30 && Game.dialog == null; i++) {
            Play.frames(1);
        }
        Slot balloon = Game.dialog;
        assertTrue(balloon.isVisible());
        int opened = (Integer) field(balloon, "position");
        Play.frames(1);
        // While opening, the balloon's position grows by 30 each frame.
        assertEquals(opened + 30, field(balloon, "position"));
        // Holding '8' for 100 frames leaves the hero's y unchanged while the balloon is up, and
        // the balloon moves on to id 401.
        Play.press('8');
        int y = hero.y;
        Play.frames(100);
        assertEquals(y, hero.y);
        assertEquals(401, field(balloon, "current"));
        Play.release('8');
        untilClosed();
        // Once the balloon has closed, the same key moves the hero again, so y grows within three
        // frames.
        Play.press('8');
        Play.frames(3);
        assertTrue(hero.y > y);
        Play.release('8');
    }

    @Test
    public void portraitPanelAdvancesOnFiveBySpeaker() throws Exception {
        Slot panel = open(410, 414, 0, false);
        Play.frames(5);
        // Five frames in, position is 10.
        assertEquals(10, field(panel, "position"));
        assertEquals("One", field(panel, "label"));
        // Each '5' steps current by one. The label reads One for 410 and 411, Two for 412, and
        // null for 413 and 414.
        Play.tap('5');
        assertEquals(411, field(panel, "current"));
        assertEquals("One", field(panel, "label"));
        Play.tap('5');
        Play.frames(1);
        assertEquals(412, field(panel, "current"));
        assertEquals("Two", field(panel, "label"));
        Play.tap('5');
        Play.frames(1);
        assertEquals(413, field(panel, "current"));
        assertNull(field(panel, "label"));
        Play.tap('5');
        Play.frames(1);
        assertEquals(414, field(panel, "current"));
        assertNull(field(panel, "label"));
        Play.tap('5');
        untilClosed();
    }

    @Test
    public void heroOpensItsPortraitDialogAfterItsWalk() {
        Hero hero = Play.place(100, 450, 0);
        hero.dialogId = 410;
        // State 10 with dialogId 410 opens that dialog within 30 frames and returns the hero to
        // state 1.
        hero.setState(10);
        for (int i = 0; i < 30 && Game.dialog == null; i++) {
            Play.frames(1);
        }
        assertNotNull(Game.dialog);
        assertEquals(1, hero.state);
        Play.frames(5);
        Play.tap('5');
        untilClosed();
        // Set back to -1 so that the hero opens no dialog in later tests.
        hero.dialogId = -1;
    }

    @Test
    public void finalBoxWaitsForFiveUnlessTimed() {
        // With delay 0 the final box is still open after 50 frames and closes on '5'. With delay
        // 10 it closes on its own within 12 frames.
        open(400, 400, 0, true);
        Play.frames(50);
        assertNotNull(Game.dialog);
        Play.tap('5');
        Play.frames(1);
        assertNull(Game.dialog);
        open(400, 400, 10, true);
        Play.frames(12);
        assertNull(Game.dialog);
    }
}
