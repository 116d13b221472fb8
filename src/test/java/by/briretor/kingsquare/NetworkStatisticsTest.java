/*
 * Tests of the statistics the app fetches over HTTP, with ProtocolClient objects standing in as
 * opponents over the game protocol. The first test plays one random game with client a, which
 * quits after the app's word. It then checks the lobby's figures, the my-statistics list and
 * dialog, and the global records, each against HttpUtil queries made by the test. The second test
 * has b beat a before the app signs in, then checks the best-users order by Elo and that the user
 * dialog's OK sends b a game offer. close shuts whichever clients were created and then the app.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.NetworkRecord;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.BestUsersPage;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.MyStatisticsPage;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkLoginPage;
import by.briretor.kingsquare.pages.RecordsPage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;
import by.briretor.kingsquare.util.PluralFormatter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP side's statistics: own statistics in the lobby, my games, global records, best users. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatisticsTest {

    private MainDriver app;
    /**
     * Kept as fields so close() can shut them even when a test fails midway; the first test leaves
     * b null.
     */
    private ProtocolClient a, b;

    @After
    public void close() throws IOException {
        for (ProtocolClient client : new ProtocolClient[] {a, b}) {
            if (client != null) {
                client.close();
            }
        }
        app.close();
    }

    /**
     * Joins five views with single spaces: score, wins, loses, the field under the exits id, and
     * the top text. Before any game this reads "0 0 0 1000 " followed by the top text.
     */
    private String lobbyStatistics(NetworkLobbyPage lobby) {
        return Arrays.stream(new int[] {R.id.my_statistics_score, R.id.my_statistics_wins, R.id.my_statistics_loses,
                R.id.my_statistics_exits, R.id.network_lobby_top}).mapToObj(id -> Offline.text(lobby, id))
                .reduce((x, y) -> x + " " + y).get();
    }

    @Test
    public void gameResultShowsInLobbyMyStatisticsAndGlobalRecords() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        NetworkLobbyPage lobby = app.networkLobby("Stats7");
        // Time the lobby was shown, used to wait out the 5 s refresh limit before the game ends.
        long shown = System.currentTimeMillis();
        // Only the start is checked, because the top text depends on the other users on the shared
        // server.
        MainDriver.waitFor(() -> lobbyStatistics(lobby).startsWith("0 0 0 1000 "));
        // a random game: the app writes a word, then the opponent quits
        a = new ProtocolClient("stats7-opponent").login("Stats7Opp");
        app.click(R.id.network_random_game);
        a.send(Type.PLAY_RANDOM_GAME);
        // The start message says whether a moves first and which word starts the game.
        TransportMessage.StartGameMessage start = a.expect(Type.START_GAME).getStartGameMessage();
        NetworkGamePage game = app.waitForPage(NetworkGamePage.class);
        // When a moves first it sends MAKE_MOVE, and the test waits until the app's field is
        // enabled for its turn.
        if (start.getFirstTurn()) {
            a.send(Type.MAKE_MOVE);
            MainDriver.waitFor(Play.field(game)::isEnabled);
        }
        // Each row is cloned, so freeMove works on a copy and not on the view's own array.
        Character[][] board = Arrays.stream(Play.field(game).getLetters()).map(Character[]::clone).toArray(Character[][]::new);
        // The start word is passed as already used, so the move must make another word.
        Play.Move move = Play.freeMove(board, List.of(start.getWord()));
        Play.enter(app, game, move);
        app.click(R.id.game_accept_btn);
        // a receiving the move shows it reached the server.
        a.expect(Type.OPPONENT_MADE_MOVE);
        // the lobby asks for its statistics at most every 5 s: the game lasts that long
        MainDriver.waitFor(() -> System.currentTimeMillis() - shown > 5000);
        a.send(Type.QUIT_GAME);
        app.waitForPage(NetworkLobbyPage.class);
        String token = Credentials.getToken(app.main);
        List<UserInfo> best = HttpUtil.getBestUsers(app.main);
        int place = Lists.index(best, u -> u.getToken().equals(token)) + 1;
        String top = app.main.getString(R.string.network_lobby_top_format, place, best.size());
        // The score equals the word's length, so a five-letter word gives "5 1 0 1008 " and the
        // top text.
        int score = move.word.length();
        MainDriver.waitFor(() -> lobbyStatistics(lobby).equals(score + " 1 0 1008 " + top));
        assertTrue(place > 0);

        // my statistics: the game, and its dialog; the opponent quit it: not finished
        app.click(R.id.my_statistics);
        ListView games = (ListView) app.waitForPage(MyStatisticsPage.class).findViewById(R.id.my_statistics_list);
        MainDriver.waitFor(() -> games.getVisibility() == View.VISIBLE);
        assertEquals(1, games.getAdapter().getCount());
        // Formatted in the default locale, matching the row's date text.
        String date = new SimpleDateFormat("dd MMMM yyyy").format(new Date());
        // The opponent's score shows as "..." because the game never finished.
        assertEquals(app.main.getString(R.string.my_statistics_text1_format, "Stats7Opp", String.valueOf(score), "..."),
                Lists.text(games, 0, R.id.text1));
        assertEquals(date, Lists.text(games, 0, R.id.text2));
        Lists.click(games, 0);
        assertTrue(app.showing(800));
        assertEquals(app.main.getString(R.string.not_finished_title), Offline.text(app.dialog(800), R.id.title));
        assertEquals(app.main.getString(R.string.my_statistics_dialog_message, "Stats7Opp") + "\n" + score + " - ...\n" + date,
                Offline.text(app.dialog(800), R.id.message));
        assertEquals(View.VISIBLE, app.dialog(800).findViewById(R.id.dialog_icon).getVisibility());
        app.clickInDialog(800, R.id.dialog_btn_left);

        // global records: out of network play, menu -> records -> global, by total score
        Offline.back(app);
        app.waitForPage(NetworkLobbyPage.class);
        Offline.back(app);
        app.waitForPage(NetworkLoginPage.class);
        Offline.back(app);
        app.waitForPage(MenuPage.class);
        app.click(R.id.records_btn);
        RecordsPage records = app.waitForPage(RecordsPage.class);
        // The local records load first; only then is the global tab chosen.
        MainDriver.waitFor(() -> records.findViewById(R.id.local_records).getVisibility() == View.VISIBLE);
        app.click(R.id.global);
        ListView global = (ListView) records.findViewById(R.id.global_records);
        MainDriver.waitFor(() -> global.getVisibility() == View.VISIBLE);
        List<NetworkRecord> byScore = HttpUtil.getRecords(app.main);
        // Rank is 1-based in the HTTP list, found by user name.
        int rank = Lists.index(byScore, r -> r.getUserName().equals("Stats7")) + 1;
        assertTrue(rank > 0);
        assertEquals(byScore.size(), global.getAdapter().getCount());
        // The list row at rank - 1 reads "rank. Stats7" and the plural score in parentheses.
        assertEquals(rank + ". Stats7\n(" + PluralFormatter.format(app.main, R.array.records_score, score) + ")",
                Lists.text(global, rank - 1, android.R.id.text1));
    }

    @Test
    public void bestUsersByEloAndTheUserDialogOffersAGame() throws IOException {
        MainDriver.server();
        // two players: b wins by a's quitting
        a = new ProtocolClient("best7-loser").login("Best7Loser");
        b = new ProtocolClient("best7-winner").login("Best7Winner");
        // Both clients ask for a random game, are paired with each other, and a quits at once, so
        // b gets OPPONENT_QUITTED.
        a.send(Type.PLAY_RANDOM_GAME);
        b.send(Type.PLAY_RANDOM_GAME);
        a.expect(Type.START_GAME);
        b.expect(Type.START_GAME);
        a.send(Type.QUIT_GAME);
        b.expect(Type.OPPONENT_QUITTED);
        app = new MainDriver();
        app.networkLobby("Best7");
        app.click(R.id.network_best_users_list);
        ListView list = (ListView) app.waitForPage(BestUsersPage.class).findViewById(R.id.best_users_list);
        MainDriver.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Lists.user gives a token's row; the app's user, with no games, must sit between the
        // winner and the loser.
        int winner = Lists.user(list, b.token), me = Lists.user(list, Credentials.getToken(app.main)), loser = Lists.user(list, a.token);
        assertTrue(winner >= 0 && winner < me && me < loser);
        List<UserInfo> users = Lists.items(list);
        // Elo must not rise from one row to the next.
        for (int i = 1; i < users.size(); i++) {
            assertTrue(users.get(i - 1).getElo() >= users.get(i).getElo());
        }
        assertEquals((winner + 1) + ". Best7Winner", Lists.text(list, winner, R.id.text1));
        assertEquals(PluralFormatter.format(app.main, R.array.best_user_points, 1008), Lists.text(list, winner, R.id.text2));
        // the user dialog; OK offers b a game, b accepts
        Lists.click(list, winner);
        // The message holds the name, 1008 points, then 1, 0 and 0 as the further counts.
        assertEquals(app.main.getString(R.string.network_best_user_info, "Best7Winner", 1008, 1, 0, 0),
                Offline.text(app.dialog(700), R.id.message));
        app.clickInDialog(700, R.id.dialog_btn_left);
        // Dialog 30401 shows while the offer waits for an answer.
        assertTrue(app.showing(30401));
        // The offer carries the app user's info as JSON in its remote token, and its name is
        // Best7.
        assertEquals("Best7", UserInfo.fromJson(b.expect(Type.GAME_OFFER).getGameOfferMessage().getRemoteToken()).getName());
        b.send(Type.ACCEPT_GAME_OFFER);
        b.expect(Type.START_GAME);
        app.waitForPage(NetworkGamePage.class);
        assertEquals(GameHandler.State.PLAYING, app.container.getNetworkPageController().getState());
    }
}
