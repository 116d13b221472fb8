// Stand-in for the Adman SDK: its debug-trace switch.
package ru.mail.android.adman;

public class Tracer {

    public static boolean enabled;
}
