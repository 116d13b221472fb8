/*
 * Static client for the game server's HTTP endpoints. Every request goes through
 * makeGetRequestOrThrow, which runs a blocking GET on one shared HttpClient and reads the whole
 * body into a string. It turns a 404 into NoSuchTokenException and an IOException into null;
 * makeGetRequest also folds the 404 into null. The public methods parse that string into UserInfo,
 * GameHistory, PositionInTop or plain values. Most of them answer failure with null, an empty list
 * or a default rather than an exception. Both request methods are static synchronized, so requests
 * from different threads run one at a time on the class lock.
 */
package by.briretor.kingsquare.http;

import android.content.Context;
import android.text.TextUtils;

import by.briretor.kingsquare.Consts;
import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.network.client.Credentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    private static final String SERVER_HTTP_BASE = "http://" + Consts.SERVER_IP + ":8080";
    private static final String USERS_LIST_URL = SERVER_HTTP_BASE + "/balda/onlineuserentitys";
    private static final String RECORDS_URL = SERVER_HTTP_BASE + "/balda/statisticses/bestByScore";
    private static final String BEST_USERS_URL = SERVER_HTTP_BASE + "/balda/statisticses/best";
    private static final String USER_STATISTICS_URL = SERVER_HTTP_BASE + "/balda/statisticses/";
    private static final String USER_TOP_POSITION_URL = SERVER_HTTP_BASE + "/balda/statisticses/position/";
    private static final String GAME_HISTORY_URL = SERVER_HTTP_BASE + "/balda/gamehistorys?find=ByTokenEquals&token=";
    private static final String USER_STATUS_URL = SERVER_HTTP_BASE + "/balda/user?token=";
    private static final String WORD_MEANING_URL = SERVER_HTTP_BASE + "/balda/wordmeaningsjson?find=ByWordEquals&word=";
    private static final String FULLSCREEN_AD_TIMEOUT_URL = SERVER_HTTP_BASE + "/balda/settings/balda_timeout";
    /**
     * Both timeouts are in milliseconds: 15000 ms gives 15 seconds to connect and 15 seconds
     * between incoming data.
     */
    private static final int TIMEOUT_SOCKET = 15000;
    private static final int TIMEOUT_CONNECTION = 15000;
    private static final HttpClient client;

    static {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        client = new DefaultHttpClient(httpParameters);
    }

    /**
     * Unlike the other calls, this one reports failure by throwing IOException. That covers no
     * response, a 404 (folded into null), an empty body and a body that isn't a plain integer. For
     * example, body "30" returns 30, while "30s" or " 30" throws.
     */
    public static int getFullscreenAdTimeout() throws IOException {
        String response = makeGetRequest(FULLSCREEN_AD_TIMEOUT_URL);

        if (TextUtils.isEmpty(response)) {
            Log.w(TAG, "no response from " + FULLSCREEN_AD_TIMEOUT_URL);
            throw new IOException("can't make request for ad timeout");
        }

        int timeout;
        try {
            timeout = Integer.parseInt(response);
        } catch (NumberFormatException ex) {
            Log.w(TAG, "can't parse" + response, ex);
            throw new IOException("can't make request for ad timeout, can't parse");
        }

        Log.d(TAG, "fullscreen timeout from server: " + timeout);
        return timeout;
    }

    public static String findMeaning(String word) {
        String meaning = null;
        String response = makeGetRequest(WORD_MEANING_URL + word);

        if (response != null) {
            try {
                JSONTokener tokenizer = new JSONTokener(response);
                // A body that isn't a JSON object fails this cast. The broad catch below handles
                // it, as it does a missing "meaning" key, and meaning stays null.
                JSONObject jsonObj = (JSONObject) tokenizer.nextValue();
                meaning = jsonObj.getString("meaning");
            } catch (Exception ex) {
                Log.e(TAG, "can't parse meaning - " + response, ex);
            }
        }

        return meaning;
    }

    public enum UserStatus {
        ONLINE, OFFLINE, PLAYING
    }

    /**
     * A failed request maps to OFFLINE. The body must match an enum name exactly, such as PLAYING.
     * Anything else, including lower case or a quoted JSON string, also becomes OFFLINE.
     */
    public static UserStatus getUserStatus(String token) {
        String response = makeGetRequest(USER_STATUS_URL + token);
        UserStatus status;

        if (response == null) {
            status = UserStatus.OFFLINE;
        } else {
            try {
                status = UserStatus.valueOf(response);
            } catch (Exception ex) {
                status = UserStatus.OFFLINE;
            }
        }

        return status;
    }

    /**
     * A null token returns an empty list without a request. Elements that GameHistory.fromJSON
     * rejects are skipped. Any exception, such as a non-array body or a non-object element,
     * discards the whole list. The empty lists returned are Collections.emptyList and can't be
     * modified.
     */
    public static List<GameHistory> getGameHistory(String token) {
        List<GameHistory> list;

        if (token == null) {
            list = Collections.emptyList();
        } else {
            String json = makeGetRequest(GAME_HISTORY_URL + token);

            if (json == null) {
                list = Collections.emptyList();
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int length = jsonArray.length();
                    list = new ArrayList<>(length);

                    for (int i = 0; i < length; i++) {
                        JSONObject jsonHistory = jsonArray.getJSONObject(i);
                        GameHistory history = GameHistory.fromJSON(jsonHistory);

                        if (history != null) {
                            list.add(history);
                        }
                    }
                } catch (Exception ex) {
                    //ignore, just return empty list
                    list = Collections.emptyList();
                }
            }
        }

        return list;
    }

    public static List<UserInfo> getBestUsers(Context ctx) {
        return getUserInfos(ctx, BEST_USERS_URL);
    }

    /**
     * Keeps only the name and score of each user, in the server's order. getUserInfos never
     * returns null, so infos.size() needs no check.
     */
    public static List<NetworkRecord> getRecords(Context ctx) {
        List<UserInfo> infos = getUserInfos(ctx, RECORDS_URL);
        List<NetworkRecord> records = new ArrayList<>(infos.size());

        for (UserInfo info : infos) {
            records.add(new NetworkRecord(info.getName(), info.getScore()));
        }

        return records;
    }

    /**
     * Removes the caller's own entry by comparing tokens with Credentials. Removal works through
     * the iterator because a non-empty result of getUserInfos is an ArrayList. An empty result is
     * returned as an unmodifiable empty list.
     */
    public static List<UserInfo> getOnlineUsers(Context ctx) {
        List<UserInfo> list = getUserInfos(ctx, USERS_LIST_URL);

        if (list == null || list.isEmpty()) {
            list = Collections.emptyList();
        } else {
            //removing itself
            String ownToken = Credentials.getToken(ctx.getApplicationContext());
            Iterator<UserInfo> it = list.iterator();

            while (it.hasNext()) {
                UserInfo user = it.next();

                if (ownToken.equals(user.getToken())) {
                    it.remove();
                }
            }
        }

        return list;
    }


    /**
     * A 404 returns null. A failed request gives null json, which TextUtils.isEmpty treats as
     * empty, so it also returns null, as does a body that PositionInTop.fromJson rejects.
     */
    public static PositionInTop getPositionInTop(String token) {
        PositionInTop top = null;
        String json;
        try {
            json = makeGetRequestOrThrow(USER_TOP_POSITION_URL + token);
        } catch (NoSuchTokenException e) {
            return top;
        }

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonPosition = new JSONObject(json);
                top = PositionInTop.fromJson(jsonPosition);
            } catch (JSONException ex) {
                Log.e(TAG, "can't parse user, ", ex);
            }
        }

        return top;
    }

    /**
     * Tells an unknown user apart from a failure. A 404 yields a default record for the token,
     * while a network error or malformed body yields null.
     */
    public static UserInfo getUserInfo(String token) {
        UserInfo info = null;
        String json;
        try {
            json = makeGetRequestOrThrow(USER_STATISTICS_URL + token);
            if (json == null) {
                return info;
            }
        } catch (NoSuchTokenException e) {
            return UserInfo.newDefaultUserInfo(token);
        }

        try {
            JSONObject jsonUser = new JSONObject(json);
            info = UserInfo.fromJson(jsonUser);
        } catch (JSONException ex) {
            Log.e(TAG, "can't parse user, ", ex);
        }

        return info;
    }

    /**
     * Never returns null. It returns an empty unmodifiable list when the request fails, the body
     * isn't a JSON array, or the array is empty. Otherwise it returns an ArrayList of the parsed
     * users, skipping elements that aren't objects or that UserInfo.fromJson rejects.
     */
    public static List<UserInfo> getUserInfos(Context ctx, String url) {
        List<UserInfo> users;
        String json = makeGetRequest(url);

        if (json == null) {
            Log.e(TAG, "can't get users list, request failed");
            users = Collections.emptyList();
        } else {
            JSONArray arr;

            try {
                arr = new JSONArray(json);
            } catch (JSONException e) {
                Log.e(TAG, "can't get users list, " + e);
                users = Collections.emptyList();
                return users;
            }

            int length = arr.length();

            if (length == 0) {
                users = Collections.emptyList();
            } else {
                users = new ArrayList<UserInfo>(length);

                for (int i = 0; i < length; i++) {
                    UserInfo user;

                    try {
                        JSONObject jsonUser = arr.getJSONObject(i);
                        user = UserInfo.fromJson(jsonUser);

                        if (user == null) {
                            continue;
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "can't parse user, " + ex);
                        continue;
                    }

                    users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * For callers that treat "not found" the same as a failed request: both come back as null.
     */
    private static synchronized String makeGetRequest(String url) {
        String result = null;
        try {
            result = makeGetRequestOrThrow(url);
        } catch (NoSuchTokenException ignored) {
        }
        return result;
    }

    /**
     * Only status 404 is singled out. Any other status, such as 500, has its body read and
     * returned like a success.
     */
    private static synchronized String makeGetRequestOrThrow(String url) throws
            NoSuchTokenException {
        String result = null;
        InputStream in = null;

        try {
            HttpGet get = new HttpGet(url);
            get.addHeader("Accept", "application/json");
            HttpResponse resp = client.execute(get);
            if (resp.getStatusLine() != null && resp.getStatusLine().getStatusCode() == 404) {
                // The 404 body is consumed so the shared client can release the connection before
                // the exception leaves.
                EntityUtils.consumeQuietly(resp.getEntity());
                throw new NoSuchTokenException();
            }
            in = resp.getEntity().getContent();
            // readLine drops line terminators, so a multi-line body is joined into one line. That
            // is harmless for JSON but changes plain text.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            result = sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "can't make request to " + url, e);
            // Returns null from the catch. The finally block still closes the stream first.
            return result;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Checked exception that stands only for an HTTP 404 from makeGetRequestOrThrow.
     */
    public static class NoSuchTokenException extends Exception {
        private static final long serialVersionUID = 8503426776086965669L;
    }
}
