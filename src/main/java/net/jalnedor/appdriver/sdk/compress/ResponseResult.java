/*
 * Outcomes of a send; RequestListener keeps the request after Retry.
 */
package net.jalnedor.appdriver.sdk.compress;

public enum ResponseResult {
	Success, Failure, Retry, Redirect, Canceled
}
