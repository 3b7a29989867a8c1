/*
 * Overrides startApp with an empty body, so starting this MIDlet brings up GameMIDlet's setup but
 * never its loop.
 */
package unnamed;

/**
 * The game's MIDlet without its loop: the emulator's display, record stores and settings are there,
 * and a test calls the game's classes itself on its own thread.
 */
public class HostMIDlet extends GameMIDlet {
	protected void startApp() {
	}
}
