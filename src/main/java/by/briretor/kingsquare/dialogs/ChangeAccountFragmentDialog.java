/*
 * Asks the user to confirm an account change, using the shared custom_dialog layout with its own
 * title, message and two buttons, and its icon hidden. Callers set the yes and no listeners before
 * showing the dialog. A button whose listener is unset just dismisses the dialog. The listeners
 * are held only in fields, so a fragment rebuilt by the framework has none and both buttons fall
 * back to dismissing.
 */
package by.briretor.kingsquare.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;

public class ChangeAccountFragmentDialog extends DialogFragment {

	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	public void setPositiveListener(View.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setNegativeListener(View.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run in onCreate, before the dialog is built; STYLE_NO_TITLE drops the platform
		// title because the layout has its own title view.
		setStyle(STYLE_NO_TITLE, R.style.InfoDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.custom_dialog,
				container, false);
		FontManager.applyFont(FontManager.Font.SEGOE, v, R.id.message);
		FontManager.applyFont(FontManager.Font.VESNA, v, R.id.dialog_btn_left,
				R.id.dialog_btn_right, R.id.dialog_btn_center_text, R.id.title);
		((TextView) v.findViewById(R.id.title))
				.setText(R.string.network_login_change_account);
		((TextView) v.findViewById(R.id.message))
				.setText(R.string.network_login_change_account_message);
		TextView positiveButton = ((TextView) v
				.findViewById(R.id.dialog_btn_left));
		positiveButton.setText(R.string.yes);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a listener is set it replaces dismissal entirely, so that listener must
				// close the dialog itself if it should close.
				if (positiveListener != null) {
					positiveListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		TextView negativeButton = ((TextView) v
				.findViewById(R.id.dialog_btn_right));
		negativeButton.setText(R.string.no);
		((View) negativeButton.getParent()).setVisibility(View.VISIBLE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negativeListener != null) {
					negativeListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		// The icon is hidden because this dialog carries no user whose list state it could show.
		v.findViewById(R.id.dialog_icon).setVisibility(View.GONE);
		return v;
	}

}
