/*
 * Immutable player record holding token, name, wins, losses, elo rating, language and total score.
 * It is built from server JSON or, for a token the server doesn't know, as a default. fromJson
 * requires token and userName; language may be missing. Numeric fields are read as text and fall
 * back to 0, or to 1000 for elo, when unparseable. A missing numeric key throws, so the whole
 * result is null. compareTo orders users by elo, lowest first.
 */
package by.briretor.kingsquare.http;

import by.briretor.kingsquare.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Comparable<UserInfo> {

    /**
     * Starting rating, used for default records and whenever the elo value can't be parsed.
     */
    public static final int DEFAULT_ELO_RATING = 1000;

    private static final String TAG = UserInfo.class.getSimpleName();
    private static final String JSON_KEY_TOKEN = "token";
    private static final String JSON_KEY_USER_NAME = "userName";
    private static final String JSON_KEY_WINS = "wins";
    private static final String JSON_KEY_LOSES = "loses";
    private static final String JSON_KEY_ELO_RATING = "elo";
    private static final String JSON_KEY_LANGUAGE = "language";
    private static final String JSON_KEY_TOTAL_SCORE = "totalScore";

    private final String token;
    private final String name;
    private final int wins;
    private final int loses;
    private final int elo;
    private final String language;
    private final int score;

    /**
     * Built by HttpUtil.getUserInfo on a 404. Name is null and language empty, so toString returns
     * null for it.
     */
    public static UserInfo newDefaultUserInfo(String token) {
        return new UserInfo(token, null, 0, 0, DEFAULT_ELO_RATING, "", 0);
    }

    public UserInfo(String token, String name, int wins, int loses, int elo, String language, int score) {
        this.token = token;
        this.name = name;
        this.wins = wins;
        this.loses = loses;
        this.elo = elo;
        this.language = language;
        this.score = score;
    }

    public int getElo() {
        return elo;
    }

    public int getScore() {
        return score;
    }

    public int getWins() {
        return wins;
    }

    public int getLoses() {
        return loses;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns null for null text or malformed JSON, with nothing logged.
     */
    public static UserInfo fromJson(String json) {
        UserInfo info = null;

        if (json != null) {
            try {
                JSONObject jsonUser = new JSONObject(json);
                info = fromJson(jsonUser);
            } catch (JSONException e) {
            }
        }

        return info;
    }

    public static UserInfo fromJson(JSONObject jsonUser) {
        UserInfo user = null;

        if (jsonUser == null) {
            return user;
        }

        try {
            String token = jsonUser.getString(JSON_KEY_TOKEN);
            String userName = jsonUser.getString(JSON_KEY_USER_NAME);
            String language = null;
            int wins = 0;
            int loses = 0;
            int elo = DEFAULT_ELO_RATING;
            int score = 0;

            // Language is optional: a missing key leaves it null without failing the parse.
            try {
                language = jsonUser.getString(JSON_KEY_LANGUAGE);
            } catch (JSONException e) {
            }

            // getString also returns the text of a numeric value, so both 12 and "12" give 12
            // wins. A value such as 12.5 fails parseInt and leaves 0.
            String winsString = jsonUser.getString(JSON_KEY_WINS);

            if (winsString != null) {
                try {
                    wins = Integer.parseInt(winsString);
                } catch (NumberFormatException e) {
                }
            }

            String losesString = jsonUser.getString(JSON_KEY_LOSES);

            if (losesString != null) {
                try {
                    loses = Integer.parseInt(losesString);
                } catch (NumberFormatException e) {
                }
            }

            String eloString = jsonUser.getString(JSON_KEY_ELO_RATING);

            if (eloString != null) {
                try {
                    elo = Integer.parseInt(eloString);
                } catch (NumberFormatException e) {
                }
            }

            String scoreString = jsonUser.getString(JSON_KEY_TOTAL_SCORE);

            if (scoreString != null) {
                try {
                    score = Integer.parseInt(scoreString);
                } catch (NumberFormatException e) {
                }
            }


            user = new UserInfo(token, userName, wins, loses, elo, language, score);
        } catch (JSONException ex) {
            Log.e(TAG, "can't parse user", ex);
        }

        return user;
    }

    @Override
    public int compareTo(UserInfo another) {
        // Ascending by elo: comparing 1200 with 1000 gives 200, so the higher rating sorts later.
        // A null argument gives -1, which places this object before null.
        return another == null ? -1 : elo - another.getElo();
    }
}
