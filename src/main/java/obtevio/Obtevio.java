package obtevio;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: loads the text table, then builds and starts the GameCanvas.
 */
public final class Obtevio extends MIDlet {
    private static Obtevio instance;
    private GameCanvas canvas;

    public Obtevio() {
        instance = this;
    }

    public static Obtevio getInstance() {
        return instance;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            // GameCanvas's static initialisers read the text table, so it is loaded first.
            try {
                GameUtils.loadTextResource("/text.txt", "windows-1251");
            } catch (IOException ex) {
                System.err.println(ex.toString());
            }
            canvas = new GameCanvas();
            canvas.initGame();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameCanvas.running = false;
    }
}
