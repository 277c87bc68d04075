/**
 * Plays the animations of one sheet. Each animation has the sheet's frame count, and a frame lasts
 * FRAME_TIME animation steps.
 */
final class Anim {

    private static final int FRAME_TIME = 8;

    /**
     * The sheet, which also holds the palettes the body is drawn with.
     */
    TextRenderer palette;
    int x;
    int y;
    private int anim = -1;
    private int loops;
    private int time;
    private int tint = -1;
    private int alpha = 255;

    Anim(TextRenderer sheet, int x, int y) {
        palette = sheet;
        this.x = x;
        this.y = y;
    }

    void setSheet(TextRenderer sheet) {
        palette = sheet;
    }

    /**
     * Starts animation id from its first frame; loops -1 repeats it forever and id -1 plays
     * nothing.
     */
    void play(int id, int loops) {
        anim = id;
        this.loops = loops;
        time = 0;
    }

    int currentAnim() {
        return anim;
    }

    int frameIndex() {
        int frames = palette.frameCount(anim);
        int frame = time / FRAME_TIME;
        return loops < 0 ? frame % frames : Math.min(frame, frames - 1);
    }

    void setFrame(int frame) {
        time = frame * FRAME_TIME;
    }

    void advance(int step) {
        time += step;
    }

    /**
     * True once a counted animation has played all its loops, or when nothing plays.
     */
    boolean isDone() {
        return anim < 0 || loops >= 0 && time >= palette.frameCount(anim) * FRAME_TIME * Math.max(loops, 1);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * -1 for none; otherwise how far, out of 255, the body is lightened.
     */
    void setTint(int tint) {
        this.tint = tint;
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    void render() {
        if (anim < 0 || alpha == 0) {
            return;
        }
        int rgb = palette.color();
        if (tint >= 0) {
            rgb = Actor.blendColor(rgb, 0xffffff, tint, 255);
        }
        palette.drawBox(Game.graphics, rgb, x - palette.originX, y - palette.originY);
    }

    /**
     * Camera position in screen pixels; layer 2 is the play field.
     */
    static int originX(int layer) {
        return Game.cameraX;
    }

    static int originY(int layer) {
        return Game.cameraY;
    }

    /**
     * Resources are read as stored: the key stays unused and the data passes through unchanged.
     */
    static void decode(byte[] data, byte[] key, int id, boolean flag) {
    }
}
