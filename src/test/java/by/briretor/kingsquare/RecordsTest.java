/*
 * Seeds one saved score of 21 and a saved one-player game that is one move from a full field,
 * continues that game from the menu and plays the last move. The test checks the win message, then
 * that declining a new game returns to a menu whose continue row is disabled. It also checks that
 * the records page lists both scores, best first and dated today, while the global list stays
 * hidden. rows renders each adapter row to read its two text lines.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.RecordsPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.records.RecordsManager;
import by.briretor.kingsquare.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local records: the scores of finished one-player games, best first. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    /**
     * Builds each row through the adapter's getView with no view to reuse, so the rows can be read
     * whether or not the ListView has laid them out; each row becomes "text1 / text2".
     */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(Offline.text(row, android.R.id.text1) + " / " + Offline.text(row, android.R.id.text2));
        }
        return rows;
    }

    @Test
    public void finishedOnePlayerGameIsRecordedAndNoLongerOffered() {
        // a record of an earlier game, and a one-player game one letter from its end
        RecordsManager.getInstance(RuntimeEnvironment.getApplication()).saveScore(21);
        // Saved before the MainDriver is built, so the menu's continue row has a game to resume.
        Offline.saveAlmostFull(true, 10, 3);
        app = new MainDriver();
        // Marks the tutorial as seen, so no help dialog covers the game page.
        Settings.getInstance(app.main).setHelpShowed(true);
        app.click(R.id.menu_continue);
        SinglePlayerGamePage game = app.waitForPage(SinglePlayerGamePage.class);
        Offline.playLastMove(app, game);
        assertEquals("15", Offline.text(game, R.id.brain_score));

        // won 15 : 3; "no" goes back to the menu, which no longer offers the game
        AlertDialog end = (AlertDialog) Offline.dialog();
        assertEquals(app.main.getString(R.string.win_message, 15), Offline.text(end, android.R.id.message));
        Offline.button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.waitForPage(MenuPage.class).findViewById(R.id.menu_continue).isEnabled());

        app.click(R.id.records_btn);
        RecordsPage records = app.waitForPage(RecordsPage.class);
        ListView local = (ListView) records.findViewById(R.id.local_records);
        // The list fills asynchronously, so the test polls until it is visible and holds both rows
        // instead of reading it at once.
        Offline.until(() -> local.getVisibility() == View.VISIBLE && local.getAdapter() != null
                && local.getAdapter().getCount() == 2);
        // Formats with the default locale's month names; both rows carry today's date because the
        // 21 was also saved during this test.
        String today = new SimpleDateFormat("dd MMMM yyyy").format(new Date());
        // 21 comes before 15 even though it was saved first, which shows the list is ordered by
        // score, highest first.
        assertEquals(List.of("21 очко / " + today, "15 очков / " + today), rows(local));
        assertTrue(records.findViewById(R.id.global_records).getVisibility() != View.VISIBLE);
    }
}
