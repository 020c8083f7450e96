/*
 * Drives the place editor end to end through Emu. The first test creates a place through the lobby
 * form, including its name checks. The second test builds, stretches, sets a spawn, saves, clears
 * and leaves, and checks each step against the editor's fields and the server's stored map. It
 * then opens the same place in the game, where the saved block and spawn must be the ones loaded.
 * Each test starts from a fresh online login, since the MIDlet and server live for the whole JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class EditorTest {

    @Test
    public void createPlaceChecksTheNameThenOpensTheEditorOnTheNewPlace() throws Exception {
        LobbyForm lobby = Emu.online("olga", "pass1");
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuCreate());
        CreatePlaceForm form = Emu.waitFor(CreatePlaceForm.class);
        // Row 1 is pressed before any name is typed, so the status must ask for a name, and
        // answer() then finds a text box on screen; the two-letter reply is refused as too short.
        Emu.select(form, 1);
        assertEquals(Lang.cpNeedName(), Emu.get(form, "statusMsg"));
        Emu.answer("ab");
        assertEquals(Lang.cpNameShort(), Emu.get(form, "statusMsg"));
        Emu.select(form, 0);
        // A semicolon is refused, while the name at 69 shows that Cyrillic letters, a space and an
        // underscore are accepted and stored in the form's name field.
        Emu.answer("bad;name");
        assertEquals(Lang.cpBadChars(), Emu.get(form, "statusMsg"));
        Emu.select(form, 0);
        Emu.answer("Новый дом_1");
        assertEquals("Новый дом_1", Emu.get(form, "name"));
        Emu.select(form, 1);

        PlaceEditorCanvas editor = Emu.waitFor(PlaceEditorCanvas.class);
        // The editor's place field holds the new id, and the server's place list must carry a row
        // id|name|sandbox|owner for it.
        String id = (String) Emu.get(editor, "place");
        assertTrue(Emu.call("places", "").contains(id + "|Новый дом_1|sandbox|olga"));
        Emu.command(editor, Command.BACK);
        lobby = Emu.lobby();
        assertTrue(((Vector) Emu.get(lobby, "placeNames")).contains("Новый дом_1"));
    }

    @Test
    public void editorBuildsSavesAndTheGameLoadsWhatWasSaved() throws Exception {
        LobbyForm lobby = Emu.online("pete", "pass1");
        final String key = Emu.midlet.getSessionKey();
        // The place is made directly on the server with this session; substring(3) drops the
        // reply's three-character head so only the id is left, and the lobby is refreshed to list
        // it.
        final String id = Emu.call("create_place", "key=" + key + "&name=Yard&mode=sandbox").substring(3);
        lobby = Emu.refresh(lobby);
        final int row = ((Vector) Emu.get(lobby, "placeIds")).indexOf(id);
        // With the server unreachable the map cannot load, so Edit ends at an alert instead of an
        // editor; the address is set back before the second try.
        Emu.midlet.setServerUrl(Emu.unreachable());
        Emu.lobbyMenu(lobby, row, Lang.lobbyMenuEdit());
        Emu.command(Emu.waitFor(Alert.class), Command.OK); // no map, no editor
        lobby = Emu.waitFor(LobbyForm.class);
        Emu.midlet.setServerUrl(Emu.server());
        lobby = Emu.refresh(lobby);
        Emu.lobbyMenu(lobby, row, Lang.lobbyMenuEdit());
        final PlaceEditorCanvas ed = Emu.mapLoaded(Emu.waitFor(PlaceEditorCanvas.class));
        // The later size checks read this same Vector object as keys change the editor's blocks.
        Vector blocks = (Vector) Emu.get(ed, "buildBlocks");

        int camX = (Integer) Emu.get(ed, "camX");
        Emu.hold(ed, Settings.getKeyRight(), 200);
        assertTrue((Integer) Emu.get(ed, "camX") > camX);
        int cx = (Integer) Emu.invoke(ed, "cursorBlockX");
        int cy = (Integer) Emu.invoke(ed, "cursorBlockY");

        // Break on the cell removes the single block again, so the vector is back to empty before
        // stretching starts.
        Emu.key(ed, Settings.getKeyPlace());
        Emu.key(ed, Settings.getKeyPlace()); // the cell is taken now: no second block
        assertEquals(1, blocks.size());
        Emu.key(ed, Settings.getKeyBreak());
        assertEquals(0, blocks.size());

        // With the edStretchOff command chosen, down changes stretchH instead of moving the
        // camera, and a 300 ms hold still counts as one 40-unit step.
        Emu.command(ed, Lang.edStretchOff());
        int camY = (Integer) Emu.get(ed, "camY");
        Emu.hold(ed, Settings.getKeyDown(), 300);
        int h = (Integer) Emu.get(ed, "stretchH");
        assertEquals("one step for one press", 40, h);
        assertEquals("the cursor stays", camY, Emu.get(ed, "camY"));
        int cy2 = (Integer) Emu.invoke(ed, "cursorBlockY");
        // The placed block takes stretchH as its height and the cursor row as its y.
        Emu.key(ed, Settings.getKeyPlace());
        BuildBlock b = (BuildBlock) blocks.elementAt(0);
        assertEquals(h, b.h);
        assertEquals(cy2, b.y);
        Emu.command(ed, Lang.edStretchOn());

        // The spawn command shows an alert that returns to the editor without a command; the spawn
        // fields then feed the expected map text.
        Emu.command(ed, Lang.edSpawn());
        Emu.waitFor(Alert.class);
        Emu.waitFor(PlaceEditorCanvas.class);
        int sx = (Integer) Emu.get(ed, "spawnX");
        int sy = (Integer) Emu.get(ed, "spawnY");
        Emu.command(ed, Lang.edSave());
        // One MODE line, SPAWN=x,y and a BLOCK=x,y,w,h line per block, each newline-ended; for
        // spawn 200,200 and a block 260,200,20,40 this gives three lines, and it is trimmed
        // because Emu.call trims the reply.
        final String saved = "MODE=SANDBOX\nSPAWN=" + sx + "," + sy + "\nBLOCK=" + b.x + "," + b.y + "," + b.w + "," + b.h + "\n";
        Emu.waitUntil("map saved", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.call("place_map?place=" + id, "").equals(saved.trim());
            }
        });

        // Clear asks first: CANCEL keeps the one block, OK empties the vector, and the alert goes
        // back to the editor both times.
        Emu.command(ed, Lang.edClear());
        Emu.command(Emu.waitFor(Alert.class), Command.CANCEL);
        assertEquals(1, blocks.size());
        Emu.command(Emu.waitFor(PlaceEditorCanvas.class), Lang.edClear());
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        assertEquals(0, blocks.size());
        Emu.waitFor(PlaceEditorCanvas.class);
        // The save that BACK starts with the cleared map has nowhere to go, which produces the
        // failure alert.
        Emu.midlet.setServerUrl(Emu.unreachable());
        Emu.command(ed, Command.BACK);
        Emu.command(Emu.waitFor(Alert.class), Command.OK); // the save failed: the editor stays
        Emu.waitFor(PlaceEditorCanvas.class);
        Emu.midlet.setServerUrl(Emu.server());
        // While this monitor is held the save stays pending, so the block placed next is a change
        // made after the upload began.
        synchronized (Emu.server) { // the server answers nothing meanwhile
            Emu.command(ed, Lang.edSave());
            Emu.key(ed, Settings.getKeyPlace()); // placed while the upload runs
        }
        Emu.waitUntil("save finished", new Emu.Check() {
            public boolean ok() throws Exception {
                return !(Boolean) Emu.get(ed, "saving");
            }
        });
        // Only that late block is stored: split on BLOCK= yields one more piece than there are
        // lines, so a count of 1 means exactly one block.
        Emu.command(ed, Command.BACK); // unsaved changes are saved on the way out
        lobby = Emu.lobby();
        String map = Emu.call("place_map?place=" + id, "");
        assertEquals(1, map.split("BLOCK=").length - 1);

        // Playing the place must load one block and put the player on the saved spawn.
        Emu.lobbyMenu(lobby, row, Lang.lobbyMenuPlay());
        GameCanvas game = Emu.mapLoaded(Emu.waitFor(GameCanvas.class));
        assertEquals(1, ((int[][]) Emu.get(game, "blocks")).length);
        assertEquals(sx, Emu.get(game, "playerX"));
        assertEquals(sy, Emu.get(game, "playerY"));
    }
}
