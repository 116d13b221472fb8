// Stand-in for the Adman SDK: its banner loads nothing, so there is nothing to configure.
package ru.mail.android.adman.mediation;

public class AdmanAdmobCustomEventBanner {

    public static void config(int slotId, String padId) {
    }
}
