package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.BaseNetworkPage;
import by.briretor.kingsquare.pages.BestUsersPage;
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
		// Runs only from UsersListPage or BestUsersPage: it shows dialog base+401, then asks to
		// play the chosen token. On other pages nothing happens.
		if (page instanceof UsersListPage || page instanceof BestUsersPage) {
			page.showDialog(((BaseNetworkPage) page).getDialogBase() + 401);
			getNetworkService().play(token);
		}
	}
}
