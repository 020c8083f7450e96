import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoginTest {

    @Test
    public void guestLoginOpensLobbyAndASavedGuestSessionIsRestored() throws Exception {
        Emu.guest();
        String name = Emu.midlet.getUsername();
        String key = Emu.midlet.getSessionKey();
        assertTrue(name.startsWith("Guest"));
        // A reply that does not start with ERROR shows the server really knows this session key,
        // checked from outside as another phone would.
        assertFalse(Emu.call("profile", "key=" + key).startsWith("ERROR"));

        // A fresh LoginForm with the saved guest session still stored must restore it, so the name
        // and key stay the same and no new Guest account is made.
        Emu.select(Emu.login(), 0);
        Emu.lobby();
        assertEquals(name, Emu.midlet.getUsername());
        assertEquals(key, Emu.midlet.getSessionKey());
    }

    @Test
    public void onlineLoginGivesFullMenuAndASavedSessionIsRestoredWithoutPrompts() throws Exception {
        LobbyForm lobby = Emu.online("alice", "pass1");
        assertEquals("alice", Emu.midlet.getUsername());
        // Only an online login is expected to carry an id with this prefix.
        assertTrue(Emu.midlet.getJavabloxId().startsWith("javablox_id"));
        // Pressing 5 opens the lobby menu; the Friends entry marks the full menu an online account
        // gets.
        Emu.key(lobby, '5');
        assertTrue(Emu.get(lobby, "menuItems").toString().contains(Lang.lobbyMenuFriends()));

        String key = Emu.midlet.getSessionKey();
        // With the session saved by the login above, row 1 must not prompt; any prompt would leave
        // lobby() waiting until it times out.
        Emu.select(Emu.login(), 1);
        Emu.lobby();
        assertEquals(key, Emu.midlet.getSessionKey());
    }

    @Test
    public void shortNicknameShortPasswordAndRefusedPasswordShowTheirMessages() throws Exception {
        LoginForm login = freshLoginAt(Emu.server());
        Emu.select(login, 1);
        // A two-letter nickname is refused at once, so the status is set before any password
        // prompt.
        Emu.answer("ab");
        assertEquals(Lang.loginNickShort(), Emu.get(Emu.waitFor(LoginForm.class), "statusMsg"));

        Emu.select(login, 1);
        Emu.answer("carol");
        Emu.answer("123");
        assertEquals(Lang.loginPassShort(), Emu.get(Emu.waitFor(LoginForm.class), "statusMsg"));

        // Creating dave on the server means the nickname exists, so the wrong password reaches the
        // server and comes back as a server error with its reason after the colon.
        Emu.otherAccount("dave");
        Emu.select(login, 1);
        Emu.answer("dave");
        Emu.answer("wrong-password");
        awaitStatus(login, Lang.serverErr() + ": ");
    }

    @Test
    public void emptyReplyFromServerIsReported() throws Exception {
        // A response length of -1 sends a 200 with no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            LoginForm login = freshLoginAt("127.0.0.1:" + empty.getAddress().getPort());
            Emu.select(login, 0);
            awaitStatus(login, Lang.emptyResp());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void aRedirectToHttpsIsFollowedOverTls() throws Exception {
        // A plain socket stands in for the HTTPS end; it never speaks TLS and only reads the first
        // byte the client sends.
        final ServerSocket https = new ServerSocket(0);
        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirect.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", "https://127.0.0.1:" + https.getLocalPort() + "/auth");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        redirect.start();
        try {
            LoginForm login = freshLoginAt("127.0.0.1:" + redirect.getAddress().getPort()); // a POST, then a GET
            Emu.select(login, 0);
            // Without a timeout, a client that never connects would hang the test instead of
            // failing it.
            https.setSoTimeout(15000);
            Socket s = https.accept();
            assertEquals("a TLS handshake, not the plain request", 0x16, s.getInputStream().read());
            s.close();
            https.accept().close(); // the GET is sent on alike
            awaitStatus(login, Lang.netError()); // so no login is left running into the next test
        } finally {
            redirect.stop(0);
            https.close();
        }
    }

    /** A new login screen pointed at that server, with no saved session to restore. */
    private static LoginForm freshLoginAt(String address) throws Exception {
        Emu.login();
        Emu.midlet.setServerUrl(address);
        // With no saved session, menu rows 0 and 1 start a real login instead of a restore.
        RecordStore.deleteRecordStore("JavaBloxSession");
        return Emu.show(new LoginForm(Emu.midlet));
    }

    /**
     * Only the prefix is matched, because the server's reason text after it can vary.
     */
    private static void awaitStatus(final LoginForm login, final String prefix) throws Exception {
        Emu.waitUntil("status " + prefix, new Emu.Check() {
            public boolean ok() throws Exception {
                return ((String) Emu.get(login, "statusMsg")).startsWith(prefix);
            }
        });
    }
}
