/*
 * Like ExitAction, but it first quits the running game and lands on the lobby page instead of the
 * login page.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class StopAndExitAction extends ExitAction {

	public StopAndExitAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	protected Class<? extends Page> getDestPage() {
		return NetworkLobbyPage.class;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		// quitGame must come first, because the parent's run destroys the service and stops it.
		getNetworkService().quitGame();
		super.run();
	}
}
