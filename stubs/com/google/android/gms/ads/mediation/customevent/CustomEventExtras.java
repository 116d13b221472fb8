// Stand-in for Google Play services ads: extras for custom events, which never load.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class CustomEventExtras implements NetworkExtras {

    public void setExtra(String label, Object value) {
    }
}
