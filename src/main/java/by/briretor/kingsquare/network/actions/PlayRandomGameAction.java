/*
 * Requests a random opponent.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class PlayRandomGameAction extends Action {
	public PlayRandomGameAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		Page page = container.getCurrent();
		// Only from the lobby: it shows base+401 and then asks the service; on any other page
		// nothing happens.
		if (page instanceof NetworkLobbyPage) {
			page.showDialog(((NetworkLobbyPage) page).getDialogBase() + 401);
			getNetworkService().playRandomGame();
		}
	}
}
