package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.pages.UsersListPage;

public class PlayAction extends Action {
	private final String token;

	public PlayAction(NetworkPageController controller, String token) {
		super(controller);
		this.token = token;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		Page page = container.getCurrent();
		// Runs only from UsersListPage: it shows dialog base+401, then asks to play the chosen
		// token. On other pages nothing happens.
		if (page instanceof UsersListPage) {
			page.showDialog(((UsersListPage) page).getDialogBase() + 401);
			getNetworkService().play(token);
		}
	}
}
