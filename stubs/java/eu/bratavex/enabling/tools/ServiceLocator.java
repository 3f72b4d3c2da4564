/*
 * Stand-in for the locator of the information service's services, which can't be had here: it
 * hands on the service that it is given.
 */
package eu.bratavex.enabling.tools;

public class ServiceLocator<T> {

	private final T service;

	public ServiceLocator(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
