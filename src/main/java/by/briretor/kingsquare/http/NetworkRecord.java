package by.briretor.kingsquare.http;

/**
 * One line of the global records: a user name and its total score.
 */
public class NetworkRecord {

    private final String userName;
    private final int score;

    public NetworkRecord(String userName, int score) {
        this.userName = userName;
        this.score = score;
    }

    public String getUserName() {
        return userName;
    }

    public int getScore() {
        return score;
    }
}
