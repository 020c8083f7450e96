/*
 * Holds the player's preferences in static fields: six key codes, on/off flags, a skin index and a
 * last-place string. They are persisted as one '|'-separated UTF-8 string in record 1 of the
 * "JavaBloxSettings" record store. load reads fields by position and keeps the current value for
 * any that are missing or fail to parse, so a record with fewer fields still loads. save writes
 * all thirteen fields in the same order. Setters and toggles change memory only, except
 * resetToDefaults and setLastPlace, which also save. Skin is clamped to 0..63 on every set, read,
 * save and parse.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

// ═══════════════════════════════════════════════════════════════════════════════
// Settings.java — JavaBlox MIDP 2.0
// ═══════════════════════════════════════════════════════════════════════════════
public class Settings {

    /**
     * Defaults use the numeric keypad: 2, 8, 4 and 6 to move, 5 to place and 0 to break.
     */
    private static int keyUp = Canvas.KEY_NUM2;
    private static int keyDown = Canvas.KEY_NUM8;
    private static int keyLeft = Canvas.KEY_NUM4;
    private static int keyRight = Canvas.KEY_NUM6;
    private static int keyPlace = Canvas.KEY_NUM5;
    private static int keyBreak = Canvas.KEY_NUM0;
    private static int sound = 1; // 1=вкл
    /**
     * Inverted compared with the other flags: 0 means chat is shown, as isChatVisible checks.
     */
    private static int chat = 0; // 0=показывать
    private static int fps = 1; // 1=показывать
    private static int showPing = 1;
    private static int showCoords = 0;
    private static int skin = 0; // индекс скина 0..63

    private static String lastPlace = "";

    /**
     * Forces any value into 0..63, so 99 becomes 63 and -5 becomes 0.
     */
    private static int clampSkin(int v) {
        return v < 0 ? 0 : (v > 63 ? 63 : v);
    }

    // ── Загрузка ─────────────────────────────────────────────────────────────
    public static void load() {
        RecordStore rs = null;
        try {
            // Passing true creates the store if it does not exist, so a first run finds zero
            // records and keeps the defaults.
            rs = RecordStore.openRecordStore("JavaBloxSettings", true);
            if (rs.getNumRecords() > 0) {
                // Only one record is ever written, and the first record added to a store gets id
                // 1.
                byte[] data = rs.getRecord(1);
                String s = new String(data, "UTF-8");
                String[] p = split(s, '|');
                // The first eight fields are applied only if all eight slots exist. Each is parsed
                // in its own try, so one bad number keeps only that field's current value.
                if (p.length >= 8) {
                    try {
                        keyUp = Integer.parseInt(p[0].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyDown = Integer.parseInt(p[1].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyLeft = Integer.parseInt(p[2].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyRight = Integer.parseInt(p[3].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyPlace = Integer.parseInt(p[4].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyBreak = Integer.parseInt(p[5].trim());
                    } catch (Exception e) {
                    }
                    try {
                        sound = Integer.parseInt(p[6].trim());
                    } catch (Exception e) {
                    }
                    try {
                        chat = Integer.parseInt(p[7].trim());
                    } catch (Exception e) {
                    }
                }
                if (p.length >= 9) {
                    try {
                        fps = Integer.parseInt(p[8].trim());
                    } catch (Exception e) {
                    }
                }
                // Если поля нет в записи — остаётся значение по умолчанию
                if (p.length >= 10) {
                    try {
                        // A stored 70 loads as 63.
                        skin = clampSkin(Integer.parseInt(p[9].trim()));
                    } catch (Exception e) {
                    }
                }
                if (p.length >= 11) {
                    try {
                        showPing = Integer.parseInt(p[10].trim());
                    } catch (Exception e) {
                    }
                }
                if (p.length >= 12) {
                    try {
                        showCoords = Integer.parseInt(p[11].trim());
                    } catch (Exception e) {
                    }
                }
                if (p.length >= 13) {
                    // Taken as stored, without trim, so any spaces saved with it come back.
                    lastPlace = p[12];
                }
            }
        } catch (Exception e) {
        } finally {
            // Closed in finally on both success and failure, matching the open above.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    // ── Сохранение ───────────────────────────────────────────────────────────
    public static void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JavaBloxSettings", true);
            // Field order must match the indexes in load: keys 0-5, sound 6, chat 7, fps 8, skin
            // 9, ping 10, coords 11 and last place 12. A null last place is written as an empty
            // field.
            String s = new StringBuffer().append(keyUp).append("|").append(keyDown).append("|")
                    .append(keyLeft).append("|").append(keyRight).append("|").append(keyPlace).append("|")
                    .append(keyBreak).append("|").append(sound).append("|").append(chat).append("|")
                    .append(fps).append("|").append(clampSkin(skin)).append("|").append(showPing).append("|")
                    .append(showCoords).append("|").append(lastPlace == null ? "" : lastPlace).toString();
            byte[] data = s.getBytes("UTF-8");
            // Overwrites record 1 when it exists; otherwise it adds the first record, which
            // becomes id 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resets everything except lastPlace, then persists at once.
     */
    public static void resetToDefaults() {
        keyUp = Canvas.KEY_NUM2;
        keyDown = Canvas.KEY_NUM8;
        keyLeft = Canvas.KEY_NUM4;
        keyRight = Canvas.KEY_NUM6;
        keyPlace = Canvas.KEY_NUM5;
        keyBreak = Canvas.KEY_NUM0;
        sound = 1;
        chat = 0;
        fps = 1;
        skin = 0;
        showPing = 1;
        showCoords = 0;
        save();
    }

    /**
     * An action name that matches none of the six is ignored. Nothing is stored until save is
     * called.
     */
    public static void setKey(String action, int k) {
        if (action.equals("up"))
            keyUp = k;
        else if (action.equals("down"))
            keyDown = k;
        else if (action.equals("left"))
            keyLeft = k;
        else if (action.equals("right"))
            keyRight = k;
        else if (action.equals("place"))
            keyPlace = k;
        else if (action.equals("break"))
            keyBreak = k;
    }

    public static void toggleSound() {
        // Any value other than 1 turns sound on: a loaded 2 toggles to 1.
        sound = (sound == 1) ? 0 : 1;
    }

    public static void toggleChat() {
        // Only 0 toggles to 1; any other loaded value becomes 0, which means shown.
        chat = (chat == 0) ? 1 : 0;
    }

    public static void toggleFps() {
        fps = (fps == 0) ? 1 : 0;
    }

    public static void togglePing() {
        showPing = (showPing == 0) ? 1 : 0;
    }

    public static void toggleCoords() {
        showCoords = (showCoords == 0) ? 1 : 0;
    }

    public static int getKeyUp() {
        return keyUp;
    }

    public static int getKeyDown() {
        return keyDown;
    }

    public static int getKeyLeft() {
        return keyLeft;
    }

    public static int getKeyRight() {
        return keyRight;
    }

    public static int getKeyPlace() {
        return keyPlace;
    }

    public static int getKeyBreak() {
        return keyBreak;
    }

    public static int getSound() {
        return sound;
    }

    public static int getChat() {
        return chat;
    }

    public static int getFps() {
        return fps;
    }

    public static int getSkin() {
        // Clamped here as well, since load and setSkin are not the only writers of the field.
        return clampSkin(skin);
    }

    public static boolean isSoundOn() {
        return sound == 1;
    }

    public static boolean isChatVisible() {
        return chat == 0;
    }

    public static boolean isFpsVisible() {
        return fps == 1;
    }

    public static boolean isPingVisible() {
        return showPing == 1;
    }

    public static boolean isCoordsVisible() {
        return showCoords == 1;
    }

    public static String getLastPlace() {
        // A null value reads as an empty string.
        return lastPlace == null ? "" : lastPlace;
    }

    public static void setLastPlace(String v) {
        // Saved immediately, unlike the other setters.
        lastPlace = v == null ? "" : v;
        save();
    }

    public static void setFpsVisible(boolean v) {
        fps = v ? 1 : 0;
    }

    public static void setSkin(int v) {
        skin = clampSkin(v);
    }

    /**
     * Identical to ProfileForm.split: empty pieces are kept, so "1||3" yields "1", "", "3". The
     * empty piece then fails to parse and keeps its default.
     */
    private static String[] split(String s, char delim) {
        if (s == null || s.length() == 0)
            return new String[0];
        Vector v = new Vector();
        int start = 0, idx;
        while ((idx = s.indexOf(delim, start)) != -1) {
            v.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
