/**
 * The hero's actions, ids 200..216, each in one or more variants. The variant is the tier: tier 10
 * releases at once without charging. One instance stands for each id and variant.
 */
final class Skill {

    /**
     * Bit v is set for each variant v that an id has; 0 for ids that do not exist.
     */
    private static final int[] VARIANTS = {1, 0x409, 1, 0x401, 0x401, 1, 0, 0, 0, 1, 0, 1, 3, 0, 0, 1, 7};
    /**
     * Health spent per use.
     */
    private static final int[] COSTS = {0, 200, 0, 300, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};
    /**
     * Damage of a shot.
     */
    private static final int[] DAMAGE = {0, 100, 0, 150, 120, 100};
    private static final Skill[][] skills = new Skill[17][11];

    int id;
    int tier;

    private Skill(int id, int tier) {
        this.id = id;
        this.tier = tier;
    }

    static Skill get(int id, int variant) {
        if (id < 200 || id > 216 || variant < 0 || variant > 10 || (VARIANTS[id - 200] >> variant & 1) == 0) {
            return null;
        }
        if (skills[id - 200][variant] == null) {
            skills[id - 200][variant] = new Skill(id, variant);
        }
        return skills[id - 200][variant];
    }

    /**
     * Applies the action skill in a variant to an actor.
     */
    static void useOn(Actor target, int skill, int variant) {
        Skill s = get(skill, variant);
        if (s != null) {
            s.applyTo(target);
        }
    }

    int cost() {
        return tier == 2 ? 0 : COSTS[id - 200];
    }

    private boolean isSpell() {
        return id == 201 || id == 203 || id == 204;
    }

    boolean isSpread() {
        return id == 201;
    }

    /**
     * Spells carry a weapon overlay on sheet 5 and a charge aura on sheet 6; -1 for none.
     */
    int sheetIndex() {
        return isSpell() ? 5 : -1;
    }

    int chargeSheetIndex() {
        return isSpell() ? 6 : -1;
    }

    int chargeAnimFor(int level) {
        return isSpell() ? level : -1;
    }

    private int weaponAnim(int base) {
        return isSpell() ? base : -1;
    }

    int startAnimId() {
        return weaponAnim(0);
    }

    int castAnimId() {
        return weaponAnim(8);
    }

    int releaseAnimId() {
        return weaponAnim(16);
    }

    int chargingAnimId() {
        return weaponAnim(24);
    }

    int chargedAnimId() {
        return weaponAnim(32);
    }

    int chargedReleaseAnimId() {
        return weaponAnim(40);
    }

    int altReleaseAnimId() {
        return weaponAnim(48);
    }

    /**
     * Sends n shots of the hero's from a world position; a ground spell (203) bursts where it
     * lands instead of flying.
     */
    void fire(int x, int y, int angle, int n, int offsetX, int offsetY) {
        for (int i = 0; i < n; i++) {
            Actor shot = Actor.add(new Actor(Actor.PROJECTILE, x, y, 4));
            shot.setState(1);
            shot.params[4] = angle & 255;
            shot.params[5] = 1;
            shot.params[7] = DAMAGE[id - 200];
            shot.params[10] = id == 203 ? 0 : 6;
            shot.params[11] = id == 203 ? 2 : 60;
        }
    }

    void onUse(Hero hero) {
        Hero.countInteraction();
    }

    /**
     * Riding commands (216): variant 0 drives the host forward, 1 back; variant 2, the one left
     * without health, does nothing.
     */
    boolean applyTo(Actor host) {
        if (tier == 2) {
            return false;
        }
        host.push(tier == 0 ? 4 : -4);
        return true;
    }
}
