/*
 * Forwards refusal of an opponent's draw offer to the network service; an unbound service throws
 * ServiceNotBindedException.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class DeclineDrawGameOfferAction  extends Action {
	public DeclineDrawGameOfferAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().declineDrawGameOffer();
	}
}
