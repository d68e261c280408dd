/*
 * Runs the pet app's lifecycle, lazily building one PetCanvas, showing and resuming it on start,
 * and pausing it on pause, destroy or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EOLPet extends MIDlet {

    PetCanvas canvas;
    Display display;

    public EOLPet() {
    }

    public void startApp() {
	display = Display.getDisplay(this);
        // Created only once, so restarting after pauseApp reuses the same canvas and its state.
        if (canvas == null)
        	canvas = new PetCanvas(this);

        display.setCurrent(canvas);
        canvas.resume();
    }

    public void pauseApp() {
	if (canvas != null)
	    canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
	if (canvas != null)
	    canvas.pause();
    }

    void quit() {
	if (canvas != null)
	    canvas.pause();

	// The platform does not call destroyApp after notifyDestroyed, so the canvas is paused first.
	notifyDestroyed();
    }
}
