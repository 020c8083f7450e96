/*
 * Walks the settings screen, reached from the lobby menu, through key rebinding, toggles, language
 * choice, reset, log out and exit, checking what RMS holds after each step. Rows are picked by
 * index with Emu.select, and the confirm alerts are answered by their OK or CANCEL commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsRebindToggleChangeLanguageResetLogOutAndExitAreKept() throws Exception {
        SettingsForm form = open();
        Emu.select(form, 0);
        // Row 0 waits for the next key, so 1 becomes the up key, stored as its code 49.
        Emu.key(form, '1'); // up is now 1
        Emu.select(form, 1);
        Emu.key(form, '*'); // * cancels: down stays 8
        // Rows 6 to 10 are each toggled once, which the record's flag fields reflect.
        for (int row = 6; row <= 10; row++) Emu.select(form, row);
        assertEquals("49|56|52|54|53|48|0|1|0|0|0|1|" + Settings.getLastPlace(), record("JavaBloxSettings"));
        Emu.command(form, Command.BACK);

        form = open();
        Emu.select(form, 11);
        LanguageSelectCanvas lang = Emu.waitFor(LanguageSelectCanvas.class);
        Emu.key(lang, '8');
        Emu.key(lang, '5');
        form = Emu.waitFor(SettingsForm.class);
        assertEquals(Lang.EN, Lang.get());
        // English is stored in its own record as 1.
        assertEquals("1", record("JavaBloxLang"));

        Emu.select(form, 12);
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        Emu.waitFor(SettingsForm.class);
        // Reset puts up back to 2, code 50, and the flags to their defaults.
        assertEquals("50|56|52|54|53|48|1|0|1|0|1|0|" + Settings.getLastPlace(), record("JavaBloxSettings"));

        Emu.select(form, 13);
        // CANCEL leaves the session alone; OK logs out, clears the session key and returns to the
        // login screen.
        Emu.command(Emu.waitFor(Alert.class), Command.CANCEL);
        Emu.waitFor(SettingsForm.class);
        Emu.select(form, 13);
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        Emu.waitFor(LoginForm.class);
        assertEquals("", Emu.midlet.getSessionKey());

        form = open();
        Emu.select(form, 14);
        Emu.command(Emu.waitFor(Alert.class), Command.CANCEL);
        Emu.waitFor(SettingsForm.class);
        // The MIDlet's destroyed field shows whether exit has really run.
        assertFalse((Boolean) Emu.get(Emu.midlet, "destroyed"));
        Emu.select(form, 14);
        Emu.command(Emu.waitFor(Alert.class), Command.OK);
        assertTrue((Boolean) Emu.get(Emu.midlet, "destroyed"));
    }

    /**
     * Each opening starts with a guest login, which restores the saved guest session when one is
     * stored.
     */
    private static SettingsForm open() throws Exception {
        LobbyForm lobby = Emu.guest();
        Emu.lobbyMenu(lobby, 0, Lang.lobbyMenuSettings());
        return Emu.waitFor(SettingsForm.class);
    }

    /** The text of a store's record as it lies on the phone, which is what the next start reads. */
    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(1), "UTF-8");
        } finally {
            rs.closeRecordStore();
        }
    }
}
