/**
 * Screen positions set back from the 320 and 240 edges by fractions of the height of frame 21 in
 * font 2, computed when the interface initializes; ready calls init, which always returns true.
 */
interface ScreenLayout {
    int leftX1 = 320 - 3 * Game.fonts[2].getFrameHeight(21) / 2 - 5;
    int topY1 = 240 - Game.fonts[2].getFrameHeight(21) / 2 - 5;
    int leftX2 = 300 - Game.fonts[2].getFrameHeight(21) / 2;
    int topY2 = 220 - Game.fonts[2].getFrameHeight(21) / 2;
    int rightX = 320 - Game.fonts[2].getFrameHeight(21) / 2 - 5;
    int bottomY = 240 - 3 * Game.fonts[2].getFrameHeight(21) / 2 - 5;
    boolean ready = init();

    static boolean init() {
        return true;
    }
}
