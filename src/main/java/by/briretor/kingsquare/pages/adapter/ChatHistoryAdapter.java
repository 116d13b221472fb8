/*
 * Lists chat partners by user name in single-line rows, and marks each partner with unread
 * messages with a mail icon on the left. A row is inflated and given its font only when no
 * recycled row is offered. Every call resets the icon and the text for the current item.
 */
package by.briretor.kingsquare.pages.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.network.chat.Interlocutor;

import java.util.List;

public class ChatHistoryAdapter extends ArrayAdapter<Interlocutor> {
    public ChatHistoryAdapter(Context context, List<Interlocutor> interlocutors) {
        super(context, R.layout.user_text_view, interlocutors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.user_text_view, null);
            Typeface typeface = FontManager.getTypeface(FontManager.Font.SEGOE, getContext());
            textView = (TextView) convertView.findViewById(R.id.text_view);
            textView.setTypeface(typeface);
        } else {
            textView = (TextView) convertView.findViewById(R.id.text_view);
        }

        Interlocutor interlocutor = getItem(position);

        Drawable left = null;
        if (interlocutor.isUnread()) {
            left = getContext().getResources().getDrawable(R.drawable.mail_normal);
        }

        // The icon is set even when null, so a recycled row that showed the mail icon for an
        // unread partner loses it when reused for a read one.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        textView.setText(interlocutor.getUserName());
        return convertView;
    }
}
