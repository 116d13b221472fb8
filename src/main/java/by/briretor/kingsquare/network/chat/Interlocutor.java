package by.briretor.kingsquare.network.chat;

/**
 * A user with a chat history: its row id, token, name and whether it has unread messages.
 */
public class Interlocutor {
    private int id;
    private String token;
    private String userName;
    private boolean unread;

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
