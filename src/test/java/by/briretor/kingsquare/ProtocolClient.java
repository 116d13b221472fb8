/*
 * Opens a TCP connection to the test server on port 25927 and exchanges length-prefixed
 * TransportMessage frames as a second player. login sends CHECK_VERSION and then LOGIN, waiting
 * for the result of each before going on. send writes the client's token into both the token and
 * the device id of every outgoing message. expect reads frames until one of the wanted type
 * arrives, and fails the test when the stream ends or a read times out.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.fail;

import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** A second player for tests: speaks the game protocol (varint-framed TransportMessage) over TCP. */
public class ProtocolClient implements AutoCloseable {

    public final String token;
    private final Socket socket;
    private final InputStream in;

    public ProtocolClient(String token) throws IOException {
        this.token = token;
        socket = new Socket(Consts.SERVER_IP, 25927);
        // Each blocking read in expect waits at most 20 s, so a silent server fails the test
        // instead of hanging it.
        socket.setSoTimeout(20000);
        in = socket.getInputStream();
    }

    /** Checks the version and logs in under this name. */
    public ProtocolClient login(String name) throws IOException {
        send(TransportMessage.newBuilder().setType(Type.CHECK_VERSION).setCheckVersionMessage(
                TransportMessage.CheckVersionMessage.newBuilder().setVersion(1)));
        expect(Type.CHECK_VERSION_RESULT);
        send(TransportMessage.newBuilder().setType(Type.LOGIN).setLoginMessage(TransportMessage.LoginMessage
                .newBuilder().setUsername(name).setLanguage(TransportMessage.Language.RUSSIAN)));
        expect(Type.LOGIN_RESULT);
        return this;
    }

    public void send(TransportMessage.Builder message) throws IOException {
        // writeDelimitedTo writes the message size as a varint before the message, which is the
        // framing parseDelimitedFrom reads back in expect.
        message.setToken(token).setDeviceId(token).build().writeDelimitedTo(socket.getOutputStream());
    }

    public void send(Type type) throws IOException {
        send(TransportMessage.newBuilder().setType(type));
    }

    /** The next message of this type; messages of other types before it are skipped. */
    public TransportMessage expect(Type type) throws IOException {
        while (true) {
            TransportMessage message;
            try {
                // parseDelimitedFrom returns null at end of stream; a timeout is turned into the
                // same null, so both cases reach fail with the missing type.
                message = TransportMessage.parseDelimitedFrom(in);
            } catch (SocketTimeoutException e) {
                message = null;
            }
            if (message == null) {
                fail("no " + type);
            }
            // Messages of other types are dropped for good, so a later expect cannot find a
            // message that was skipped here.
            if (message.getType() == type) {
                return message;
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
