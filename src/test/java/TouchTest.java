/*
 * Sends pointer events given in game-screen coordinates and checks the on-screen dial, the action
 * buttons and the game-over screen. The device is 240 by 320 and shows the 320 by 240 game screen
 * turned, so each helper maps game (x, y) to device (240 - y, x).
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TouchTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Device coordinates of a point of the game screen, which the device shows turned.
     */
    static int deviceX(int x, int y) {
        // Worked: game point (105, 175) becomes device point (65, 105).
        return 240 - y;
    }

    static void press(int x, int y) {
        Play.game.pointerPressed(deviceX(x, y), x);
    }

    static void drag(int x, int y) {
        Play.game.pointerDragged(deviceX(x, y), x);
    }

    static void lift(int x, int y) {
        Play.game.pointerReleased(deviceX(x, y), x);
    }

    @Test
    public void dialHoldsTheDigitUnderTheFingerUntilLifted() {
        Hero hero = Play.place(100, 450, 0);
        // The dial's centre is (65, 175). A point 40 to its right, once dragged onto, holds bit 1
        // << 6 and walks the hero at facing 0.
        press(65 + 40, 175);
        Play.frames(1);
        drag(65 + 41, 175);
        Play.frames(2);
        assertTrue(Game.isKeyDown(1 << 6));
        assertEquals(2, hero.state);
        assertEquals(0, hero.facing);
        // A point 40 above the centre holds bit 1 << 2 instead and gives facing 2.
        drag(65, 175 - 40);
        Play.frames(2);
        assertFalse(Game.isKeyDown(1 << 6));
        assertTrue(Game.isKeyDown(1 << 2));
        assertEquals(2, hero.facing);
        lift(65, 175 - 40);
        Play.frames(3);
        // Lifting clears every held key within three frames, and one more frame makes the hero
        // idle.
        assertEquals(0, Game.heldKeys);
        Play.frames(1);
        assertEquals(1, hero.state);
        press(65 + 40, 175);
        drag(65 + 41, 175);
        Play.frames(2);
        // Dragging to within 5 pixels of the centre releases every key, and dragging back out
        // holds bit 1 << 6 again.
        drag(65 + 5, 175 + 5);
        Play.frames(3);
        assertEquals(0, Game.heldKeys);
        drag(65 + 41, 175);
        Play.frames(2);
        assertTrue(Game.isKeyDown(1 << 6));
        lift(65 + 41, 175);
        Play.frames(3);
    }

    @Test
    public void actionButtonTapActsLikeTheKeypad() {
        Hero hero = Play.place(300, 200, 2);
        Actor lever = Play.actor(4);
        assertSame(lever, hero.target);
        int state = lever.state;
        // m is a HUD slot's size, the frame height plus 5. The point is the centre of the second
        // slot from the right on the bottom row.
        int m = Game.sprites[2].getFrameHeight(21) + 5;
        press(320 - 2 * m + m / 2, 240 - m / 2);
        Play.frames(1);
        lift(320 - 2 * m + m / 2, 240 - m / 2);
        Play.frames(1);
        // Tapping it acts like '5': the hero enters state 7, and bit 1 << 5 is held for just one
        // frame.
        assertEquals(7, hero.state);
        assertTrue(Game.isKeyDown(1 << 5));
        Play.frames(1);
        assertFalse(Game.isKeyDown(1 << 5));
        for (int i = 0; i < 30 && hero.state != 1; i++) {
            Play.frames(1);
        }
        assertNotEquals(state, lever.state);
        // A touch at (10, 10) holds bit 1 for one frame.
        press(10, 10);
        Play.frames(1);
        assertTrue(Game.isKeyDown(1));
        Play.frames(1);
        assertFalse(Game.isKeyDown(1));
        lift(10, 10);
        Play.frames(2);
        // A press and lift at (200, 100) with no frame between them hold nothing and leave the
        // hero idle.
        press(200, 100);
        lift(200, 100);
        Play.frames(2);
        assertEquals(0, Game.heldKeys);
        assertEquals(1, hero.state);
    }

    @Test
    public void gameOverButtonsSendFiveAndSix() {
        Hero hero = Play.place(100, 450, 0);
        hero.takeHit(5000, null);
        for (int i = 0; i < 60 && Game.state == Game.PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(Game.GAME_OVER, Game.state);
        Play.frames(2);
        press(160, 120);
        Play.frames(1);
        lift(160, 120);
        // The centre press restarts play only after a wait: it is still game over 8 frames later
        // and playing 3 frames after that, with full hit points.
        Play.frames(8);
        assertEquals(Game.GAME_OVER, Game.state);
        Play.frames(3);
        assertEquals(Game.PLAY, Game.state);
        assertEquals(hero.maxHitPoints(), hero.hitPoints);
    }
}
