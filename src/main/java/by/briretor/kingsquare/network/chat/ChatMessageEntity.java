/*
 * A mutable holder, filled through setters, for one chat message: its direction, text, timestamp
 * and the token and name of the other party. Nothing is set by a constructor, so every field stays
 * null or false until its setter runs.
 */
package by.briretor.kingsquare.network.chat;

import java.util.Date;

/**
 * One chat message, ingoing or outgoing, of the interlocutor with the given token and name.
 */
public class ChatMessageEntity {
    /**
     * True for received messages and false for sent ones; ChatTest renders them as "<" and ">".
     */
    private boolean ingoing;
    private String text;
    private Date timestamp;
    private String token;
    private String userName;

    public boolean isIngoing() {
        return ingoing;
    }

    public void setIngoing(boolean ingoing) {
        this.ingoing = ingoing;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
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
}
