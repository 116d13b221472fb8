/*
 * Shows a progress_dialog layout with a title and message, setting the message font to SEGOE and
 * the title font to VESNA directly on the two views. setTitle is overridden so titles go to the
 * layout's title view instead of the window title.
 */
package by.briretor.kingsquare.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;

public class ProgressDialog extends Dialog {

	private TextView messageView;
	private TextView titleView;

	public ProgressDialog(Context context) {
		super(context, R.style.InfoDialog);
		setContentView(R.layout.progress_dialog);
		Typeface typeface = FontManager.getTypeface(FontManager.Font.SEGOE, context);
		messageView = (TextView) findViewById(R.id.message);
		messageView.setTypeface(typeface);
		titleView = (TextView) findViewById(R.id.title);
		typeface = FontManager.getTypeface(FontManager.Font.VESNA, context);
		titleView.setTypeface(typeface);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

}
