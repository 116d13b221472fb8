package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.BaseNetworkPage;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.NetworkLoginPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.view.PageContainer;

public class ExitAction extends Action {
	public ExitAction(NetworkPageController controller) {
		super(controller);
	}

	/**
	 * Subclasses override this to choose the page animated to on exit.
	 */
	protected Class<? extends Page> getDestPage() {
		return NetworkLoginPage.class;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		controller.resetNetworkGamePage();
		// Before the navigation, so that a lobby shown at once (from a game) connects anew.
		getNetworkService().destroy();
		controller.stopService();

		Page page = container.getCurrent();
		// Navigation happens only from network or game pages.
		if ((page instanceof BaseNetworkPage || page instanceof NetworkGamePage)) {
			container.animateTo(getDestPage(), PageContainer.Direction.LEFT);
		}
	}
}
