import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host creates and calls. startApp shows the game's screen.
 */
public final class GloftDGZ2 extends MIDlet {
	static GloftDGZ2 instance;

	public GloftDGZ2() {
		instance = this;
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(new Game());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
