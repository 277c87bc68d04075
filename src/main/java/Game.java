/*
 * Runs the game's rules and drawing on the canvas that Engine shows and drives. Engine's frame
 * loop calls update while holding the canvas lock: it refreshes touch input, runs either the
 * game-over screen or one frame of play, clears the one-frame key presses, then renders into the
 * offscreen image through the static graphics, which paint later draws rotated onto the device.
 * Key and pointer handlers take the same lock, so input bits never change in the middle of a
 * frame. The static actor list, camera, timers and HUD mode are shared with Actor and the other
 * classes. init must run before the first update, because it builds the sheets, strings, touch
 * controller and hero that everything else reads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas and its rules. It draws a 320x240 screen offscreen and shows it turned 90
 * degrees clockwise on the 240x320 device. Positions are fixed point with 8 fraction bits, angles
 * have 256 steps and sine and cosine are scaled by 256.
 */
public final class Game extends Canvas {

    static final int WORLD_WIDTH = 640;
    static final int WORLD_HEIGHT = 480;
    /**
     * Screens the game reaches: play, and the game-over screen after the hero's death.
     */
    static final int PLAY = 14;
    static final int GAME_OVER = 18;
    /**
     * HUD modes: focus on a target, the duel, the duel over.
     */
    static final int HUD_FOCUS = 3;
    static final int HUD_DUEL = 7;
    static final int HUD_DUEL_OVER = 6;

    private final GloftHARR midlet;
    boolean inputEnabled = true;
    private static TouchController touch;

    /**
     * update only tells GAME_OVER apart; any other value runs play.
     */
    static int state = PLAY;
    // The menu screens' fields, which TouchController reads when it lays out those screens.
    static int subScreen, menuType, menuOffset, selectedItem, optionIndex, layoutIndex, arrowMode, controlScheme;
    static int dialogType, dialogHeight, dialogChoice;
    static boolean confirmDialog, selectionChanged, demoMode, levelComplete, scrolling, hideContinue;
    static int scrollOffset, lineSpacing;
    static int[] lineCounts, itemFlags;
    static short[][][] layout;
    static Object[] optionLabels, extendedMenuItems, menuEntries, listItems;
    static Popup popup;
    static Level level;
    static Guide guide;
    static MusicState musicState;
    static Gameplay gameplay;

    /**
     * Key bits come from maskOf. heldKeys follows the keys that are down, pressedKeys is emptied
     * at the end of every update, and tappedKeys only by clearTaps.
     */
    static int heldKeys;
    private static int pressedKeys;
    private static int tappedKeys;
    static boolean actionPressed;
    static boolean keyLatched;

    static TextRenderer[] sprites, animations, extraAnimations, models, softKeys, fonts;
    private static String[] strings;
    static byte[] resourceKey;
    private static byte[] archive;
    static boolean soundEnabled = true;
    /**
     * One player for each sound archive entry, made on first use. An id outside 0..42 throws
     * inside playSound's try, which turns sound off.
     */
    private static Player[] sounds = new Player[43];

    static Graphics graphics;
    private static Graphics screenGraphics;
    private static Image layerImage;
    private static boolean inLayer;
    private static int layerAlpha = 255;
    /**
     * Each layer is first filled with this colour, and endLayer makes every pixel still in it
     * transparent, so anything drawn in exactly this colour inside a layer does not show.
     */
    private static final int LAYER_KEY = 0xff00ff;
    /**
     * The ARGB colour used by fillRect and the other draw helpers; fillRect takes the opaque path
     * only when its top byte is 255.
     */
    private static int color;
    static int frameCount;
    static int animStep = 4;
    /**
     * hurtFlash drops by 5 each play frame, and render uses twice its value as the alpha of a red
     * overlay: 60 gives alpha 120 and fades out in 12 frames.
     */
    static int flashTimer, hurtFlash;
    static int cameraX, cameraY, focusX, focusY;
    static boolean cameraDirty = true;
    /**
     * The camera's view as a fixed-point {left, top, right, bottom} box, rebuilt by moveCamera
     * each frame; Actor.isOnScreen tests bodies against it.
     */
    static int[] viewRect = new int[4];
    /**
     * Drawn after the layer-sorted actors on each render, then emptied.
     */
    static Actor[] drawQueue = new Actor[8];
    static int drawQueueSize;
    private static int shakeFrames, shakeAmount;

    static Hero player;
    /**
     * Holds at most 64 actors; Actor.add drops any beyond that. The hero is kept apart in player.
     */
    static Actor[] actors = new Actor[64];
    static int actorCount;
    static Actor focusedActor;
    static int hintMode;
    /**
     * Slots filled by "waypoint n x y" level lines; n must be 0..7.
     */
    private static Point[] waypoints = new Point[8];

    static int stageType, menuState;
    static boolean inMenu;
    /**
     * The HUD's second action slot, '#', is selected and no slot is locked.
     */
    static int selectedSlot = 1, lockedSlot = -1;
    /**
     * These timers count frames and lose one each play frame, stopping at zero.
     */
    static int areaSpellState, transitionTimer, pendingMessage = -1, doubleExpTimer, invulnerableTimer, duelTimeout,
            damageTaken, interactionCount;
    static boolean godMode, isPaused, scriptedMove, playerMoved, quickItemHintShown;
    static Skill[] quickItems;
    /**
     * Triples of action id, tier and the effect it brings; 158 is the found-item effect.
     */
    static int[] effectTable = {211, 0, 158};
    static String noticeText;
    private static int noticeSlide;
    static Slot dialog;
    private static int hudMode;
    private static String hudText;
    private static int hudTextTimer;
    private static boolean[] seenSkills = new boolean[17 * 11];
    private static int[] itemCounts = new int[32];

    /**
     * Sine of i/256 of a turn, scaled by 256 and rounded: SINE[64] is 256 and SINE[192] is -256.
     */
    private static final int[] SINE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
    }

    Game(GloftHARR midlet, Display display) {
        this.midlet = midlet;
    }

    /**
     * Loads the placeholder sheets, the strings and the level, and creates the hero.
     */
    void init() {
        // Every sheet index first gets a default sheet, so any sheet number 0..83 in the level
        // file resolves; the lines after give some of them their own sizes.
        sprites = new TextRenderer[84];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new TextRenderer(16, 16, 4);
        }
        sprites[0] = new TextRenderer(24, 40, 4);
        sprites[1] = new TextRenderer(24, 32, 4);
        sprites[9] = new TextRenderer(24, 40, 4);
        sprites[2] = new TextRenderer(40, 40, 4);
        // Portraits hang from their top left corner.
        sprites[3] = new TextRenderer(52, 48, 4);
        sprites[3].originX = sprites[3].originY = 0;
        sprites[4] = new TextRenderer(8, 8, 4);
        sprites[7] = new TextRenderer(56, 40, 4);
        sprites[12] = new TextRenderer(40, 8, 4);
        sprites[83] = new TextRenderer(64, 64, 6);
        // The placeholder art is one set of sheets, which each part of the code reads under its
        // own name.
        animations = extraAnimations = models = softKeys = fonts = sprites;
        // getString needs these, so strings load before anything that shows text.
        strings = readLines("/strings.txt");
        touch = TouchController.getInstance(this);
        // The hero exists before the level is read because "hero" lines write its position into
        // it.
        player = new Hero();
        Actor.hero = player;
        String[] lines = readLines("/level.txt");
        for (int i = 0; i < lines.length; i++) {
            loadLine(lines[i], i);
        }
        player.setCostume(0);
        // Added after the level actors, this line is the hero's beam, whose tip the rival's beam
        // grows toward in Actor.aimBeam.
        player.beam = Actor.createLine(0, 0, 0, 0, 0xffffff);
        player.buildMenu();
        Hero.loadMusic();
    }

    /**
     * A level line: "hero x y", "waypoint n x y", or an actor as "type x y state flags hitPoints
     * sheet" followed by "i=v" params; the actor's id is its line number. Positions are in pixels.
     */
    private static void loadLine(String line, int id) {
        String[] f = split(line);
        // Blank lines and lines starting with # are skipped.
        if (f.length == 0 || f[0].startsWith("#")) {
            return;
        }
        if (f[0].equals("hero")) {
            player.x = intToFixed(Integer.parseInt(f[1]));
            player.y = intToFixed(Integer.parseInt(f[2]));
        } else if (f[0].equals("waypoint")) {
            // "waypoint 2 100 60" stores slot 2 at the fixed-point position (25600, 15360).
            waypoints[Integer.parseInt(f[1])] = new Point(intToFixed(Integer.parseInt(f[2])), intToFixed(Integer.parseInt(f[3])));
        } else {
            // "5 100 60 1 64 30 2 12=7" is type 5 at pixel (100, 60), state 1, flags 64 (the 0x40
            // target flag), 30 hit points, sheet 2, with params[12] set to 7.
            Actor a = Actor.add(new Actor(Integer.parseInt(f[0]), intToFixed(Integer.parseInt(f[1])), intToFixed(Integer.parseInt(f[2])),
                    Integer.parseInt(f[6])));
            a.id = id;
            a.flags = Integer.parseInt(f[4]);
            // worth starts equal to the starting hit points.
            a.worth = a.hitPoints = Integer.parseInt(f[5]);
            for (int i = 7; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                a.params[Integer.parseInt(f[i].substring(0, eq))] = Integer.parseInt(f[i].substring(eq + 1));
            }
            // The state is set last, so the animation it starts and any state-16 push happen with
            // flags and params already in place.
            a.setState(Integer.parseInt(f[3]));
            // If several lines set params[30] to 1, the last of them becomes the rival.
            if (a.params[30] == 1) {
                Actor.rival = a;
            }
        }
    }

    private static String[] split(String line) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        // Running one index past the end flushes the last field; the i > start test drops empty
        // fields, so "a  b" gives two fields.
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    parts.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    private static String[] readLines(String name) {
        try {
            String text = new String(readResource(name), "UTF-8");
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            // A line ends at each newline; text after the last newline becomes a final line, while
            // a trailing newline adds no empty line.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                }
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
            String[] out = new String[lines.size()];
            lines.copyInto(out);
            return out;
        } catch (IOException e) {
            // A missing or unreadable resource stops init with an unchecked exception.
            throw new RuntimeException(name + ": " + e);
        }
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream returns -1 or 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    void pause() {
        isPaused = true;
        player.pause();
    }

    void resume() {
        isPaused = false;
        player.resume();
    }

    static void destroy() {
        Engine.running = false;
    }

    /**
     * Digit keys take bits 0 to 9 (key 5 is 1 << 5), the directions bits 10 to 13, fire 14, star
     * 15, codes -6 and -7 bits 16 and 17, and pound 19.
     */
    private static int maskOf(int code) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return 1 << code - Canvas.KEY_NUM0;
        }
        switch (code) {
            case Canvas.KEY_POUND:
                return 1 << 19;
            case Canvas.KEY_STAR:
                return 1 << 15;
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
        }
        // getGameAction throws IllegalArgumentException for a code that is no key; such a code,
        // like any unmapped one, gives 0 and is ignored.
        try {
            switch (GloftHARR.canvas.getGameAction(code)) {
                case UP:
                    return 1 << 10;
                case DOWN:
                    return 1 << 11;
                case LEFT:
                    return 1 << 12;
                case RIGHT:
                    return 1 << 13;
                case FIRE:
                    return 1 << 14;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /**
     * Synchronized on the canvas, the lock Engine holds around update.
     */
    protected synchronized void keyPressed(int code) {
        int mask = maskOf(code);
        heldKeys |= mask;
        pressedKeys |= mask;
        tappedKeys |= mask;
    }

    protected synchronized void keyReleased(int code) {
        // Only the held bit clears, so a press and release within one frame still count as pressed
        // for that frame.
        heldKeys &= ~maskOf(code);
    }

    protected synchronized void pointerPressed(int x, int y) {
        touch.startPress(x, y);
    }

    protected synchronized void pointerDragged(int x, int y) {
        touch.startDrag(x, y);
    }

    protected synchronized void pointerReleased(int x, int y) {
        touch.startRelease(x, y);
    }

    static boolean isKeyDown(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * A key that went down since the end of the last frame, unless forgotten since.
     */
    static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * A press that stays counted until clearTaps.
     */
    static boolean isKeyTapped(int mask) {
        return (tappedKeys & mask) != 0;
    }

    /**
     * Consumes a key for the rest of the frame so later code does not act on it again; the tapped
     * bit stays.
     */
    static void releaseKey(int mask) {
        heldKeys &= ~mask;
        pressedKeys &= ~mask;
    }

    static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    static void clearTaps() {
        tappedKeys = 0;
    }

    static boolean isInGameplay() {
        return state == PLAY;
    }

    static void changeScreen(int screen) {
        state = screen;
    }

    /**
     * One frame: play or the game-over screen, then the frame is drawn offscreen.
     */
    void update() {
        touch.update();
        // A lifted finger is moved off every button and region on the next frame, so that what it
        // held is released then.
        if (TouchController.isReleaseMode() && touch.cursorX > -1000) {
            touch.startRelease(-1000, -1000);
        }
        if (state == GAME_OVER) {
            // Key 5 restarts play with the hero in state 0, and key 6 quits, matching the two
            // buttons render draws.
            if (isKeyPressed(1 << 5)) {
                clearKeys();
                state = PLAY;
                player.setState(0);
            } else if (isKeyPressed(1 << 6)) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        } else {
            play();
        }
        // Cleared after the frame, so isKeyPressed holds for exactly one update.
        pressedKeys = 0;
        actionPressed = false;
        render();
    }

    private void play() {
        moveCamera();
        // 16416 is bits 5 and 14, key 5 or fire; the key is consumed so the same press does not
        // also act in play.
        if (popup != null && popup.isShowing() && isKeyPressed(16416)) {
            popup.advance();
            releaseKey(16416);
        }
        // Actors are updated in list order and the hero after them; actors added during this loop
        // are updated in the same frame, since actorCount is read on each pass.
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateFrame(false);
        }
        player.updateFrame(false);
        if (player.state == 1 || player.isRiding()) {
            aimAtFirstItem();
        }
        if (dialog != null) {
            dialog.update();
            if (!dialog.isVisible()) {
                dialog = null;
            }
        }
        flashTimer = countDown(flashTimer);
        duelTimeout = countDown(duelTimeout);
        hurtFlash = Math.max(0, hurtFlash - 5);
        transitionTimer = countDown(transitionTimer);
        invulnerableTimer = countDown(invulnerableTimer);
        doubleExpTimer = countDown(doubleExpTimer);
        shakeFrames = countDown(shakeFrames);
        hudTextTimer = countDown(hudTextTimer);
        // Compacts the list in place, keeping the order of live actors and dropping those flagged
        // 0x8000: [A, B removed, C] becomes [A, C] with count 2. A focused actor that is removed
        // is let go.
        int live = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].isAlive()) {
                actors[live++] = actors[i];
            } else if (actors[i] == focusedActor) {
                focusedActor = null;
            }
        }
        // The freed tail is nulled so removed actors are not kept referenced.
        for (int i = live; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = live;
        frameCount++;
    }

    /**
     * While the hero stands idle or rides, its action is kept on one of its items, the first
     * unless another one is already chosen.
     */
    private static void aimAtFirstItem() {
        for (int i = 0; i < player.itemCount; i++) {
            if (player.items[i] == player.aimTarget) {
                return;
            }
        }
        // The current aim is kept if it is still one of the items; otherwise it moves to the first
        // item, or null with none.
        player.aimTarget = player.itemCount > 0 ? player.items[0] : null;
    }

    private static int countDown(int timer) {
        return timer > 0 ? timer - 1 : 0;
    }

    /**
     * The camera eases toward the hero, or during the duel toward the clash point; cameraDirty
     * snaps it there.
     */
    private static void moveCamera() {
        // The hero is placed at (160, 140) of the 320x240 view.
        int tx = fixedToInt(player.x) - 160;
        int ty = fixedToInt(player.y) - 140;
        if (hudMode == HUD_DUEL) {
            // focusX and focusY are screen pixels, so adding the camera makes them world pixels,
            // which are then centred.
            tx = focusX + cameraX - 160;
            ty = focusY + cameraY - 120;
        }
        if (cameraDirty) {
            cameraX = tx;
            cameraY = ty;
            cameraDirty = false;
        } else {
            // Closes a quarter of the gap each frame; integer division leaves it up to 3 px short,
            // so a gap of 100 goes 25, then 18.
            cameraX += (tx - cameraX) / 4;
            cameraY += (ty - cameraY) / 4;
        }
        // Clamped so the view stays in the 640x480 world: cameraX 0..320 and cameraY 0..240.
        cameraX = Math.max(0, Math.min(WORLD_WIDTH - 320, cameraX));
        cameraY = Math.max(0, Math.min(WORLD_HEIGHT - 240, cameraY));
        if (shakeFrames > 0) {
            // Added after the clamp, so a shake can show past the world's edge; the sign flips
            // each frame.
            cameraX += shakeFrames % 2 == 0 ? shakeAmount : -shakeAmount;
        }
        viewRect[0] = intToFixed(cameraX);
        viewRect[1] = intToFixed(cameraY);
        viewRect[2] = intToFixed(cameraX + 320);
        viewRect[3] = intToFixed(cameraY + 240);
    }

    private void render() {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        // Everything below draws into graphics, which Engine pointed at the offscreen image.
        g.setClip(0, 0, 320, 240);
        if (state == GAME_OVER) {
            g.setColor(0x200000);
            g.fillRect(0, 0, 320, 240);
            fonts[2].drawText(g, getString(40), 160, 60, Graphics.HCENTER | Graphics.TOP);
            drawButton(g, 75, 100, "5  " + getString(41));
            drawButton(g, 75, 150, "6  " + getString(42));
            return;
        }
        g.setColor(0x305030);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0x406040);
        // Grid lines every 40 px, shifted by the camera so they scroll: cameraX 50 puts the first
        // line at -10.
        for (int i = -cameraX % 40; i < 320; i += 40) {
            g.drawLine(i, 0, i, 239);
        }
        for (int i = -cameraY % 40; i < 240; i += 40) {
            g.drawLine(0, i, 319, i);
        }
        // Insertion sort by layer with the hero seeded first; the strict comparison keeps equal
        // layers in list order with the hero ahead, and lower layers are drawn first, so higher
        // ones end up on top.
        Actor[] sorted = new Actor[actorCount + 1];
        sorted[0] = player;
        for (int i = 0; i < actorCount; i++) {
            int j = i + 1;
            for (; j > 0 && sorted[j - 1].layer > actors[i].layer; j--) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = actors[i];
        }
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].draw(g);
        }
        for (int i = 0; i < drawQueueSize; i++) {
            drawQueue[i].draw(g);
        }
        drawQueueSize = 0;
        FloatingText.renderAll();
        player.drawNotice();
        drawHud(g);
        if (dialog != null) {
            dialog.draw();
        }
        // The hurt flash is laid over everything, the HUD included.
        if (hurtFlash > 0) {
            setColor(hurtFlash * 2 << 24 | 0xff0000);
            fillRect(g, 0, 0, 320, 240);
        }
    }

    private static void drawButton(Graphics g, int x, int y, String label) {
        g.setColor(0x606060);
        g.fillRect(x, y, 170, 40);
        fonts[2].drawText(g, label, x + 85, y + 20, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Hit points and health bars, level and experience, the two action slots where ScreenLayout
     * puts them, and what the HUD mode adds.
     */
    private static void drawHud(Graphics g) {
        // Bars are 100 px at full; the value is floored at 0 and the maximum at 1, so 30 of 120
        // fills 25 px and a zero maximum cannot divide by zero.
        drawBar(g, 4, player.hitPoints, player.maxHitPoints(), 0xe04040);
        drawBar(g, 12, player.health, player.maxHealth(), 0x4080ff);
        drawBar(g, 20, player.gaugeAccumulator, player.gaugeMax, 0xffff60);
        fonts[2].drawText(g, "Lv " + player.level, 110, 2, Graphics.TOP | Graphics.LEFT);
        // Slot "5" shows the first item and "#" the second.
        drawSlot(g, ScreenLayout.leftX1, ScreenLayout.topY1, player.itemCount > 0 ? player.items[0] : null, "5");
        drawSlot(g, ScreenLayout.rightX, ScreenLayout.bottomY, player.itemCount > 1 ? player.items[1] : null, "#");
        if (hudMode == HUD_FOCUS && focusedActor != null) {
            focusedActor.computeScreenPosition();
            g.setColor(0xffff00);
            // A downward triangle whose tip is 44 px above the focused actor's feet.
            g.fillTriangle(focusedActor.screenX - 5, focusedActor.screenY - 50, focusedActor.screenX + 5,
                    focusedActor.screenY - 50, focusedActor.screenX, focusedActor.screenY - 44);
        }
        if (hudMode == HUD_DUEL) {
            g.setColor(0xffffff);
            // Two pixels of bar for each frame of duel time left.
            g.fillRect(110, 30, duelTimeout * 2, 4);
        }
        if (Actor.mapRevealed) {
            g.setColor(0);
            g.drawRect(250, 4, 64, 48);
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].hasFlag(0x40)) {
                    // The world is shrunk ten times, so 640x480 fits the 64x48 box; black dots are
                    // actors with the 0x40 flag and the white dot is the hero.
                    g.fillRect(250 + fixedToInt(actors[i].x) / 10, 4 + fixedToInt(actors[i].y) / 10, 2, 2);
                }
            }
            g.setColor(0xffffff);
            g.fillRect(250 + fixedToInt(player.x) / 10, 4 + fixedToInt(player.y) / 10, 2, 2);
        }
        if (hudTextTimer > 0) {
            fonts[2].drawText(g, hudText, 160, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (popup != null && popup.isShowing()) {
            setColor(0xaa000000);
            fillRect(g, 20, 90, 280, 40);
            fonts[1].drawText(g, popup.text, 160, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawBar(Graphics g, int y, int value, int max, int rgb) {
        g.setColor(0);
        g.fillRect(4, y, 102, 6);
        g.setColor(rgb);
        g.fillRect(5, y + 1, 100 * Math.max(0, value) / Math.max(1, max), 4);
    }

    private static void drawSlot(Graphics g, int cx, int cy, Skill skill, String key) {
        // Frame 21 of sheet 2 is the slot backdrop, style 7 when empty and 1 with an item; the
        // style goes back to -1 so later draws of the sheet are unaffected.
        int size = sprites[2].getFrameHeight(21);
        sprites[2].setStyle(skill == null ? 7 : 1);
        sprites[2].drawFrame(g, 21, 0, cx, cy + size / 2, 0);
        sprites[2].setStyle(-1);
        fonts[2].drawText(g, skill == null ? key : key + " " + getString(skill.id), cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected synchronized void paint(Graphics g) {
        if (Engine.screen != null) {
            // The 320x240 image is turned 90 degrees clockwise into the 240x320 device screen.
            g.drawRegion(Engine.screen, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    static String getString(int index) {
        // null for any index outside the table.
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    /**
     * The next string of a dialog script: the dialog's look-ahead index, as scripts run in table
     * order.
     */
    static int nextIndex(int index, int current) {
        return index;
    }

    /**
     * An archive is a count n, n + 1 offsets into its data, then the data of its n entries.
     */
    static void openArchive(String name) throws IOException {
        archive = readResource(name);
    }

    /**
     * Requires openArchive first. The data starts after a header of 4 * (count + 2) bytes, one int
     * for the count and count + 1 offsets; with count 3 that is 20 bytes, and entry 1 reads
     * offsets 1 and 2 as its start and end.
     */
    static byte[] loadResource(int entry) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive));
        int count = in.readInt();
        in.skip(4 * entry);
        int start = in.readInt();
        int end = in.readInt();
        byte[] data = new byte[end - start];
        System.arraycopy(archive, 4 * (count + 2) + start, data, 0, data.length);
        return data;
    }

    static void closeArchive() {
        archive = null;
    }

    static String mimeType(int kind) {
        return "audio/x-wav";
    }

    /**
     * Plays entry id of the sound archive when sound is on; each entry's player is made once. A
     * device that cannot play them turns sound off.
     */
    static void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        try {
            if (sounds[id] == null) {
                openArchive("/3");
                // The archive is opened only when an entry has no player yet.
                sounds[id] = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), mimeType(0));
                closeArchive();
            }
            // Rewinds so a repeated sound starts over.
            sounds[id].setMediaTime(0);
            sounds[id].start();
        } catch (Exception e) {
            // Any failure drops the archive and turns sound off for the rest of the run.
            closeArchive();
            soundEnabled = false;
        }
    }

    /**
     * The colour of the next fill, with its alpha in the top byte.
     */
    static void setColor(int argb) {
        color = argb;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (color >>> 24 == 255) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        // Translucent fills are laid on pixel by pixel, so they are cut to the screen first.
        w = Math.min(x + w, 320) - Math.max(x, 0);
        h = Math.min(y + h, 240) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w * h];
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        blend(row, x, y, w, h);
    }

    /**
     * Lays ARGB pixels over what is drawn already, each by its own alpha.
     */
    private static void blend(int[] pixels, int x, int y, int w, int h) {
        int[] under = new int[w * h];
        (inLayer ? layerImage : Engine.screen).getRGB(under, 0, w, x, y, w, h);
        for (int i = 0; i < under.length; i++) {
            // Mixes each channel by alpha out of 255: red at alpha 128 over black gives 0x800000.
            under[i] = Actor.blendColor(under[i], pixels[i], pixels[i] >>> 24, 255);
        }
        // The mixed pixels are written as they are, with no further alpha.
        graphics.drawRGB(under, 0, w, x, y, w, h, false);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x0, int y0, int x1, int y1) {
        graphics.setColor(color);
        graphics.drawLine(x0, y0, x1, y1);
    }

    static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    /**
     * Outlines a box given in world pixels.
     */
    static void drawBounds(Graphics g, int left, int top, int right, int bottom) {
        g.setColor(0x80ff80);
        g.drawRect(left - cameraX, top - cameraY, right - left, bottom - top);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Drawing goes to a layer until endLayer, which lays it on the screen with the layer's alpha.
     */
    static void beginLayer(int id) {
        // Made once and reused; each begin refills it with the key colour.
        if (layerImage == null) {
            layerImage = Image.createImage(320, 240);
        }
        Graphics g = layerImage.getGraphics();
        g.setColor(LAYER_KEY);
        g.fillRect(0, 0, 320, 240);
        // graphics is swapped, so the draw helpers and Anim.render go to the layer. Calls must
        // pair begin then end without nesting, since the saved screen graphics would be replaced.
        screenGraphics = graphics;
        graphics = g;
        inLayer = true;
        layerAlpha = 255;
    }

    /**
     * Mode 0 lays the layer on opaque; any other mode blends it with alpha 0..255.
     */
    static void setLayerAlpha(int id, int mode, int alpha) {
        layerAlpha = mode == 0 ? 255 : Math.max(0, Math.min(255, alpha));
    }

    static void endLayer(int id) {
        graphics = screenGraphics;
        inLayer = false;
        int[] pixels = new int[320 * 240];
        layerImage.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        for (int i = 0; i < pixels.length; i++) {
            // Key-coloured pixels get alpha 0 and all others the layer's alpha, so with alpha 128
            // the layer's drawing lands half over the screen.
            pixels[i] = (pixels[i] & 0xffffff) == LAYER_KEY ? 0 : layerAlpha << 24 | pixels[i] & 0xffffff;
        }
        blend(pixels, 0, 0, 320, 240);
    }

    /**
     * The touch layout is rebuilt on the next frame.
     */
    static void invalidate() {
        touch.requestRedraw();
    }

    /**
     * Shakes the camera by amount pixels for frames frames.
     */
    static void shake(int mode, int amount, int frames) {
        // The last call wins; moveCamera counts the frames down and flips the offset each frame.
        shakeAmount = amount;
        shakeFrames = frames;
    }

    static Actor findActor(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    static Point waypoint(int index) {
        return waypoints[index];
    }

    /**
     * Whether two {left, top, right, bottom} boxes intersect.
     */
    static boolean overlaps(int[] a, int[] b) {
        // Edges that only touch do not count: a box ending at 10 and one starting at 10 give
        // false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static int fixedToInt(int value) {
        return value >> 8;
    }

    static int intToFixed(int value) {
        return value << 8;
    }

    static int sinOf(int angle) {
        return SINE[angle & 255];
    }

    static int cosOf(int angle) {
        // A quarter turn ahead of the sine: cosOf(0) reads SINE[64], which is 256.
        return SINE[angle + 64 & 255];
    }

    static int angleOf(int dx, int dy) {
        // Rounded to 256 steps; with y growing downward, (0, 10) gives 64 and (-10, 0) gives 128.
        return (int) Math.floor(Math.atan2(dy, dx) * 128 / Math.PI + 0.5) & 255;
    }

    static int degreesToAngle(int degrees) {
        // Rounded: 90 degrees gives 23220 / 360, which is 64.
        return (degrees * 256 + 180) / 360;
    }

    static int distance(Actor a, Actor b) {
        // In whole pixels, from the pixel deltas.
        return squareRoot(distanceSquared(fixedToInt(a.x - b.x), fixedToInt(a.y - b.y)), 16);
    }

    static int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * The length of a fixed-point vector, to the given number of Newton steps.
     */
    static int magnitude(int x, int y, int precision) {
        return squareRoot(x * x + y * y, precision);
    }

    private static int squareRoot(int n, int steps) {
        if (n <= 0) {
            return 0;
        }
        // Newton steps from n downward, stopping once a step no longer shrinks r and going past
        // steps while r * r > n: 10 runs 10, 5, 3 and gives 3.
        int r = n;
        for (int i = 0; i < steps || r * r > n; i++) {
            int next = (r + n / r) / 2;
            if (next >= r) {
                break;
            }
            r = next;
        }
        return r;
    }

    static boolean isBitSet(int value, int index) {
        return (value >> index & 1) != 0;
    }

    static boolean hasQuickItems() {
        return quickItems != null;
    }

    static int lookupEffect(int id, int tier, int[] table) {
        // Scans the id, tier, effect triples: effectTable gives 158 for id 211 at tier 0 and -1
        // for anything else.
        for (int i = 0; i + 2 < table.length; i += 3) {
            if (table[i] == id && table[i + 1] == tier) {
                return table[i + 2];
            }
        }
        return -1;
    }

    static void hideNotice() {
        noticeSlide = 0;
    }

    /**
     * The notice bubble slides in from the top, centred on x: button and the text of its kind,
     * with the streak for kinds 19 and 20.
     */
    static void drawNotice(int font, int top, int button, int x, boolean hasKind, int kind) {
        // Slides 4 px each draw up to 20, so it is fully in after five draws; hideNotice starts
        // the slide over. Its own noticeText wins over the kind's string.
        noticeSlide = Math.min(noticeSlide + 4, 20);
        String text = noticeText != null ? noticeText : hasKind ? getString(kind) : "";
        if (kind == 19 || kind == 20) {
            text += " x" + Hero.noticeStreak();
        }
        setColor(0xaa000000);
        // The box ends 10 px below top at the start of the slide and 30 px below once fully in.
        fillRect(graphics, x - 80, top + noticeSlide - 20 + 30, 160, 20);
        fonts[font].drawText(graphics, "[" + button + "] " + text, x, top + noticeSlide + 20, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void showNotification(int kind) {
        // Notification kinds read strings from 360 up.
        showHudText(getString(360 + kind));
    }

    static void showLevelUp(int levels) {
        showHudText(getString(350) + " " + player.level);
    }

    private static void showHudText(String text) {
        hudText = text;
        // Shown for 60 frames, about three seconds at Engine's 50 ms a frame.
        hudTextTimer = 60;
    }

    static void showMessage(String text, String next) {
        popup = new Popup(text, next);
    }

    static void collectItem(int item) {
        itemCounts[item]++;
    }

    /**
     * Asked right after collectItem: whether that was the first of its kind.
     */
    static boolean isNewItem(int item) {
        return itemCounts[item] == 1;
    }

    /**
     * A hero going down ends any dialog, so its death plays out.
     */
    static void onPlayerDown() {
        dialog = null;
        setHudMode(0);
    }

    /**
     * The duel makes this a boss battle.
     */
    static boolean isBossBattle() {
        return hudMode == HUD_DUEL;
    }

    /**
     * The world slows to half speed while the camera shakes.
     */
    static boolean isSlowMotion() {
        return shakeFrames > 0;
    }

    static int slowMotionFactor() {
        return 2;
    }

    static void setHudMode(int mode) {
        hudMode = mode;
    }

    static int skillIndexOf(Skill skill) {
        // Ids start at 200 with 11 tiers each, so the 17 * 11 flags cover ids 200 to 216: id 203
        // at tier 4 is index 37.
        return (skill.id - 200) * 11 + skill.tier;
    }

    static boolean isSkillSeen(int index) {
        return seenSkills[index];
    }

    static void markSkillSeen(int index) {
        seenSkills[index] = true;
    }
}
