/*
 * Stand-in for the platform bridge me.gall.verdandi.APIBridge (a platform service page for the
 * MIDlet). The service is not available here: both calls throw APINotAvailableException, which
 * the cover menu catches.
 */
package me.gall.verdandi;

import javax.microedition.midlet.MIDlet;

public class APIBridge {
	public static APIBridge nn() throws APINotAvailableException {
		throw new APINotAvailableException();
	}

	public void d(MIDlet midlet) throws APINotAvailableException {
		throw new APINotAvailableException();
	}
}
