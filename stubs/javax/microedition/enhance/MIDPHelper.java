/*
 * Stand-in for the platform's MIDPHelper (no MIDP class): opens a resource of the game.
 * Classes in javax.* are loaded by the system class loader, so the resource is looked up
 * on the JVM class path through this class, whatever class the caller hands in.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
	public static InputStream b(Class c, String path) {
		return MIDPHelper.class.getResourceAsStream(path);
	}
}
