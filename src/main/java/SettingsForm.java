/*
 * Shows a full-screen settings menu of fifteen rows: six key bindings, five on/off switches, a
 * language chooser, and reset, logout and exit actions. Key presses move a selection index, and
 * the canvas draws the visible window of rows around it. Choosing a binding row switches to a
 * capture mode in which the next key is stored for that action. Changes are written through
 * Settings straight away, and a short status line confirms them. A background thread repaints
 * every 50 ms while the running flag is set; hideNotify stops it, showNotify starts it again, and
 * any path that leaves for another screen clears the flag.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SettingsForm extends Canvas implements CommandListener {
    /**
     * Used to switch screens and to read or clear the session's user data.
     */
    private MyMidlet midlet;
    private Command cmdBack;
    /**
     * Row under the cursor, kept between 0 and TOTAL - 1 by the up and down handlers.
     */
    private int selectedIndex = 0;
    /**
     * First row drawn; paint recomputes it each frame so the selected row stays visible.
     */
    private int scrollOffset = 0;
    /**
     * True while the next key press is to be stored as a binding instead of moving the cursor.
     */
    private boolean waitingKey = false;
    private String pendingAction = "";
    /**
     * statusMsg is drawn for 3000 ms after statusTime; both are set together wherever a change is
     * confirmed.
     */
    private String statusMsg = "";
    private long statusTime = 0;
    /**
     * Each repaint thread loops while this is true.
     */
    private boolean running = true;

    // Keybind rows: indices 0-5
    private static final String[] ACTIONS = { "up", "down", "left", "right", "place", "break" };

    // Extra toggle rows: 6..10
    private static final int IDX_SOUND = 6;
    private static final int IDX_CHAT = 7;
    private static final int IDX_FPS = 8;
    private static final int IDX_PING = 9;
    private static final int IDX_COORDS = 10;
    /**
     * Rows 11 to 14 show no on/off value; selecting them opens another screen or a confirmation
     * alert.
     */
    private static final int IDX_LANG = 11;
    private static final int IDX_RESET = 12;
    private static final int IDX_LOGOUT = 13;
    private static final int IDX_EXIT = 14;
    /**
     * Must match the length of the arrays built by labels() and by paint's values, because both
     * are indexed by row number up to TOTAL - 1.
     */
    private static final int TOTAL = 15;

    public SettingsForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Loads stored values before the first paint reads the bindings and switches.
        Settings.load();
        cmdBack = new Command(Lang.back(), Command.BACK, 1);
        addCommand(cmdBack);
        setCommandListener(this);

        // Repaints roughly every 50 ms so the status line disappears on time without needing a key
        // press. An exception, such as an interrupt during sleep, ends the loop.
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try { repaint(); serviceRepaints(); Thread.sleep(50); }
                    catch (Exception e) { break; }
                }
            }
        }).start();
    }

    // Build row labels — language-dependent, called at paint time
    private String[] labels() {
        // Order must follow the row indices: the six binding labels first, in ACTIONS order, then
        // the IDX_ rows in the order of the constants.
        return new String[] {
            Lang.setUp(), Lang.setDown(), Lang.setLeft(), Lang.setRight(),
            Lang.setPlace(), Lang.setBreak(),
            Lang.setSound(), Lang.setChat(), Lang.setFps(), Lang.setPing(), Lang.setCoords(),
            Lang.setLang(), Lang.setReset(), Lang.setLogout(), Lang.setExit()
        };
    }

    protected void keyPressed(int keyCode) {
        // In capture mode every key except star is stored, including 2, 8 and 5, so none of them
        // moves the cursor until the capture ends.
        if (waitingKey) {
            // Star cancels the capture and leaves the old binding unchanged.
            if (keyCode == KEY_STAR) {
                waitingKey = false;
                repaint();
                return;
            }
            // The raw key code is stored and saved at once, then the overlay closes.
            Settings.setKey(pendingAction, keyCode);
            Settings.save();
            statusMsg = Lang.setAssigned() + " " + keyName(keyCode);
            statusTime = System.currentTimeMillis();
            waitingKey = false;
            repaint();
            return;
        }

        int action = 0;
        // getGameAction can throw for a key code the device does not map; the action then stays 0
        // and only the numeric checks apply.
        try { action = getGameAction(keyCode); } catch (Exception e) {}

        // Both the numeric key and the mapped game action move the cursor. Movement clamps and
        // does not wrap: UP at row 0 stays at 0, DOWN at row 14 stays at 14.
        if (keyCode == KEY_NUM2 || action == UP) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            selectedIndex++;
            if (selectedIndex > TOTAL - 1) selectedIndex = TOTAL - 1;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            handleSelect();
        }
        repaint();
    }

    /**
     * Stops the repaint loop while the canvas is hidden.
     */
    protected void hideNotify() { running = false; }
    /**
     * The constructor already starts a thread with running true, so the first showNotify starts no
     * second one; a new thread is started only after hideNotify or another exit path has cleared
     * the flag.
     */
    protected void showNotify() {
        if (!running) { running = true; new Thread(new Runnable() {
            public void run() { while (running) { try { repaint(); serviceRepaints(); Thread.sleep(50); } catch (Exception e) { break; } } }
        }).start(); }
    }

    private void handleSelect() {
        // Rows 0 to 5 enter capture mode for the matching ACTIONS entry; paint then draws the
        // prompt overlay.
        if (selectedIndex < ACTIONS.length) {
            waitingKey = true;
            pendingAction = ACTIONS[selectedIndex];
        } else if (selectedIndex == IDX_SOUND) { // SOUND toggle
            // Each switch row follows the same steps: flip the value, save it, then show the new
            // state, for example "Sound: " followed by the on or off label.
            Settings.toggleSound();
            Settings.save();
            statusMsg = Lang.setSound() + ": " + (Settings.isSoundOn() ? Lang.setOn() : Lang.setOff());
            statusTime = System.currentTimeMillis();
        } else if (selectedIndex == IDX_CHAT) { // CHAT toggle
            Settings.toggleChat();
            Settings.save();
            statusMsg = Lang.setChat() + ": " + (Settings.isChatVisible() ? Lang.setOn() : Lang.setOff());
            statusTime = System.currentTimeMillis();
        } else if (selectedIndex == IDX_FPS) { // FPS toggle
            Settings.toggleFps();
            Settings.save();
            statusMsg = Lang.setFps() + ": " + (Settings.isFpsVisible() ? Lang.setOn() : Lang.setOff());
            statusTime = System.currentTimeMillis();
        } else if (selectedIndex == IDX_PING) { // PING toggle
            Settings.togglePing();
            Settings.save();
            statusMsg = Lang.setPing() + ": " + (Settings.isPingVisible() ? Lang.setOn() : Lang.setOff());
            statusTime = System.currentTimeMillis();
        } else if (selectedIndex == IDX_COORDS) { // COORDS toggle
            Settings.toggleCoords();
            Settings.save();
            statusMsg = Lang.setCoords() + ": " + (Settings.isCoordsVisible() ? Lang.setOn() : Lang.setOff());
            statusTime = System.currentTimeMillis();
        } else if (selectedIndex == IDX_LANG) { // LANGUAGE
            // Stops this canvas's repaint loop before the language screen takes over.
            running = false;
            midlet.getDisplay().setCurrent(new LanguageSelectCanvas(midlet, false));
        } else if (selectedIndex == IDX_RESET) { // RESET
            showResetConfirm();
        } else if (selectedIndex == IDX_LOGOUT) { // LOGOUT
            showLogoutConfirm();
        } else if (selectedIndex == IDX_EXIT) { // EXIT GAME
            showExitConfirm();
        }
    }

    private void showResetConfirm() {
        // Both Yes and No return to this form. Yes also resets the stored values and reloads them,
        // so the next paint shows the defaults.
        Alert alert = new Alert(Lang.setReset(), Lang.setResetQ(), null, AlertType.CONFIRMATION);
        alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
        alert.addCommand(new Command(Lang.no(), Command.CANCEL, 2));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getCommandType() == Command.OK) {
                    Settings.resetToDefaults();
                    Settings.load();
                    statusMsg = Lang.setResetOk();
                    statusTime = System.currentTimeMillis();
                }
                midlet.getDisplay().setCurrent(SettingsForm.this);
            }
        });
        midlet.getDisplay().setCurrent(alert);
    }

    private void showLogoutConfirm() {
        Alert alert = new Alert(Lang.setLogout(),
            Lang.setLogoutQ() + "\n" + Lang.setLogoutQ2(), null, AlertType.CONFIRMATION);
        alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
        alert.addCommand(new Command(Lang.no(), Command.CANCEL, 2));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getCommandType() == Command.OK) {
                    // Logging out clears the session key, username and ID with empty strings, then
                    // opens a new login form instead of returning here.
                    midlet.setSessionKey("");
                    midlet.setUsername("");
                    midlet.setJavabloxId("");
                    running = false;
                    midlet.getDisplay().setCurrent(new LoginForm(midlet));
                } else {
                    midlet.getDisplay().setCurrent(SettingsForm.this);
                }
            }
        });
        midlet.getDisplay().setCurrent(alert);
    }

    private void showExitConfirm() {
        Alert alert = new Alert(Lang.exitTitle(), Lang.exitQ(), null, AlertType.CONFIRMATION);
        alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
        alert.addCommand(new Command(Lang.no(), Command.CANCEL, 2));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getCommandType() == Command.OK) {
                    // Stops repainting and saves settings before asking the midlet to exit.
                    running = false;
                    Settings.save();
                    midlet.exit();
                } else {
                    midlet.getDisplay().setCurrent(SettingsForm.this);
                }
            }
        });
        midlet.getDisplay().setCurrent(alert);
    }

    /**
     * Called from the Back command; saves settings and opens the lobby with the current username.
     */
    private void exitToLobby() {
        running = false;
        Settings.save();
        midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
    }

    protected void paint(Graphics g) {
        int w = getWidth(); int h = getHeight();

        Font fSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Every layout height comes from the small or bold font height, so rows grow or shrink
        // with the device font.
        int rowH = fSmall.getHeight() + 4;
        int headerH = fBold.getHeight() + 6;
        int footerH = fSmall.getHeight() + 4;
        int userH = fSmall.getHeight() + 3;

        g.setColor(0x1A1A2E); g.fillRect(0, 0, w, h);

        // The capture overlay replaces the whole menu; returning early skips the list, footer and
        // status line.
        if (waitingKey) {
            g.setColor(0x16213E); g.fillRect(0, h/2 - 40, w, 80);
            g.setColor(0x00A2E8); g.drawRect(3, h/2 - 40, w - 6, 80);
            g.setFont(fBold);
            g.setColor(0xFFD54F);
            g.drawString(Lang.setPressKey(), w/2, h/2 - 18 + fBold.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
            g.setColor(0xFFFFFF);
            g.drawString(Lang.setFor() + " " + actionName(pendingAction), w/2, h/2 + 8 + fSmall.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
            g.setFont(fSmall); g.setColor(0xAAAAAA);
            g.drawString(Lang.setCancelKey(), w/2, h - 15 + fSmall.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        // Title bar
        g.setColor(0x16213E); g.fillRect(0, 0, w, headerH);
        g.setColor(0x00A2E8); g.fillRect(0, headerH - 2, w, 2);
        g.setFont(fBold); g.setColor(0xFFD54F);
        g.drawString(Lang.setTitle(), w/2, headerH/2 + fBold.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);

        // Username row
        int usernameY = headerH + 3;
        g.setFont(fSmall);
        g.setColor(0x1E2A4A); g.fillRect(3, usernameY, w - 6, userH);
        g.setColor(0xAAAAAA); g.drawString(Lang.setNick(), 6, usernameY + userH/2 + fSmall.getHeight()/2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xFFFFFF); g.drawString(midlet.getUsername(), w - 6, usernameY + userH/2 + fSmall.getHeight()/2, Graphics.RIGHT | Graphics.BASELINE);

        // Rows area
        int listY = usernameY + userH + 4;
        String[] rowLabels = labels();
        // Value strings for toggle/action rows
        String lang = (Lang.get() == Lang.RU) ? Lang.langRu() : Lang.langEn();
        // Parallel to labels(): entry i is the value for row i, and an empty entry means nothing
        // is drawn on the right.
        String[] values = new String[] {
            keyName(Settings.getKeyUp()),
            keyName(Settings.getKeyDown()),
            keyName(Settings.getKeyLeft()),
            keyName(Settings.getKeyRight()),
            keyName(Settings.getKeyPlace()),
            keyName(Settings.getKeyBreak()),
            Settings.isSoundOn()     ? Lang.setOn() : Lang.setOff(),
            Settings.isChatVisible() ? Lang.setOn() : Lang.setOff(),
            Settings.isFpsVisible()  ? Lang.setOn() : Lang.setOff(),
            Settings.isPingVisible() ? Lang.setOn() : Lang.setOff(),
            Settings.isCoordsVisible() ? Lang.setOn() : Lang.setOff(),
            lang,
            "", // RESET (action, no value shown)
            "", // LOGOUT (action, no value shown)
            ""  // EXIT GAME (action, no value shown)
        };

        // Rows are spaced rowH + 2 apart, so visItems is how many whole rows fit between the
        // username row and the footer, never less than 1.
        int listH = h - footerH - 2 - listY;
        int visItems = listH / (rowH + 2);
        if (visItems < 1) visItems = 1;
        // Scrolls just far enough to keep the selection in view. For example, with visItems 6 and
        // the cursor moving to row 8, scrollOffset becomes 8 - 6 + 1 = 3, so rows 3 to 8 are
        // drawn.
        if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
        if (selectedIndex >= scrollOffset + visItems) scrollOffset = selectedIndex - visItems + 1;
        if (scrollOffset < 0) scrollOffset = 0;
        // Keeps the window from running past the last row; with visItems 6 the largest offset is
        // 15 - 6 = 9.
        if (scrollOffset > TOTAL - visItems) {
            scrollOffset = TOTAL - visItems;
            if (scrollOffset < 0) scrollOffset = 0;
        }

        int ry = listY;
        for (int i = scrollOffset; i < TOTAL && i < scrollOffset + visItems; i++) {
            boolean sel = (i == selectedIndex);
            // Row bg
            if (sel) {
                // The selected row gets a full highlight plus a narrow marker strip on its left
                // edge.
                g.setColor(0x00A2E8); g.fillRect(3, ry, w - 6, rowH);
                g.setColor(0xFFD54F); g.fillRect(3, ry, 3, rowH);
            } else {
                // Special colors for reset, logout and exit rows
                if (i == IDX_RESET)  { g.setColor(0x2A2A1A); g.fillRect(3, ry, w - 6, rowH); }
                else if (i == IDX_LOGOUT) { g.setColor(0x2A1E1E); g.fillRect(3, ry, w - 6, rowH); }
                else if (i == IDX_EXIT) { g.setColor(0x2A1A1A); g.fillRect(3, ry, w - 6, rowH); }
                else     { g.setColor(0x252540); g.fillRect(3, ry, w - 6, rowH); }
            }
            // Label
            g.setColor(sel ? 0xFFFFFF : (i == IDX_RESET ? 0xFFD54F : (i == IDX_LOGOUT ? 0xFFB74D : (i == IDX_EXIT ? 0xFF6B6B : 0xDDDDDD))));
            g.setFont(fSmall);
            g.drawString(rowLabels[i], 10, ry + rowH/2 + fSmall.getHeight()/2, Graphics.LEFT | Graphics.BASELINE);
            // Value
            if (values[i].length() > 0) {
                g.drawString(values[i], w - 10, ry + rowH/2 + fSmall.getHeight()/2, Graphics.RIGHT | Graphics.BASELINE);
            }
            ry += rowH + 2;
        }

        // Footer hint
        g.setColor(0x16213E); g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xCCCCCC); g.setFont(fSmall);
        g.drawString(Lang.setHint(), w/2, h - footerH/2 + fSmall.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);

        // Status message (shown for 3s)
        if (System.currentTimeMillis() - statusTime < 3000 && statusMsg.length() > 0) {
            g.setColor(0x000000);
            int mw = fSmall.stringWidth(statusMsg) + 10;
            // The backing box sits just above the footer, 10 pixels wider than the text.
            g.fillRect((w - mw) / 2, h - footerH - 20, mw, 15);
            g.setColor(0x00FF00);
            g.drawString(statusMsg, w/2, h - footerH - 13 + fSmall.getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Returns the localized name for an action key by its position in ACTIONS; any other string is
     * returned unchanged.
     */
    private String actionName(String a) {
        for (int i = 0; i < ACTIONS.length; i++)
            if (ACTIONS[i].equals(a)) {
                switch (i) {
                    case 0: return Lang.setUp();
                    case 1: return Lang.setDown();
                    case 2: return Lang.setLeft();
                    case 3: return Lang.setRight();
                    case 4: return Lang.setPlace();
                    case 5: return Lang.setBreak();
                }
            }
        return a;
    }

    // Raw D-pad key codes -1..-5 as reported by common handsets
    private String keyName(int keyCode) {
        if (keyCode == -1) return "D-Pad\u2191";
        if (keyCode == -2) return "D-Pad\u2193";
        if (keyCode == -3) return "D-Pad\u2190";
        if (keyCode == -4) return "D-Pad\u2192";
        if (keyCode == -5) return "OK";
        // MIDP number-key codes equal the character codes of the digits, so casting gives the
        // digit itself; for example KEY_NUM5, code 53, becomes "5".
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return String.valueOf((char)keyCode);
        if (keyCode == KEY_POUND) return "#"; if (keyCode == KEY_STAR) return "*";
        // Any other key code, including keys stored by capture mode that none of these checks
        // cover, is shown as "?".
        return "?";
    }

    public void commandAction(Command c, Displayable d) {
        // Only the Back command is handled here; alert commands use their own listeners.
        if (c == cmdBack) exitToLobby();
    }

}
