/*
 * Leaves the current network game and returns to the lobby.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.view.PageContainer;

public class QuitGameAction extends Action {
	public QuitGameAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		// The game page is reset and the lobby animation starts before quitGame, so the page
		// changes even if the service turns out to be unbound.
		controller.resetNetworkGamePage();
		container.animateTo(
				NetworkLobbyPage.class, PageContainer.Direction.LEFT);

		getNetworkService().quitGame();
	}
}
