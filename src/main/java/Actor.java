import javax.microedition.lcdui.Graphics;

/**
 * Anything placed in the world: the level's actors, effects, projectiles, lines and the hero.
 * Positions and velocities are fixed point with 8 fraction bits; angles have 256 steps. The
 * behaviour of an actor depends on its type; the state also picks its animation.
 */
class Actor {

    static final int EFFECT = 0;
    static final int LINE = 2;
    static final int FLASH = 3;
    static final int PROJECTILE = 11;
    /**
     * The chest item that unlocks everything locked, and the one that reveals the map.
     */
    static final int KEY_ITEM = 11;
    static final int MAP_ITEM = 12;

    static Hero hero;
    static Actor rival;
    static boolean followUpEnabled = true;
    static boolean mapRevealed;
    private static Actor grabbed;
    private static Actor picked;
    private static int pickupFrames;

    int id;
    int type;
    int state;
    int flags;
    int[] params = new int[32];
    int hitPoints;
    /**
     * Experience the hero gains for beating this actor.
     */
    int worth;
    int abilities;
    int x;
    int y;
    int screenX;
    int screenY;
    int velocityX;
    int velocityY;
    int accelX;
    int accelY;
    int angle;
    int facing;
    int pushDirection = -1;
    int layer = 20;
    int color = 0xffffff;
    int[] bounds = new int[4];
    int[] offset = new int[2];
    Anim anim;
    Anim weaponAnim;
    Anim chargeAnim;
    int timer = -1;
    private int animBase = -1;
    private boolean frozen;
    Actor host;
    Actor beam;
    Actor afterImage;
    Actor headMarker;
    Skill aimTarget;
    FloatingText popup;
    Object costumeData;

    Actor(int type, int x, int y, int sheet) {
        this.type = type;
        this.x = x;
        this.y = y;
        anim = new Anim(Game.sprites[sheet], 0, 0);
    }

    /**
     * The hero's body, with the weapon and charge overlays on their own sheets.
     */
    Actor() {
        this(0, 0, 0, 0);
        weaponAnim = new Anim(Game.sprites[5], 0, 0);
        chargeAnim = new Anim(Game.sprites[6], 0, 0);
    }

    static Actor add(Actor actor) {
        if (Game.actorCount < Game.actors.length) {
            Game.actors[Game.actorCount++] = actor;
        }
        return actor;
    }

    /**
     * An effect that plays animation anim of a sheet once at a world position, then goes.
     */
    static Actor spawn(int x, int y, int sheet, int a, int anim, int layer, int b) {
        Actor effect = new Actor(EFFECT, x, y, sheet);
        effect.layer = layer;
        effect.startAnim(anim, 1);
        if (sheet == 83) {
            Game.areaSpellState = anim;
        }
        return add(effect);
    }

    static Actor createLine(int x0, int y0, int x1, int y1, int color) {
        Actor line = add(new Actor(LINE, 0, 0, 0));
        line.setLine(x0, y0, x1, y1);
        line.color = color;
        line.layer = 25;
        return line;
    }

    /**
     * The area burst at a world pixel position: it hurts every actor within 60 px.
     */
    static void spawnBurst(int x, int y, int layer) {
        spawn(x << 8, y << 8, 83, -1, 2, layer, -1);
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a.hitPoints > 0 && a.hasFlag(0x40) && Game.distanceSquared((a.x >> 8) - x, (a.y >> 8) - y) <= 3600) {
                a.struck(200);
            }
        }
    }

    /**
     * Flashes the screen in a colour for four frames, drawn on the given layer.
     */
    static void flash(int r, int g, int b, int layer, int mode) {
        Actor flash = add(new Actor(FLASH, 0, 0, 0));
        flash.color = r << 16 | g << 8 | b;
        flash.params[1] = 4;
        flash.layer = layer;
    }

    static void clearEffects() {
        for (int i = 0; i < Game.actorCount; i++) {
            int t = Game.actors[i].type;
            if (t == EFFECT || t == FLASH || t == PROJECTILE) {
                Game.actors[i].remove();
            }
        }
    }

    /**
     * Stops every actor but the rival until the rival's duel ends.
     */
    static void pauseOthers() {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] != rival) {
                Game.actors[i].frozen = true;
            }
        }
    }

    /**
     * Clears the lock flag 0x40000 of every actor.
     */
    static void unlockAll() {
        for (int i = 0; i < Game.actorCount; i++) {
            Game.actors[i].flags &= ~0x40000;
        }
    }

    static void revealMap() {
        mapRevealed = true;
    }

    /**
     * The level is walkable ground of 20 px tiles.
     */
    static boolean isWalkable(int tileX, int tileY) {
        return tileX >= 0 && tileY >= 0 && tileX < Game.WORLD_WIDTH / 20 && tileY < Game.WORLD_HEIGHT / 20;
    }

    static int[] screenToWorld(int x, int y) {
        return new int[]{x + Game.cameraX << 8, y + Game.cameraY << 8};
    }

    static int angleTo(int x, int y, Actor a) {
        return Game.angleOf(a.x - x >> 8, a.y - y >> 8);
    }

    /**
     * Mirrors an angle about the mirror's line, so a head-on shot goes back along the mirror.
     */
    static int reflectAngle(int angle, int mirror) {
        return 2 * mirror + 128 - angle & 255;
    }

    static int blendColor(int from, int to, int num, int den) {
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            rgb |= (a + (b - a) * num / den & 255) << shift;
        }
        return rgb;
    }

    /**
     * The hero's level softens every hit: 2 % less a level.
     */
    static int scaleDamage(int damage) {
        return damage - damage * hero.level / 50;
    }

    static int experienceFor(int worth) {
        return worth / 4;
    }

    static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * Beaten actors and the hero itself are never targets.
     */
    static boolean isUntargetable(Actor a) {
        return a == hero || a.state == 12;
    }

    static boolean isTalking() {
        return Game.dialog != null;
    }

    static boolean isPickupDone() {
        return picked != null && pickupFrames <= 0;
    }

    /**
     * True while the grabbed actor is still being pulled in.
     */
    static boolean isHolding() {
        return grabbed != null && (grabbed.velocityX != 0 || grabbed.velocityY != 0);
    }

    /**
     * The palettes a costume's sheet starts with.
     */
    static Object costumeDataFor(int sheet) {
        return Game.sprites[sheet].colors.clone();
    }

    final void halt() {
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
    }

    final void freeze() {
        halt();
        frozen = true;
    }

    final void applyVelocity() {
        x += velocityX;
        y += velocityY;
    }

    final void clampVelocity() {
        velocityX = Math.max(-Window.maxSpeed, Math.min(Window.maxSpeed, velocityX));
        velocityY = Math.max(-Window.maxSpeed, Math.min(Window.maxSpeed, velocityY));
    }

    /**
     * Adds the acceleration, which only ever brakes, and with collide stops at unwalkable tiles and the world's edge.
     */
    final void walk(boolean collide) {
        if (accelX != 0 && (velocityX + accelX ^ velocityX) < 0) {
            velocityX = accelX = 0;
        }
        if (accelY != 0 && (velocityY + accelY ^ velocityY) < 0) {
            velocityY = accelY = 0;
        }
        velocityX += accelX;
        velocityY += accelY;
        if (collide) {
            if (x + velocityX < 0 || !isWalkable((x + velocityX >> 8) / 20, (y >> 8) / 20)) {
                velocityX = 0;
            }
            if (y + velocityY < 0 || !isWalkable((x >> 8) / 20, (y + velocityY >> 8) / 20)) {
                velocityY = 0;
            }
        }
    }

    final void markPosition(int x, int y) {
        spawn(x, y, 2, -1, 27, layer - 1, -1);
    }

    /**
     * A puff of dust at the feet every eighth frame, every fourth while hurt.
     */
    final void kickDust(boolean hurt) {
        if (Game.frameCount % (hurt ? 4 : 8) == 0) {
            spawn(x, y, 2, -1, 26, layer - 1, -1);
        }
    }

    /**
     * Heads for a world position at speed; on arrival it stands there and returns true.
     */
    final boolean moveToward(int tx, int ty, int speed) {
        int dx = tx - x;
        int dy = ty - y;
        if (Game.distanceSquared(dx >> 8, dy >> 8) <= Game.distanceSquared(speed >> 8, 0)) {
            x = tx;
            y = ty;
            return true;
        }
        setAngle(Game.angleOf(dx >> 8, dy >> 8));
        velocityX = (speed >> 8) * Game.cosOf(angle);
        velocityY = (speed >> 8) * Game.sinOf(angle);
        return false;
    }

    /**
     * Facing 0 is right, 2 up, 4 left and 6 down; on screen y grows downward.
     */
    final void setFacing(int facing) {
        this.facing = facing & 7;
        angle = 256 - this.facing * 32 & 255;
    }

    final void setAngle(int angle) {
        this.angle = angle & 255;
        facing = 256 - this.angle + 16 >> 5 & 7;
    }

    final void faceTowards(Actor a) {
        setAngle(angleTo(x, y, a));
    }

    /**
     * Sets off along the angle at pixels a frame (backward when negative), braking to a stop over
     * eight frames.
     */
    final void push(int pixels) {
        velocityX = pixels * Game.cosOf(angle);
        velocityY = pixels * Game.sinOf(angle);
        accelX = -velocityX / 8;
        accelY = -velocityY / 8;
    }

    final void computeScreenPosition() {
        screenX = (x >> 8) - Game.cameraX;
        screenY = (y >> 8) - Game.cameraY;
    }

    /**
     * The body's box around the feet, grown by pad pixels on every side.
     */
    final void computeBounds(int pad) {
        int w = anim.palette.getFrameWidth(0) / 2 + pad << 8;
        int h = anim.palette.getFrameHeight(0) + pad << 8;
        bounds[0] = x - w;
        bounds[1] = y - h;
        bounds[2] = x + w;
        bounds[3] = y + (pad << 8);
    }

    /**
     * The hand sits halfway up the body, a little ahead of it.
     */
    final void updateHandOffset(int hand) {
        offset[0] = 12 * Game.cosOf(angle) >> 8;
        offset[1] = (6 * Game.sinOf(angle) >> 8) - anim.palette.getFrameHeight(0) / 2;
    }

    final boolean isOnScreen() {
        computeBounds(0);
        return Game.overlaps(bounds, Game.viewRect);
    }

    final boolean isOnSafeGround() {
        return isWalkable((x >> 8) / 20, (y >> 8) / 20);
    }

    /**
     * The actor lies within 45 degrees of where this one faces.
     */
    final boolean isFacing(Actor a) {
        int turn = angleTo(x, y, a) - angle & 255;
        return turn <= 32 || turn >= 224;
    }

    /**
     * The actor is in the half plane in front of this one.
     */
    final boolean isAhead(Actor a) {
        return (a.x - x >> 8) * Game.cosOf(angle) + (a.y - y >> 8) * Game.sinOf(angle) > 0;
    }

    /**
     * Whether walkable ground runs all along the line between two world positions.
     */
    final boolean hasLineOfSight(boolean flag, int x0, int y0, int x1, int y1) {
        for (int i = 0; i <= 8; i++) {
            if (!isWalkable((x0 + (x1 - x0) / 8 * i >> 8) / 20, (y0 + (y1 - y0) / 8 * i >> 8) / 20)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays base + facing, unless that is already playing.
     */
    final void playAnim(int base, int loops) {
        if (anim.currentAnim() == base + facing && !anim.isDone()) {
            return;
        }
        animBase = base;
        anim.play(base + facing, loops);
        timer = 0;
    }

    final void startAnim(int id, int loops) {
        animBase = id;
        anim.play(id, loops);
        timer = 0;
    }

    final int animId() {
        return animBase;
    }

    final boolean isAnimDone() {
        return anim.isDone();
    }

    /**
     * Counts the frames of the current animation; -1 once it is over.
     */
    final void tick() {
        timer = isAnimDone() ? -1 : timer + 1;
    }

    /**
     * Places an effect from its screen position; it is removed once its animation is over.
     */
    final void refresh() {
        x = screenX + Game.cameraX << 8;
        y = screenY + Game.cameraY << 8;
        if (isAnimDone()) {
            remove();
        }
    }

    final void drawShadow(Graphics g) {
        g.setColor(0x303030);
        g.fillArc(screenX - 10, screenY - 3, 20, 6, 0, 360);
    }

    final void drawBody() {
        anim.render();
    }

    final boolean isAlive() {
        return (flags & 0x8000) == 0;
    }

    final void remove() {
        flags |= 0x8000;
        if (picked == this) {
            picked = null;
        }
        if (grabbed == this) {
            grabbed = null;
        }
    }

    void reloadCostume() {
        if (costumeData != null) {
            Object[] palettes = (Object[]) costumeData;
            System.arraycopy(palettes, 0, anim.palette.colors, 0, palettes.length);
        }
    }

    /**
     * State 16 knocks the actor back, away from where it faces, braking to a stop.
     */
    void setState(int state) {
        this.state = state;
        if (state == 16) {
            push(-4);
        }
        onStateEnter(state);
    }

    /**
     * A level actor shows its state as its animation.
     */
    public void onStateEnter(int state) {
        startAnim(state, -1);
    }

    public void updateFrame(boolean offscreen) {
        if (type == EFFECT && isAnimDone()) {
            remove();
            return;
        }
        if ((flags & 0x20000) == 0) {
            anim.advance(Game.animStep);
        }
        tick();
        computeScreenPosition();
        if (type == EFFECT && anim.palette == Game.sprites[83] && isAnimDone()) {
            Game.areaSpellState = -2;
        } else if (type == FLASH && --params[1] <= 0) {
            remove();
        }
        if (beam != null) {
            aimBeam();
        }
        if (frozen) {
            return;
        }
        if (type == PROJECTILE) {
            fly();
        } else if (this == grabbed) {
            // Pulled in until it hangs 40 px in front of the hero.
            if (moveToward(hero.x + 40 * Game.cosOf(hero.angle), hero.y + 40 * Game.sinOf(hero.angle), Window.maxSpeed / 3)) {
                halt();
            }
        } else if (this == picked && pickupFrames > 0) {
            pickupFrames--;
            moveToward(hero.x, hero.y, Window.maxSpeed / 2);
        }
        walk(true);
        applyVelocity();
    }

    /**
     * A projectile flies along params[4] at params[10] px a frame for params[11] frames, and hurts
     * the first actor it meets by params[7]; the hero's own shots (params[5] 1) spare the hero.
     */
    private void fly() {
        velocityX = params[10] * Game.cosOf(params[4]);
        velocityY = params[10] * Game.sinOf(params[4]);
        int[] spot = {x - 2048, y - 2048, x + 2048, y + 2048};
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            a.computeBounds(0);
            if (a.hitPoints > 0 && a.hasFlag(0x40) && a.isAlive() && Game.overlaps(a.bounds, spot)) {
                a.struck(params[7]);
                remove();
                return;
            }
        }
        hero.computeBounds(0);
        if (params[5] != 1 && Game.overlaps(hero.bounds, spot)) {
            hero.takeHit(params[7], this);
            remove();
        } else if (--params[11] < 0 || !isOnScreen()) {
            remove();
        }
    }

    /**
     * Takes damage; at no hit points left the actor is beaten, removed, and the hero gains its
     * worth in experience.
     */
    final void struck(int damage) {
        hitPoints -= damage;
        if (hitPoints <= 0) {
            remove();
            hero.gainExperience(worth);
        }
    }

    public void draw(Graphics g) {
        computeScreenPosition();
        if (type == LINE) {
            if ((flags & 0x30) == 0) {
                g.setColor(color);
                g.drawLine(params[0], params[1], params[2], params[3]);
            }
            return;
        }
        if (type == FLASH) {
            Game.setColor(0x80000000 | color);
            Game.fillRect(g, 0, 0, 320, 240);
            return;
        }
        if (type != EFFECT && type != PROJECTILE) {
            drawShadow(g);
        }
        // The placeholder art tells the kinds of actor apart by colour.
        anim.palette.setStyle(type % 9 + 1);
        anim.setPosition(screenX, screenY);
        drawBody();
        anim.palette.setStyle(-1);
        if (popup != null) {
            popup.recycle();
        }
    }

    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    final boolean hasAbility(int ability) {
        return (abilities >> ability & 1) != 0;
    }

    final int priority() {
        return params[29];
    }

    final boolean isTargetable() {
        return hasFlag(0x40);
    }

    final boolean isEngaged() {
        return this == grabbed;
    }

    /**
     * A projectile with params[5] 2 goes through its target.
     */
    final boolean isPiercing() {
        return type == PROJECTILE && params[5] == 2;
    }

    final boolean isVulnerable() {
        return state == 15;
    }

    final boolean isLarge() {
        return anim.palette.getFrameWidth(0) >= 48;
    }

    final boolean isHuge() {
        return anim.palette.getFrameWidth(0) >= 96;
    }

    final void clearHeadMarker() {
        headMarker.remove();
        headMarker = null;
    }

    final void spawnEffect(int anim, int x, int y) {
        spawn(x, y, 2, -1, anim, layer + 1, -1);
    }

    /**
     * A bomb's blast 100 px above the actor.
     */
    final void triggerBlast() {
        Game.shake(0, 4, 6);
        spawnBurst(x >> 8, (y >> 8) - 100, layer + 1);
    }

    /**
     * A line from (x0, y0) to (x1, y1) in screen pixels.
     */
    final void setLine(int x0, int y0, int x1, int y1) {
        params[0] = x0;
        params[1] = y0;
        params[2] = x1;
        params[3] = y1;
    }

    final void setColor(int color) {
        this.color = color;
    }

    final boolean isOpen() {
        return state == 2;
    }

    final boolean isKeyChest() {
        return params[5] == KEY_ITEM;
    }

    final void closeDoor() {
        setState(1);
    }

    /**
     * Switches a lever on (state 2) or off (state 1); false when it already was.
     */
    final boolean toggle(boolean on) {
        int next = on ? 2 : 1;
        if (state == next) {
            return false;
        }
        setState(next);
        return true;
    }

    /**
     * A talker (params[12] > 0) speaks strings params[12]..params[13] in a balloon; anything else
     * opens.
     */
    final void interact() {
        if (params[12] > 0) {
            Game.dialog = new Slot();
            Game.dialog.init(this, Game.fonts[1], false, params[12], params[13], 30);
        } else {
            setState(2);
        }
    }

    final void interactAlt() {
        setState(isOpen() ? 1 : 2);
    }

    /**
     * Once active, the actor is no longer a candidate target.
     */
    final void activate() {
        setState(2);
        flags &= ~0x40;
    }

    final void grab() {
        grabbed = this;
        setState(9);
    }

    final void release() {
        if (grabbed == this) {
            grabbed = null;
        }
        halt();
        setState(8);
    }

    /**
     * The item flies to the hero for eight frames, then the pickup is done.
     */
    final void startPickup() {
        picked = this;
        pickupFrames = 8;
    }

    final boolean usesAlternate() {
        return state == 2;
    }

    /**
     * The rival's side of the duel: a beam from its hand that grows toward the hero's.
     */
    final void enterDuel() {
        beam = createLine(0, 0, 0, 0, 0xff4040);
        Game.clearTaps();
    }

    /**
     * Keeps the beam's origin on the hand; its tip grows 15 px a frame toward the hero's beam tip
     * and stays on the clash point once the beams meet.
     */
    private void aimBeam() {
        updateHandOffset(0);
        int ox = screenX + offset[0];
        int oy = screenY + offset[1];
        if (hero.magicEffect != null) {
            beam.setLine(ox, oy, hero.magicEffect.screenX, hero.magicEffect.screenY);
            return;
        }
        if (beam.params[11] == 0 && beam.params[12] == 0) {
            beam.params[11] = Game.intToFixed(ox);
            beam.params[12] = Game.intToFixed(oy);
        }
        int a = Game.angleOf(hero.beam.params[2] - beam.params[2], hero.beam.params[3] - beam.params[3]);
        beam.params[11] += Game.cosOf(a) * 15;
        beam.params[12] += Game.sinOf(a) * 15;
        beam.setLine(ox, oy, Game.fixedToInt(beam.params[11]), Game.fixedToInt(beam.params[12]));
    }

    private void endDuel(int state) {
        beam.remove();
        beam = null;
        for (int i = 0; i < Game.actorCount; i++) {
            Game.actors[i].frozen = false;
        }
        setState(state);
    }

    void winDuel() {
        endDuel(13);
    }

    /**
     * A rival that loses is beaten for good.
     */
    void loseDuel() {
        endDuel(12);
    }

    void drawDuel() {
        endDuel(13);
    }
}
