/*
 * Runs the player character. updateFrame is the per-frame step: it puts the hero back on the last
 * safe ground, picks a target from Game.actors, rebuilds the skills offered for that target, and
 * then advances a state machine keyed on the integer state. onStateEnter picks the body and weapon
 * animations each time a state is entered. Skills come from Skill.get into items (per target) and
 * itemQueue (the command menu), and the chosen one, aimTarget, passes through wind-up (6), cast
 * (7), charge (26) and release (8, 27). hitPoints is the life that applyDamage lowers, while
 * health is the regenerating pool that skill costs draw on; state 30 runs a beam duel against
 * Actor.rival.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Hero extends Actor {

    /**
     * Held-key mask saved by updateFacing. move reads it straight after, so bits in 0x1092 or
     * 0x2248 give negative or positive X velocity, and bits in 0x40e or 0xb80 give negative or
     * positive Y velocity.
     */
    private int keyMask = 8256;
    /**
     * Actor the hero interacts with. Each frame updateFrame drops it if it gains flag bits 294912
     * or becomes untargetable, and replaces it by a fresh scan unless an attack or an engagement
     * keeps it.
     */
    public Actor target;
    public Actor previousTarget;
    public Actor companion;
    /**
     * Destination for states 9, 21 and 25, reached through moveToward. startWarp, startDash and
     * dashTo set it.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Index into hitPointTable and healthTable, so it must stay within 0..20. gainExperience stops
     * at 20 and also clamps to the table length.
     */
    public int level = 1;
    /**
     * Value from 0 to 100 that draw uses as layer alpha. In flag-0x200 mode it rises by 4 per
     * frame while charging, so it goes from 0 to full in 25 frames, and falls by 4 otherwise.
     */
    public int chargeGauge;
    public boolean charging;
    /**
     * Skill-cost pool, kept apart from hitPoints. It starts at the level-0 entry, regains 90 every
     * 16th frame up to maxHealth, and spendHealth and riding skills draw it down.
     */
    public int health = healthTable[0];
    /**
     * Frames of hit reaction. Any value above zero makes isInvulnerable true, reaching zero calls
     * halt, and draw blinks the sprite on odd values below 25.
     */
    private int hitStun;
    private int blinkTimer;
    private int idleTimer;
    /**
     * Shared static bytes. buildMenu reads index 24 to decide the second command.
     */
    public static byte[] buffer = new byte[300];
    /**
     * Skills offered for the current target, rebuilt by refreshItems, with itemCount filled slots.
     * In state 1 the two action keys pick slots 0 and 1.
     */
    public Skill[] items = new Skill[5];
    public int itemCount;
    /**
     * Static command list that buildMenu rebuilds through queueCommand. A commandTable row has
     * seven columns, so one build fills at most seven of the ten slots.
     */
    public static Skill[] itemQueue = new Skill[10];
    public int queueCount;
    /**
     * Either 0 or 1, used as the index into strikeAnims, castAnims and guardAnims. State 1 sets it
     * to 1 for skills 201, 203, 204 and 205 and to 0 for the others.
     */
    private int moveMode = 0;
    private boolean paused = false;
    /**
     * One-shot guard so a release state fires or casts once. Entering states 8, 27 and 28 clears
     * it.
     */
    private boolean itemUsed;
    private Actor trail;
    public int gaugeAccumulator;
    public int gaugeMax = 100;

    /**
     * State that state 17 switches to once the animation started by playThen ends.
     */
    private int pendingState;
    /**
     * Teleport point copied from a type-18 damage source. State 19 moves the hero here when its
     * animation ends.
     */
    private int pendingX;
    private int pendingY;

    static boolean battleEnded;

    public Actor effectSprite;

    /**
     * Area-spell sprite spawned by castArea. State 29 swaps it for a burst once it has finished on
     * animation 0.
     */
    private Actor rangeSprite;

    /**
     * True from the duel start in state 1 until winDuel, loseDuel, drawDuel or resetCombat. While
     * it is set, updateRiding does not use the riding skill.
     */
    boolean inDuel;

    /**
     * True while the two beam tips are less than 30 pixels apart (squared distance below 900).
     * Rounds and ratio movement only run while it holds.
     */
    boolean beamsLocked;

    private Actor lockedTarget;
    Actor magicEffect;
    private Actor lingerEffect;

    /**
     * Duel bookkeeping. duelRound counts rounds and three end in a draw. duelTimer is the tap
     * window of a round. duelRatio (0..100) is how far the shared effect sits from the hero's hand
     * toward the rival's beam, and duelRatioTarget is the value it moves toward by one per frame.
     */
    private int duelRound;
    private int duelTimer;
    private boolean duelActive;
    private int duelRatio;
    private int duelRatioTarget;

    /**
     * Static walking speed. It equals 256 * 9, the value updateFrame restores on every frame that
     * no slowing actor is found.
     */
    public static int moveSpeed = 2304;
    /**
     * isAiming is true when this is 0 or more. The code here only ever sets it to -1.
     */
    private int aimIndex = -1;
    /**
     * Set when the dash-in animation of state 25 starts. While it is true, the idle state pins the
     * hero to host and waits for one of two key masks to dash to a host waypoint.
     */
    public boolean dashing;

    /**
     * Set while carried when skill 212 is used. followHost then waits for the animation to end
     * before it operates the target.
     */
    private boolean recovering;
    /**
     * Dialog that state 10 opens when its walk animation ends, if the id is 0 or more.
     */
    public int dialogId;

    /**
     * Rows are menu states: Game.menuState, or the last row while Game.inMenu. The seven columns
     * are the commands buildMenu queues as skill id and tier: 201/0, 201/3, 203/0, 204/0, 201/10,
     * 203/10 and 204/10.
     */
    private static boolean[][] commandTable = {{true, true, true, true, false, false, false}, {true, true, true, true, false, false, false}, {true, false, true, true, true, false, false}, {true, false, true, false, true, false, true}, {true, false, false, false, true, true, true}, {true, false, false, false, true, true, true}};

    /**
     * Static counts of notices shown with kind 19 and kind 20. counted makes each notice add only
     * once, and noticeStreak folds the counts into 1..4.
     */
    private static int streak19;
    private static int streak20;
    private static boolean counted;
    /**
     * Set when a chest pickup finishes while a notice button index is latched. shouldShowNotice
     * then keeps returning true until clearNotice.
     */
    static boolean pendingAura;
    /**
     * Frames the current notice has been showing. It expires after 80 frames, unless
     * touchTargetKey is positive, in which case it waits for Game.guide to become null.
     */
    private static int aliveTicks;

    /**
     * Notice data latched from the target's params[16] and params[15]; -1 means nothing is
     * latched.
     */
    static int lastButtonIndex = -1;
    private static int lastKind = -1;
    static int touchTargetKey = -1;

    /**
     * Indexed by level, with 21 entries, so levels 0..20 are valid. For example, level 3 gives
     * 1130 hit points here and 2220 health in healthTable.
     */
    public static final int[] hitPointTable = {1000, 1000, 1100, 1130, 1190, 1240, 1250, 1320, 1350, 1370, 1520, 1560, 1620, 1700, 1740, 1840, 1860, 1880, 1960, 2030, 2130};
    private static int[] healthTable = {2000, 2000, 2070, 2220, 2310, 2430, 2500, 2560, 2630, 2730, 2880, 2940, 3040, 3130, 3290, 3370, 3440, 3540, 3620, 3680, 3780};
    /**
     * Set once any type-27 actor is seen in state 15. After that, the idle state spawns an effect
     * and calls triggerBlast when slowing has brought speed down to zero. Nothing in this class
     * clears it.
     */
    private static boolean bombPlaced;
    /**
     * Charge level from 0 to 200, raised by 10 per frame by chargeUp. The values 100 and 200 are
     * the full marks that swap the weapon animation and select the full meter frames.
     */
    private int chargeCount;
    /**
     * Set true on entering state 6, then ANDed on each frame of states 6 and 7 with whether a
     * charge key is held. One frame without the key ends the charge for this attack.
     */
    private boolean chargeHeld;

    /**
     * Rebuilds itemQueue from commandTable; stage types 1 and 8 get only command 205/0. Example:
     * row 2 {T,F,T,T,T,F,F} queues 201/0, 203/0, 204/0 and 201/10 in that order.
     */
    final void buildMenu() {
        queueCount = 0;
        if (Game.stageType != 1 && Game.stageType != 8) {
            int row = Game.menuState;
            if (Game.inMenu) {
                row = commandTable.length - 1;
            }
            for (int i = 0; i < commandTable[row].length; i++) {
                // When the row's column 4 is false and buffer[24] is positive, slot 1 queues 201/3
                // whatever the row's own column 1 says.
                if (!commandTable[row][4] && buffer[24] > 0 && i == 1) {
                    queueCommand(201, 3);
                } else {
                    if (commandTable[row][i]) {
                        switch (i) {
                            case 0:
                                queueCommand(201, 0);
                                break;
                            case 1:
                                queueCommand(201, 3);
                                break;
                            case 2:
                                queueCommand(203, 0);
                                break;
                            case 3:
                                queueCommand(204, 0);
                                break;
                            case 4:
                                queueCommand(201, 10);
                                break;
                            case 5:
                                queueCommand(203, 10);
                                break;
                            case 6:
                                queueCommand(204, 10);
                                break;
                        }
                    }
                }
            }
            return;
        }
        queueCommand(205, 0);
    }

    /**
     * Recomputes items for the current target. Riding gives tiers 0 to 2 of skill 216. Otherwise
     * the target type sets a bit set i and a default skill id j, each bit m accepted by
     * Game.isBitSet adds skill 200+m through addItem, and the list is then rotated so that skill j
     * comes first.
     */
    private void refreshItems() {
        int i;
        int j;
        int k;
        itemCount = 0;
        i = 0;
        j = 0;
        if (isRiding()) {
            for (k = 0; k < 3; k++) {
                this.items[this.itemCount++] = Skill.get(216, k);
            }
            return;
        }
        if (target != null) {
            switch (target.type) {
                case 21:
                    i = 0x8000;
                    break;
                case 9:
                    i = target.params[6];
                    j = target.params[7];
                    // A type-9 target offers only one of two variants, chosen by usesAlternate:
                    // the bit tested with 4 replaces bit 1, or the bit tested with 1 replaces bit
                    // 4.
                    if (target.usesAlternate()) {
                        if (Actor.hasBit(i, 4)) {
                            i &= ~1;
                            i |= 4;
                        }
                    } else {
                        if (Actor.hasBit(i, 1)) {
                            i &= ~4;
                            i |= 1;
                        }
                    }
                    break;
                case 4:
                    if (target.isVulnerable()) {
                        i = 32;
                    }
                    break;
                case 17:
                    if (target.isOpen()) {
                        i = 4096;
                        break;
                    }
                    i = target.params[3];
                    j = target.params[4];
                    break;
                case 10:
                    int l = target.animId();
                    if (l == 8 || l == 9) {
                        i = 1;
                    }
                    j = 200;
                    break;
                case 1:
                case 23:
                    i = target.params[8];
                    j = target.params[9];
                    break;
                case 12:
                    i = 2048;
                    j = 211;
                    break;
                case 29:
                case 31:
                    i = 4096;
                    break;
                case 32:
                    if (target.params[19] == 1) {
                        i = 32;
                    }
                    break;
            }
            // Target-based items are used when there are no quick items, or when the target is one
            // of the listed interactive kinds. Any other target falls through to the quick-item
            // list at the end.
            if ((!Game.hasQuickItems() || target.type == 9 || target.type == 21 || target.type == 17 || target.type == 1 || (target.type == 4 && target.isVulnerable()) || (target.type == 10 && (target.animId() == 8 || target.animId() == 9)) || target.type == 23 || target.type == 12 || target.type == 31 || target.type == 29 || (target.type == 32 && target.params[19] == 1))) {
                for (int m = 0; m < 16; m++) {
                    if (Game.isBitSet(i, m)) {
                        addItem(m + 200);
                    }
                }
                if (target != null) {
                    Skill defaultSkill = Skill.get(j, 0);
                    // Example: items A, B, C, D with default C found at n = 2 become C, D, A, B.
                    // If the default skill is not in the list, the order stays as it is. rotated
                    // has five slots, the same as items.
                    Skill rotated[] = new Skill[5];
                    // Rotate the list so that the target's default skill comes first
                    for (int n = 0; n < itemCount; n++) {
                        if (items[n] == defaultSkill) {
                            int pos = 0;
                            for (; pos < itemCount - n; pos++)
                                rotated[pos] = items[n + pos];
                            for (int m = 0; m < n; m++)
                                rotated[pos++] = items[m];
                            items = rotated;
                            break;
                        }
                    }
                }
                return;
            }
        } else {
            // With no target on stage type 1, only skill 205 is offered, and the quick-item hint
            // is marked as shown.
            if (Game.stageType == 1) {
                addItem(205);
                Game.quickItemHintShown = true;
                return;
            }
        }
        // In every other case the non-null quick items fill the list in their stored order.
        if (Game.hasQuickItems()) {
            for (int n = 0; n < Game.quickItems.length; n++) {
                if (Game.quickItems[n] != null) {
                    items[itemCount++] = Game.quickItems[n];
                }
            }
        }
    }

    /**
     * Appends Skill.get(j, 0), or tier 1 of skill 212 for a type-29 target. Null skills are
     * skipped, so itemCount counts only real entries.
     */
    private void addItem(int j) {
        Skill skill = Skill.get(j, 0);
        if (target != null && target.type == 29 && j == 212) {
            skill = Skill.get(j, 1);
        }
        if (skill != null) {
            items[itemCount++] = skill;
        }
    }

    /**
     * Appends the skill to itemQueue. The first time Game reports its index as unseen, it marks it
     * seen and shows notification 1.
     */
    private void queueCommand(int j, int k) {
        Skill skill = Skill.get(j, k);
        if (skill != null) {
            itemQueue[queueCount++] = skill;
            int index = Game.skillIndexOf(skill);
            if (!Game.isSkillSeen(index)) {
                Game.markSkillSeen(index);
                Game.showNotification(1);
            }
        }
    }

    private int safeX;
    private int safeY;

    /**
     * With flag true, heroes off screen still get targeting, animation and charge handling but
     * return before the state machine, so they neither act nor move.
     */
    public final void updateFrame(boolean flag) {
        // Records the latest safe ground position. If the hero stands anywhere else during play,
        // it is put back there and stopped, except during scripted moves, dashing, or states 4 and
        // 5. Both coordinates must be positive, so a position never recorded at (0, 0) is not
        // used.
        if (isOnSafeGround()) {
            safeX = x;
            safeY = y;
        } else if (Game.state == Game.PLAY && (!flag || isOnScreen()) && safeX > 0 && safeY > 0 && !Game.scriptedMove && !dashing && state != 4 && state != 5) {
            x = safeX;
            y = safeY;
            halt();
            pushDirection = -1;
        }
        if (isOnSafeGround()) {
            safeX = x;
            safeY = y;
        } else if (Game.state == Game.PLAY && (!flag || isOnScreen()) && safeX > 0 && safeY > 0 && !Game.scriptedMove && state != 4 && state != 5) {
            x = safeX;
            y = safeY;
            halt();
        }
        if (afterImage != null) {
            afterImage.computeScreenPosition();
            if (!afterImage.isAlive()) {
                afterImage = null;
            }
        }
        if (beam != null) {
            // Sets bits 0x30 on the beam every frame. States 8 and 30 clear them when they draw
            // the beam, so the bits stay clear only on frames where those branches run.
            beam.flags |= 0x30;
        }
        tick();
        setFacing(this.facing);
        // Keeps last frame's target before the selection below may replace it.
        previousTarget = target;
        Actor chosen;
        if (isRiding()) {
            target = null;
            refreshItems();
            chosen = null;
        } else {
            // Targets flagged 294912 or no longer targetable are dropped before any reuse.
            if (target != null && (target.hasFlag(294912) || Actor.isUntargetable(target))) {
                target = null;
            }
            // A type-21 target with flag 0x40, an ongoing attack, or an engagement, talk or pickup
            // keeps the current target. Only otherwise does the scan run.
            if (target != null && target.type == 21 && (target.flags & 0x40) != 0) {
                chosen = target;
            } else if (isAttacking()) {
                chosen = target;
            } else {
                Actor best = null;
                if (target != null && (target.isEngaged() || Actor.isTalking() || Actor.isPickupDone())) {
                    chosen = target;
                } else if (!isAttacking()) {
                    // Limits are squared pixel distances: 14400 normally, 40000 in boss battles. A
                    // faced current target sets the limit to its own distance. An unfaced one adds
                    // its distance to the limit, so rivals of equal priority replace it more
                    // easily.
                    int bestDistance = 14400;
                    if (Game.isBossBattle()) {
                        bestDistance = 40000;
                    }
                    int bestPriority = 0;
                    if (target != null && !Actor.isUntargetable(target) && target.isTargetable()) {
                        target.computeBounds(3);
                        if (Game.overlaps(target.bounds, Game.viewRect)) {
                            best = target;
                            if (isFacing(target)) {
                                bestDistance = Game.distanceSquared(Game.fixedToInt(x - best.x), Game.fixedToInt(y - best.y));
                            } else {
                                bestDistance += Game.distanceSquared(Game.fixedToInt(x - best.x), Game.fixedToInt(y - best.y));
                            }
                            bestPriority = best.priority();
                        }
                    }
                    // A type-8 actor wins at once. Other candidates need flag 64, bounds inside
                    // the view, line of sight and being faced. A higher priority wins outright if
                    // the candidate is type 21, a target already exists, or it is in range; an
                    // equal priority must be no farther. Example: a faced target 30 px ahead sets
                    // the limit to 900, so an equal candidate at 20 px (400) takes over and one at
                    // 40 px (1600) does not.
                    for (int n = 0; n < Game.actorCount; n++) {
                        Actor candidate = Game.actors[n];
                        if (candidate.type == 8) {
                            best = candidate;
                            break;
                        }
                        // Type-31 candidates are filtered by two tests of params[3] against
                        // ability 18: the first needs the ability, the second needs it to be
                        // absent.
                        if (candidate.hasFlag(64) && !candidate.hasFlag(294912) && !Actor.isUntargetable(candidate) && (candidate.type != 31
                                || (!Actor.hasBit(candidate.params[3], 2) || hasAbility(18)) && (!Actor.hasBit(candidate.params[3], 1) || !hasAbility(18)))) {
                            candidate.computeBounds(3);
                            if (Game.overlaps(candidate.bounds, Game.viewRect) && hasLineOfSight(false, x, y, candidate.x, candidate.y) && isFacing(candidate)) {
                                int priority = candidate.priority();
                                int distance = Game.distanceSquared(Game.fixedToInt(x - candidate.x), Game.fixedToInt(y - candidate.y));
                                if (bestPriority <= priority && (bestPriority == priority ? distance <= bestDistance
                                        : candidate.type == 21 || target != null || distance <= (Game.isBossBattle() ? 40000 : 14400))) {
                                    bestDistance = distance;
                                    best = candidate;
                                    bestPriority = priority;
                                }
                            }
                        }
                    }
                    // In a boss battle where nothing qualified, the rival becomes the target.
                    if (Game.isBossBattle() && best == null) {
                        best = Actor.rival;
                    }
                    target = best;
                    // items are rebuilt for the chosen actor on every frame the scan runs.
                    refreshItems();
                    chosen = best;
                } else {
                    chosen = target;
                }
            }
        }
        target = chosen;
        // An engaged target without flags 32768 or 32 becomes Game.focusedActor and switches the
        // HUD to focus mode. This happens when hint mode is 1 or when the focus actually changes.
        if (target != null && !target.hasFlag(32768) && !target.hasFlag(32) && target.isEngaged() && (Game.hintMode == 1 || Game.focusedActor != target)) {
            Game.focusedActor = target;
            Game.setHudMode(Game.HUD_FOCUS);
        }
        if (companion != null) {
            companion.updateFrame(false);
        }
        // During slow motion the step is divided by Game.slowMotionFactor, so every animation
        // advanced below slows by the same amount.
        int step = Game.animStep;
        if (Game.isSlowMotion()) {
            step /= Game.slowMotionFactor();
        }
        if (anim != null && (flags & 0x20000) == 0) {
            anim.advance(step);
        }
        // Flag 0x200 mode runs only the gauge and then returns, skipping the state machine,
        // velocity and notices. Charging starts once animation 344 or 548 has finished.
        if ((flags & 0x200) != 0) {
            if ((animId() == 344 || animId() == 548) && isAnimDone() && !charging) {
                charging = true;
                chargeGauge = 0;
            }
            if (charging) {
                chargeGauge += 4;
                if (chargeGauge > 100) {
                    chargeGauge = 100;
                    return;
                }
            } else {
                chargeGauge -= 4;
                if (chargeGauge < 0) {
                    Actor.hero.chargeGauge = 0;
                }
            }
            return;
        }
        if (chargeAnim != null) {
            if (state == 26) {
                chargeAnim.advance(step);
            }
        }
        if (weaponAnim != null) {
            if (state == 7 || state == 6 || state == 8 || state == 26 || state == 27 || state == 28) {
                weaponAnim.advance(step);
            }
        }
        if (popup != null) {
            popup.tick();
        }
        // Animations 344 and 548 hold back everything below until they end and the gauge reaches
        // 100. The idle animation 16 then starts.
        if (animId() == 344 || animId() == 548) {
            if (!isAnimDone()) {
                return;
            }
            if (!charging) {
                Actor.hero.charging = true;
            }
            if (chargeGauge < 100) {
                return;
            }
            playAnim(16, -1);
        }
        if (invincibleFrames > 0) {
            invincibleFrames--;
        }
        // Draws the pointer line from the hero's hand either to a fixed point (params[5] is 0) or
        // to the hand of the actor whose id is in params[6]. The end point is shifted by the
        // origin of sprite sheet 2.
        if (effectSprite != null) {
            updateHandOffset(0);
            int k = screenX + offset[0];
            int l = screenY + offset[1];
            int i = 0;
            int j = 0;
            if (effectSprite.params[5] == 0) {
                i = effectSprite.params[6] - Anim.originX(2);
                j = effectSprite.params[7] - Anim.originY(2);
            } else {
                Actor tracked = Game.findActor(effectSprite.params[6]);
                if (tracked != null) {
                    tracked.updateHandOffset(0);
                    i = (tracked.x >> 8) + tracked.offset[0] - Anim.originX(2);
                    j = (tracked.y >> 8) + tracked.offset[1] - Anim.originY(2);
                }
            }
            effectSprite.setLine(k, l, i, j);
        }
        // Off-screen heroes stop here when the caller asked for on-screen updates only.
        if (flag && !isOnScreen()) {
            return;
        }
        // An open dialog freezes the hero unless it has flag 16384.
        if (Game.dialog != null && !hasFlag(16384)) {
            return;
        }
        if (headMarker != null) {
            if (headMarker.isAnimDone()) {
                clearHeadMarker();
            }
        }
        // Reaching zero from a positive count halts the hero, ending any hit knockback motion.
        if (hitStun > 0) {
            if (--hitStun == 0) {
                halt();
            }
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (trail != null) {
            trail.x = x;
            trail.y = y;
            if (trail.isAnimDone()) {
                trail = null;
            }
        }
        // Regeneration: every 16th frame adds 90, capped at maxHealth. Example at level 1: 1950
        // becomes 2040 and is clamped to 2000.
        if (health < maxHealth() && Game.frameCount % 16 == 0) {
            health += 90;
            health = Math.min(health, maxHealth());
        }
        boolean slowing = false;
        int k;
        // A type-27 actor in state 15 or 5 slows the hero. Speed is multiplied by 96/100 on every
        // such frame (2304, then 2211, then 2122) and is restored in full on the first frame no
        // such actor is found.
        for (k = 0; k < Game.actorCount; k++) {
            if (Game.actors[k].type == 27 && (Game.actors[k].state == 15 || Game.actors[k].state == 5)) {
                if (Game.actors[k].state == 15) {
                    bombPlaced = true;
                }
                slowing = true;
                break;
            }
        }

        if (slowing) {
            moveSpeed = moveSpeed * 96 / 100;
        } else {
            moveSpeed = 256 * 9;
        }
        // Game state 20 stops the update before the state machine and applyVelocity.
        if (Game.state == 20) {
            return;
        }
        stateSwitch:
        switch (state) {
            // Idle. Once slowing has brought the integer part of moveSpeed to zero, the hero stops
            // and plays animation 369, and a placed bomb spawns its effect 100 units above (25600
            // >> 8) and calls triggerBlast.
            case 1:
                if (Game.fixedToInt(moveSpeed) == 0) {
                    halt();
                    playAnim(369, 1);
                    if (bombPlaced) {
                        spawnEffect(13, x, y - 25600);
                        triggerBlast();
                    }
                } else {
                    if (!paused) {
                        // idleTimer counts down from 200 frames. At zero it plays the idle
                        // animation 174, and animation 16 returns once that ends.
                        if (--idleTimer <= 0) {
                            playAnim(174, 1);
                            idleTimer = 200;
                        } else if (isAnimDone()) {
                            playAnim(16, 1);
                        }
                        // Dash-ready: the hero is pinned to host each frame. Key mask 4112 dashes
                        // to the waypoint in host params[5], and 8256 to the one in params[6].
                        if (dashing) {
                            Game.cameraDirty = true;
                            halt();
                            x = host.x;
                            y = host.y;
                            if (Game.isKeyPressed(4112)) {
                                Game.clearKeys();
                                dashTo(Game.waypoint(host.params[5]));
                            } else if (Game.isKeyPressed(8256)) {
                                Game.clearKeys();
                                dashTo(Game.waypoint(host.params[6]));
                            }
                        } else if (Game.isKeyDown(16350)) {
                            updateFacing(Game.heldKeys);
                            setState(2);
                        }
                    }
                    // The duel branch runs only when one of the two action keys is pressed, the
                    // target is the rival, and the rival has params[30] equal to 1 and is in state
                    // 13. Every other case takes the normal action path.
                    if ((!Game.isKeyPressed(16416) && !Game.isKeyPressed(524288)) || target != Actor.rival || Actor.rival == null || Actor.rival.params[30] != 1 || Actor.rival.state != 13) {
                        if (Game.isKeyPressed(16416)) {
                            boolean reflected = false;
                            // Reflect nearby projectiles back at their source
                            for (int l = 0; l < Game.actors.length; l++) {
                                Actor projectile = Game.actors[l];
                                if (projectile != null && projectile.type == 11 && projectile.state == 1 && isAhead(projectile) && projectile.params[5] != 1 && projectile.params[5] != 2) {
                                    if (Game.distance(this, projectile) <= 50) {
                                        projectile.params[4] = Actor.reflectAngle(projectile.params[4], angle);
                                        projectile.velocityX = -velocityX;
                                        projectile.velocityY = -velocityY;
                                        projectile.params[7] <<= 1;
                                        projectile.applyVelocity();
                                        projectile.params[5] = 1;
                                        reflected = true;
                                    }
                                }
                            }
                            // A reflection turns this frame's press into the reflect state 31
                            // instead of a skill.
                            if (reflected) {
                                setState(31);
                                break;
                            }
                        }
                        // An action needs a target or quick items, a non-null aimTarget, and
                        // either key 16416 or key 524288 with a selected slot that is set and
                        // differs from the locked slot.
                        boolean canAct;
                        if (target == null && !canUseQuickItems()) {
                            canAct = false;
                        } else if (aimTarget == null) {
                            canAct = false;
                        } else if ((!Game.isKeyPressed(16416) && (!Game.isKeyPressed(524288) || Game.selectedSlot == -1 || Game.selectedSlot == Game.lockedSlot))) {
                            canAct = false;
                        } else {
                            // While invincibleFrames remain, skills 201, 203 and 204 cannot start
                            // again; other skills can.
                            canAct = invincibleFrames <= 0 || (aimTarget.id != 204 && aimTarget.id != 201 && aimTarget.id != 203);
                        }
                        if (canAct) {
                            // Key 16416 uses slot 0. Key 524288 uses slot 1 when the hero has more
                            // than one item.
                            if (Game.isKeyPressed(16416)) {
                                aimTarget = Game.player.items[0];
                            } else if (Game.isKeyPressed(524288) && Actor.hero.itemCount > 1) {
                                aimTarget = Game.player.items[1];
                            }
                            faceTowards(target);
                            switch (aimTarget.id) {
                                case 201:
                                case 203:
                                case 204:
                                    // If health is below the skill cost, the string-227 popup
                                    // appears (unless the level-up banner is showing) and the
                                    // method returns. That frame then skips applyVelocity and
                                    // notice aging.
                                    if (health < aimTarget.cost()) {
                                        if (!showBanner) {
                                            popup = FloatingText.create(this, true, Game.getString(227), 16, 3);
                                        }
                                        return;
                                    }
                                    // enough health: handled like 205
                                case 205:
                                    moveMode = 1;
                                    setState(6);
                                    break;

                                case 202:
                                    moveMode = 0;
                                    setState(6);
                                    break;

                                case 200:
                                    moveMode = 0;
                                    setState(7);
                                    break;

                                case 212:
                                    moveMode = 0;
                                    setState(7);
                                    break;

                                // Skill 209 applies Skill.useOn with the target's params[10] and
                                // params[11] when params[10] is 0 or more. The state does not
                                // change.
                                case 209:
                                    if (target.params[10] >= 0) {
                                        Skill.useOn(target, target.params[10], target.params[11]);
                                    }
                                    break;

                                case 215:
                                    // Starts the clip loaded by loadMusic when sound is on, then
                                    // activates the target and enters state 22.
                                    try {
                                        if (Game.soundEnabled) {
                                            music.start();
                                        }
                                    } catch (Exception exception) {
                                    }
                                    target.activate();
                                    setState(22);
                                    break;

                                case 211:
                                    moveMode = 0;
                                    setState(7);
                                    break;
                            }
                            // onUse runs for the chosen skill unless the target is type 31 or type
                            // 1.
                            if (target == null || target.type != 31 && target.type != 1) {
                                aimTarget.onUse(this);
                            }
                        }
                    } else {
                        // Duel start: locks the rival, enters state 30 with round 0 and ratio 50,
                        // clears effects and pauses other actors. params[6] and params[7] save the
                        // position that every duel ending restores.
                        Actor opponent = Actor.rival;
                        faceTowards(opponent);
                        lockedTarget = opponent;
                        inDuel = true;
                        lockedTarget.enterDuel();
                        setState(30);
                        duelRound = 0;
                        duelRatio = 50;
                        duelActive = false;
                        Actor.clearEffects();
                        Actor.pauseOthers();

                        params[6] = x;
                        params[7] = y;
                        Game.setHudMode(Game.HUD_DUEL);

                        lockedTarget.freeze();
                    }
                }
                break;

            case 23:
                updateRiding();
                break;

            // Initial state: refills hit points and health, recomputes gaugeMax for the level, and
            // restarts the idle timer before going idle.
            case 0:
                hitPoints = maxHitPoints();
                health = maxHealth();
                inFocusMode = 0;
                setLevel(level);
                idleTimer = 200;
                setState(1);
                break;

            // Death sequence: when its animation ends, state 13 moves to state 14, which halts the
            // hero and switches to screen 18.
            case 13:
                if (timer == -1) {
                    startAnim(animId(), 1);
                }
                if (isAnimDone()) {
                    setState(14);
                }
                break;

            case 14:
                halt();
                Game.changeScreen(18);
                break;

            // Hit knockback: the hero keeps walking with its current velocity until the animation
            // ends, then stops and goes idle.
            case 15:
            case 16:
                if (timer == -1 || isAnimDone()) {
                    velocityX = 0;
                    velocityY = 0;
                    setState(1);
                    break;
                }
                walk(true);
                break;

            // Returns before applyVelocity, so the hero does not drift while the playThen
            // animation runs.
            case 17:
                if (timer == -1 || isAnimDone()) {
                    setState(pendingState);
                }
                return;

            case 18:
                followHost();
                break;

            case 22:
                if (isAnimDone()) {
                    setState(1);
                }
                break;

            case 31:
                if (isAnimDone()) {
                    setState(1);
                }
                break;

            // On arrival, velocity and acceleration are cleared. Warp (21) plays 226+facing and
            // then becomes carried state 18; dash (25) plays 393+facing, goes idle with dashing
            // set and plays sound 35; plain move (9) goes idle. All three clear flag 0x10000 and
            // advance the guide.
            case 9:
            case 21:
            case 25:
                if (moveToward(targetX, targetY, moveSpeed)) {
                    velocityX = 0;
                    velocityY = 0;
                    accelX = 0;
                    accelY = 0;
                    if (state == 21) {
                        markPosition(host.x, host.y);
                        playThen(226 + facing, 18);
                    } else if (state == 25) {
                        markPosition(host.x, host.y);
                        playThen(393 + facing, 1);
                        dashing = true;
                        Game.playSound(35);
                    } else {
                        setState(1);
                    }
                    flags &= ~0x10000;
                    if (Game.guide != null) {
                        Game.guide.next();
                    }
                }
                break;

            case 26:
                if (aimTarget == null) {
                    setState(1);
                } else {
                    // Tier-10 skills have no charge phase and go straight to release.
                    if (aimTarget.tier == 10) {
                        resetCharge();
                        setState(8);
                        break;
                    }
                    // Turning to face the target re-enters state 26, which resets chargeCount and
                    // restarts the charge animations.
                    if (target != null) {
                        int previousFacing = facing;
                        faceTowards(target);
                        if (previousFacing != facing) {
                            setState(26);
                        }
                    }
                    // Once neither key is held (cap 100 here), a count below 100 releases normally
                    // in state 8, and a full count of 100 goes to charged release in state 27.
                    if (!chargeUp(16416, 100) && !chargeUp(524288, 100)) {
                        switch (aimTarget.id) {
                            case 201:
                            case 203:
                            case 204:
                                if (chargeCount < 100) {
                                    setState(8);
                                } else {
                                    setState(27);
                                }
                                if (aimTarget.id == 203) {
                                    Game.playSound(22);
                                }
                                if (aimTarget.id == 204) {
                                    Game.playSound(23);
                                }
                                if (aimTarget.id == 201) {
                                    Game.playSound(24);
                                }
                                break;
                        }
                    }
                }
                break;

            case 27:
                if (aimTarget == null) {
                    setState(1);
                } else {
                    updateHandOffset(0);
                    int handX = screenX + offset[0];
                    int handY = screenY + offset[1];
                    // For 201 and 204, frames with a zero hand offset are skipped. Otherwise the
                    // shot starts at the hand converted to world coordinates and aims at the
                    // target or along angle. Each call resets the charge and spends the cost.
                    switch (aimTarget.id) {
                        case 201:
                        case 204:
                            if (offset[0] == 0 && offset[1] == 0)
                                break;
                            int worldPos[] = Actor.screenToWorld(handX, handY);
                            aimTarget.fire(worldPos[0], worldPos[1], target != null ? Actor.angleTo(worldPos[0], worldPos[1], target) : angle, 1, offset[0], offset[1]);
                            resetCharge();
                            spendHealth(aimTarget.cost());
                            break;

                        case 203:
                            castAtGround();
                            break;
                    }
                    // When the animation ends the hero goes idle. For 203, itemUsed is cleared and
                    // castAtGround runs again.
                    if (isAnimDone() || timer == -1) {
                        setState(1);
                        if (aimTarget.id == 203) {
                            itemUsed = false;
                            castAtGround();
                        }
                    }
                }
                break;

            // Area spell: the hero stays frozen. When rangeSprite finishes on animation 0, actor
            // kind 83 and a burst at the hand position are spawned. The hero goes idle after its
            // own animation ends and Game.areaSpellState is -2.
            case 29:
                freeze();
                updateHandOffset(0);
                if (rangeSprite != null && rangeSprite.isAnimDone()) {
                    if (rangeSprite.animId() == 0) {
                        Actor.spawn(x, y, 83, -1, 1, layer + 1, -1);
                        updateHandOffset(0);
                        int handX = screenX + offset[0];
                        int handY = screenY + offset[1];
                        Actor.spawnBurst(handX + Game.cameraX, handY + Game.cameraY, layer + 1);
                        rangeSprite = null;
                    }
                }
                if (isAnimDone() && Game.areaSpellState == -2) {
                    setState(1);
                }
                break;

            // Stunned state: all motion is zeroed each frame and focus mode is cleared.
            case 4:
                velocityX = 0;
                velocityY = 0;
                accelX = 0;
                accelY = 0;
                inFocusMode = 0;
                break;

            case 2:
                move(2);
                break;

            case 3:
                move(3);
                break;

            case 30: {
                // Both fighters sit on a circle around their midpoint. The radius is halfway
                // between their half distance and 60, and the angle steps by one per frame.
                // Example: 100 apart gives half 50 and radius 55.
                int midX = (x + Actor.rival.x) / 2;
                int midY = (y + Actor.rival.y) / 2;
                if (anim.currentAnim() >= 482 && anim.currentAnim() < 490) {
                    if (isAnimDone()) {
                        faceTowards(lockedTarget);
                        playAnim(498, -1);
                    } else {
                        int half = Game.distance(this, Actor.rival) / 2;
                        int radius = half + (60 - half) / 2;
                        int nextAngle = Game.angleOf(x - midX, y - midY) + 1;
                        x = midX + radius * Game.cosOf(nextAngle);
                        y = midY + radius * Game.sinOf(nextAngle);
                        nextAngle = Game.angleOf(Actor.rival.x - midX, Actor.rival.y - midY) + 1;
                        Actor.rival.x = midX + radius * Game.cosOf(nextAngle);
                        Actor.rival.y = midY + radius * Game.sinOf(nextAngle);
                    }
                }
                // Beam phase. Each frame the beam's bits 0x30 are cleared so it shows, and the
                // lock is re-tested from the two beam tips in params[2] and params[3].
                if (anim.currentAnim() >= 490 && anim.currentAnim() < 514) {
                    updateHandOffset(0);
                    int handX = screenX + offset[0];
                    int handY = screenY + offset[1];
                    beam.flags &= ~0x30;
                    beamsLocked = false;
                    if (lockedTarget.beam != null) {
                        beamsLocked = Game.distanceSquared(lockedTarget.beam.params[2] - beam.params[2], lockedTarget.beam.params[3] - beam.params[3]) < 30 * 30;
                    }
                    if (beamsLocked) {
                        beam.params[10] = 0;
                        // On the first locked frame an effect is spawned at the midpoint of the
                        // two tips and a 6-frame flash starts.
                        if (magicEffect == null) {
                            magicEffect = Actor.spawn(0, 0, 10, -1, 7, beam.layer + 1, -1);
                            magicEffect.startAnim(7, 1);
                            magicEffect.screenX = (lockedTarget.beam.params[2] + beam.params[2]) / 2;
                            magicEffect.screenY = (lockedTarget.beam.params[3] + beam.params[3]) / 2;
                            magicEffect.refresh();
                            Game.flashTimer = 6;
                        } else {
                            // When the flash timer reaches 3, the screen flashes and the first
                            // round opens with an 80-frame tap window.
                            if (Game.flashTimer == 3) {
                                Actor.flash(255, 255, 0, layer - 1, 0);
                                nextDuelRound();
                            }
                            // A tap inside the window raises the target ratio by 17. A window that
                            // runs out, or Game.duelTimeout at 0 while the window is open, lowers
                            // it by 17. Setting duelTimer to -1 closes the window.
                            if (--duelTimer > 0 && Game.isKeyTapped(16416)) {
                                duelActive = true;
                                duelRatioTarget = duelRatio + 17;
                                Game.clearTaps();
                                duelTimer = -1;
                            } else if (duelTimer == 0 || (duelTimer > 0 && Game.duelTimeout == 0)) {
                                duelActive = true;
                                duelRatioTarget = duelRatio - 17;
                                duelTimer = -1;
                                Game.clearTaps();
                            }
                            if (duelActive) {
                                // The ratio moves one step per frame while the fighters orbit at a
                                // radius pulled toward 80. Example from 50: three taps aim at 67,
                                // 84 and 101, and the win check fires as the ratio passes 100.
                                // Three misses go 33, 16, -1 and lose at 0. A mixed result ends in
                                // a draw once round 3 reaches its target.
                                if (duelRatio == duelRatioTarget) {
                                    if (duelRound == 3) {
                                        drawDuel();
                                        break;
                                    }
                                    nextDuelRound();
                                    duelActive = false;
                                } else {
                                    duelRatio = (duelRatioTarget - duelRatio <= 0 ? -1 : 1) + duelRatio;
                                    int half = Game.distance(this, Actor.rival) / 2;
                                    int radius = half + (80 - half) / 2;
                                    int nextAngle = Game.angleOf(x - midX, y - midY) + 1;
                                    x = midX + radius * Game.cosOf(nextAngle);
                                    y = midY + radius * Game.sinOf(nextAngle);
                                    nextAngle = Game.angleOf(Actor.rival.x - midX, Actor.rival.y - midY) + 1;
                                    Actor.rival.x = midX + radius * Game.cosOf(nextAngle);
                                    Actor.rival.y = midY + radius * Game.sinOf(nextAngle);
                                }
                            }
                            faceTowards(Actor.rival);
                            Actor.rival.faceTowards(this);
                            // Poses follow the ratio: below 33, below 66, and 66 or above.
                            if (duelRatio < 33) {
                                playAnim(490, -1);
                                Actor.rival.playAnim(119, -1);
                            } else if (duelRatio < 66) {
                                playAnim(498, -1);
                                Actor.rival.playAnim(119, -1);
                            } else {
                                playAnim(506, -1);
                                Actor.rival.playAnim(103, -1);
                            }
                            if (magicEffect.animId() == 7 && magicEffect.isAnimDone()) {
                                magicEffect.startAnim(8, -1);
                            }
                            // The effect is placed between the hero's hand and the rival's beam
                            // start by ratio/100. A ratio of 50 puts it at the midpoint and 100
                            // puts it at the rival's end.
                            magicEffect.screenX = handX + (lockedTarget.beam.params[0] - handX) * duelRatio / 100;
                            magicEffect.screenY = handY + (lockedTarget.beam.params[1] - handY) * duelRatio / 100;
                            magicEffect.refresh();
                            Game.focusX = magicEffect.screenX;
                            Game.focusY = magicEffect.screenY - 20;
                            beam.setLine(handX, handY, magicEffect.screenX, magicEffect.screenY);
                            // Win and loss are only checked once the effect has moved to its
                            // looping animation 8.
                            if (magicEffect.animId() == 8) {
                                if (duelRatio >= 100) {
                                    winDuel();
                                } else if (duelRatio <= 0) {
                                    loseDuel();
                                }
                            }
                        }
                    } else {
                        // Before the lock, the beam tip advances from the hand along params[9] at
                        // speed params[10], with the position stored in params[11] and params[12].
                        // It aims 75 px above the rival's body, or at the rival's beam tip at
                        // speed 15 once the rival has a beam.
                        if (lockedTarget.beam == null) {
                            beam.params[9] = Game.angleOf(lockedTarget.screenX - handX, (lockedTarget.screenY - 75) - handY);
                        } else {
                            beam.params[10] = 15;
                            beam.params[9] = Game.angleOf(lockedTarget.beam.params[2] - beam.params[2], lockedTarget.beam.params[3] - beam.params[3]);
                        }
                        if (beam.params[11] == 0 && beam.params[12] == 0) {
                            beam.params[11] = Game.intToFixed(handX);
                            beam.params[12] = Game.intToFixed(handY);
                        }
                        beam.params[11] += Game.cosOf(beam.params[9]) * beam.params[10];
                        beam.params[12] += Game.sinOf(beam.params[9]) * beam.params[10];
                        beam.setLine(handX, handY, Game.fixedToInt(beam.params[11]), Game.fixedToInt(beam.params[12]));
                    }
                }
                break;
            }

            // Variant death after a type-18 hit: when its animation ends, the hero goes to the
            // dead state 14.
            case 20:
                if (isAnimDone()) {
                    setState(14);
                }
                break;

            // Teleport: when the animation ends, the hero is placed at the saved point and the
            // camera and movement flags are raised.
            case 19:
                if (isAnimDone()) {
                    halt();
                    x = pendingX;
                    y = pendingY;
                    setState(1);
                    Game.playerMoved = true;
                    Game.cameraDirty = true;
                }
                break;

            case 32:
                if (timer == -1 || isAnimDone()) {
                    velocityX = 0;
                    velocityY = 0;
                    setState(1);
                }
                break;

            // Scripted walk: at animation end, keys and motion are cleared and dialogId opens a
            // new dialog, resetting any open one first.
            case 10:
                walk(false);
                if (isAnimDone()) {
                    Game.clearKeys();
                    accelX = 0;
                    velocityX = 0;
                    accelY = 0;
                    velocityY = 0;
                    setState(1);
                    if (dialogId >= 0) {
                        if (Game.dialog != null) {
                            Game.dialog.reset();
                            Slot.resetSprites();
                            Game.dialog = null;
                        }
                        Game.dialog = new Slot();
                        Game.dialog.init(null, Game.fonts[1], false, dialogId, dialogId, 0);
                    }
                }
                break;

            // Screen transition: the hero keeps its level data and camera in sync until
            // Game.transitionTimer reaches 0, then goes idle and shows any pending message.
            case 5:
                setLevel(level);
                Game.cameraDirty = true;
                if (Game.transitionTimer == 0) {
                    velocityX = 0;
                    velocityY = 0;
                    accelX = 0;
                    accelY = 0;
                    setState(1);
                    Game.clearKeys();
                    if (Game.pendingMessage >= 0) {
                        Game.showMessage(Game.getString(Game.pendingMessage), null);
                    }
                    return;
                }
                break;

            // Repeated hit: damage(30) goes through applyDamage, which does nothing while
            // isInvulnerable, so the hitStun from the first hit blocks the later ones. params[5]
            // counts frames, and after 26 the hero moves to 1001 with animation 431 and a flash.
            case 1000:
                freeze();
                damage(30);
                halt();
                playAnim(385, 1);
                params[5]++;
                if (params[5] > 25) {
                    params[5] = 0;
                    setState(1001);
                    playAnim(431, 1);
                    Game.flashTimer = 6;
                    aimIndex = -1;
                }
                break;

            case 1001:
                if (isAnimDone()) {
                    setState(1);
                }
                break;

            default:
                break;

            // Wind-up state. It clears chargeHeld on any frame where neither charge key is held,
            // using cap 200.
            case 6:
                if (aimTarget == null) {
                    setState(1);
                    break;
                }
                chargeHeld &= chargeUp(16416, 200) || chargeUp(524288, 200);
                if (timer == -1 || isAnimDone()) {
                    switch (aimTarget.id) {
                        case 201:
                        case 203:
                        case 204:
                            // Skills 201, 203 and 204 give 4 frames of invincibleFrames when the
                            // wind-up ends, which in state 1 blocks an immediate repeat.
                            invincibleFrames = 4;
                            break;

                        case 205:
                            // Skill 205 with movement keys held cancels into walking instead of
                            // casting.
                            if (!paused && Game.isKeyDown(16350)) {
                                resetCharge();
                                updateFacing(Game.heldKeys);
                                setState(2);
                                break stateSwitch;
                            }
                            break;

                    }
                    setState(7);
                }

                break;

            case 7:
                if (aimTarget == null) {
                    setState(1);
                } else {
                    // Tier-10 skills never keep chargeHeld, so they cannot divert to the charge
                    // state.
                    chargeHeld &= aimTarget.tier != 10 && (chargeUp(16416, 200) || chargeUp(524288, 200));
                    if (timer == -1 || isAnimDone()) {
                        // Sound 38 plays for skills other than 201, 203 and 204. Sound 13 is added
                        // when the effect lookup for the current skill returns 158 and the charge
                        // was not held.
                        if (chargeHeld) {
                            if (aimTarget.id != 203 && aimTarget.id != 204 && aimTarget.id != 201) {
                                Game.playSound(38);
                            }
                        } else if (aimTarget.id != 203 && aimTarget.id != 204 && aimTarget.id != 201) {
                            Game.playSound(38);
                            if (Game.lookupEffect(Game.player.aimTarget.id, Game.player.aimTarget.tier, Game.effectTable) == 158) {
                                Game.playSound(13);
                            }
                        }
                        // Each skill's cast effect: 201, 203 and 204 with the charge held go on to
                        // charge state 26, 202 stays in state 7, and 212 operates the target and
                        // goes idle. The others move to release state 8.
                        switch (aimTarget.id) {
                            case 200:
                                if (target != null) {
                                    target.grab();
                                }
                                break;

                            case 201:
                                if (chargeHeld) {
                                    setState(26);
                                    break stateSwitch;
                                }
                                Game.playSound(24);
                                break;

                            case 202:
                                break stateSwitch;

                            case 203:
                                if (chargeHeld) {
                                    setState(26);
                                    break stateSwitch;
                                }
                                Game.playSound(22);
                                break;

                            case 204:
                                if (chargeHeld) {
                                    setState(26);
                                    break stateSwitch;
                                }
                                Game.playSound(23);
                                break;

                            case 211:
                                if (target != null) {
                                    target.startPickup();
                                }
                                break;


                            // Skill 212 operates the target according to its type. For type 31 it
                            // toggles the target, and if that returns true and params[8] is
                            // positive, it turns the linked actor off.
                            case 212:
                                if (target != null) {
                                    if (target.type != 31) {
                                        if (target.type == 29) {
                                            target.interactAlt();
                                        } else if (target.type == 17 && target.isOpen()) {
                                            target.closeDoor();
                                        } else {
                                            target.interact();
                                        }
                                    } else if (target.toggle(true) && target.params[8] > 0) {
                                        Actor linked = Game.findActor(target.params[8]);
                                        linked.toggle(false);
                                    }
                                }
                                setState(1);
                                break stateSwitch;

                        }
                        setState(8);
                    }
                }
                break;

            // Release state. It recomputes the screen position first so that the hand offset
            // matches this frame.
            case 8:
                if (aimTarget == null) {
                    setState(1);
                } else {
                    computeScreenPosition();
                    updateHandOffset(0);
                    int handX = screenX + offset[0];
                    int handY = screenY + offset[1];
                    switch (aimTarget.id) {
                        default:
                            break;

                        case 205:
                        case 204:
                        case 201:
                            // Fires once per entry. At tier 10, spread skills fire three shots at
                            // -15, 0 and +15 degrees and 204 fires one, while other tier-10 skills
                            // fire nothing here. The cost is spent in every case.
                            if (!itemUsed) {
                                itemUsed = true;
                                int worldPos[] = Actor.screenToWorld(handX, handY);
                                if (aimTarget.tier == 10) {
                                    if (aimTarget.isSpread()) {
                                        int shotAngle = target == null ? angle : Actor.angleTo(worldPos[0], worldPos[1], target);
                                        aimTarget.fire(worldPos[0], worldPos[1], shotAngle, 1, offset[0], offset[1]);
                                        aimTarget.fire(worldPos[0], worldPos[1], shotAngle - Game.degreesToAngle(15), 1, offset[0], offset[1]);
                                        aimTarget.fire(worldPos[0], worldPos[1], shotAngle + Game.degreesToAngle(15), 1, offset[0], offset[1]);
                                    } else if (aimTarget.id == 204) {
                                        aimTarget.fire(worldPos[0], worldPos[1], target != null ? Actor.angleTo(worldPos[0], worldPos[1], target) : angle, 1, offset[0], offset[1]);
                                    }
                                } else {
                                    aimTarget.fire(worldPos[0], worldPos[1], target != null ? Actor.angleTo(worldPos[0], worldPos[1], target) : angle, 1, offset[0], offset[1]);
                                    resetCharge();
                                }
                                spendHealth(aimTarget.cost());
                            }
                            if (!isAnimDone() && timer != -1) {
                                break;
                            }
                            setState(1);
                            break;

                        case 203:
                            castAtGround();
                            if (!isAnimDone() && timer != -1) {
                                break;
                            }
                            setState(1);
                            break;

                        // Grab beam: pressing the key while not holding releases the target.
                        // Otherwise the beam is drawn to the target, and its colour blends from
                        // white toward 2022655 in proportion to target speed against
                        // Window.maxSpeed.
                        case 200:
                            if (target != null) {
                                if (!Actor.isHolding() && Game.isKeyPressed(16416)) {
                                    if (target != null) {
                                        target.release();
                                    }
                                    setState(1);
                                } else {
                                    beam.flags &= ~0x30;
                                    int endX = (target.x >> 8) - Anim.originX(2);
                                    int endY = (target.y - Window.headOffset >> 8) - Anim.originY(2);
                                    beam.setLine(handX, handY, endX, endY);
                                    int color = 16777215;
                                    if (target.velocityX != 0 || target.velocityY != 0) {
                                        color = Actor.blendColor(16777215, 2022655, Game.magnitude(target.velocityX, target.velocityY, 10) >> 8, Window.maxSpeed >> 8);
                                    }
                                    beam.setColor(color);
                                    faceTowards(target);
                                    playAnim(guardAnims[moveMode], -1);
                                }
                            }
                            break;

                        // Pickup: when it finishes, the item id from the target's type-specific
                        // param is collected, with sound 13 for a new item and 14 otherwise. The
                        // target is then removed and cleared.
                        case 211:
                            if (target != null) {
                                if (Actor.isPickupDone()) {
                                    setState(1);
                                    if (target.type == 1) {
                                        if (Game.isBitSet(target.params[8], 11)) {
                                            Game.collectItem(target.params[7]);
                                            if (Game.isNewItem(target.params[7])) {
                                                Game.playSound(13);
                                            } else {
                                                Game.playSound(14);
                                            }
                                        }
                                    } else if (target.type == 12) {
                                        if (target.params[6] >= 0) {
                                            Game.collectItem(target.params[6]);
                                            if (Game.isNewItem(target.params[6])) {
                                                Game.playSound(13);
                                            } else {
                                                Game.playSound(14);
                                            }
                                        }
                                    } else if (target.type == 17) {
                                        if (target.params[5] >= 0) {
                                            Game.collectItem(target.params[5]);
                                            // Key chests unlock everything, and item 12 reveals
                                            // the map.
                                            if (target.isKeyChest()) {
                                                Actor.unlockAll();
                                            }
                                            if (target.params[5] == 12) {
                                                Actor.revealMap();
                                            }
                                            if (Game.isNewItem(target.params[5])) {
                                                Game.playSound(13);
                                            } else {
                                                Game.playSound(14);
                                            }
                                        }
                                        // A latched notice button gets the aura flag, which keeps
                                        // drawNotice active.
                                        if (lastButtonIndex != -1) {
                                            pendingAura = true;
                                        }
                                    }
                                    target.remove();
                                    target = null;
                                } else {
                                    beam.flags &= ~0x30;
                                    int endX = (target.x >> 8) - Anim.originX(2);
                                    int endY = (target.y - Window.headOffset >> 8) - Anim.originY(2);
                                    beam.setLine(handX, handY, endX, endY);
                                    faceTowards(target);
                                    playAnim(guardAnims[moveMode], -1);

                                }
                            }
                            break;
                    }
                }
                break;
        }
        // Velocity is applied once per frame at the end. Branches that return early skip it.
        applyVelocity();
        // Ages the notice. Any notice that shouldShowNotice still reports is cleared when it
        // expires.
        if (shouldShowNotice()) {
            aliveTicks++;
            boolean expired;
            if (touchTargetKey > 0) {
                expired = Game.guide == null;
            } else {
                expired = aliveTicks > 80;
            }
            if (expired) {
                clearNotice();
            }
        }
    }

    /**
     * True only while a notice has aged at least one frame and has a latched kind.
     */
    public static boolean isNoticeActive() {
        if (aliveTicks > 0 && lastKind >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets every notice latch and counter except the streaks, and hides the notice in Game.
     */
    public static void clearNotice() {
        lastButtonIndex = -1;
        lastKind = -1;
        aliveTicks = 0;
        Game.hideNotice();
        pendingAura = false;
        counted = false;
        Game.noticeText = null;
        touchTargetKey = -1;
    }

    /**
     * A touch notice is always shown. A type-17 target latches its button index and kind once, and
     * the matching streak counts once per notice. Afterwards the notice shows only while
     * pendingAura is set with a latched button.
     */
    private boolean shouldShowNotice() {
        if (touchTargetKey > 0) {
            return true;
        }
        boolean flag = false;
        if (this.target != null && (this.target.type == 17)) {
            flag = true;
        }
        if ((flag)) {
            if (lastButtonIndex == -1) {
                lastButtonIndex = this.target.params[16];
            }
            if (lastKind == -1) {
                lastKind = this.target.params[15];
            }
            if (lastKind == 19 && !counted) {
                streak19++;
                counted = true;
            } else if (lastKind == 20 && !counted) {
                streak20++;
                counted = true;
            }
        }
        if (pendingAura && lastButtonIndex != -1)
            return true;
        return false;
    }

    /**
     * Folds the streak for the current kind into 1..4: counts 1, 2, 3, 4 and 5 give 1, 2, 3, 4 and
     * 1, and 0 gives 4.
     */
    public static int noticeStreak() {
        if (lastKind == 19) {
            return streak19 % 4 == 0 ? 4 : streak19 % 4;
        }
        return streak20 % 4 == 0 ? 4 : streak20 % 4;
    }

    /**
     * Chooses animations on entering a state. Ids with facing added rely on eight consecutive
     * directional frames per base id.
     */
    public final void onStateEnter(int i) {
        switch (i) {
            default:
                break;

            case 1:
                playAnim(24, -1);
                pushDirection = -1;
                battleEnded = false;
                return;

            case 2:
                playAnim(8, -1);
                return;

            case 3:
                playAnim(0, -1);
                return;

            case 5:
            case 21:
            case 25:
                playAnim(8, -1);
                return;

            case 6:
                // Starts true so that states 6 and 7 can only clear it.
                chargeHeld = true;
                int i1 = aimTarget.sheetIndex();
                int i4 = aimTarget.startAnimId() + facing;
                // A negative sheet or animation id stops the weapon overlay with play(-1, -1)
                // rather than leaving the old one running.
                if (i1 >= 0 && i4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[i1]);
                    weaponAnim.play(i4, 1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(strikeAnims[moveMode], 1);
                // Advances the body animation by one step on entry, unless the hero has flag
                // 0x20000.
                if (anim != null) {
                    if ((flags & 0x20000) == 0) {
                        anim.advance(Game.animStep);
                    }
                }
                return;

            case 7:
                int j1 = aimTarget.sheetIndex();
                int j4 = aimTarget.castAnimId() + facing;
                if (j1 >= 0 && j4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[j1]);
                    weaponAnim.play(j4, 1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(castAnims[moveMode], 1);
                if (anim != null) {
                    if ((flags & 0x20000) == 0) {
                        anim.advance(Game.animStep);
                    }
                }
                return;

            case 8:
                itemUsed = false;
                int k1 = aimTarget.sheetIndex();
                int k4 = aimTarget.releaseAnimId() + facing;
                if (k1 >= 0 && k4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[k1]);
                    weaponAnim.play(k4, 1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(guardAnims[moveMode], 1);
                return;

            case 15:
                playAnim(49, 1);
                return;

            case 10:
                playAnim(8, 1);
                return;

            case 11:
                playAnim(81, -1);
                return;

            case 16:
                playAnim(145, 1);
                return;

            case 12:
                playAnim(57, 1);
                return;

            case 13:
                playAnim(65, 1);
                return;

            case 14:
                playAnim(73, 1);
                return;

            case 18:
                playAnim(deathAnims[0], 1);
                return;

            case 19:
            case 20:
                playAnim(166, 1);
                return;

            case 22:
                startAnim(242, 1);
                return;

            case 9:
                playAnim(8, -1);
                return;

            case 26:
                // Resets the charge, starts the looping aura from chargeAnimFor(0) when the skill
                // has one, and starts the looping charging weapon pose.
                chargeCount = 0;
                int l1 = aimTarget.chargeSheetIndex();
                int l4 = aimTarget.chargeAnimFor(0);
                if (l1 >= 0 && l4 >= 0) {
                    chargeAnim.setSheet(Game.sprites[l1]);
                    chargeAnim.play(l4, -1);
                }
                l1 = aimTarget.sheetIndex();
                l4 = aimTarget.chargingAnimId() + facing;
                if (l1 >= 0 && l4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[l1]);
                    weaponAnim.play(l4, -1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(415, -1);
                return;

            case 27:
                // Charged release: clears the one-shot guard and plays the charged release weapon
                // animation with body animation 423.
                itemUsed = false;
                l1 = aimTarget.sheetIndex();
                l4 = aimTarget.chargedReleaseAnimId() + facing;
                if (l1 >= 0 && l4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[l1]);
                    weaponAnim.play(l4, 1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(423, 1);
                return;

            // Alternate release: same guard reset, with altReleaseAnimId for the weapon and body
            // animation 131.
            case 28:
                itemUsed = false;
                l1 = aimTarget.sheetIndex();
                l4 = aimTarget.altReleaseAnimId() + facing;
                if (l1 >= 0 && l4 >= 0) {
                    weaponAnim.setSheet(Game.sprites[l1]);
                    weaponAnim.play(l4, 1);
                } else {
                    weaponAnim.play(-1, -1);
                }
                playAnim(131, 1);
                return;

            case 29:
                popup = FloatingText.create(this, true, Game.getString(297), 16, 3);
                startAnim(48, 1);
                return;

            case 30:
                playAnim(482, 1);
                return;

            case 31:
                playAnim(523, 1);
                return;
        }
    }

    /**
     * Later checks override earlier ones. Horizontal overrides vertical, and any diagonal
     * overrides both. Facing uses eight directions, 0..7.
     */
    private void updateFacing(int i) {
        // Stores the mask for move before facing is resolved from the live key state.
        keyMask = i;
        if (Game.isKeyDown(1028)) {
            facing = 2;
        } else if (Game.isKeyDown(2304)) {
            facing = 6;
        }
        if (Game.isKeyDown(4112)) {
            facing = 4;
        } else if (Game.isKeyDown(8256)) {
            facing = 0;
        }

        if (Game.isKeyDown(2) || (Game.isKeyDown(1028) && Game.isKeyDown(4112))) {
            facing = 3;
        } else if (Game.isKeyDown(8) || (Game.isKeyDown(1028) && Game.isKeyDown(8256))) {
            facing = 1;
        } else if (Game.isKeyDown(128) || (Game.isKeyDown(2304) && Game.isKeyDown(4112))) {
            facing = 5;
        } else if (Game.isKeyDown(512) || (Game.isKeyDown(2304) && Game.isKeyDown(8256))) {
            facing = 7;
        }
    }

    /**
     * Walking step for states 2 and 3. Releasing all movement keys, or a speed of zero, stops the
     * hero and returns it to idle.
     */
    private void move(int i) {
        int j;
        if (!Game.isKeyDown(16350) || moveSpeed == 0) {
            velocityX = 0;
            velocityY = 0;
            accelX = 0;
            accelY = 0;
            setState(1);
            return;
        }
        updateFacing(Game.heldKeys);
        Game.playerMoved = true;
        switch (i) {
            default:
                break;

            case 2:
            case 3:
                // State 3 walks at a fixed 0x500. Charging scales the speed by 7/10, so 2304
                // becomes 1612. Scripted moves use Tuning.baseSpeed halved and then tripled.
                j = moveSpeed;
                if (i == 3) {
                    j = 0x500;
                }
                if (charging) {
                    j = j * 7 / 10;
                }
                if (Game.scriptedMove) {
                    j = Tuning.baseSpeed >> 1;
                    j *= 3;
                }
                // A speed whose integer part is zero goes idle instead of moving.
                if (Game.fixedToInt(j) == 0) {
                    setState(1);
                } else {
                    if ((keyMask & 0x1092) != 0) {
                        velocityX = -j;
                    } else if ((keyMask & 0x2248) != 0) {
                        velocityX = j;
                    } else {
                        velocityX = 0;
                    }
                    if ((keyMask & 0x40e) != 0) {
                        velocityY = -j;
                    } else if ((keyMask & 0xb80) != 0) {
                        velocityY = j;
                    } else {
                        velocityY = 0;
                    }
                    // Diagonals scale both components by the sine of 32, an eighth of the 256-step
                    // circle used with setAngle, so diagonal speed stays close to straight speed.
                    if (velocityX != 0 && velocityY != 0) {
                        velocityX = (velocityX >> 8) * Game.sinOf(32);
                        velocityY = (velocityY >> 8) * Game.sinOf(32);
                    }
                    // Walk collision and dust run only for player-driven movement, not scripted
                    // moves.
                    if (!Game.scriptedMove) {
                        walk(true);
                        kickDust(hitStun > 0);
                    }
                    if (i == 2) {
                        playAnim(8, -1);
                    } else {
                        playAnim(0, -1);
                    }
                }
                break;
        }
    }

    /**
     * Nudges the hero 512 units in the direction set by pushDirection (0 is +X, 2 is -Y, 4 is -X,
     * 6 is +Y), clamped, and then restores the velocity it had before. A pushDirection of -1
     * leaves the position unchanged.
     */
    public final void stepAside() {
        int i = velocityX;
        int j = velocityY;
        halt();
        switch (pushDirection) {
            case 0:
                velocityX = 512;
                break;

            case 2:
                velocityY = -512;
                break;

            case 4:
                velocityX = -512;
                break;

            case 6:
                velocityY = 512;
                break;
        }
        if (pushDirection != -1) {
            clampVelocity();
            x += velocityX;
            y += velocityY;
        }
        velocityX = i;
        velocityY = j;
    }

    /**
     * Fires a ground skill once per guard reset. It targets the target's position, shifted 25
     * units down for type 29, or a point found by stepping forward along angle. It then resets the
     * charge and spends the cost.
     */
    private void castAtGround() {
        if (!itemUsed) {
            int i = x;
            int j = y;
            if (target == null) {
                // Walk forward until the ground is no longer walkable
                for (int k = 0; k < 10; k++) {
                    // The map is checked in 20-pixel tiles. The point steps forward up to 10 times
                    // and, on reaching an unwalkable tile, steps back one step and stops.
                    if (!Actor.isWalkable((i >> 8) / 20, (j >> 8) / 20)) {
                        i -= Game.cosOf(angle) << 3;
                        j -= Game.sinOf(angle) << 3;
                        break;
                    }
                    i += Game.cosOf(angle) << 3;
                    j += Game.sinOf(angle) << 3;
                }
            } else {
                i = target.x;
                j = target.y;
                if (target.type == 29) {
                    j += Game.intToFixed(25);
                }
            }
            aimTarget.fire(i, j, 0, 1, 0, 0);
            resetCharge();
            itemUsed = true;
            spendHealth(aimTarget.cost());
        }
    }

    /**
     * Renders the hero. It recycles the popup, queues the afterimage, and then draws shadow, aura,
     * body, weapon overlay, bounds and charge meter. Palette entries are swapped for effects and
     * restored afterwards.
     */
    public final void draw(Graphics g) {
        if (popup != null) {
            popup.recycle();
        }
        if (afterImage != null && Game.state == Game.PLAY) {
            Game.drawQueue[Game.drawQueueSize++] = afterImage;
        }

        // Blink while recovering from a hit
        if (!Game.isPaused && !showBanner && hitStun > 0 && hitStun % 2 == 1 && hitStun < 25) {
            return;
        }
        if (headMarker != null) {
            headMarker.x = x;
            headMarker.y = bounds[1] - Game.intToFixed(30);
        }
        computeScreenPosition();
        // While dash-ready and idle, a looping frame from animation 71 of sheet 2 is drawn under
        // the hero.
        if (dashing && state == 1) {
            Game.sprites[2].drawFrame(g, 71, Game.frameCount % Game.sprites[2].frameCount(71), screenX, screenY, 0);
        }
        // The palette colour arrays are saved here because the effects below replace entries 0 and
        // 1 in place.
        int savedColors0[] = anim.palette.colors[0];
        int savedColors1[] = anim.palette.colors[1];
        int savedColors0Copy[] = anim.palette.colors[0];
        // Flash effect: during attack, carry or ride with hitStun mod 4 above 1, or during
        // blinkTimer, colours 0 and 1 take entry 2.
        if ((isAttacking() || isCarried() || isRiding()) && hitStun > 0 && hitStun % 4 > 1
                || blinkTimer > 0 && blinkTimer % 4 > 1) {
            anim.palette.colors[0] = anim.palette.colors[2];
            anim.palette.colors[1] = anim.palette.colors[2];
        }
        if (Game.state == 20) {
            anim.setPosition(screenX + 40, screenY - 15);
        } else {
            anim.setPosition(screenX, screenY);
        }
        // No shadow during warp animations 226 to 241, dash animations 393 to 408, carrying or
        // riding.
        if (anim.currentAnim() >= 226 && anim.currentAnim() <= 241 || (anim.currentAnim() >= 393 && anim.currentAnim() < 401) || anim.currentAnim() >= 401 && anim.currentAnim() < 409 || isCarried() || isRiding()) {
        } else {
            drawShadow(g);
        }

        if (state == 26 && canDrawOverlays()) {
            chargeAnim.setPosition(screenX, screenY);
            chargeAnim.render();
        }
        if (params[1] > 0) {
            anim.setTint(params[1]);
        }
        // Costume style from params[3]. With params[2] at 0, style 1 recolours with entry 4, and
        // other styles recolour with entry 6.
        if (params[3] >= 0) {
            anim.palette.setStyle(params[3]);
            if (params[2] == 0) {
                if (params[3] == 1) {
                    anim.palette.colors[0] = anim.palette.colors[4];
                    anim.palette.colors[1] = anim.palette.colors[4];
                } else {
                    anim.palette.colors[0] = anim.palette.colors[6];
                    anim.palette.colors[1] = anim.palette.colors[6];
                }
            }
        }
        if (Game.godMode) {
            anim.setTint(120);
        }
        // A positive gauge draws the body in layer 10 with alpha equal to the gauge, capped at
        // 100. When the banner shows, the normal body is drawn with the flashing banner colours
        // instead.
        if (chargeGauge > 0) {
            if (showBanner) {
                if (++bannerTicks < 30) {
                    drawLevelUpBanner();
                    if (Game.frameCount % 2 == 0) {
                        anim.palette.colors[0] = anim.palette.colors[3];
                        anim.palette.colors[1] = anim.palette.colors[3];
                    } else {
                        anim.palette.colors[0] = anim.palette.colors[5];
                        anim.palette.colors[1] = anim.palette.colors[5];
                    }
                } else {
                    resetBanner();
                }
                drawBody();
            } else {
                anim.setTint(-1);
                Game.beginLayer(10);
                Game.setLayerAlpha(10, 1, chargeGauge < 100 ? chargeGauge : 100);
                anim.palette.setBlend(0);
                anim.render();
                Game.endLayer(10);
            }
        } else {
            anim.palette.setBlend(0);
            if (Game.state == 20) {
                anim.setPosition(screenX + 40, screenY - 15);
            }
            // The banner alternates palette entries on even and odd frames for 30 ticks. Costume 9
            // swaps only colour 0 between entries 8 and 9.
            if (showBanner) {
                if (++bannerTicks < 30) {
                    drawLevelUpBanner();
                    if (params[2] == 9) {
                        if (Game.frameCount % 2 == 0) {
                            anim.palette.colors[0] = anim.palette.colors[8];
                        } else {
                            anim.palette.colors[0] = anim.palette.colors[9];
                        }
                    } else if (Game.frameCount % 2 == 0) {
                        anim.palette.colors[0] = anim.palette.colors[3];
                        anim.palette.colors[1] = anim.palette.colors[3];
                    } else {
                        anim.palette.colors[0] = anim.palette.colors[5];
                        anim.palette.colors[1] = anim.palette.colors[5];
                    }
                } else {
                    resetBanner();
                }
            }
            drawBody();
        }
        anim.palette.setStyle(-1);
        anim.setTint(-1);
        // The weapon overlay is drawn only in the wind-up, cast, release and charge states.
        if ((state == 7 || state == 6 || state == 8 || state == 26 || state == 27 || state == 28)) {
            if (canDrawOverlays()) {
                weaponAnim.setPosition(screenX, screenY);
                weaponAnim.render();
            }
        }
        if (savedColors0 != null) {
            anim.palette.colors[0] = savedColors0;
        }
        if (savedColors1 != null) {
            anim.palette.colors[1] = savedColors1;
        }
        if (savedColors0Copy != null) {
            anim.palette.colors[0] = savedColors0Copy;
        }
        Game.drawBounds(g, Game.fixedToInt(bounds[0]), Game.fixedToInt(bounds[1]), Game.fixedToInt(bounds[2]), Game.fixedToInt(bounds[3]));
        // Meter positions: a full 100 or 200 shows looping frame 5 or 6. Otherwise bar frame 2 is
        // drawn with frame 3 behind it above 100, and a 40-px fill is clipped to (count mod 100) *
        // 40 / 100. Example: 150 gives 20 px. Sound 42 plays once, on the single frame the count
        // equals 20.
        if (state == 26) {
            // Charge meter above the hero
            int i = screenX;
            int j = screenY - 60;
            if (chargeCount <= 0 || aimTarget == null) {
                return;
            }
            boolean firstBarFull = chargeCount == 100;
            if (chargeCount == 200 || firstBarFull) {
                int k = 6;
                if (firstBarFull) {
                    k = 5;
                }
                Game.sprites[12].drawFrame(g, k, Game.frameCount % Game.sprites[12].frameCount(k), i, j, 0);
                return;
            }
            boolean onFirstBar = chargeCount <= 100;
            Game.sprites[12].drawFrame(g, 2, 0, i, j, 0);
            if (!onFirstBar) {
                Game.sprites[12].drawFrame(g, 3, 0, i, j, 0);
            }
            if (chargeCount == 20) {
                Game.playSound(42);
            }
            Game.setClip(i - 20, j - 10, ((onFirstBar ? chargeCount : chargeCount % 100) * 40) / 100, 20);
            Game.sprites[12].drawFrame(g, onFirstBar ? 3 : 4, 0, i, j, 0);
            // Restores the full 320 by 240 clip after drawing the fill.
            Game.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Level-up banner state. The text rises by bannerY and fades by bannerAlpha over 30 ticks.
     */
    private static int bannerY;
    private static int bannerAlpha = 255;
    static int inFocusMode;
    private static boolean showBanner;
    private static int bannerTicks;

    /**
     * Draws the level-up text centred 60 px above the hero, then moves it up 2 px and lowers alpha
     * by 5, so the last of the 30 ticks draws at alpha 110. The font style is restored afterwards.
     */
    private static void drawLevelUpBanner() {
        int savedStyle = Game.fonts[2].getStyle();
        Game.fonts[2].setStyle(3);
        Game.beginLayer(10);
        Game.setLayerAlpha(10, 1, bannerAlpha);
        Game.fonts[2].setText(Game.getString(350));
        int i = TextRenderer.getWidth();
        Game.fonts[2].drawText(Game.graphics, Game.getString(350), Actor.hero.screenX - i / 2, (Actor.hero.screenY + bannerY) - 60, 0);
        bannerY -= 2;
        bannerAlpha -= 5;
        Game.endLayer(10);
        Game.fonts[2].setStyle(savedStyle);
    }

    /**
     * Resets the banner offset, alpha and tick count and hides the banner.
     */
    private static void resetBanner() {
        bannerY = 0;
        bannerAlpha = 255;
        showBanner = false;
        bannerTicks = 0;
    }

    /**
     * Draws the notice at x 160 using the latched button and kind.
     */
    final void drawNotice() {
        if (shouldShowNotice()) {
            Game.drawNotice(2, 0, lastButtonIndex, 160, lastKind != -1, lastKind);
        }
    }

    static void countInteraction() {
        Game.interactionCount++;
    }

    /**
     * Applies damage from a source without the extra flag.
     */
    final void takeHit(int i, Actor source) {
        applyDamage(i, source, false);
    }

    /**
     * Does nothing in state 4 or while invulnerable. Otherwise damage is scaled, flashed and
     * subtracted from hitPoints. A survivor gets 30 frames of hitStun (and so immunity) when the
     * damage is positive, and is then knocked back or redirected by source type. A hero with no
     * hit points left plays the down sound and enters a death state.
     */
    final void applyDamage(int i, Actor source, boolean flag) {
        if (state != 4 && !isInvulnerable()) {
            int j = Actor.scaleDamage(i);
            Game.hurtFlash = 50;
            halt();
            hitPoints -= j;
            Game.damageTaken += j;
            if (hitPoints > 0) {
                if (j > 0) {
                    hitStun = 30;
                    if (hasDefaultCostume()) {
                        Game.playSound(16);
                    } else {
                        Game.playSound(17);
                    }
                }
                // A hit during release drops a grab that is not being held and knocks the hero
                // back.
                if (state == 8) {
                    if (aimTarget != null && aimTarget.id == 200 && !Actor.isHolding() && target != null) {
                        target.release();
                    }
                    setState(15);
                    return;
                }
                // Type-18 sources teleport the hero to their params[2] and params[3] once state 19
                // finishes.
                if (source != null && source.type == 18) {
                    setState(19);
                    pendingX = source.params[2];
                    pendingY = source.params[3];
                    return;
                }
                // The hero is interrupted unless the source pierces, or the hero is attacking
                // (state 26 excepted), carried, riding or aiming. Type-11 projectiles with
                // params[5] equal to 3 turn the hero opposite their angle into state 16, and
                // source kind 59 of type 99 plays animation 244 in state 32.
                if ((source == null || !source.isPiercing()) && (!isAttacking() || state == 26) && !isCarried() && !isRiding() && !isAiming()) {
                    if (source != null && source.type == 11 && source.params[5] == 3) {
                        setAngle((128 + source.params[4]) % 256);
                        setFacing(facing);
                        setState(16);
                        return;
                    }
                    if (source != null && source.type == 99 && source.params[0] == 59) {
                        Actor.hero.playAnim(244, 1);
                        setState(32);
                        return;
                    }
                    setState(15);
                    return;
                }
                // Piercing hits or aiming give only 2 stun frames and leave the state unchanged.
                if ((source != null && source.isPiercing()) || isAiming()) {
                    hitStun = 2;
                    return;
                }
            } else {
                halt();
                if (hasDefaultCostume()) {
                    Game.playSound(19);
                } else {
                    Game.playSound(20);
                }
                // Type-23 sources end in state 12 without Game.onPlayerDown. Every other source
                // reports the defeat, and any source other than type 18 ends in state 13.
                if (source != null && source.type == 18) {
                    setState(20);
                } else if (source != null && source.type == 11 && source.params[5] == 3) {
                    setState(13);
                }
                if (source != null && source.type == 23) {
                    setState(12);
                    return;
                }
                Game.onPlayerDown();
                // A type-18 source keeps state 20, whose animation leads to state 14.
                if (source == null || source.type != 18) {
                    setState(13);
                }
            }
            return;
        }
    }

    /**
     * Unsourced damage, used by the repeated-hit state.
     */
    final void damage(int i) {
        applyDamage(i, null, false);
    }

    /**
     * Turns toward the source, then applies damage without a source, so the source-type branches
     * of applyDamage never apply here.
     */
    final void hitFrom(int i, Actor source) {
        if (isInvulnerable()) {
            return;
        }
        if (source != null) {
            faceTowards(source);
        }
        applyDamage(i, null, false);
    }

    /**
     * Immune while stunned, in god mode or a scripted move, in the knockback, death, teleport,
     * area-spell and duel states, during Game.invulnerableTimer, or in a dash animation.
     */
    final boolean isInvulnerable() {
        if (hitStun > 0 || Game.godMode || Game.scriptedMove || state == 15 || state == 16 || state == 13 || state == 14 || state == 19 || state == 29 || state == 30 || Game.invulnerableTimer > 0 || isDashAnim()) {
            return true;
        }
        return false;
    }

    /**
     * Only wind-up, cast and charge count. Release state 8 does not, so targeting may change
     * during it.
     */
    final boolean isAttacking() {
        if (state == 6 || state == 7 || state == 26) {
            return true;
        }
        return false;
    }

    final boolean isFallen() {
        if (state == 12 && isAnimDone()) {
            return true;
        }
        return false;
    }

    final boolean isDead() {
        if (state == 14) {
            return true;
        }
        return false;
    }

    /**
     * Quick items are available only when Game reports any.
     */
    private static boolean canUseQuickItems() {
        return Game.hasQuickItems();
    }

    /**
     * The first call forces idle. While paused, the idle state ignores movement and dash input.
     */
    final void pause() {
        if (!paused) {
            setState(1);
        }
        paused = true;
    }

    final void resume() {
        paused = false;
    }

    /**
     * Spawns a trail sprite one layer below. updateFrame keeps it on the hero until its animation
     * ends.
     */
    final void spawnTrail() {
        trail = Actor.spawn(x, y, 2, -1, 25, layer - 1, -1);
    }

    /**
     * Recomputes the experience needed for the next level: 100 grown by 25 percent per level with
     * integer division. Level 2 needs 125, level 3 needs 156, level 4 needs 195.
     */
    final void setLevel(int i) {
        gaugeMax = 100;
        for (int k = 1; k < i; k++) {
            gaugeMax += (gaugeMax * 25) / 100;
        }

    }

    /**
     * Experience is doubled while Game.doubleExpTimer runs and ignored at level 20. One call gains
     * at most one level and keeps the surplus. Example: at level 1 with 90 stored, 30 more gives
     * level 2 with 20 carried over and gaugeMax 125.
     */
    final void gainExperience(int i) {
        int j = Actor.experienceFor(i);
        if (Game.doubleExpTimer > 0) {
            j <<= 1;
        }
        if (level >= 20) {
            return;
        }
        gaugeAccumulator += j;
        if (gaugeAccumulator >= gaugeMax) {
            level++;
            if (level >= healthTable.length) {
                level = healthTable.length - 1;
            }
            // A level-up refills hit points and health to the new level's values and rebuilds the
            // command menu.
            hitPoints = maxHitPoints();
            health = maxHealth();
            buildMenu();
            hitStun = 5;
            Game.showLevelUp(1);
            Game.playSound(14);
            showBanner = true;
            hitStun = 30;
            gaugeAccumulator -= gaugeMax;
            setLevel(level);
        }
    }

    /**
     * Plays an animation in wait state 17 and moves to the given state when it ends. The state is
     * set before the animation is started.
     */
    private void playThen(int i, int j) {
        setState(17);
        startAnim(i, 1);
        pendingState = j;
    }

    /**
     * Ignored while already warping or waiting in state 17. Otherwise it stores the carrier and
     * destination and starts moving there in state 21.
     */
    final void startWarp(Actor carrier, int i, int j) {
        if (state == 21 || state == 17) {
            return;
        } else {
            host = carrier;
            Game.player.targetX = i;
            Game.player.targetY = j;
            halt();
            Game.player.setState(21);
            return;
        }
    }

    /**
     * Ends a ride or warp at the given point: plays landing animation 234+facing, then goes idle,
     * dropping host and setting layer 20.
     */
    final void landAt(int i, int j) {
        Game.playSound(35);
        markPosition(i, j);
        playThen(234 + facing, 1);
        x = i;
        y = j;
        halt();
        host = null;
        layer = 20;
    }

    /**
     * True only while carried in state 18 by this carrier.
     */
    final boolean isCarriedBy(Actor carrier) {
        if (state == 18 && host == carrier) {
            return true;
        }
        return false;
    }

    final boolean isCarried() {
        if (state == 18) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the carried hero on the host, facing the same way. The pose comes from deathAnims,
     * indexed by host size (0 normal, 1 large, 2 huge).
     */
    final void followHost() {
        halt();
        facing = host.facing;
        x = host.x;
        y = host.y;
        int i = 0;
        if (host.isLarge()) {
            i = 1;
            if (host.isHuge()) {
                i = 2;
            }
        }
        // Skill 212 pressed while carried starts a recovery, and disables Actor.followUpEnabled.
        if (Game.isKeyPressed(16416) && !recovering && aimTarget != null && aimTarget.id == 212) {
            recovering = true;
            itemUsed = false;
            moveMode = 0;
            Actor.followUpEnabled = false;
        }
        // When the recovery animation ends, a non-31 target is operated. A type-31 target is
        // toggled, and a true result with a positive params[8] turns the linked actor off.
        if (recovering) {
            if (timer == -1 || isAnimDone()) {
                recovering = false;
                if (target.type != 31) {
                    target.interact();
                    return;
                }
                if (target.toggle(true) && target.params[8] > 0) {
                    Actor linked = Game.findActor(target.params[8]);
                    linked.toggle(false);
                    return;
                }
            }
        } else {
            playAnim(deathAnims[i], -1);
        }
    }

    /**
     * Ignored while already dashing in or waiting in state 17. Otherwise it stores the carrier and
     * destination and enters state 25.
     */
    final void startDash(Actor carrier, int i, int j) {
        if (state == 25 || state == 17) {
            return;
        } else {
            host = carrier;
            Game.player.targetX = i;
            Game.player.targetY = j;
            Game.player.setState(25);
            return;
        }
    }

    /**
     * Jumps to the waypoint, plays dash animation 401+facing, and then moves in state 9 to a point
     * 40 units ahead along angle (cosine doubled, times 20). It clears host and dashing.
     */
    private void dashTo(Point waypoint) {
        markPosition(waypoint.x, waypoint.y);
        playThen(401 + facing, 9);
        x = waypoint.x;
        y = waypoint.y;
        targetX = x + (Game.cosOf(angle) << 1) * 20;
        targetY = y + (Game.sinOf(angle) << 1) * 20;
        host = null;
        layer = 20;
        dashing = false;
        Game.playSound(35);
    }

    /**
     * Starts 5 frames of palette blink in draw.
     */
    final void flashBlink(int i) {
        blinkTimer = 5;
    }

    /**
     * Limits for the current level. Both tables are indexed directly by level.
     */
    final int maxHitPoints() {
        return hitPointTable[level];
    }

    final int maxHealth() {
        return healthTable[level];
    }

    /**
     * Adds hit points up to the level maximum.
     */
    final void healHitPoints(int i) {
        hitPoints += i;
        if (hitPoints > maxHitPoints()) {
            hitPoints = maxHitPoints();
        }
    }

    /**
     * Adds health up to the level maximum.
     */
    final void restoreHealth(int i) {
        health += i;
        if (health > maxHealth()) {
            health = maxHealth();
        }
    }

    /**
     * Mounts the carrier, facing direction 4 at angle 128, one layer above it, in riding state 23.
     */
    public final void mount(Actor carrier) {
        angle = 128;
        facing = 4;
        host = carrier;
        layer = host.layer + 1;
        setState(23);
    }

    public final boolean isRiding() {
        if (state == 23) {
            return true;
        }
        return false;
    }

    /**
     * Riding keeps the hero on the host's hand offset and mirrors the host animation (its id plus
     * 252) frame by frame. Skill 216 pays its cost only when applyTo succeeds. Too little health
     * switches to tier 2 and shows the string-227 popup 30 units lower.
     */
    private void updateRiding() {
        if (lingerEffect != null) {
            lingerEffect.refresh();
            if ((lingerEffect.flags & 0x8000) != 0) {
                lingerEffect = null;
            }
        }
        halt();
        if (host != null) {
            host.updateHandOffset(0);
            x = host.x + (host.offset[0] << 8);
            y = host.y + (host.offset[1] << 8);
            anim.play(host.anim.currentAnim() + 252, 1);
            anim.setFrame(host.anim.frameIndex());
            if (!inDuel && Game.isKeyPressed(16417) && aimTarget != null && aimTarget.id == 216) {
                int i = aimTarget.cost();
                if (health >= i) {
                    if (aimTarget.applyTo(host)) {
                        health -= i;
                    }
                } else {
                    Game.player.aimTarget = aimTarget = Skill.get(216, 2);
                    popup = FloatingText.create(this, true, Game.getString(227), 16, 3);
                    popup.y += Game.intToFixed(30);
                }
            }
        }
    }

    /**
     * Shared duel cleanup, then 200 damage, the position saved at duel start, a lingering effect
     * where the shared one was, and the win path on the rival.
     */
    final void loseDuel() {
        inDuel = false;
        beamsLocked = false;
        beam.params[12] = 0;
        beam.params[11] = 0;
        setState(1);
        applyDamage(200, null, false);
        Actor.flash(255, 0, 50, layer - 1, 0);
        x = params[6];
        y = params[7];
        Game.setHudMode(Game.HUD_DUEL_OVER);
        if (magicEffect != null) {
            lingerEffect = Actor.spawn(magicEffect.x, magicEffect.y, 10, -1, 9, beam.layer + 1, -1);
            magicEffect.remove();
            magicEffect = null;
        }
        lockedTarget.winDuel();
        Game.shake(0, 4, 6);
        Game.flashTimer = 6;
        Game.clearTaps();
    }

    /**
     * Opens a round: an 80-frame tap window, a higher round count, and Game.duelTimeout set to 50.
     */
    private void nextDuelRound() {
        duelTimer = 80;
        duelRound++;
        Game.duelTimeout = 50;
    }

    /**
     * Same cleanup as the other endings, but both fighters take the draw path and nobody is
     * damaged.
     */
    final void drawDuel() {
        inDuel = false;
        beamsLocked = false;
        beam.params[12] = 0;
        beam.params[11] = 0;
        if (magicEffect != null) {
            lingerEffect = Actor.spawn(magicEffect.x, magicEffect.y, 10, -1, 9, beam.layer + 1, -1);
            magicEffect.remove();
            magicEffect = null;
        }
        lockedTarget.drawDuel();
        Game.shake(0, 4, 6);
        Game.flashTimer = 6;
        Actor.flash(255, 0, 50, layer - 1, 0);
        x = params[6];
        y = params[7];
        setState(1);
        Game.setHudMode(Game.HUD_DUEL_OVER);
    }

    /**
     * Same cleanup, with the rival sent down its losing path.
     */
    final void winDuel() {
        inDuel = false;
        beamsLocked = false;
        beam.params[12] = 0;
        beam.params[11] = 0;
        if (magicEffect != null) {
            lingerEffect = Actor.spawn(magicEffect.x, magicEffect.y, 10, -1, 9, beam.layer + 1, -1);
            magicEffect.remove();
            magicEffect = null;
        }
        lockedTarget.loseDuel();
        Game.shake(0, 4, 6);
        Game.flashTimer = 6;
        Actor.flash(255, 0, 50, layer - 1, 0);
        x = params[6];
        y = params[7];
        setState(1);
        Game.setHudMode(Game.HUD_DUEL_OVER);
        Game.clearTaps();
    }

    /**
     * Creates the white pointer line if needed and aims it at a fixed point (mode 0). Clearing
     * bits 0x30 lets it show.
     */
    final void pointAtPosition(int i, int j) {
        if (effectSprite == null) {
            effectSprite = Actor.createLine(0, 0, 0, 0, 16777215);
        }
        effectSprite.params[5] = 0;
        effectSprite.params[6] = i;
        effectSprite.params[7] = j;
        effectSprite.flags &= ~0x30;
    }

    /**
     * Aims the pointer at the actor whose id is given (mode 1) and shows the string-255 popup.
     */
    final void pointAtActor(int i) {
        if (effectSprite == null) {
            effectSprite = Actor.createLine(0, 0, 0, 0, 16777215);
        }
        effectSprite.params[5] = 1;
        effectSprite.params[6] = i;
        effectSprite.flags &= ~0x30;
        popup = FloatingText.create(this, Game.fonts[2], true, Game.getString(255), 20);
    }

    /**
     * Removes the pointer line. updateFrame only updates it while it is non-null.
     */
    final void clearPointer() {
        if (effectSprite != null) {
            effectSprite.remove();
            effectSprite = null;
        }
    }

    /**
     * True while aimIndex is 0 or more.
     */
    private boolean isAiming() {
        if (aimIndex >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the body animation with the costume's sheet and keeps the current animation id.
     * params[2] selects sheet 0 or 9, and params[3] the palette style used by draw, with -1
     * meaning none.
     */
    final void setCostume(int i) {
        int j = anim.currentAnim();
        switch (i) {
            default:
                break;

            case 0:
                params[2] = 0;
                params[3] = -1;
                anim = new Anim(Game.sprites[0], screenX, screenY);
                anim.play(j, -1);
                break;

            case 1:
                params[2] = 0;
                params[3] = 1;
                anim = new Anim(Game.sprites[0], screenX, screenY);
                anim.play(j, -1);
                break;

            case 2:
                params[2] = 9;
                params[3] = 0;
                anim = new Anim(Game.sprites[9], screenX, screenY);
                anim.play(j, -1);
                break;
        }
        costumeData = Actor.costumeDataFor(params[2]);
    }

    /**
     * Costume 0 selects the hurt and death sounds 16 and 19; the others use 17 and 20.
     */
    private boolean hasDefaultCostume() {
        if (params[2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Animation ids indexed by moveMode, and for deathAnims by host size in followHost.
     */
    private static final int strikeAnims[] = {92, 115};
    private static final int castAnims[] = {40, 123};
    private static final int guardAnims[] = {40, 131};
    private static final int deathAnims[] = {196, 158, 204};

    /**
     * While key mask i is down, the charge rises by 10 per frame up to cap j, so it takes 10
     * frames to reach 100 and 20 to reach 200. On reaching 100 or 200, the weapon switches to the
     * charged animation. Returns whether the key was down.
     */
    private boolean chargeUp(int i, int j) {
        if (chargeCount < 0) {
            chargeCount = 0;
        }
        if (Game.isKeyDown(i)) {
            chargeCount += 10;
            if (chargeCount >= j) {
                chargeCount = j;
            }
            boolean flag = chargeCount == 100;
            if (chargeCount == 200 || flag) {
                int l = aimTarget.sheetIndex();
                int k = aimTarget.chargedAnimId() + facing;
                if (l >= 0 && k >= 0) {
                    if (weaponAnim.currentAnim() != k) {
                        weaponAnim.setSheet(Game.sprites[l]);
                        weaponAnim.play(k, -1);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the charge and releases both action keys, so a held key does not start the next
     * action.
     */
    public final void resetCharge() {
        chargeCount = 0;
        Game.releaseKey(16416);
        Game.releaseKey(524288);
    }

    /**
     * Dash animations are the two eight-direction blocks 393 to 400 and 401 to 408.
     */
    private boolean isDashAnim() {
        if ((anim.currentAnim() >= 393 && anim.currentAnim() < 401) || (anim.currentAnim() >= 401 && anim.currentAnim() < 409)) {
            return true;
        }
        return false;
    }

    /**
     * Same test, but false when there is no body animation yet.
     */
    final boolean inDashAnimation() {
        if (anim == null) {
            return false;
        }
        if (isDashAnim()) {
            return true;
        }
        return false;
    }

    /**
     * Deducts a skill cost and clamps at 0. Nothing is deducted in god mode.
     */
    private void spendHealth(int i) {
        if (Game.godMode) {
            return;
        }
        health -= i;
        if (health < 0) {
            health = 0;
        }
    }

    /**
     * The area spell costs 800 health. Without enough, only the string-227 popup appears.
     */
    final void castArea() {
        if (health < 800) {
            Actor.hero.popup = FloatingText.create(this, true, Game.getString(227), 16, 3);
        } else {
            spendHealth(800);
            rangeSprite = Actor.spawn(x, y, 83, -1, 0, layer + 1, -1);
            setState(29);
        }
    }

    /**
     * Drops duel, target, banner, stun, selected skill and popup, so that no state logic acts on
     * stale actors. An engaged target is released first.
     */
    final void resetCombat() {
        inDuel = false;
        beamsLocked = false;
        magicEffect = null;
        if (lockedTarget != null) {
            lockedTarget.beam = null;
        }
        lockedTarget = null;
        if (target != null && target.isEngaged()) {
            target.release();
        }
        target = null;
        resetBanner();
        hitStun = 0;
        aimTarget = null;
        popup = null;
    }

    /**
     * Overlays are hidden while paused off screen, or behind a dialog without flag 16384.
     */
    private boolean canDrawOverlays() {
        if (Game.isPaused && !isOnScreen()) {
            return false;
        }
        if (Game.dialog != null && !hasFlag(16384)) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the costume from params: 0 with no style maps to costume 0, 0 with a style to
     * costume 1, and anything else to costume 2.
     */
    final void reloadCostume() {
        super.reloadCostume();
        if (params[2] == 0) {
            if (params[3] == -1) {
                setCostume(0);
            } else {
                setCostume(1);
            }
        } else {
            setCostume(2);
        }
    }

    /**
     * Short immunity to restarting skills 201, 203 and 204 in state 1, granted when their wind-up
     * ends.
     */
    private int invincibleFrames;

    /**
     * Shared clip played by skill 215, created once by loadMusic.
     */
    private static Player music = null;

    /**
     * Loads once; later calls do nothing. On failure, music stays null, the archive is closed and
     * the error is only printed. Case 215 catches any exception from starting it, so the target
     * is still activated.
     */
    static void loadMusic() {
        if (music == null) {
            try {
                Game.openArchive("/3");
                // The loaded bytes are decoded with Game.resourceKey before being wrapped in a
                // stream for the player.
                byte[] data = Game.loadResource(31);
                Anim.decode(data, Game.resourceKey, 31, false);
                music = Manager.createPlayer(new ByteArrayInputStream(data), Game.mimeType(0));
                music.prefetch();
                Game.closeArchive();
            } catch (Exception e) {
                Game.closeArchive();
                e.printStackTrace();
            }
        }
    }

}
