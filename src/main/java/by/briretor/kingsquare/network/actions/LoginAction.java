/*
 * Logs in through the network service from whatever page is current.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class LoginAction extends Action {
	public LoginAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		Page page = container.getCurrent();
		// The connecting dialog appears only on the lobby page, but the login is sent in every
		// case.
		if (page instanceof NetworkLobbyPage) {
			page.showDialog(Page.CONNECTING_TO_SERVER_DIALOG);
		}
		getNetworkService().login();
	}
}
