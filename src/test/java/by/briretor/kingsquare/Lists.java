package by.briretor.kingsquare;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.pages.UsersListPage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The network pages' lists as a user sees them: rows, taps on items. */
final class Lists {

    private Lists() {
    }

    /** The row view of the item, as the list's adapter makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The list's items. */
    @SuppressWarnings("unchecked")
    static <T> List<T> items(ListView list) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((T) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The position of the first item that matches, or -1. */
    static <T> int index(List<T> items, Predicate<T> match) {
        for (int i = 0; i < items.size(); i++) {
            if (match.test(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the user with this token, or -1. */
    static int user(ListView list, String token) {
        return index(Lists.<UserInfo>items(list), u -> u.getToken().equals(token));
    }

    /** Taps the item and runs the looper. */
    static void click(ListView list, int position) {
        assertTrue("no item " + position, position >= 0);
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        Offline.idle();
    }

    /** Lobby -> users list, loaded and shown. */
    static ListView usersList(MainDriver app) {
        app.click(R.id.network_users_list);
        ListView list = (ListView) app.waitForPage(UsersListPage.class).findViewById(R.id.users_list);
        MainDriver.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }
}
