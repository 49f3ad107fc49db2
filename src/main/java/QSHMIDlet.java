import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds one MainCanvas, which runs the game on its own thread, and shows it.
 */
public class QSHMIDlet extends MIDlet {

    MainCanvas canvas;

    protected void startApp() {
        // startApp also runs on every resume; the canvas is built only once.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
