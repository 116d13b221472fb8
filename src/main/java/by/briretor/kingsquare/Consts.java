package by.briretor.kingsquare;

public class Consts {

    public static final boolean DEBUG = false;

    /**
     * Host of the game server: TCP port 25927 and HTTP port 8080. It points at this machine.
     */
    public static final String SERVER_IP = "127.0.0.1";
}
