/*
 * Request kinds; RequestFactory restores only Achieve, matched by name.
 */
package net.jalnedor.appdriver.sdk.compress;

public enum RequestType {
	Achieve
}
