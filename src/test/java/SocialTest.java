import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SocialTest {

    @Test
    public void friendsTabsAcceptRejectCancelRemoveAndOpenAProfile() throws Exception {
        LobbyForm lobby = Emu.online("quinn", "pass1");
        String me = Emu.midlet.getSessionKey();
        Emu.call("friends/send", "key=" + Emu.otherAccount("rita") + "&target=quinn");
        Emu.call("friends/send", "key=" + Emu.otherAccount("tom") + "&target=quinn");
        Emu.otherAccount("uma");
        Emu.call("friends/send", "key=" + me + "&target=uma");

        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuFriends());
        final FriendsForm friends = Emu.waitFor(FriendsForm.class);
        Emu.key(friends, '6');
        assertEquals(2, Emu.size(friends, "incomingList"));
        menu(friends, 0, 1); // rita: accept
        awaitServer(friends, me, "OK|rita|tom|uma");
        menu(friends, 0, 2); // tom: reject
        awaitServer(friends, me, "OK|rita||uma");
        Emu.key(friends, '6');
        menu(friends, 0, 1); // uma: cancel the request
        awaitServer(friends, me, "OK|rita||");

        Emu.key(friends, '6');
        menu(friends, 0, 0); // rita: profile
        Form profile = Emu.waitFor(Form.class);
        assertEquals("rita", ((StringItem) profile.get(0)).getText());
        Emu.command(profile, Command.BACK);
        Emu.waitFor(FriendsForm.class);
        menu(friends, 0, 1); // rita: remove
        awaitServer(friends, me, "OK|||");
        Emu.command(friends, Command.BACK);
        Emu.lobby();
    }

    @Test
    public void playersOnlineMarksFriendsAddsAFriendAndOpensAProfile() throws Exception {
        LobbyForm lobby = Emu.online("vera", "pass1");
        String me = Emu.midlet.getSessionKey();
        String will = Emu.otherAccount("will");
        Emu.call("friends/send", "key=" + will + "&target=vera");
        Emu.call("friends/accept", "key=" + me + "&from=will");
        Emu.otherAccount("xena");

        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuPlayers());
        final PlayerListForm list = Emu.waitFor(PlayerListForm.class);
        Vector names = (Vector) Emu.get(list, "playerNames");
        Vector flags = (Vector) Emu.get(list, "playerFriendFlags");
        assertEquals("1", flags.elementAt(names.indexOf("will")));
        assertEquals("0", flags.elementAt(names.indexOf("xena")));

        menu(list, names.indexOf("xena"), 0); // add friend
        awaitServer(list, me, "OK|will||xena");
        menu(list, names.indexOf("will"), 0); // a friend's menu starts at the profile
        Form profile = Emu.waitFor(Form.class);
        assertEquals("will", ((StringItem) profile.get(0)).getText());
        Emu.command(profile, Command.BACK);
        Emu.waitFor(PlayerListForm.class);
        Emu.set(list, "selectedIndex", names.size()); // the selected last player left the list
        Emu.key(list, '5');
        assertEquals(names.size() - 1, Emu.get(list, "selectedIndex"));
        assertEquals(1, Emu.get(list, "state"));
        Emu.key(list, '0');
        Emu.command(list, Command.BACK);
        Emu.lobby();
    }

    @Test
    public void aRefreshThatDropsTheEntryUnderAnOpenMenuClosesTheMenu() throws Exception {
        LobbyForm lobby = Emu.online("zoe", "pass1");
        String zack = Emu.otherAccount("zack");
        Emu.call("friends/send", "key=" + zack + "&target=zoe");

        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuPlayers());
        PlayerListForm list = Emu.waitFor(PlayerListForm.class);
        for (int i = 0; i < 20; i++) Emu.key(list, '8');
        Emu.key(list, '5'); // on zack, the newest account
        ((Map<String, GameServer.Account>) Emu.get(Emu.server, "accounts")).get("zack").lastSeen = 0;
        awaitClosedAndWorking(list, "playerNames");
        Emu.command(list, Command.BACK);

        Emu.lobbyMenu(Emu.lobby(), 0, Lang.lobbyMenuFriends());
        FriendsForm friends = Emu.waitFor(FriendsForm.class);
        Emu.key(friends, '6');
        Emu.key(friends, '5'); // on zack's request
        Emu.call("friends/reject", "key=" + zack + "&from=zoe"); // zack withdraws it
        awaitClosedAndWorking(friends, "incomingList");
        Emu.command(friends, Command.BACK);
        Emu.lobby();
    }

    private static void awaitClosedAndWorking(final Displayable screen, String list) throws Exception {
        Emu.waitUntil("the menu to close", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.get(screen, "state").equals(0);
            }
        });
        assertEquals(Math.max(0, Emu.size(screen, list) - 1), Emu.get(screen, "selectedIndex"));
        Emu.render(screen);
        for (char k : "5028".toCharArray()) Emu.key(screen, k);
        Emu.render(screen);
    }

    @Test
    public void ownProfileShowsWhatTheServerHoldsAndRefreshes() throws Exception {
        LobbyForm lobby = Emu.online("yuri", "pass1");
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuProfile());
        final ProfileForm profile = Emu.waitFor(ProfileForm.class);
        awaitLine(profile, "Skin:0");
        assertTrue(((Vector) Emu.get(profile, "lines")).contains("Name:yuri"));
        Emu.call("skin_set", "key=" + Emu.midlet.getSessionKey() + "&skin=7");
        Emu.command(profile, Lang.refresh());
        awaitLine(profile, "Skin:7");
        Emu.command(profile, Command.BACK);
        Emu.lobby();
    }

    private static void awaitLine(final ProfileForm profile, final String line) throws Exception {
        Emu.waitUntil("profile line " + line, new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Vector) Emu.get(profile, "lines")).contains(line);
            }
        });
    }

    /** Selects list row, opens its menu and chooses menu row. */
    private static void menu(Object screen, int row, int item) throws Exception {
        javax.microedition.lcdui.Displayable d = (javax.microedition.lcdui.Displayable) screen;
        for (int i = 0; i < 20; i++) Emu.key(d, '2');
        for (int i = 0; i < row; i++) Emu.key(d, '8');
        Emu.key(d, '5');
        for (int i = 0; i < item; i++) Emu.key(d, '8');
        Emu.key(d, '5');
    }

    /** Waits until the server holds these friend lists and, on the friends screen, the screen too. */
    private static void awaitServer(final Object screen, final String key, final String lists) throws Exception {
        Emu.waitUntil("friend lists " + lists, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.call("friends/list", "key=" + key).equals(lists) && (!(screen instanceof FriendsForm)
                        || ("OK|" + join(screen, "friendList") + "|" + join(screen, "incomingList") + "|"
                        + join(screen, "outgoingList")).equals(lists));
            }
        });
    }

    private static String join(Object screen, String list) throws Exception {
        return String.join(",", (Vector<String>) Emu.get(screen, list));
    }
}
