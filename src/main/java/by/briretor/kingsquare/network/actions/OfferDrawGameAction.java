/*
 * Offers the opponent a draw.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.NetworkPageController;

public class OfferDrawGameAction extends Action {
	public OfferDrawGameAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		// Only while the controller's state is PLAYING: dialog 901 is shown on the game page even
		// when it is not current, and then the offer is sent.
		if (controller.getState() == GameHandler.State.PLAYING) {
			container.getPage(NetworkGamePage.class).showDialog(
					901);
			getNetworkService().offerDrawGame();
		}
	}
}
