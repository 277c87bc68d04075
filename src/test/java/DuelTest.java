/*
 * Plays duels against Actor.rival, started by '5' at (500, 330), and checks a draw, a loss, a
 * refused start and a win. Tests run in name order on the shared game, so each one leaves the
 * rival's state and the hero's hit points ready for the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Starts a duel with the rival and plays it out, tapping '5' in the rounds marked true.
     */
    static Hero duel(boolean[] taps) {
        Hero hero = Play.place(500, 330, 0);
        assertSame(Actor.rival, hero.target);
        Play.tap('5');
        assertEquals(30, hero.state);
        int round = 0;
        // timeout keeps the last Game.duelTimeout seen, and a rise above it marks a new round.
        int timeout = 0;
        for (int i = 0; i < 1000 && hero.state == 30; i++) {
            // round advances only when a round starts, so a false entry lets that round pass
            // without a tap. A true entry taps five frames into the round.
            if (Game.duelTimeout > timeout && round < taps.length && taps[round++]) {
                Play.frames(5);
                Play.tap('5');
            }
            timeout = Game.duelTimeout;
            Play.frames(1);
        }
        return hero;
    }

    static void assertDuelOver(Hero hero) {
        Play.frames(40);
        // After a duel the hero stands idle back at (500, 330), the rival's beam is gone and the
        // boss battle is over.
        assertEquals(500 << 8, hero.x);
        assertEquals(330 << 8, hero.y);
        assertEquals(1, hero.state);
        assertNull(Actor.rival.beam);
        assertFalse(Game.isBossBattle());
    }

    @Test
    public void drawsWhenTheThirdRoundEndsBetweenTheTwo() {
        int hp = Game.player.hitPoints;
        // With taps in rounds one and three only, the duel is a draw: the rival goes to state 13
        // and the hero is unhurt.
        Hero hero = duel(new boolean[]{true, false, true});
        assertDuelOver(hero);
        assertEquals(13, Actor.rival.state);
        assertEquals(hp, hero.hitPoints);
    }

    @Test
    public void losesAndTakes200WhenNoTapComesInTime() {
        Hero hero = duel(new boolean[]{false, false, false});
        assertTrue(hero.hitPoints < hero.maxHitPoints());
        // Worked: without taps the hero loses scaleDamage(200) hit points, and healHitPoints
        // refills them for later tests.
        assertEquals(hero.maxHitPoints() - Actor.scaleDamage(200), hero.hitPoints);
        assertDuelOver(hero);
        assertEquals(13, Actor.rival.state);
        hero.healHitPoints(1000);
    }

    @Test
    public void startsNoDuelWithARivalThatIsNotReady() {
        // A rival in state 1 ignores the tap, and it is put back to 13 afterwards.
        Actor.rival.setState(1);
        Hero hero = Play.place(500, 330, 0);
        assertSame(Actor.rival, hero.target);
        Play.tap('5');
        assertEquals(1, hero.state);
        Actor.rival.setState(13);
    }

    @Test
    public void winsByTappingEveryRoundAndTheOthersMoveAgain() {
        Actor thing = Play.actor(5);
        Hero hero = duel(new boolean[]{true, true, true});
        assertDuelOver(hero);
        assertEquals(12, Actor.rival.state);
        // After a win, actor 5 can be targeted and grabbed again.
        Play.place(360, 390, 0);
        assertSame(thing, hero.target);
        Play.tap('5');
        for (int i = 0; i < 30 && !Actor.isHolding(); i++) {
            Play.frames(1);
        }
        assertTrue(Actor.isHolding());
    }
}
