import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and starts its thread; the canvas shows itself and
 * closes the MIDlet when its run loop ends. The host's pause and later starts reach the canvas as
 * its hide and show notices.
 */
public class GloftRESE extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is built and its thread started
        // only the first time.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.startThread();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.threadState = -1;
    }
}
