/*
 * Drives the hero's action keys against actors in the shared level, covering targeting, the item
 * row, spells, the grab beam, levers, chests and shot reflection. Play.place moves the hero and
 * runs two frames so that it picks a target and fills its row. Play.tap then presses a key for one
 * frame, and the test runs frames until the result shows. All tests share one game, because
 * Play.start launches it only once, so any health, hit points or actor states a test changes carry
 * into the next test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is fixed because buildMenuQueuesTheRowsCommandsAndNotifiesOnce calls no place and
 * works on the hero as the previous test left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Runs frames until the hero is idle again.
     */
    static void untilIdle(Hero hero) {
        // The 200-frame cap makes a hero stuck outside state 1 fail the assertion instead of
        // hanging the test.
        for (int i = 0; i < 200 && hero.state != 1; i++) {
            Play.frames(1);
        }
        assertEquals(1, hero.state);
    }

    @Test
    public void targetsTheFacedActorAndDropsItWhenOutOfView() {
        Hero hero = Play.place(400, 200, 0);
        // From (400, 200) facing 0 the target is actor 10, whose entries fill the row with 201,
        // 203 and 204 and aim at the first of them.
        assertSame(Play.actor(10), hero.target);
        assertEquals(3, hero.itemCount);
        assertEquals(201, hero.items[0].id);
        assertEquals(203, hero.items[1].id);
        assertEquals(204, hero.items[2].id);
        assertSame(hero.items[0], hero.aimTarget);
        // At (100, 450) facing 4 nothing is in view, so both the target and the row are cleared.
        Play.place(100, 450, 4);
        assertNull(hero.target);
        assertEquals(0, hero.itemCount);
    }

    @Test
    public void buildMenuQueuesTheRowsCommandsAndNotifiesOnce() {
        Hero hero = Game.player;
        hero.buildMenu();
        assertEquals(4, hero.queueCount);
        assertEquals(203, Hero.itemQueue[2].id);
        assertTrue(Game.isSkillSeen(Game.skillIndexOf(Skill.get(204, 0))));
    }

    @Test
    public void quickItemsFollowAPickupTargetsOwnEntries() {
        // The finally block puts back null so that later tests see the normal row.
        Game.quickItems = new Skill[]{Skill.get(205, 0)};
        try {
            Hero hero = Play.place(160, 390, 0);
            assertSame(Play.actor(6), hero.target);
            // Only actor 6's own entry, 211, is in the row, with a count of 1, so the quick item
            // 205 is not added.
            assertEquals(211, hero.items[0].id);
            assertEquals(1, hero.itemCount);
        } finally {
            Game.quickItems = null;
        }
    }

    @Test
    public void leverSwitchesItselfAndItsLinkedLever() {
        Hero hero = Play.place(300, 200, 2);
        Actor lever = Play.actor(4);
        Actor linked = Play.actor(3);
        assertSame(lever, hero.target);
        int before = lever.state;
        Play.tap('5');
        untilIdle(hero);
        assertNotEquals(before, lever.state);
        // Actor 3, the linked lever, ends in a state different from the lever's own.
        assertNotEquals(lever.state, linked.state);
    }

    @Test
    public void secondActionAtTheLeverAfterTheFoeSwitchesItAndSpendsNoHealth() {
        Hero hero = Play.place(400, 200, 0);
        // The hero visits the foe's spot first, which leaves 203 second in the row, then moves to
        // the lever.
        assertEquals(203, hero.items[1].id);
        hero = Play.place(300, 200, 2);
        Actor lever = Play.actor(4);
        assertSame(lever, hero.target);
        hero.health = hero.maxHealth();
        lever.setState(1);
        Play.tap('#');
        untilIdle(hero);
        assertEquals(2, lever.state);
        // The delta of 90 allows for one health refill step of 90, as healthRefills90Every16Frames
        // measures, so this passes only if no cost was charged.
        assertEquals(hero.maxHealth(), hero.health, 90);
    }

    @Test
    public void shotAtTheVulnerableActorHurtsIt() {
        Hero hero = Play.place(540, 40, 0);
        Actor weak = Play.actor(14);
        assertSame(weak, hero.target);
        assertEquals(205, hero.items[0].id);
        int hp = weak.hitPoints;
        Play.tap('5');
        untilIdle(hero);
        Play.frames(20);
        assertTrue(weak.hitPoints < hp);
    }

    @Test
    public void grabHoldsTheTargetOnTheBeamUntilPressedAgain() {
        Hero hero = Play.place(360, 390, 0);
        Actor thing = Play.actor(5);
        assertSame(thing, hero.target);
        Play.tap('5');
        for (int i = 0; i < 60 && hero.state != 8; i++) {
            Play.frames(1);
        }
        Play.frames(2);
        assertTrue(Actor.isHolding());
        assertTrue(thing.isEngaged());
        assertEquals(0, hero.beam.flags & 0x30);
        // Holding ends on its own within 60 frames, yet the hero stays in state 8 and keeps actor
        // 5 about 40 pixels away, give or take 5.
        for (int i = 0; i < 60 && Actor.isHolding(); i++) {
            Play.frames(1);
        }
        Play.frames(5);
        assertEquals(8, hero.state);
        assertEquals(40, Game.distance(hero, thing), 5);
        // A second '5' lets go at once: one frame later the hero is idle and actor 5 is no longer
        // engaged.
        Play.tap('5');
        Play.frames(1);
        assertEquals(1, hero.state);
        assertFalse(thing.isEngaged());
    }

    @Test
    public void activatingTheType21ActorStartsItAndFreesTheTarget() {
        Hero hero = Play.place(490, 120, 0);
        Actor a = Play.actor(8);
        assertSame(a, hero.target);
        assertEquals(215, hero.items[0].id);
        Play.tap('5');
        // Straight after the tap, with no extra frame, the hero is already in state 22 and actor 8
        // in state 2.
        assertEquals(22, hero.state);
        assertEquals(2, a.state);
        untilIdle(hero);
        assertFalse(a.isTargetable());
    }

    @Test
    public void spellSpendsHealthAndItsShotHurtsTheTarget() {
        Hero hero = Play.place(400, 200, 0);
        Actor foe = Play.actor(10);
        assertSame(foe, hero.target);
        assertEquals(201, hero.items[0].id);
        hero.health = hero.maxHealth();
        int hp = foe.hitPoints;
        Play.tap('5');
        untilIdle(hero);
        // Worked: from full health the cast costs 200 within the delta, and 20 frames later actor
        // 10 has lost exactly 100 hit points.
        assertEquals(hero.maxHealth() - 200, hero.health, 90);
        Play.frames(20);
        assertEquals(hp - 100, foe.hitPoints);
    }

    @Test
    public void groundSpellLandsOnTheTarget() {
        Hero hero = Play.place(400, 200, 0);
        Actor foe = Play.actor(10);
        hero.health = hero.maxHealth();
        int hp = foe.hitPoints;
        Play.tap('#');
        untilIdle(hero);
        Play.frames(2);
        assertEquals(hp - 150, foe.hitPoints);
        // Restores actor 10's hit points so that later tests start from the same value.
        foe.hitPoints = hp;
    }

    @Test
    public void tooLittleHealthShowsTheMessageAndCastsNothing() {
        Hero hero = Play.place(400, 200, 0);
        hero.health = 100;
        Play.tap('5');
        assertEquals(1, hero.state);
        assertNotNull(hero.popup);
        assertEquals(100, hero.health, 90);
    }

    @Test
    public void holdingTheSpellChargesToTheChargedRelease() {
        Hero hero = Play.place(400, 200, 0);
        hero.health = hero.maxHealth();
        Actor foe = Play.actor(10);
        // A very large value keeps actor 10 alive through the charged shot, and the test sets it
        // back to 600 at the end.
        foe.hitPoints = 100000;
        Play.press('5');
        // Holding '5' reaches state 26 within 100 frames. Twelve more held frames, the release and
        // one frame then give state 27.
        for (int i = 0; i < 100 && hero.state != 26; i++) {
            Play.frames(1);
        }
        assertEquals(26, hero.state);
        Play.frames(12);
        Play.release('5');
        Play.frames(1);
        assertEquals(27, hero.state);
        untilIdle(hero);
        Play.frames(30);
        assertTrue(foe.hitPoints < 100000);
        foe.hitPoints = 600;
    }

    @Test
    public void actingWithoutATargetDoesNothing() {
        Hero hero = Play.place(100, 450, 4);
        int health = hero.health;
        Play.tap('5');
        Play.tap('#');
        assertEquals(1, hero.state);
        assertEquals(health, hero.health);
    }

    @Test
    public void reflectsAShotFlyingAtTheHero() {
        Hero hero = Play.place(100, 450, 0);
        // Fires skill 201 from 40 pixels (40 << 8) right of the hero. The new shot is the last
        // entry of Game.actors.
        Skill.get(201, 0).fire(hero.x + (40 << 8), hero.y, 128, 1, 0, 0);
        Actor shot = Game.actors[Game.actorCount - 1];
        // Clearing params[5] first means its change to 1 can only come from the reflection.
        shot.params[5] = 0;
        Play.tap('5');
        assertEquals(31, hero.state);
        assertEquals(1, shot.params[5]);
        assertEquals(0, shot.params[4]);
    }

    @Test
    public void chestGivesItsItemAndRevealsTheMapThenTheNoticeClears() {
        Hero hero = Play.place(330, 300, 0);
        Actor chest = Play.actor(2);
        Play.tap('#');
        untilIdle(hero);
        assertTrue(chest.isOpen());
        Play.frames(1);
        assertEquals(212, hero.items[0].id);
        // The first '5' closes the chest. The second makes it die within 30 frames, which reveals
        // the map, marks item 12 as new and starts a notice that is gone 85 frames later.
        Play.tap('5');
        untilIdle(hero);
        assertFalse(chest.isOpen());
        Play.frames(1);
        Play.tap('5');
        untilIdle(hero);
        for (int i = 0; i < 30 && chest.isAlive(); i++) {
            Play.frames(1);
        }
        untilIdle(hero);
        assertFalse(chest.isAlive());
        assertTrue(Actor.mapRevealed);
        assertTrue(Game.isNewItem(12));
        assertTrue(Hero.isNoticeActive());
        Play.frames(85);
        assertFalse(Hero.isNoticeActive());
    }
}
