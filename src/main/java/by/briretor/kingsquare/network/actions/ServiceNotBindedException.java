/*
 * Checked signal that a command ran while the controller held no network service.
 */
package by.briretor.kingsquare.network.actions;

public class ServiceNotBindedException extends Exception {
	private static final long serialVersionUID = -7089574814853465954L;

	public ServiceNotBindedException() {
		super("NetworkService is not binded!");
	}

}
