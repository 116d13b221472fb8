/*
 * Declines an incoming game offer from the current network page.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.BaseNetworkPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class DeclineOfferAction  extends Action {
	private final boolean dismiss;

	public DeclineOfferAction(NetworkPageController controller, boolean dismiss) {
		super(controller);
		this.dismiss = dismiss;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		Page page = container.getCurrent();
		if (page instanceof BaseNetworkPage) {
			// With dismiss set, the page's base+402 dialog is closed first, and its absence is
			// ignored.
			if (dismiss) {
				try {
					page.dismissDialog(((BaseNetworkPage) page).getDialogBase()
							+ 402);
				} catch (IllegalArgumentException e) {
					// dialog not found
				}
			}
			// The decline is sent only when the current page is a network page.
			getNetworkService().declineOffer();
		}
	}
}
