/*
 * The null check means a restart after pauseApp reuses the running canvas instead of making a
 * second canvas and a second thread. destroyApp only reports the MIDlet as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: it makes the game canvas once, shows it and starts its thread.
 */
public final class WaterMid extends MIDlet
{
	private WaterCanvas canvas;

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new WaterCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		this.notifyDestroyed();
	}
}
