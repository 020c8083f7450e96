/*
 * Checks the game side through Emu. The first test covers a skin choice: it is kept in Settings,
 * stored on the server, painted in the skin form and the lobby, and reported to other players
 * joining the place. The second test plays a place whose map another account saved. It checks
 * collision with a block, another player's position updates and overlap, chat both ways, the ping
 * and frame counters, and dropping a player who stops joining. Other phones are imitated by direct
 * server calls, and the join replies list the players present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {

    @Test
    public void skinIsSavedOnPhoneAndServerShownInLobbyAndSeenByOthersInGame() throws Exception {
        LobbyForm lobby = Emu.online("kate", "pass1");
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuSkin());
        SkinForm skin = Emu.waitFor(SkinForm.class);
        // Keys 6, 6 and 8 move the selection and 5 picks it; the assert pins the result to skin
        // 10.
        Emu.key(skin, '6');
        Emu.key(skin, '6');
        Emu.key(skin, '8');
        Emu.key(skin, '5');
        assertEquals(10, Settings.getSkin());
        Image form = Emu.render(skin);
        // infoY is the top of the info row as the test takes it: bold small font height plus 6,
        // 10, 64 and 4, e.g. 12+6+10+64+4 = 96. The loop counts pixels in the colour line that
        // differ from the background pixel at x 5 just above it.
        int infoY = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 6 + 10 + 64 + 4;
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int inked = 0;
        for (int x = 8; x < 8 + small.stringWidth(Lang.skColor() + 10); x++) {
            for (int y = infoY + 3; y < infoY + 3 + small.getHeight(); y++) {
                if (Emu.pixel(form, x, y) != Emu.pixel(form, 5, infoY + 2)) inked++;
            }
        }
        // More than 20 differing pixels means the line is drawn apart from its row's background.
        assertTrue("the colour line stands out from its row", inked > 20);
        Emu.waitUntil("skin saved on server", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.call("profile", "key=" + Emu.midlet.getSessionKey()).contains("Skin:10");
            }
        });
        final SkinForm saving = skin;
        // The same check is used twice: after the first, successful save, and after 5 is pressed
        // again with the server unreachable, when statusMsg must hold the save error.
        Emu.Check saved = new Emu.Check() {
            public boolean ok() throws Exception {
                return !(Boolean) Emu.get(saving, "saving");
            }
        };
        Emu.waitUntil("save finished", saved);
        Emu.midlet.setServerUrl(Emu.unreachable());
        Emu.key(skin, '5');
        Emu.waitUntil("failed save finished", saved);
        assertEquals(Lang.skSaveErr(), Emu.get(skin, "statusMsg"));
        Emu.midlet.setServerUrl(Emu.server());
        Emu.command(skin, Command.BACK);

        lobby = Emu.lobby();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int swatch = font.getHeight();
        Image shot = Emu.render(lobby);
        // The sampled point is the centre of the lobby's skin swatch, which is one small-font
        // height square. It sits 6 pixels in from the right edge and below the bold title plus 6,
        // 3 and 2; for a width of 240 and a swatch of 14, x is 240-6-7 = 227.
        assertEquals(GameCanvas.colorForSkinStatic(10),
                Emu.pixel(shot, lobby.getWidth() - 6 - swatch / 2, bold.getHeight() + 6 + 3 + 2 + swatch / 2));

        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuPlay());
        Emu.waitFor(GameCanvas.class);
        // A second account keeps joining place 1 until the reply, OK then a player list, shows the
        // first account with 10 in its last field.
        final String other = Emu.otherAccount("liam");
        Emu.waitUntil("kate seen by liam with her skin", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.call("join", "key=" + other + "&place=1&x=0&y=0&dir=0&moving=0&jumping=0")
                        .matches("OK\\|kate,\\d+,\\d+,\\d+,\\d,0,0,10");
            }
        });
    }

    @Test
    public void playLoadsTheMapMovesWithCollisionShowsOthersAndTheirChat() throws Exception {
        LobbyForm lobby = Emu.online("mia", "pass1");
        final String other = Emu.otherAccount("ned");
        // The other account creates a place and saves a map with spawn 200,200 and one 20 by 20
        // block at 260,200, URL-encoded into the form body; the lobby is then refreshed so the
        // place has a row.
        String id = Emu.call("create_place", "key=" + other + "&name=Maze&mode=sandbox").substring(3);
        Emu.call("place_map_save", "key=" + other + "&place=" + id
                + "&map=" + java.net.URLEncoder.encode("MODE=SANDBOX\nSPAWN=200,200\nBLOCK=260,200,20,20\n", "UTF-8"));
        lobby = Emu.refresh(lobby);
        int row = ((Vector) Emu.get(lobby, "placeIds")).indexOf(id);
        Emu.lobbyMenu(lobby, row, Lang.lobbyMenuPlay());
        final GameCanvas game = Emu.mapLoaded(Emu.waitFor(GameCanvas.class));
        assertEquals(200, Emu.get(game, "playerX"));
        assertEquals(200, Emu.get(game, "playerY"));
        assertEquals(1, ((int[][]) Emu.get(game, "blocks")).length);

        int size = (Integer) Emu.get(game, "playerSize");
        // 600 ms of walking right reaches the block, and the player stops with its right edge on
        // the block's left side, so x is 260 minus playerSize, e.g. 244 for a size of 16.
        Emu.hold(game, Settings.getKeyRight(), 600);
        assertEquals(260 - size, Emu.get(game, "playerX"));
        Emu.hold(game, Settings.getKeyDown(), 200);
        assertTrue((Integer) Emu.get(game, "playerY") > 200);

        // Every join of the other account reuses this body and appends only x.
        final String join = "key=" + other + "&place=" + id + "&dir=3&moving=1&jumping=0&y=100&x=";
        Emu.call("join", join + "100");
        final Hashtable others = (Hashtable) Emu.get(game, "otherPlayers");
        Emu.waitUntil("ned drawn", new Emu.Check() {
            public boolean ok() {
                return others.containsKey("ned");
            }
        });
        Emu.call("join", join + "180");
        // Each poll joins again to keep that player's data fresh; currentX is a double that moves
        // toward the reported x, so the wait ends only when it equals 180.
        Emu.waitUntil("ned slides to 180", new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.call("join", join + "180");
                return ((PlayerData) others.get("ned")).currentX == 180;
            }
        });
        final int mx = (Integer) Emu.get(game, "playerX");
        final int my = (Integer) Emu.get(game, "playerY");
        // The other player is put exactly on the local player; walking left afterwards shows
        // another player does not block movement.
        Emu.waitUntil("ned on top of mia", new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.call("join", "key=" + other + "&place=" + id + "&dir=3&moving=0&jumping=0&x=" + mx + "&y=" + my);
                PlayerData ned = (PlayerData) others.get("ned");
                return ned.currentX == mx && ned.currentY == my;
            }
        });
        Emu.hold(game, Settings.getKeyLeft(), 200);
        assertTrue("mia walks out of the overlap", (Integer) Emu.get(game, "playerX") < mx);

        // gChat opens a text box, and the sent line must show up in the server's chat for this
        // place as |sender|text.
        Emu.command(game, Lang.gChat());
        Emu.answer("hello there");
        Emu.waitUntil("chat sent", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.call("chat", "action=get&place=" + Emu.get(game, "place") + "&last_id=0")
                        .contains("|mia|hello there");
            }
        });
        // A message from the other account, with %20 for its space, must become a bubble keyed by
        // that nick holding the decoded text; polling keeps joining so the player stays present.
        Emu.call("chat", "action=send&key=" + other + "&place=" + id + "&message=hi%20mia");
        final Hashtable bubbles = (Hashtable) Emu.get(game, "playerMessages");
        Emu.waitUntil("ned's bubble", new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.call("join", join + "180");
                return bubbles.containsKey("ned") && "hi mia".equals(((MessageData) bubbles.get("ned")).text);
            }
        });
        // Both counters must have been measured: a ping of zero or more and a frame rate above
        // zero.
        Emu.waitUntil("ping and fps measured", new Emu.Check() {
            public boolean ok() throws Exception {
                return (Long) Emu.get(game, "lastPingMs") >= 0 && (Integer) Emu.get(game, "currentFps") > 0;
            }
        });

        // No joins are sent any more, so the game has to remove that player within waitUntil's 15
        // seconds.
        Emu.waitUntil("ned, who stopped joining, dropped", new Emu.Check() {
            public boolean ok() {
                return !others.containsKey("ned");
            }
        });

        Emu.command(game, Command.BACK);
        Emu.lobby();
    }
}
