/*
 * Unchecked wrapper that RestApiClient throws for any failure during a request.
 */
package se.pridebex.citybikes.api;

public class ApiClientException extends RuntimeException {

	public ApiClientException(Throwable e) {
		super(e);
	}
}
