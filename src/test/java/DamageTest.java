/*
 * Checks how the hero takes hits, recovers, dies and levels up, calling Hero methods directly and
 * running frames through Play. fresh places the hero at (100, 450), runs 40 frames and refills its
 * hit points. source builds a bare Actor of a chosen type to be a hit's origin. Tests run in name
 * order on the one shared game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    static Hero fresh() {
        Hero hero = Play.place(100, 450, 0);
        // Forty frames outlast the 30-frame invulnerability that an earlier hit may have left.
        Play.frames(40);
        hero.hitPoints = hero.maxHitPoints();
        return hero;
    }

    static Actor source(int type) {
        return new Actor(type, 0, 0, 4);
    }

    @Test
    public void aHitCostsScaledPointsAndBlinksInvulnerableFor30Frames() {
        Hero hero = fresh();
        hero.takeHit(150, null);
        assertEquals(hero.maxHitPoints() - Actor.scaleDamage(150), hero.hitPoints);
        assertEquals(15, hero.state);
        assertTrue(hero.isInvulnerable());
        int hp = hero.hitPoints;
        // While invulnerable, neither damage nor hitFrom lowers hit points.
        hero.damage(150);
        hero.hitFrom(150, source(1));
        assertEquals(hp, hero.hitPoints);
        // The hero is still invulnerable after 29 frames, and by 31 it is not and is back in state
        // 1.
        Play.frames(29);
        assertTrue(hero.isInvulnerable());
        Play.frames(2);
        assertFalse(hero.isInvulnerable());
        assertEquals(1, hero.state);
    }

    @Test
    public void aKnockBackShotPushesTheHeroAlongItsFlight() {
        Hero hero = fresh();
        Actor shot = source(Actor.PROJECTILE);
        // A projectile source with params[5] 3 and params[4] 0 gives state 16 and facing 4, and
        // the hero's x grows over the next frames.
        shot.params[5] = 3;
        shot.params[4] = 0;
        hero.takeHit(150, shot);
        assertEquals(16, hero.state);
        assertEquals(4, hero.facing);
        int x = hero.x;
        Play.frames(3);
        assertTrue(hero.x > x);
    }

    @Test
    public void aType18HitMovesTheHeroToTheSourcesSpot() {
        Hero hero = fresh();
        Actor pit = source(18);
        // The type-18 source's params[2] and params[3] give the fixed-point spot the hero reaches
        // while in state 19.
        pit.params[2] = 200 << 8;
        pit.params[3] = 400 << 8;
        hero.takeHit(150, pit);
        assertEquals(19, hero.state);
        for (int i = 0; i < 40 && hero.state == 19; i++) {
            Play.frames(1);
        }
        assertEquals(200 << 8, hero.x);
        assertEquals(400 << 8, hero.y);
    }

    @Test
    public void deathLeadsToGameOverWhere5PlaysAgain() {
        Hero hero = fresh();
        hero.takeHit(5000, null);
        assertEquals(13, hero.state);
        for (int i = 0; i < 60 && Game.state == Game.PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(Game.GAME_OVER, Game.state);
        Play.tap('5');
        Play.frames(1);
        assertEquals(Game.PLAY, Game.state);
        assertEquals(1, hero.state);
        assertEquals(hero.maxHitPoints(), hero.hitPoints);
        assertEquals(hero.maxHealth(), hero.health);
    }

    @Test
    public void experienceLevelsUpAndRefills() {
        Hero hero = fresh();
        hero.health = 0;
        int level = hero.level;
        int max = hero.gaugeMax;
        // Adding 4 * (gaugeMax - gaugeAccumulator) is enough to level up. The gauge max then grows
        // by a quarter, for example from 100 to 125, and health refills.
        hero.gainExperience(4 * max - 4 * hero.gaugeAccumulator);
        assertEquals(level + 1, hero.level);
        assertEquals(hero.maxHealth(), hero.health);
        assertEquals(max + max * 25 / 100, hero.gaugeMax);
        // With doubleExpTimer set, 40 experience adds 20 to the gauge.
        Game.doubleExpTimer = 10;
        int gauge = hero.gaugeAccumulator;
        hero.gainExperience(40);
        assertEquals(gauge + 20, hero.gaugeAccumulator);
    }

    @Test
    public void healthRefills90Every16Frames() {
        Hero hero = fresh();
        hero.health = 1000;
        Play.frames(32);
        // Worked: 32 frames are two refill steps of 90, so 1000 becomes 1180. restoreHealth never
        // goes past maxHealth.
        assertEquals(1180, hero.health);
        hero.restoreHealth(100000);
        assertEquals(hero.maxHealth(), hero.health);
    }

    @Test
    public void spellsDefeatALevelActorForExperience() {
        Hero hero = Play.place(400, 200, 0);
        Actor foe = Play.actor(10);
        assertSame(foe, hero.target);
        // With only 100 hit points, actor 10 falls to one spell, leaves findActor and adds to the
        // gauge or the level.
        foe.hitPoints = 100;
        int gauge = hero.gaugeAccumulator;
        hero.health = hero.maxHealth();
        Play.tap('5');
        Play.frames(40);
        assertFalse(foe.isAlive());
        assertNull(Play.actor(10));
        assertTrue(hero.gaugeAccumulator != gauge || hero.level > 1);
    }
}
