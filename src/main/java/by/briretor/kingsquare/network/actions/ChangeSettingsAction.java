/*
 * Sends a settings change to the network service, which must be bound, otherwise
 * ServiceNotBindedException is thrown.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class ChangeSettingsAction extends Action {
	public ChangeSettingsAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().changeSettings();
	}
}
