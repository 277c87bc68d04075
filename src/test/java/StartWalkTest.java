/*
 * Checks the start state, walking with the keypad, the world's bounds and a sprite record with the
 * HUD slot positions, all on the shared game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartWalkTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void startsTheHeroIdleWithTheLevelAndTheTurnedScreen() {
        Play.frames(1);
        assertEquals(Game.PLAY, Game.state);
        assertEquals(1, Game.player.state);
        assertSame(Game.player, Actor.hero);
        assertEquals(Game.player.maxHitPoints(), Game.player.hitPoints);
        assertNotNull(Actor.rival);
        assertEquals(240, Play.game.getWidth());
        assertEquals(320, Play.game.getHeight());
    }

    @Test
    public void walksRightThenDiagonallyAndStopsOnRelease() {
        Hero hero = Play.place(320, 300, 0);
        Play.press('6');
        Play.frames(1);
        int x = hero.x;
        Play.frames(10);
        assertEquals(2, hero.state);
        assertEquals(0, hero.facing);
        // Worked: '6' moves 2304 fixed-point units a frame (9 << 8, Window.maxSpeed), so ten
        // frames give 23040.
        assertEquals(10 * 2304, hero.x - x);
        Play.release('6');
        Play.press('2');
        Play.press('4');
        Play.frames(2);
        assertEquals(3, hero.facing);
        int y = hero.y;
        x = hero.x;
        Play.frames(1);
        // Pressing '2' and '4' together gives facing 3 and steps both x and y by -(9 *
        // Game.sinOf(32)) each frame, since 2304 >> 8 is 9.
        assertEquals(-(2304 >> 8) * Game.sinOf(32), hero.x - x);
        assertEquals(hero.x - x, hero.y - y);
        Play.release('2');
        Play.release('4');
        Play.frames(2);
        assertEquals(1, hero.state);
        x = hero.x;
        Play.frames(3);
        // After release the hero is idle within two frames and stops moving.
        assertEquals(x, hero.x);
    }

    @Test
    public void walkingIntoTheTopLeftCornerStopsAtTheWorldsEdge() {
        Hero hero = Play.place(20, 20, 0);
        Play.press('1');
        Play.frames(12);
        Play.release('1');
        assertTrue(hero.x >= 0 && hero.y >= 0);
    }

    @Test
    public void aHeroOffTheWorldIsPutBackWhereItLastStoodSafely() {
        Hero hero = Play.place(300, 300, 0);
        // A hero 40 pixels past the world's right edge is put back within one frame at its last
        // spot, here the (300, 300) from place.
        hero.x = (Game.WORLD_WIDTH + 40) << 8;
        Play.frames(1);
        assertEquals(300 << 8, hero.x);
        assertEquals(300 << 8, hero.y);
    }

    @Test
    public void spriteRecordReadsItsSlotsAndTheHudSlotsFollowTheFontHeight() {
        short[] values = {9, 1, 2, 3, 9, 4, 9, 7, 8, 5};
        SpriteRecord record = new SpriteRecord(values);
        // kind comes from values[1], limit from values[8] and the model palette from
        // Game.models[values[5]].
        assertEquals(1, record.kind);
        assertEquals(8, record.limit);
        assertSame(Game.models[4], record.model.palette);
        int m = Game.sprites[2].getFrameHeight(21);
        // Worked: m is the height of frame 21 of sprite 2. If m were 20, leftX1 would be 320 - 30
        // - 5 = 285 and bottomY would be 240 - 30 - 5 = 205.
        assertEquals(320 - 3 * m / 2 - 5, ScreenLayout.leftX1);
        assertEquals(240 - 3 * m / 2 - 5, ScreenLayout.bottomY);
    }
}
