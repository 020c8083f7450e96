import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_firstRunAsksLanguageThenLoginAndLaterStartsGoStraightToLogin() throws Exception {
        Emu.start();
        LanguageSelectCanvas lang = Emu.waitFor(LanguageSelectCanvas.class);
        Emu.key(lang, '8');
        Emu.key(lang, '5');
        Emu.waitFor(LoginForm.class);
        assertEquals(Lang.EN, Lang.get());

        final MyMidlet again = new MyMidlet();
        again.startApp();
        Emu.waitUntil("the loading screen", new Emu.Check() {
            public boolean ok() {
                return again.getDisplay().getCurrent() instanceof LoadingScreen;
            }
        });
        final LoadingScreen loading = (LoadingScreen) again.getDisplay().getCurrent();
        Emu.waitUntil("the loading screen animates", new Emu.Check() {
            public boolean ok() throws Exception {
                return (Integer) Emu.get(loading, "dotsTick") > 0;
            }
        });
        Emu.waitUntil("login without the language screen", new Emu.Check() {
            public boolean ok() {
                return again.getDisplay().getCurrent() instanceof LoginForm;
            }
        });
        assertFalse((Boolean) Emu.get(loading, "running"));
    }

    @Test
    public void b_serverItemSavesTheAddressAcrossRestartsRefusesShortInputAndResets() throws Exception {
        LoginForm login = Emu.login();
        Emu.select(login, 3);
        Emu.answer("https://127.0.0.1:8088");
        assertEquals(Lang.loginServerSaved(), Emu.get(Emu.waitFor(LoginForm.class), "statusMsg"));
        assertEquals("http://127.0.0.1:8088/", Emu.midlet.getServerUrl());

        MyMidlet again = restart();
        assertEquals("http://127.0.0.1:8088/", again.getServerUrl());
        assertTrue(again.isManualUrl());

        Emu.select(login, 3);
        Emu.answer("ab");
        assertEquals(Lang.loginServerTooShort(), Emu.get(Emu.waitFor(LoginForm.class), "statusMsg"));
        assertEquals("http://127.0.0.1:8088/", Emu.midlet.getServerUrl());

        Emu.select(login, 3);
        Emu.command(Emu.waitFor(javax.microedition.lcdui.TextBox.class), Lang.loginServerResetBtn());
        assertFalse(Emu.midlet.isManualUrl());
        assertFalse(Emu.midlet.getServerUrl().contains("127.0.0.1"));
    }

    @Test
    public void c_checkServerShowsThePlaceCountOrTheError() throws Exception {
        final LoginForm login = Emu.login();
        Emu.call("create_place", "key=" + Emu.otherAccount("erin") + "&name=Hill&mode=sandbox");
        Emu.command(login, Lang.loginCheckServer());
        awaitPing(login, "OK, " + Lang.loginPlacesCount() + " 2");

        Emu.midlet.setServerUrl(Emu.unreachable());
        Emu.command(login, Lang.loginCheckServer());
        awaitPing(login, Lang.netError());
    }

    @Test
    public void d_exitCommandEndsTheMidlet() throws Exception {
        LoginForm login = Emu.login();
        Emu.command(login, Command.EXIT);
        assertTrue((Boolean) Emu.get(Emu.midlet, "destroyed"));
    }

    /** Starts the MIDlet again on the same phone storage, and waits for its first screen. */
    private static MyMidlet restart() throws Exception {
        final MyMidlet again = new MyMidlet();
        again.startApp();
        Emu.waitUntil("restart", new Emu.Check() {
            public boolean ok() {
                return again.getDisplay().getCurrent() instanceof LanguageSelectCanvas
                        || again.getDisplay().getCurrent() instanceof LoginForm;
            }
        });
        return again;
    }

    private static void awaitPing(final LoginForm login, final String prefix) throws Exception {
        Emu.waitUntil("ping " + prefix, new Emu.Check() {
            public boolean ok() throws Exception {
                return ((String) Emu.get(login, "pingMsg")).startsWith(prefix);
            }
        });
    }
}
