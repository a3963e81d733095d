package nk2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.screens.GameCanvas;

/**
 * The MIDlet the host starts. It shows the one GameCanvas, which runs the whole game.
 */
public class nk2_2 extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its game thread are made once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        // setCurrent runs on every start, so the canvas gets the display back after a pause as
        // well.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    /**
     * Called by the canvas when its game loop has ended.
     */
    public void exitGame() {
        // notifyDestroyed tells the host the MIDlet has ended without calling destroyApp.
        notifyDestroyed();
    }
}
