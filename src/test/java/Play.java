/**
 * Starts the real game in MicroEmulator's headless host, in-process, then runs its frames one by
 * one from the test, with key presses and touches through the canvas.
 */
final class Play {
    static Game game;

    static Game start() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "GloftHARR"});
            while (Game.frameCount < 2) {
                Thread.sleep(10);
            }
            Engine.running = false;
            Thread.sleep(300);
            game = GloftHARR.canvas;
        }
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            synchronized (game) {
                game.update();
            }
        }
    }

    static void press(int key) {
        game.keyPressed(key);
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    /**
     * Presses a key for one frame.
     */
    static void tap(int key) {
        press(key);
        frames(1);
        release(key);
    }

    /**
     * Puts the idle hero at a spot in pixels, facing one way, and lets a frame pick its target.
     */
    static Hero place(int x, int y, int facing) {
        Hero hero = Game.player;
        hero.setState(1);
        hero.x = x << 8;
        hero.y = y << 8;
        hero.setFacing(facing);
        Game.cameraDirty = true;
        frames(2);
        return hero;
    }

    static Actor actor(int id) {
        return Game.findActor(id);
    }
}
