/*
 * Saves chat messages to the SQLite tables defined by ChatHistoryHelper and reads them back as
 * entity lists for display. getInstance lazily creates one process-wide instance bound to the
 * application context, and each database method is synchronized on that instance. saveInHistory
 * creates or updates one interlocutor row per token and then appends that token's messages;
 * getMessages and getInterlocutors rebuild objects from those rows. onOutgoingMessage wraps a sent
 * text in the same map shape and saves it on a background task. An optional listener hears about
 * incoming entries while they are saved and about outgoing ones straight away.
 */
package by.briretor.kingsquare.network.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ChatHistoryManager was made for saving list of messages to app data base and for showing messages from data base
 * to network.chat activities where it was necessary.
 */
public class ChatHistoryManager {

    private static final String TAG = ChatHistoryManager.class.getSimpleName();

    /**
     * Passed as the query's LIMIT clause, so getMessages returns at most the 100 newest messages
     * of an interlocutor.
     */
    private static final String LIMIT = "100";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile ChatHistoryManager instance;

    private ChatHistoryHelper helper;

    private ChatHistoryListener listener;

    /**
     * Reused to turn stored millisecond timestamps into Date objects; it is only touched inside
     * the synchronized getMessages.
     */
    private final Calendar calendar = Calendar.getInstance();

    private ChatHistoryManager(Context context) {
        this.helper = new ChatHistoryHelper(context);
    }

    /**
     * The first caller's context decides which database is used, and later calls ignore their
     * argument. Taking the application context keeps the singleton from holding on to an Activity.
     */
    public static ChatHistoryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatHistoryManager.class) {
                if (instance == null) {
                    instance = new ChatHistoryManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void setChatHistoryListener(ChatHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the interlocutor's _id by token first, because messages point to interlocutors by
     * id and not by token. Nothing happens when the token is unknown.
     */
    public synchronized void removeMessages(String token) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(ChatHistoryHelper.INTERLOCUTORS_TABLE, null,
                ChatHistoryHelper.TOKEN_COLUMN + " = ?", new String[]{token}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            int indexId = cursor.getColumnIndex(ChatHistoryHelper.ID_COLUMN);
            int id = cursor.getInt(indexId);
            cursor.close();
            database.delete(ChatHistoryHelper.INTERLOCUTORS_TABLE, ChatHistoryHelper.TOKEN_COLUMN + " = ?",
                    new String[]{token});
            database.delete(ChatHistoryHelper.MESSAGES_TABLE, ChatHistoryHelper.INTERLOCUTOR_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(id)});
        }
    }

    /**
     * Returns at most LIMIT messages for the token, oldest first, or an empty list if the token or
     * its messages are unknown. Each entity gets the token and the user name from the interlocutor
     * row, not from the message row.
     */
    public synchronized List<ChatMessageEntity> getMessages(String token) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(ChatHistoryHelper.INTERLOCUTORS_TABLE, null,
                ChatHistoryHelper.TOKEN_COLUMN + " = ?", new String[]{token}, null, null, null);
        if (cursor.getCount() == 0) {
            /* interlocutor with such token is not found */
            cursor.close();
            return Collections.emptyList();
        }

        cursor.moveToFirst();
        int indexId = cursor.getColumnIndex(ChatHistoryHelper.ID_COLUMN);
        int indexName = cursor.getColumnIndex(ChatHistoryHelper.USER_NAME_COLUMN);
        int id = cursor.getInt(indexId);
        String userName = cursor.getString(indexName);
        cursor.close();

        // Ordering by _id DESC with LIMIT picks the newest rows in insertion order. For example,
        // with 150 messages stored, rows 150 down to 51 are read.
        cursor = database.query(ChatHistoryHelper.MESSAGES_TABLE, null, ChatHistoryHelper.INTERLOCUTOR_ID_COLUMN + " = ?",
                new String[]{String.valueOf(id)}, null, null, ChatHistoryHelper.ID_COLUMN + " DESC", LIMIT);
        if (cursor.getCount() == 0) {
            /* messages are absent for user */
            cursor.close();
            return Collections.emptyList();
        }

        List<ChatMessageEntity> messages = new ArrayList<>();

        int indexText = cursor.getColumnIndex(ChatHistoryHelper.TEXT_COLUMN);
        int indexIngoing = cursor.getColumnIndex(ChatHistoryHelper.INGOING_COLUMN);
        int indexTimestamp = cursor.getColumnIndex(ChatHistoryHelper.TIMESTAMP_COLUMN);
        /* read messages from the last ones to the first */
        cursor.moveToFirst();
        String text;
        boolean ingoing;
        long timestamp;
        ChatMessageEntity message;
        do {
            text = cursor.getString(indexText);
            // saveInHistory stores 1 for incoming and 0 for outgoing; any value other than 1 reads
            // as outgoing.
            ingoing = cursor.getInt(indexIngoing) == 1;
            timestamp = cursor.getLong(indexTimestamp);
            message = new ChatMessageEntity();
            message.setIngoing(ingoing);
            message.setText(text);
            calendar.setTimeInMillis(timestamp);
            // calendar.getTime returns a new Date on each call, so the entities do not share the
            // reused calendar's state.
            message.setTimestamp(calendar.getTime());
            message.setToken(token);
            message.setUserName(userName);
            messages.add(message);
        } while (cursor.moveToNext());
        cursor.close();
        // The cursor yields the newest message first, so reversing gives chronological order. In
        // the example above, the list runs from row 51 to row 150.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * Returns every interlocutor row in table order; unread is true only when the stored value is
     * 1.
     */
    public synchronized List<Interlocutor> getInterlocutors() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(ChatHistoryHelper.INTERLOCUTORS_TABLE, null, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            /* there is no data in table */
            cursor.close();
            return Collections.emptyList();
        }

        cursor.moveToFirst();
        int indexId = cursor.getColumnIndex(ChatHistoryHelper.ID_COLUMN);
        int indexToken = cursor.getColumnIndex(ChatHistoryHelper.TOKEN_COLUMN);
        int indexName = cursor.getColumnIndex(ChatHistoryHelper.USER_NAME_COLUMN);
        int indexUnread = cursor.getColumnIndex(ChatHistoryHelper.UNREAD_COLUMN);
        List<Interlocutor> users = new ArrayList<>();
        String token;
        String userName;
        int id;
        boolean unread;
        Interlocutor user;
        do {
            id = cursor.getInt(indexId);
            token = cursor.getString(indexToken);
            userName = cursor.getString(indexName);
            unread = cursor.getInt(indexUnread) == 1;
            user = new Interlocutor();
            user.setId(id);
            user.setToken(token);
            user.setUserName(userName);
            user.setUnread(unread);
            users.add(user);
        } while (cursor.moveToNext());
        cursor.close();
        return users;
    }

    /**
     * Clears the unread flag on every interlocutor row with this token; a null token is ignored.
     */
    public synchronized void setInterlocutorMessagesRead(String interlocutorToken) {
        if (interlocutorToken == null) {
            /* do not process missing interlocutor token */
            return;
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The stored false is what getInterlocutors reads back as not equal to 1, that is, read.
        values.put(ChatHistoryHelper.UNREAD_COLUMN, false);
        int rows = database.update(ChatHistoryHelper.INTERLOCUTORS_TABLE, values, ChatHistoryHelper.TOKEN_COLUMN + " = ?",
                new String[]{interlocutorToken});
        Log.d(TAG, rows + " were updated");
    }

    /**
     * The map is keyed by interlocutor token, and each list is appended in list order. The ingoing
     * flag applies to the whole batch: it sets each interlocutor's unread flag and every message's
     * direction.
     */
    public synchronized void saveInHistory(Map<String, List<TransportMessage.IngoingChatMessage.MessageEntry>> messages,
                                           boolean ingoing) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        // All inserts and updates for every token share one transaction, which is committed only
        // after the loop finishes.
        database.beginTransaction();
        Cursor cursor;
        for (String token : messages.keySet()) {
            List<TransportMessage.IngoingChatMessage.MessageEntry> interlocutorMessages = messages.get(token);
            if (interlocutorMessages == null || interlocutorMessages.isEmpty()) {
                continue;
            }
            // Only the first entry supplies the user name for the interlocutor row. If that first
            // entry is null, the token's whole list is skipped.
            TransportMessage.IngoingChatMessage.MessageEntry messageEntry = interlocutorMessages.iterator().next();
            if (messageEntry == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(ChatHistoryHelper.TOKEN_COLUMN, token);
            values.put(ChatHistoryHelper.USER_NAME_COLUMN, messageEntry.getUsername());
            // Saving outgoing messages marks the interlocutor as read (0), and saving incoming
            // ones marks it unread (1). On an existing row the name is overwritten as well.
            values.put(ChatHistoryHelper.UNREAD_COLUMN, ingoing ? 1 : 0);
            cursor = database.query(ChatHistoryHelper.INTERLOCUTORS_TABLE, null,
                    ChatHistoryHelper.TOKEN_COLUMN + " = ?",
                    new String[]{token}, null, null, null);
            long interlocutorId;
            int indexId = cursor.getColumnIndex(ChatHistoryHelper.ID_COLUMN);
            if (cursor.getCount() == 0) {
                /* interlocutor was not found in interlocutors table */
                interlocutorId = database.insert(ChatHistoryHelper.INTERLOCUTORS_TABLE, null, values);
                // insert returns -1 on failure; the token's messages are then skipped, since they
                // would have no interlocutor id to point to.
                if (interlocutorId == -1) {
                    /* something went wrong, but there is nothing to do */
                    cursor.close();
                    continue;
                }
            } else {
                cursor.moveToFirst();
                database.update(ChatHistoryHelper.INTERLOCUTORS_TABLE, values, ChatHistoryHelper.TOKEN_COLUMN + " = ?",
                        new String[]{token});
                // The existing row's id comes from the query cursor; the update above changes
                // other columns, not _id.
                interlocutorId = cursor.getInt(indexId);
            }
            cursor.close();
            for (TransportMessage.IngoingChatMessage.MessageEntry item : interlocutorMessages) {
                // Only incoming entries are reported here, on the thread calling saveInHistory and
                // inside the open transaction. Outgoing entries are reported by onOutgoingMessage
                // instead.
                if (listener != null && ingoing) {
                    listener.onMessageReceived(true, item);
                }
                values = new ContentValues();
                values.put(ChatHistoryHelper.INTERLOCUTOR_ID_COLUMN, interlocutorId);
                values.put(ChatHistoryHelper.TEXT_COLUMN, item.getMessage());
                // The entry's millisecond timestamp is stored as is, and getMessages turns it back
                // into a Date.
                values.put(ChatHistoryHelper.TIMESTAMP_COLUMN, item.getTimestamp());
                values.put(ChatHistoryHelper.INGOING_COLUMN, ingoing ? 1 : 0);
                database.insert(ChatHistoryHelper.MESSAGES_TABLE, null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /* stores the outgoing message in the background and notifies the listener */
    public synchronized void onOutgoingMessage(String interlocutorToken, final String interlocutorName, String message) {
        // Builds a one-entry map in the shape saveInHistory expects, using the current time as the
        // timestamp. The interlocutor's name goes in as the username, so the interlocutor row
        // keeps that name.
        final Map<String, List<TransportMessage.IngoingChatMessage.MessageEntry>> messages = new HashMap<>();
        List<TransportMessage.IngoingChatMessage.MessageEntry> interlocutorMessages = new ArrayList<>(1);
        final TransportMessage.IngoingChatMessage.MessageEntry entry
                = TransportMessage.IngoingChatMessage.MessageEntry.newBuilder()
                .setMessage(message)
                .setToken(interlocutorToken)
                .setTimestamp(System.currentTimeMillis())
                .setUsername(interlocutorName)
                .build();
        interlocutorMessages.add(entry);
        messages.put(interlocutorToken, interlocutorMessages);
        // The save runs off the calling thread. Because saveInHistory is synchronized on this same
        // instance, it cannot start until this method has returned.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                saveInHistory(messages, false);
                return null;
            }
        }.execute();
        // The listener is told before the background save has run, so a getMessages call made from
        // the listener may not see this message yet.
        if (listener != null) {
            listener.onMessageReceived(false, entry);
        }
    }

    /**
     * Called with ingoing true from saveInHistory for each received entry, and with false from
     * onOutgoingMessage for each sent one.
     */
    public interface ChatHistoryListener {
        void onMessageReceived(boolean ingoing, TransportMessage.IngoingChatMessage.MessageEntry message);
    }

}
