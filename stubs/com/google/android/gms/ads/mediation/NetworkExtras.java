// Stand-in for Google Play services ads: marker for extras of a mediation network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
