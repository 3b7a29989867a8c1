/*
 * Starts the emulator once per JVM, then drives the game by calling the canvas's keyPressed and
 * keyReleased directly and by polling the game's statics with waitFor, which fails the test when
 * time runs out. The helpers build on one another: step waits until the game has read input again,
 * fire also waits for the key cooldown, and pressUntil repeats a press. newGameOnHost sets up a
 * playing game without going through the cover menu. A test must call start, startGame or
 * newGameOnHost before any press, since press waits for the canvas.
 */
package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs a MIDlet in MicroEmulator's headless mode inside the test's JVM (one per test class, see the
 * surefire settings), with the game's classes on the system class loader so a test sees the game's
 * statics, and drives it through the canvas's own key handlers.
 */
public class GameHarness {
	/** MIDP key codes as the emulator hands them to the canvas. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Only the first start launches a MIDlet. Later calls return at once, whatever class they
	 * name.
	 */
	private static boolean started;

	/** Starts the game as the README does, with the JAD's settings and an in-memory record store. */
	public static synchronized void startGame() {
		start("unnamed.GameMIDlet");
	}

	/** Starts a MIDlet class of the tests (e.g. {@link HostMIDlet}) in the emulator. */
	public static synchronized void start(String midletClass) {
		if (!started) {
			started = true;
			// The device is 360 × 360 with an in-memory record store, and the system class loader
			// puts the game's statics in reach of the tests. The JAD path is relative to the
			// working directory.
			Headless.main(new String[] { "--resizableDevice", "360", "360", "--rms", "memory", "--appclassloader", "system",
					"--propertiesjad", "src/main/jad/unnamed.jad", midletClass });
		}
	}

	/** Presses and releases a key, leaving the game loop time to see each. */
	public static void press(int keyCode) {
		// Waits up to 10 seconds for the canvas, so a press right after start still reaches the
		// game.
		waitFor("the canvas", () -> GameLoop.canvas != null, 10000);
		GameLoop.canvas.keyPressed(keyCode);
		sleep(150);
		GameLoop.canvas.keyReleased(keyCode);
		sleep(150);
	}

	/** Presses a key until the condition holds. */
	public static void pressUntil(int keyCode, String what, BooleanSupplier condition, int tries) {
		// The condition is checked before each press, so no key is pressed if it already holds.
		// Afterwards it has 2 seconds to come true.
		for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
			press(keyCode);
		}
		waitFor(what, condition, 2000);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after the condition has failed, so a condition that
			// holds at once never times out.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interruption is rethrown unchecked, so callers need not declare it.
			throw new RuntimeException(e);
		}
	}

	/** A new game on {@link HostMIDlet}, as the cover menu's 新游戏 sets it up, standing in level 1 with no script running. */
	public static void newGameOnHost() throws Exception {
		start("unnamed.HostMIDlet");
		GameLoop.getInstance();
		// The data loader is private and is reached by reflection once the instance exists. Menu
		// tables, a game reset and stage 1 at the device's 360 × 360 follow in that order.
		java.lang.reflect.Method load = GameLoop.class.getDeclaredMethod("loadDataFiles");
		load.setAccessible(true);
		load.invoke(GameLoop.getInstance());
		BattleScreen.initMenuTables();
		GameLoop.resetGame();
		GameLoop.playScreen = Stage.loadStage(1, 360, 360);
	}

	/** Runs a menu loop of the game on a thread of its own, so the test can press keys meanwhile. */
	public static Thread runOnThread(Runnable menu) {
		Thread thread = new Thread(menu);
		// The thread is a daemon, so a menu that is left open does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Presses FIRE once the game takes it again: after a purchase's dialog it ignores FIRE for a second. */
	public static void fire() {
		waitFor("the key cooldown", () -> !BattleScreen.pendingRefresh && System.currentTimeMillis() >= GameScreen.cooldownUntil, 5000);
		step(FIRE);
	}

	/** Presses a key once the game reads the keys again (not while a screen still slides in). */
	public static void step(int keyCode) {
		// inputFrames is snapshotted here, and the press waits until the game has polled input at
		// least once more.
		int polled = GameScreen.inputFrames;
		waitFor("the game to read keys", () -> GameScreen.inputFrames != polled, 5000);
		press(keyCode);
	}

	/** Starts the real game, lets the splash pass and answers the music question: the cover menu is up. */
	public static void toCoverMenu() {
		startGame();
		waitFor("the game loop", () -> GameLoop.canvas != null, 10000);
		// Two seconds let the splash pass, then FIRE answers the music question. menuIndexes being
		// set shows the cover menu is up.
		sleep(2000);
		press(FIRE);
		waitFor("the cover menu", () -> BattleScreen.menuIndexes != null, 5000);
		sleep(300);
	}

	/** From the cover menu, 开始游戏: waits until the first level runs and takes the player's keys. */
	public static void newGameInPlay() {
		step(FIRE);
		waitFor("the first level", () -> GameLoop.mode == GameLoop.MODE_PLAY && GameLoop.playScreen != null, 10000);
		sleep(500);
		// FIRE is repeated until the stage draws more than 3 frames in one second, which clears
		// any opening dialog first.
		pressUntil(FIRE, "the level running", () -> stageTicks(1000) > 3, 10);
	}

	/** How many frames the running stage draws within millis (0 while a menu or dialog holds the game). */
	public static int stageTicks(long millis) {
		Stage stage = GameLoop.playScreen;
		int start = stage.tickCount;
		sleep(millis);
		// If another stage took over during the sleep, the count is 0.
		return GameLoop.playScreen == stage ? stage.tickCount - start : 0;
	}

	/** Holds a key down until the condition holds (e.g. the main actor reached a place), then lets it go. */
	public static void holdUntil(int keyCode, String what, BooleanSupplier condition) {
		// The key is held with no release until the condition holds. The finally block releases it
		// even on a timeout, so the key does not stay down for later tests.
		GameLoop.canvas.keyPressed(keyCode);
		try {
			waitFor(what, condition, 15000);
		} finally {
			GameLoop.canvas.keyReleased(keyCode);
			sleep(150);
		}
	}

	/** The canvas's screen buffer, what the player sees. */
	public static javax.microedition.lcdui.Image screen() {
		try {
			java.lang.reflect.Field field = GameScreen.class.getDeclaredField("bufferImage");
			field.setAccessible(true);
			return (javax.microedition.lcdui.Image) field.get(GameLoop.canvas);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The running stage's main actor. */
	public static AnimationSet hero() {
		return GameLoop.playScreen.mainActor;
	}

	/** Whether the level of that name runs, with its main actor. */
	public static boolean inLevel(String name) {
		Stage stage = GameLoop.playScreen;
		return stage != null && name.equals(stage.name) && stage.mainActor != null;
	}

	/** How many items the party holds, bag and stock together. */
	public static int ownedCount(Inventory bag) {
		int total = 0;
		// Sums the counts across both parallel arrays, bag first and then stock.
		for (int i = 0; i < bag.bagItemIds.length; i++) {
			total += bag.bagItemCounts[i];
		}
		for (int i = 0; i < bag.stockItemIds.length; i++) {
			total += bag.stockItemCounts[i];
		}
		return total;
	}
}
