/*
 * Stand-in for the platform bridge's me.gall.verdandi.APINotAvailableException: thrown when the
 * platform service is not there.
 */
package me.gall.verdandi;

public class APINotAvailableException extends Exception {
	public APINotAvailableException() {
		super("platform service not available");
	}
}
