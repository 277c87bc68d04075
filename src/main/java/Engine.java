import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Runs the game: shows its canvas full screen and drives one frame loop thread, which updates
 * the game and repaints it about 20 times a second. The game draws into an offscreen screen of
 * the size given to start.
 */
final class Engine implements Runnable {

    static final int FRAME_MILLIS = 50;

    static Image screen;
    private static Thread loop;
    static boolean running;
    private final Game game;

    private Engine(Game game) {
        this.game = game;
    }

    /**
     * Called on every startApp; the loop thread is started once and keeps running across pauses.
     */
    static synchronized void start(GloftHARR midlet, Game game, int width, int height) {
        if (screen == null) {
            screen = Image.createImage(width, height);
            Game.graphics = screen.getGraphics();
        }
        game.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(game);
        if (loop == null || !loop.isAlive()) {
            running = true;
            loop = new Thread(new Engine(game), "frame loop");
            loop.start();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (game) {
                if (!Game.isPaused) {
                    game.update();
                }
            }
            game.repaint();
            game.serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
