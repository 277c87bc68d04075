/*
 * Checks the hero's travel with actor 13 as host, by warping, dashing and riding, and then the
 * area spell, pointer lines and costume helpers. Each test starts at (300, 380) facing 4 and waits
 * on hero states with until, which is capped at 200 frames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TravelTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    static Actor host() {
        return Play.actor(13);
    }

    static void until(Hero hero, int state) {
        for (int i = 0; i < 200 && hero.state != state; i++) {
            Play.frames(1);
        }
        assertEquals(state, hero.state);
    }

    @Test
    public void warpWalksThenRidesTheHostUntilItLands() {
        Hero hero = Play.place(300, 380, 4);
        Actor host = host();
        hero.startWarp(host, 120 << 8, 380 << 8);
        assertEquals(21, hero.state);
        // A second startWarp during a warp changes nothing, so targetX stays 120 << 8.
        hero.startWarp(host, 0, 0);
        assertEquals(120 << 8, hero.targetX);
        until(hero, 17);
        // State 17 plays animation 226 + facing. Riding in state 18 puts the hero on the host's x
        // and facing, with animation 158 + facing.
        assertEquals(226 + hero.facing, hero.anim.currentAnim());
        until(hero, 18);
        Play.frames(2);
        assertEquals(host.x, hero.x);
        assertEquals(host.facing, hero.facing);
        assertEquals(158 + hero.facing, hero.anim.currentAnim());
        // landAt ends the ride: the hero is idle at the given spot, on layer 20, with no host.
        hero.landAt(200 << 8, 300 << 8);
        until(hero, 1);
        assertEquals(200 << 8, hero.x);
        assertEquals(20, hero.layer);
        assertNull(hero.host);
    }

    @Test
    public void dashReachesTheHostThenLeavesForAWaypoint() {
        Hero hero = Play.place(300, 380, 4);
        Actor host = host();
        hero.startDash(host, host.x, host.y);
        assertEquals(25, hero.state);
        until(hero, 1);
        // The hero is idle after the dash, yet dashing stays true until the waypoint trip ends.
        assertTrue(hero.dashing);
        // While dashing, '4' leaves at once for the waypoint in host params[5]: state 17,
        // animation 401 + facing and x on the waypoint.
        Play.tap('4');
        assertEquals(17, hero.state);
        assertEquals(401 + hero.facing, hero.anim.currentAnim());
        Point p = Game.waypoint(host.params[5]);
        assertEquals(p.x, hero.x);
        until(hero, 9);
        until(hero, 1);
        // The hero ends 40 pixels along its angle from the waypoint, within 256 (one pixel in
        // fixed point), and dashing is then false.
        assertEquals(p.x + 40 * Game.cosOf(hero.angle), hero.x, 256);
        assertFalse(hero.dashing);
    }

    @Test
    public void riderMirrorsTheHostAndDrivesItWithHealth() {
        Hero hero = Play.place(300, 380, 4);
        Actor host = host();
        hero.mount(host);
        Play.frames(2);
        // After two frames mounted, the hero is in state 23 with a row of three, 216 third, and
        // uses the host's animation plus 252, placed offset[0] pixels from the host's x.
        assertEquals(23, hero.state);
        assertEquals(3, hero.itemCount);
        assertEquals(216, hero.items[2].id);
        assertEquals(host.anim.currentAnim() + 252, hero.anim.currentAnim());
        assertEquals(host.x + (host.offset[0] << 8), hero.x);
        hero.health = 500;
        int x = host.x;
        Play.tap('5');
        // Each '5' costs 100 health and moves the host.
        assertEquals(400, hero.health);
        Play.frames(2);
        assertTrue(host.x != x);
        hero.health = 50;
        // With 50 health the drive is refused: the aim moves to Skill.get(216, 2), a popup shows
        // and the aim is still there a frame later.
        Play.tap('5');
        assertSame(Skill.get(216, 2), hero.aimTarget);
        assertNotNull(hero.popup);
        Play.frames(1);
        assertSame(Skill.get(216, 2), hero.aimTarget);
        // Lands the hero so that the later tests find it idle.
        hero.landAt(300 << 8, 380 << 8);
        until(hero, 1);
    }

    @Test
    public void areaSpellSpendsHealthAndBurstsAtTheHand() {
        Hero hero = Play.place(300, 380, 4);
        hero.health = 700;
        // With 700 health the area spell changes neither the state nor the health. With 1000 it
        // enters state 29 and costs 800.
        hero.castArea();
        assertEquals(1, hero.state);
        assertEquals(700, hero.health);
        hero.health = 1000;
        hero.castArea();
        assertEquals(29, hero.state);
        assertEquals(200, hero.health);
        boolean burst = false;
        for (int i = 0; i < 100 && hero.state == 29; i++) {
            Play.frames(1);
            // Records whether areaSpellState reached 2 in any frame, since it has ended at -2 by
            // the time the hero is idle.
            burst |= Game.areaSpellState == 2;
        }
        assertTrue(burst);
        assertEquals(1, hero.state);
        assertEquals(-2, Game.areaSpellState);
    }

    @Test
    public void pointerLinesRunFromTheHandToAPointOrAnActor() {
        Hero hero = Play.place(300, 380, 4);
        hero.pointAtPosition(200, 300);
        Play.frames(1);
        Actor line = hero.effectSprite;
        assertEquals(0, line.flags & 0x30);
        // params[2] holds the point's screen x, 200 - cameraX, and params[0] holds the hand's
        // screen x, screenX + offset[0].
        assertEquals(200 - Game.cameraX, line.params[2]);
        assertEquals(hero.screenX + hero.offset[0], line.params[0]);
        Actor host = host();
        hero.pointAtActor(host.id);
        Play.frames(1);
        // Pointing at an actor uses its pixel x plus its offset[0], minus cameraX, and also shows
        // a popup.
        assertEquals((host.x >> 8) + host.offset[0] - Game.cameraX, line.params[2]);
        assertNotNull(hero.popup);
        // clearPointer kills the line and sets effectSprite to null.
        hero.clearPointer();
        assertFalse(line.isAlive());
        assertNull(hero.effectSprite);
    }

    @Test
    public void costumeTrailBlinkAndStepAside() {
        Hero hero = Play.place(300, 380, 4);
        int anim = hero.anim.currentAnim();
        hero.setCostume(2);
        // setCostume swaps the palette to Game.sprites[9] and keeps the current animation.
        assertSame(Game.sprites[9], hero.anim.palette);
        assertEquals(anim, hero.anim.currentAnim());
        hero.params[2] = 0;
        hero.params[3] = -1;
        // With params[2] 0 and params[3] -1, reloadCostume goes back to Game.sprites[0].
        hero.reloadCostume();
        assertSame(Game.sprites[0], hero.anim.palette);
        hero.spawnTrail();
        Play.frames(1);
        assertTrue(Game.actors[Game.actorCount - 1].isAlive());
        hero.pushDirection = 0;
        hero.velocityX = 77;
        int x = hero.x;
        hero.stepAside();
        // Worked: with pushDirection 0, stepAside adds 512, which is 2 pixels, to x and leaves
        // velocityX at 77.
        assertEquals(x + 512, hero.x);
        assertEquals(77, hero.velocityX);
    }
}
