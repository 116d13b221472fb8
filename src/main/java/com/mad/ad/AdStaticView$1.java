package com.mad.ad;

import android.view.View;

final class AdStaticView$1 implements android.view.View.OnClickListener {
    
    private AdStaticView owner;
    
    AdStaticView$1(final AdStaticView this$0) {
        super();
        this.owner = this$0;
    }
    
    /**
     * With a listener set, a click only asks it to close and nothing is dismissed here; without
     * one, the view dismisses at once.
     */
    @Override
    public final void onClick(final View v) {
        if (owner.closeListener != null) {
            owner.closeListener.onCloseRequested(v);
        }
        else {
            owner.dismiss();
        }
    }
}
