/*
 * Holds one finished game: own and opponent scores, opponent name and token, and a display-ready
 * date. fromJSON builds it from one element of the server's history array. It returns null, rather
 * than a partial record, when a required key is missing or the date can't be parsed. The date
 * arrives under gameDate.time and is stored already reformatted, so callers never see the server's
 * format.
 */
package by.briretor.kingsquare.http;

import android.text.TextUtils;

import by.briretor.kingsquare.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHistory {

    private static final String TAG = GameHistory.class.getSimpleName();
    private static final String TOKEN_KEY = "token";
    private static final String GAME_DATE_KEY = "gameDate";
    private static final String TIME_KEY = "time";
    private static final String OPPONENT_TOKEN_KEY = "opponentToken";
    private static final String OPPONENT_NAME_KEY = "opponentName";
    private static final String OWN_SCORE_KEY = "ownScore";
    private static final String OPPONENT_SCORE_KEY = "opponentScore";
    private String opponentName;
    private Integer ownScore;
    private Integer opponentScore;
    private String token;
    private String gameDate;
    private String opponentToken;

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public Integer getOwnScore() {
        return ownScore;
    }

    public void setOwnScore(Integer ownScore) {
        this.ownScore = ownScore;
    }

    public Integer getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(Integer opponentScore) {
        this.opponentScore = opponentScore;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGameDate() {
        return gameDate;
    }

    public void setGameDate(String gameDate) {
        this.gameDate = gameDate;
    }

    public String getOpponentToken() {
        return opponentToken;
    }

    public void setOpponentToken(String opponentToken) {
        this.opponentToken = opponentToken;
    }

    /**
     * These static formatters are shared by every fromJSON call. PARSER reads month/day/year text
     * such as two-digit month, two-digit day and four-digit year. FORMATTER writes the day, the
     * full month name in the default locale, and the year.
     */
    private static final SimpleDateFormat PARSER = new SimpleDateFormat("MM/dd/yyyy");
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("dd MMMM yyyy");

    public static GameHistory fromJSON(JSONObject jsonHistory) {
        GameHistory history = null;

        try {
            String token = jsonHistory.getString(TOKEN_KEY);
            JSONObject jsonDate = jsonHistory.getJSONObject(GAME_DATE_KEY);

            String gameDate = null;

            // getJSONObject throws JSONException when gameDate is absent. That case goes to the
            // catch at the end, and the method returns null.
            if (jsonDate != null) {
                String time = jsonDate.getString(TIME_KEY);

                if (time != null) {
                    // Parse failures are swallowed and leave gameDate null. The check below then
                    // turns this into a null result instead of a record without a date.
                    try {
                        Date date = PARSER.parse(time);
                        gameDate = FORMATTER.format(date);
                    } catch (Exception ex) {
                    }
                }
            }

            String opponentName = jsonHistory.getString(OPPONENT_NAME_KEY);
            // getInt throws for a missing or non-numeric value. The autoboxed Integer is therefore
            // never null here.
            Integer ownScore = jsonHistory.getInt(OWN_SCORE_KEY);
            Integer opponentScore = jsonHistory.getInt(OPPONENT_SCORE_KEY);
            String opponentToken = jsonHistory.getString(OPPONENT_TOKEN_KEY);

            // A JSON null read through getString comes back as the text "null". Both that text and
            // an empty string are stored as "no opponent token".
            if (TextUtils.isEmpty(opponentToken) || "null".equals(opponentToken)) {
                opponentToken = null;
            }

            // The get calls above throw instead of returning null. So the unparseable date is the
            // case that actually leaves a value null at this point.
            if (opponentName != null && opponentScore != null &&
                    token != null && ownScore != null && gameDate != null) {
                history = new GameHistory();
                history.opponentToken = opponentToken;
                history.gameDate = gameDate;
                history.opponentName = opponentName;
                history.opponentScore = opponentScore;
                history.ownScore = ownScore;
                history.token = token;
            }

        } catch (JSONException e) {
            Log.e(TAG, "can't parse game history", e);
        }

        return history;
    }
}
