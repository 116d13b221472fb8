/*
 * Reserves a fixed block of layout space for an ad and collapses to zero size when the full
 * version is unlocked. The constructor reads the unlock flag once and takes the block size from
 * dimension resources. When the version is unlocked, or in the layout editor, it uses zero size
 * with GONE visibility instead. While attached, a local broadcast with ACTION_DISABLE_ADS
 * collapses it the same way, so an unlock during the session takes effect without recreating the
 * view.
 */
package by.briretor.kingsquare.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.settings.Settings;

/**
 * View that marks place for AdView. If full version is unlocked it will completely hide it.
 */
public class AdStub extends View {
    public static final String ACTION_DISABLE_ADS = "by.briretor.balda.HIDE_ADS";

    /**
     * Size reported by onMeasure whatever the parent's measure specs are; zero once ads are
     * hidden.
     */
    private int width;
    private int height;

    /**
     * Repeats the constructor's hidden branch, then requestLayout makes the parent measure again
     * so the freed space is reclaimed.
     */
    private BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setVisibility(View.GONE);
            width = 0;
            height = 0;
            setBackgroundColor(0);
            requestLayout();
        }
    };

    public AdStub(Context context, AttributeSet attrs) {
        super(context, attrs);

        boolean unlocked = false;
        if (!isInEditMode()) {
            unlocked = Settings.getInstance(getContext().getApplicationContext()).isFullVersionUnlocked();
        }

        if (!unlocked && !isInEditMode()) {
            width = getResources().getDimensionPixelSize(R.dimen.admob_block_width);
            height = getResources().getDimensionPixelSize(R.dimen.admob_block_height);
        } else{
            setVisibility(GONE);
            setBackgroundColor(0);
            width = 0;
            height = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext().getApplicationContext());
        lbm.registerReceiver(hideReceiver, new IntentFilter(ACTION_DISABLE_ADS));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext().getApplicationContext());
        try {
            lbm.unregisterReceiver(hideReceiver);
        } catch (Exception ignore) {
        }
    }
}
