/*
 * Shows chat messages as rows, each with a header of sender and time above the message text.
 * Incoming messages show the sender's shortened name, the incoming color and a time in a fixed
 * server zone. Outgoing ones show a localized word for the user, the outgoing color and the
 * device's default zone. Row views are created and given their two fonts only when nothing is
 * recycled, and every call sets the color and both texts anew.
 */
package by.briretor.kingsquare.pages.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.network.chat.ChatMessageEntity;
import by.briretor.kingsquare.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class MessagesAdapter extends ArrayAdapter<ChatMessageEntity> {
    private static final String FORMAT = "dd MMMM yyyy HH:mm:ss";
    private static final String HEADER_FORMAT = "%s, %s";
    /**
     * Three hours in milliseconds, 3 * 60 * 60 * 1000 = 10,800,000, used as the raw offset of the
     * zone for incoming timestamps.
     */
    private static final int SERVER_TIME_OFFSET_FROM_UTC = 3 * 60 * 60 * 1000; // 3 hours in ms
    private static final int MAX_NAME_LENGTH = 30;

    /**
     * Both formatters share one pattern but differ in zone: only the incoming one is changed in
     * the constructor, so the outgoing one keeps the default time zone.
     */
    private final SimpleDateFormat outgoingMessagesformat;
    private final SimpleDateFormat incomingMessagesformat;
    private final int incomingColor;
    private final int outgoingColor;
    private final String me;

    public MessagesAdapter(Context context, List<ChatMessageEntity> messages) {
        super(context, R.layout.chat_message, messages);
        Resources res = context.getResources();
        me = res.getString(R.string.messages_me);
        incomingColor = res.getColor(R.color.message_incoming_color);
        outgoingColor = res.getColor(R.color.message_outcoming_color);

        outgoingMessagesformat = new SimpleDateFormat(FORMAT);
        incomingMessagesformat = new SimpleDateFormat(FORMAT);

        // With this zone, an incoming timestamp at 12:00 UTC prints as 15:00, while an outgoing
        // one prints in the device's own zone.
        SimpleTimeZone serverTimeZone = new SimpleTimeZone(SERVER_TIME_OFFSET_FROM_UTC, "Balda Server");
        incomingMessagesformat.setTimeZone(serverTimeZone);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView dateTextView;
        TextView messageTextView;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.chat_message, null);

            Typeface vesna = FontManager.getTypeface(FontManager.Font.VESNA, getContext());
            dateTextView = (TextView) convertView.findViewById(R.id.chat_message_date);
            dateTextView.setTypeface(vesna);

            Typeface segoe = FontManager.getTypeface(FontManager.Font.SEGOE, getContext());
            messageTextView = (TextView) convertView.findViewById(R.id.chat_message_text);
            messageTextView.setTypeface(segoe);
        } else {
            dateTextView = (TextView) convertView.findViewById(R.id.chat_message_date);
            messageTextView = (TextView) convertView.findViewById(R.id.chat_message_text);
        }
        ChatMessageEntity message = getItem(position);

        int color;
        String name;
        if (message.isIngoing()) {
            color = incomingColor;
            name = StringUtils.truncateString(message.getUserName(), MAX_NAME_LENGTH);
        } else {
            color = outgoingColor;
            name = me;
        }

        // The color is set on every call because a recycled row may have shown a message of the
        // other direction.
        dateTextView.setTextColor(color);

        Date date = message.getTimestamp();

        String dateFormatted;
        if (message.isIngoing()) {
            dateFormatted = incomingMessagesformat.format(date);
        } else {
            dateFormatted = outgoingMessagesformat.format(date);
        }

        String header = String.format(HEADER_FORMAT, name, dateFormatted);

        dateTextView.setText(header);
        messageTextView.setText(message.getText());

        return convertView;
    }
}
