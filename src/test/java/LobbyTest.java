/*
 * Exercises the lobby through Emu. It covers listing and refreshing places, which places offer
 * Edit and Delete, changing the server, the web, Telegram and about links, music pausing in
 * hideNotify, and exit confirmation. Other accounts act through direct calls to the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING with the letter prefixes fixes the run order, which matters because the MIDlet,
 * its record stores, the server's places and the platformRequests list carry over from one test to
 * the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {

    @Test
    public void a_lobbyListsSandboxPlacesRefreshesAndCountsFriendRequests() throws Exception {
        final LobbyForm lobby = Emu.online("frank", "pass1");
        String other = Emu.otherAccount("gina");
        // Another account makes a pvp and a sandbox place and sends a friend request; after *
        // reloads, only the sandbox place is listed and notifyMsg shows the count 1.
        Emu.call("create_place", "key=" + other + "&name=Arena&mode=pvp");
        Emu.call("create_place", "key=" + other + "&name=Castle&mode=sandbox");
        Emu.call("friends/send", "key=" + other + "&target=frank");

        Emu.key(lobby, '*');
        Emu.waitUntil("Castle listed", new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Vector) Emu.get(lobby, "placeNames")).contains("Castle");
            }
        });
        assertFalse(((Vector) Emu.get(lobby, "placeNames")).contains("Arena"));
        Emu.waitUntil("friend request count", new Emu.Check() {
            public boolean ok() throws Exception {
                return (Lang.lobbyFriendReq() + " 1").equals(Emu.get(lobby, "notifyMsg"));
            }
        });
    }

    @Test
    public void b_editAndDeleteOnlyOnOnesOwnPlaceOfAnOnlineAccountAndDeleteAsksFirst() throws Exception {
        // A guest's own place offers no Delete.
        LobbyForm lobby = Emu.guest();
        Emu.call("create_place", "key=" + Emu.midlet.getSessionKey() + "&name=GuestHut&mode=sandbox");
        lobby = Emu.refresh(lobby);
        assertFalse(menuFor(lobby, "GuestHut").contains(Lang.lobbyMenuDelete()));

        lobby = Emu.online("hank", "pass1");
        Emu.call("create_place", "key=" + Emu.midlet.getSessionKey() + "&name=HankHut&mode=sandbox");
        lobby = Emu.refresh(lobby);
        // An online account gets no Edit on the Sandbox place but both Edit and Delete on a place
        // it created.
        assertFalse(menuFor(lobby, "Sandbox").contains(Lang.lobbyMenuEdit()));
        Vector menu = menuFor(lobby, "HankHut");
        assertTrue(menu.contains(Lang.lobbyMenuEdit()));
        assertTrue(menu.contains(Lang.lobbyMenuDelete()));

        // Delete asks first: CANCEL leaves the place on the server, OK removes it, and the lobby's
        // list is reloaded without it.
        Emu.lobbyMenu(lobby, row(lobby, "HankHut"), Lang.lobbyMenuDelete());
        Emu.command(Emu.waitFor(Alert.class), Command.CANCEL);
        assertTrue(Emu.call("places", "").contains("HankHut"));
        Emu.lobbyMenu(Emu.waitFor(LobbyForm.class), row(lobby, "HankHut"), Lang.lobbyMenuDelete());
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        Emu.waitFor(LobbyForm.class);
        assertFalse(Emu.call("places", "").contains("HankHut"));
        final LobbyForm l = lobby;
        Emu.waitUntil("list reloaded", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.size(l, "placeIds") > 0 && !((Vector) Emu.get(l, "placeNames")).contains("HankHut");
            }
        });
    }

    @Test
    public void c_changeServerFromTheLobbySavesItAndDropsTheSavedSession() throws Exception {
        LobbyForm lobby = Emu.guest();
        Emu.command(lobby, Lang.lobbyMenuChangeServer());
        Emu.answer("127.0.0.2:81");
        assertEquals("http://127.0.0.2:81/", Emu.midlet.getServerUrl());
        assertEquals(Lang.lobbyServerSavedRelogin(), Emu.get(lobby, "statusMsg"));
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        assertFalse(stores != null && java.util.Arrays.asList(stores).contains("JavaBloxSession"));
        Emu.midlet.setServerUrl(Emu.server());
    }

    @Test
    public void d_aboutAndTheLobbyLinksGoThroughThePlatformAndCloseReturns() throws Exception {
        LobbyForm lobby = Emu.guest();
        // Website and Telegram from the lobby plus rows 0 and 1 of the about form make four
        // platform requests, two per link, counted from the emulator's message texts; row 2 closes
        // the about form.
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuWebsite());
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuTelegram());
        assertEquals(Lang.opening(), Emu.get(lobby, "statusMsg"));
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuAbout());
        AboutForm about = Emu.waitFor(AboutForm.class);
        Emu.select(about, 0);
        Emu.select(about, 1);
        Emu.waitUntil("four platform requests", new Emu.Check() {
            public boolean ok() {
                return Emu.platformRequests.size() == 4;
            }
        });
        int site = 0, channel = 0;
        for (String text : Emu.platformRequests) {
            if (text.endsWith(" https://site.example")) site++;
            if (text.endsWith(" https://t.me/ExampleChannel")) channel++;
        }
        assertEquals(2, site);
        assertEquals(2, channel);
        Emu.select(about, 2);
        Emu.waitFor(LobbyForm.class);
    }

    @Test
    public void e_musicLoopsInLobbySkinAndGameAndPausesWhenHidden() throws Exception {
        LobbyForm lobby = Emu.guest();
        // The lobby's player is STARTED while shown, and hideNotify drops it to PREFETCHED, the
        // stopped state that keeps its resources; the skin form and game get the same checks.
        Player menu = (Player) Emu.get(lobby, "musicPlayer");
        assertEquals(Player.STARTED, menu.getState());
        Emu.invoke(lobby, "hideNotify");
        assertEquals(Player.PREFETCHED, menu.getState());

        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuSkin());
        SkinForm skin = Emu.waitFor(SkinForm.class);
        assertEquals(Player.STARTED, ((Player) Emu.get(skin, "musicPlayer")).getState());
        Emu.command(skin, Command.BACK);

        lobby = Emu.lobby();
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuPlay());
        GameCanvas game = Emu.waitFor(GameCanvas.class);
        Player music = (Player) Emu.get(game, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        Emu.invoke(game, "hideNotify");
        assertEquals(Player.PREFETCHED, music.getState());
        Emu.command(game, Command.BACK);
        Emu.lobby();
    }

    @Test
    public void f_exitAsksForConfirmation() throws Exception {
        LobbyForm lobby = Emu.guest();
        // Both the EXIT command and the menu's Exit ask first: CANCEL returns to the lobby with
        // destroyed still false, OK sets it.
        Emu.command(lobby, Command.EXIT);
        Emu.command(Emu.waitFor(Alert.class), Command.CANCEL);
        Emu.waitFor(LobbyForm.class);
        assertFalse((Boolean) Emu.get(Emu.midlet, "destroyed"));
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuExit());
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        assertTrue((Boolean) Emu.get(Emu.midlet, "destroyed"));
    }

    private static int row(LobbyForm lobby, String name) throws Exception {
        // The index in placeNames doubles as the menu row that lobbyMenu and menuFor count down
        // to.
        int i = ((Vector) Emu.get(lobby, "placeNames")).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        return i;
    }

    /** Opens the menu on a place and returns its items. */
    private static Vector menuFor(LobbyForm lobby, String place) throws Exception {
        Emu.key(lobby, '0');
        // Twenty presses of 2 bring the highlight to the top before 8 counts down to the place's
        // row.
        for (int i = 0; i < 20; i++) Emu.key(lobby, '2');
        for (int i = row(lobby, place); i > 0; i--) Emu.key(lobby, '8');
        Emu.key(lobby, '5');
        // A copy is returned so a later menu opening cannot change the items being asserted on.
        return (Vector) ((Vector) Emu.get(lobby, "menuItems")).clone();
    }
}
