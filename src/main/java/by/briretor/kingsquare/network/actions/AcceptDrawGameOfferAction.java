/*
 * Forwards acceptance of an opponent's draw offer to the network service, which getNetworkService
 * requires to be bound.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class AcceptDrawGameOfferAction extends Action {
	public AcceptDrawGameOfferAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().acceptDrawGameOffer();
	}
}
