/*
 * Starts the game. On the first start it copies selected JAD properties into a shared table, shows
 * the game canvas, and then runs the game loop and the SMS configuration download on two separate
 * threads. Destroying the app shuts the loop down, and the static helpers pass URL requests to the
 * platform.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game loop, shows its canvas and runs the loop on its own thread.
 */
public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static GameMIDlet midlet;
	/** Settings read from the game's JAD. */
	public static Hashtable config = new Hashtable();
	/** The JAD keys copied into config. */
	private static final String[] CONFIG_KEYS = { "Tj1Url", "SmsHost", "RankHost" };
	private static Thread loopThread;

	public GameMIDlet() {
		instance = this;
		midlet = this;
	}

	protected void startApp() {
		// startApp can run again after a pause; the thread field keeps a second loop and a second
		// download from being started.
		if (loopThread == null) {
			for (int i = 0; i < CONFIG_KEYS.length; i++) {
				String value = getAppProperty(CONFIG_KEYS[i]);
				// Absent keys are skipped, since a Hashtable cannot store null values.
				if (value != null) {
					config.put(CONFIG_KEYS[i], value);
				}
			}
			GameLoop loop = GameLoop.getInstance();
			Display.getDisplay(this).setCurrent(GameLoop.canvas);
			loopThread = new Thread(loop);
			loopThread.start();
			new Thread(new SmsConfigLoader()).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameLoop.destroy();
	}

	public void shutdown(boolean unconditional) {
		destroyApp(unconditional);
		notifyDestroyed();
	}

	public static void platformRequest(String url, boolean exit) {
		try {
			if (url != null) {
				instance.platformRequest(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openUrl(String url) {
		platformRequest(url, false);
	}
}
