/*
 * Builds the canvas on the first startApp, shows it and starts its thread; later startApp calls
 * only resume it. pauseApp and destroyApp pass through to GameCanvas's static pause and music
 * stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas, shows it and runs it on its own thread.
 */
public final class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static GameCanvas canvas;

    protected final void startApp() {
        if (canvas != null) {
            canvas.resume();
            return;
        }
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        // The MIDlet ends even when unconditional is false.
        notifyDestroyed();
    }
}
