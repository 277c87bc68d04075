/*
 * Runs the program as a MIDlet. It builds the Game canvas on the first start, resumes it on every
 * start and hands it to Engine at 320 by 240. Pause and destroy are passed on to Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHARR extends MIDlet
{
    private static GloftHARR instance;

    public static Game canvas;

    public GloftHARR()
    {
        instance = this;
    }

    public final void startApp()
    {
        if (canvas == null)
        {
            // The canvas is static and built only once, so later starts reuse it.
            canvas = new Game(this, Display.getDisplay(this));
            canvas.init();
        }
        canvas.resume();
        Engine.start(instance, canvas, 320, 240);
    }

    public final void pauseApp()
    {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            Game.destroy();
        }
    }

}
