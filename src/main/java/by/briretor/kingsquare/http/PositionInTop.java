/*
 * Holds a player's place in the ranking together with the number of ranked players. fromJson
 * builds it from the server's object and turns the zero-based position into a one-based one. It
 * returns null when the object is null, lacks either key, or has a value getInt can't read as an
 * int.
 */
package by.briretor.kingsquare.http;

import by.briretor.kingsquare.Log;

import org.json.JSONObject;

public class PositionInTop {

    private int count;
    private int position;

    private static final String TAG = PositionInTop.class.getSimpleName();
    private static final String JSON_KEY_COUNT = "count";
    private static final String JSON_KEY_POSITION = "position";

    public PositionInTop(int count, int position) {
        this.count = count;
        this.position = position;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public static PositionInTop fromJson(JSONObject jsonObject) {
        PositionInTop top = null;
        if (jsonObject != null) {
            if (jsonObject.has(JSON_KEY_POSITION) && jsonObject.has(JSON_KEY_COUNT)) {
                int position;
                int count;

                try {
                    position = jsonObject.getInt(JSON_KEY_POSITION);
                    count = jsonObject.getInt(JSON_KEY_COUNT);
                } catch (Exception e) {
                    Log.e(TAG, "can't parse: " + jsonObject, e);
                    return top;
                }
                // The server's position is zero-based, so 0 becomes 1 for first place. Note that
                // the constructor takes count first and position second, the reverse of the read
                // order.
                top = new PositionInTop(count, position + 1);
            } else {
                Log.e(TAG, "incorrect json: " + jsonObject);
            }
        }
        return top;
    }
}
