/*
 * Checks single rules in isolation: how a typed server address is normalised, how the settings
 * record is saved and read back, which size class a screen falls in, how the editor clamps and
 * writes blocks, how the game parses map and join replies, and that NetUtil.post reaches the
 * server. Tests that need RMS or a canvas start the shared emulator first. The game test serves
 * fixed replies from an inline HttpServer, so every parsed value is known in advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RulesTest {

    @Test
    public void serverInputIsNormalisedFromHostUrlOrHexCode() {
        assertEquals("http://example.org:8080/", MyMidlet.normalizeServerUrl(" example.org:8080 "));
        assertEquals("http://example.org/x/", MyMidlet.normalizeServerUrl("https://example.org/x"));
        assertEquals("http://example.org/", MyMidlet.normalizeServerUrl("http://example.org/"));
        // A six-character hex code, with its case kept, becomes a path under the fixed pub-server
        // address; nine characters or a non-hex letter leave it a host name.
        assertEquals("http://alldevicestore.ru/pub-server/BeEf01/", MyMidlet.normalizeServerUrl("BeEf01"));
        assertEquals("http://beefcafeg/", MyMidlet.normalizeServerUrl("beefcafeg"));
        assertEquals("http://abc/", MyMidlet.normalizeServerUrl("abc"));
        assertEquals("", MyMidlet.normalizeServerUrl("  "));
    }

    @Test
    public void settingsRoundTripAndShortOrBadRecordsKeepWhatTheyCannotRead() throws Exception {
        Emu.start();
        Settings.resetToDefaults();
        Settings.setKey("up", 35);
        // A skin of 99 is stored as 63, as the assertion below expects.
        Settings.setSkin(99);
        Settings.toggleCoords();
        Settings.save();
        // Changing up after saving means only the record can bring back 35 on load.
        Settings.setKey("up", 1);
        Settings.load();
        assertEquals(35, Settings.getKeyUp());
        assertEquals(63, Settings.getSkin());
        assertTrue(Settings.isCoordsVisible());

        // A record with too few fields changes nothing, so up stays 35.
        write("JavaBloxSettings", "1|2|3");
        Settings.load();
        assertEquals(35, Settings.getKeyUp());
        // An unreadable first field keeps its old value, while the fields after it are still read.
        write("JavaBloxSettings", "x|51|52|54|53|48|0|0|0|7");
        Settings.load();
        assertEquals(35, Settings.getKeyUp());
        assertEquals(51, Settings.getKeyDown());
        assertFalse(Settings.isSoundOn());
        assertEquals(7, Settings.getSkin());
        assertTrue(Settings.isCoordsVisible());
    }

    @Test
    public void screenSizeClassesFollowTheLargerSideAtTheirBounds() {
        // Classes follow the larger side: up to 128 tiny, up to 176 small, up to 320 medium, above
        // that large.
        int[][] cases = {{128, 96, ScreenInfo.SIZE_TINY}, {100, 129, ScreenInfo.SIZE_SMALL},
            {176, 132, ScreenInfo.SIZE_SMALL}, {177, 100, ScreenInfo.SIZE_MED}, {320, 240, ScreenInfo.SIZE_MED},
            {240, 321, ScreenInfo.SIZE_LARGE}};
        for (int[] c : cases) {
            ScreenInfo.init(c[0], c[1]);
            assertEquals(c[0] + "x" + c[1], c[2], ScreenInfo.get());
        }
        // Sizes of zero or below fall into the large class, which counts as high end.
        ScreenInfo.init(0, -5);
        assertEquals(ScreenInfo.SIZE_LARGE, ScreenInfo.get());
        assertTrue(ScreenInfo.isHighEnd());
        ScreenInfo.init(170, 120);
        assertTrue(ScreenInfo.isLowEnd());
    }

    @Test
    public void editorClampsSizesKeepsBlocksInTheMapAndWritesTheMapText() throws Exception {
        Emu.start();
        Emu.midlet.setServerUrl(Emu.server());
        PlaceEditorCanvas ed = Emu.mapLoaded(new PlaceEditorCanvas(Emu.midlet, "none"));
        // 45 becomes 40, 410 is held at 400 and 5 is raised to 20.
        assertEquals(40, Emu.invoke(ed, "clampSize", 45));
        assertEquals(400, Emu.invoke(ed, "clampSize", 410));
        assertEquals(20, Emu.invoke(ed, "clampSize", 5));

        // By the expected text, the comment and lowercase lines vanish, spawn x 2500 becomes 100,
        // width 45 becomes 40, blocks at 10,10 and 1990,0 are dropped, a two-number line that is
        // kept gets 20 by 20, and the trailing =9 is ignored.
        Emu.invoke(ed, "parseMapData", "# saved\nSPAWN=2500,40\nBLOCK=0,0,45,20\nBLOCK=10,10\n"
                + "BLOCK=1990,0,20,20\nBLOCK=100,100\nblock=x,1,2,3\nBLOCK=200,200,20,20=9");
        assertEquals("MODE=SANDBOX\nSPAWN=100,40\nBLOCK=0,0,40,20\nBLOCK=100,100,20,20\nBLOCK=200,200,20,20\n",
                Emu.invoke(ed, "buildMapString"));
        Vector blocks = (Vector) Emu.get(ed, "buildBlocks");
        // With the cursor at x 1980, a 60-wide stretch would pass the map's edge, so the placed
        // block is cut to 20 wide and ends at 2000.
        Emu.set(ed, "camX", 1980 - ed.getWidth() / 2);
        Emu.set(ed, "stretchW", 60);
        int before = blocks.size();
        Emu.key(ed, Settings.getKeyPlace());
        BuildBlock edge = (BuildBlock) blocks.lastElement();
        assertEquals(before + 1, blocks.size());
        assertEquals(1980, edge.x);
        assertEquals(20, edge.w);
        Emu.key(ed, Settings.getKeyBreak());
        assertEquals(before, blocks.size());
        // exitNow leaves the editor directly, without going through its commands.
        Emu.invoke(ed, "exitNow");
    }

    @Test
    public void gameReadsMapLinesAndJoinEntriesSkippingItselfAndBadOnes() throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The map holds a two-number block that takes the grid size, a non-numeric block that
            // is dropped, and a lowercase line that the game still reads; the join reply holds the
            // player's own entry, a full entry, a bad entry and a short one.
            String body = path.endsWith("place_map") ? "MODE=SANDBOX\n# note\nSPAWN=60,80\nBLOCK=1,2\nBLOCK=a,2,3,4\nblock=10,20,30,40\n"
                    : path.endsWith("join") ? "OK|me,1,1,0,0,0;bob,10,20,3,1,0,1,5;bad,x,1,0,0,0;eve,5,6,0,0,2" : "";
            byte[] b = body.getBytes("UTF-8");
            // An empty body is sent with length -1, meaning no body at all.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fixed.start();
        try {
            Emu.start();
            Emu.midlet.setServerUrl("127.0.0.1:" + fixed.getAddress().getPort());
            // Naming the player me makes the join parser skip that entry.
            Emu.midlet.setUsername("me");
            final GameCanvas game = Emu.show(new GameCanvas(Emu.midlet, "1"));
            final Hashtable others = (Hashtable) Emu.get(game, "otherPlayers");
            // Only bob and eve are valid entries for others, so two is the count once joining
            // ends.
            Emu.waitUntil("players joined", new Emu.Check() {
                public boolean ok() {
                    return others.size() == 2;
                }
            });
            int grid = (Integer) Emu.get(game, "gridSize");
            int[][] blocks = (int[][]) Emu.get(game, "blocks");
            assertEquals(2, blocks.length);
            assertArrayEquals(new int[] {1, 2, grid, grid}, blocks[0]);
            assertArrayEquals(new int[] {10, 20, 30, 40}, blocks[1]);
            PlayerData bob = (PlayerData) others.get("bob");
            assertEquals(10, bob.targetX);
            assertEquals(3, bob.direction);
            assertTrue(bob.isMoving && bob.isFriend);
            assertEquals(5, bob.skin);
            PlayerData eve = (PlayerData) others.get("eve");
            // eve's six fields stop before the friend and skin fields, so they stay false and 0.
            assertEquals(2, eve.vertState);
            assertFalse(eve.isFriend);
            assertEquals(0, eve.skin);
            assertNull(others.get("me"));
            Emu.command(game, javax.microedition.lcdui.Command.BACK);
        } finally {
            fixed.stop(0);
        }
    }

    @Test
    public void netUtilPostReachesTheServer() throws Exception {
        Emu.start();
        // A guest auth replies SUCCESS|key|name, and the profile call confirms that key belongs to
        // that name.
        String reply = NetUtil.post("http://" + Emu.server() + "/auth", "action=guest");
        assertTrue(reply, reply.startsWith("SUCCESS|"));
        String key = reply.split("\\|")[1];
        assertTrue(Emu.call("profile", "key=" + key).startsWith("OK|Name:" + reply.split("\\|")[2]));
    }

    /**
     * setRecord replaces record 1, so the store must already hold one, as the earlier
     * Settings.save leaves it.
     */
    private static void write(String store, String text) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] b = text.getBytes("UTF-8");
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }
}
