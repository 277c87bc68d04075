/**
 * Pointer input in game-screen coordinates. A press released without a drag is a tap, which
 * counts as the action press that advances a portrait dialog.
 */
final class TouchInput {
    private static boolean tapping;

    static boolean isAvailable() {
        return GloftHARR.canvas != null && GloftHARR.canvas.hasPointerEvents();
    }

    static void onPress(int x, int y) {
        tapping = true;
    }

    static void onDrag(int x, int y) {
        tapping = false;
    }

    static void onRelease(int x, int y) {
        if (tapping) {
            Game.actionPressed = true;
        }
        tapping = false;
    }
}
