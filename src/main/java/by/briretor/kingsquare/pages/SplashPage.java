/*
 * A splash screen that sets the app typeface on its two text views; back closes it with finish.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;

public class SplashPage extends Page {

	public SplashPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onInflated() {
		TextView tv = (TextView) findViewById(R.id.splash_text);
		tv.setTypeface(FontManager.getTypeface(context));
		tv = (TextView) findViewById(R.id.splash_description);
		tv.setTypeface(FontManager.getTypeface(context));
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

}
