/*
 * A full-screen canvas lists the players a server reports as online, lets the user move through
 * them, and opens a small action menu for one player to send a friend request or view a profile.
 * The constructor loads the list once on the calling thread, then starts one thread that reloads
 * it every 5 seconds and another that repaints about every 50 ms while running is true.
 * keyPressed, paint and the refill block in loadPlayers share the object lock, the two parallel
 * vectors, selectedIndex and state. Network actions run on their own threads and report through
 * statusMsg and statusTime, which paint shows for 3 seconds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

public class PlayerListForm extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    /**
     * Names and friend flags are parallel: the flag at index i belongs to the name at index i, and
     * the flag "1" marks a friend for buildMenu and paint.
     */
    private Vector playerNames = new Vector();
    private Vector playerFriendFlags = new Vector();
    /**
     * Index into playerNames, kept between 0 and size-1, and 0 when the list is empty.
     */
    private int selectedIndex = 0;
    /**
     * First list row drawn; only paint moves it, to keep selectedIndex on screen.
     */
    private int scrollOffset = 0;
    // 0 = player list, otherwise the action menu for the selected player
    private int state = 0;
    private int menuIndex = 0;
    /**
     * Rebuilt by buildMenu each time the menu opens: two labels for a friend, three otherwise, so
     * menuCount is 2 or 3.
     */
    private String[] menuLabels;
    private int menuCount;
    /**
     * Written by worker threads as well as the UI thread; paint shows it only while less than 3000
     * ms have passed since statusTime.
     */
    private String statusMsg = "";
    private long statusTime = 0;
    /**
     * Cleared by the back command; both background loops test it before each pass.
     */
    private boolean running = true;
    private Command cmdExit;

    public PlayerListForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        statusMsg = Lang.loading();
        cmdExit = new Command(Lang.back(), Command.BACK, 1);
        addCommand(cmdExit);
        setCommandListener(this);
        // Runs on the calling thread, so construction waits for the first network request before
        // either thread starts.
        loadPlayers();
        new Thread(this).start();
        // Periodic repaint loop
        new Thread(new Runnable() { public void run() {
            // The steady repaint lets the status message disappear after its 3 seconds without any
            // key event; any exception, such as an interrupt, ends this loop for good.
            while (running) { try { repaint(); serviceRepaints(); Thread.sleep(50); } catch (Exception e) { break; } }
        }}).start();
    }

    // Refreshes the online player list every 5 seconds
    public void run() {
        while (running) {
            // Sleeping first means the first refresh comes 5 seconds after the constructor's load;
            // exceptions are swallowed so the loop keeps going.
            try { Thread.sleep(5000); loadPlayers(); } catch (Exception e) {}
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = 0;
        // Keys with no game action may throw here; action then stays 0 and only the numeric key
        // codes match.
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        if (state == 0) {
            if (keyCode == KEY_NUM2 || action == UP) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
            } else if (keyCode == KEY_NUM8 || action == DOWN) {
                selectedIndex++;
                // With 3 players and index 2, DOWN gives 3, clamped back to 2; with no players it
                // clamps to max(0, -1) = 0.
                if (selectedIndex > playerNames.size() - 1) selectedIndex = Math.max(0, playerNames.size() - 1);
            } else if (keyCode == KEY_NUM5 || action == FIRE) {
                if (playerNames.size() > 0) {
                    // The list may have shrunk since the last refresh
                    if (selectedIndex > playerNames.size() - 1)
                        selectedIndex = playerNames.size() - 1;
                    // menuIndex is reset because a position from a three-entry menu could be out
                    // of range in a two-entry one.
                    state = 1; menuIndex = 0; buildMenu();
                }
            }
        } else {
            if (keyCode == KEY_NUM2 || action == UP) {
                menuIndex--;
                if (menuIndex < 0) menuIndex = 0;
            } else if (keyCode == KEY_NUM8 || action == DOWN) {
                menuIndex++;
                if (menuIndex > menuCount - 1) menuIndex = menuCount - 1;
            } else if (keyCode == KEY_NUM5 || action == FIRE) {
                handleMenu(menuIndex);
            } else if (keyCode == KEY_NUM0) {
                // Key 0 closes the menu without any action.
                state = 0;
            }
        }
        repaint();
    }

    private void buildMenu() {
        if (playerNames.size() == 0) return;
        // selectedIndex is already in range here, since the FIRE branch clamps it before calling.
        String friendFlag = (String) playerFriendFlags.elementAt(selectedIndex);
        if ("1".equals(friendFlag)) {
            menuLabels = new String[] { Lang.plOpenProfile(), Lang.plBack() };
        } else {
            menuLabels = new String[] { Lang.plAddFriend(), Lang.plOpenProfile(), Lang.plBack() };
        }
        menuCount = menuLabels.length;
    }

    /**
     * Labels are matched by text because "open profile" sits at index 0 for a friend and at index
     * 1 for anyone else.
     */
    private void handleMenu(int idx) {
        String name = (String) playerNames.elementAt(selectedIndex);
        String label = menuLabels[idx];
        if (label.equals(Lang.plAddFriend())) {
            // doAction closes the menu itself, so state is not reset here.
            doAction("friends/send", "target=" + urlEncode(name), Lang.plAddFriend() + ": " + name);
        } else if (label.equals(Lang.plOpenProfile())) {
            state = 0;
            openProfile(name);
        } else if (label.equals(Lang.plBack())) {
            state = 0;
        }
    }

    /**
     * The request runs on its own thread; screen switches and status changes go through
     * callSerially so they run on the UI thread.
     */
    private void openProfile(final String username) {
        statusMsg = Lang.frProfileLoading();
        statusTime = System.currentTimeMillis();
        repaint();
        new Thread(new Runnable() { public void run() {
            try {
                String response = sendPost("player_profile", "key=" + midlet.getSessionKey() + "&target=" + urlEncode(username));
                if (response != null && response.startsWith("OK|")) {
                    String data = response.substring(3);
                    // After "OK|" the data is fields split on ';', each "key:value": "Level:
                    // 5;Wins:3" gives items "Level: " with "5" and "Wins: " with "3".
                    String[] fields = split(data, ';');
                    final Form profileForm = new Form(Lang.frProfilePrefix() + " " + username);
                    for (int i = 0; i < fields.length; i++) {
                        String f = fields[i].trim();
                        if (f.length() == 0) continue;
                        int sep = f.indexOf(':');
                        // sep > 0 rather than >= 0, so a field such as ":x" with nothing before
                        // the colon is shown whole with an empty label.
                        if (sep > 0) {
                            String key = f.substring(0, sep).trim();
                            String val = f.substring(sep + 1).trim();
                            profileForm.append(new StringItem(key + ": ", val));
                        } else {
                            profileForm.append(new StringItem("", f));
                        }
                    }
                    profileForm.addCommand(new Command(Lang.back(), Command.BACK, 1));
                    profileForm.setCommandListener(new CommandListener() { public void commandAction(Command c, Displayable d) {
                        // The profile form's back command returns to this same canvas and its
                        // current list.
                        midlet.getDisplay().setCurrent(PlayerListForm.this); repaint();
                    }});
                    midlet.getDisplay().callSerially(new Runnable() { public void run() {
                        midlet.getDisplay().setCurrent(profileForm);
                    }});
                } else {
                    // "ERROR|name taken" shows "name taken" (the 6 characters "ERROR|" are cut);
                    // null or any other reply shows the generic failure text.
                    final String errorMsg = (response != null && response.startsWith("ERROR|")) ? response.substring(6) : Lang.frProfileFail();
                    midlet.getDisplay().callSerially(new Runnable() { public void run() {
                        statusMsg = errorMsg; statusTime = System.currentTimeMillis(); repaint();
                    }});
                }
            } catch (final Exception e) {
                midlet.getDisplay().callSerially(new Runnable() { public void run() {
                    statusMsg = Lang.netError(); statusTime = System.currentTimeMillis(); repaint();
                }});
            }
        }}).start();
    }

    /**
     * The menu closes and "sending" shows at once; the worker thread writes the status fields
     * directly and the repaint loop picks them up.
     */
    private void doAction(final String endpoint, final String extra, final String successMsg) {
        state = 0;
        statusMsg = Lang.frSending();
        statusTime = System.currentTimeMillis();
        new Thread(new Runnable() { public void run() {
            try {
                String body = "key=" + midlet.getSessionKey() + "&" + extra;
                String response = sendPost(endpoint, body);
                // Any reply starting with "OK", including a bare "OK", counts as success.
                if (response != null && response.startsWith("OK")) {
                    statusMsg = successMsg;
                    statusTime = System.currentTimeMillis();
                    // Reloading updates the friend flag, so the star and the two-entry menu appear
                    // for the new friend.
                    loadPlayers();
                } else {
                    // On failure the raw server reply becomes the status text.
                    statusMsg = response != null ? response : Lang.netError();
                    statusTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                statusMsg = Lang.netError();
                statusTime = System.currentTimeMillis();
            }
        }}).start();
    }

    // Response format: OK|name,friendFlag;name,friendFlag;...
    private void loadPlayers() {
        try {
            // Called from the constructor, the refresh thread and doAction's worker; the request
            // runs outside the lock so drawing and keys are not held up by the network.
            String response = sendPost("players_online", "key=" + midlet.getSessionKey());
            if (response != null && response.startsWith("OK|")) {
                String data = response.substring(3);
                // An empty reply after "OK|" gives an empty array and so clears the list.
                String[] list = (data.length() > 0) ? split(data, ';') : new String[0];
                // The lists are cleared only after an "OK|" reply. A failed or thrown request
                // keeps the previous list. Both vectors are refilled together, so index i always
                // pairs a name with its flag.
                // paint and keyPressed hold the same lock, so they never see the lists half
                // refilled.
                synchronized (this) {
                    playerNames.removeAllElements();
                    playerFriendFlags.removeAllElements();
                    for (int i = 0; i < list.length; i++) {
                        String entry = list[i];
                        String[] fields = split(entry, ',');
                        // Entries with fewer than two comma fields are dropped and extra fields
                        // ignored: "alice,1;bob" keeps only alice.
                        if (fields.length >= 2) {
                            playerNames.addElement(fields[0].trim());
                            playerFriendFlags.addElement(fields[1].trim());
                        }
                    }
                    // The list may have shrunk under an open menu: the selection goes to the new
                    // last entry and the menu closes, as key 0 closes it.
                    if (selectedIndex > playerNames.size() - 1) {
                        selectedIndex = Math.max(0, playerNames.size() - 1);
                        state = 0;
                    }
                }
            }
        } catch (Exception e) {}
    }

    private String getServerUrl() {
        String base = midlet.getServerUrl();
        // A trailing slash is added when missing so that base and endpoint always join as
        // base/endpoint.
        return (base.endsWith("/")) ? base : base + "/";
    }

    private String sendPost(String endpoint, String body) throws Exception {
        // Callers treat a null result as a failed request.
        return NetUtil.post(getServerUrl() + endpoint, body);
    }

    /**
     * Percent-encodes the UTF-8 bytes of s, keeping only ASCII letters, digits and - _ . *: "a b"
     * becomes "a%20b" and "é" (bytes C3 A9) becomes "%C3%A9"; null encodes as an empty string.
     */
    private String urlEncode(String s) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        // If UTF-8 is unavailable the platform's default encoding is used instead.
        try { bytes = s.getBytes("UTF-8"); } catch (Exception e) { bytes = s.getBytes(); }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF makes bytes above 127 positive so they encode as two hex digits.
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                // High nibble first, then low: 0x20 gives '2' then '0'.
                sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
                sb.append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    /**
     * Empty pieces are kept: "a;;b" gives "a", "", "b" and "a;" gives "a", ""; null or an empty
     * string gives a zero-length array.
     */
    private String[] split(String s, char delim) {
        if (s == null || s.length() == 0) return new String[0];
        Vector parts = new Vector();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(delim, start)) != -1) {
            parts.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    protected synchronized void paint(Graphics g) {
        int w = getWidth(); int h = getHeight();
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int rowH = f.getHeight() + 4; int headerH = fb.getHeight() + 6; int footerH = f.getHeight() + 4;

        g.setColor(0x1A1A2E); g.fillRect(0, 0, w, h);

        g.setColor(0x16213E); g.fillRect(0, 0, w, headerH);
        g.setColor(0x00A2E8); g.fillRect(0, headerH - 2, w, 2);
        g.setFont(fb); g.setColor(0xFFD54F);
        // Baseline at half the band plus half the font height centres the text vertically; the
        // other rows use the same rule.
        g.drawString(Lang.plTitle(), w / 2, headerH / 2 + fb.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        int y = headerH + 3;

        g.setFont(f); g.setColor(0x1E2A4A); g.fillRect(3, y, w - 6, rowH);
        g.setColor(0xFFFFFF);
        g.drawString(Lang.plTotal() + " " + playerNames.size(), 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        y += rowH + 3;

        if (state != 0) {
            g.setColor(0x16213E); g.fillRect(3, y, w - 6, rowH);
            g.setColor(0xFFD54F);
            g.setFont(f);
            // selectedIndex is valid here because loadPlayers closes the menu whenever the list
            // shrinks below it.
            String name = (String) playerNames.elementAt(selectedIndex);
            g.drawString("→ " + name, 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            y += rowH + 4;
            for (int i = 0; i < menuCount; i++) {
                if (i == menuIndex) { g.setColor(0x00A2E8); g.fillRect(3, y, w - 6, rowH);
                    g.setColor(0xFFD54F); g.fillRect(3, y, 3, rowH); g.setColor(0xFFFFFF);
                } else { g.setColor(0x252540); g.fillRect(3, y, w - 6, rowH); g.setColor(0xDDDDDD); }
                g.setFont(f);
                g.drawString(menuLabels[i], 10, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
                y += rowH + 2;
            }
        } else {
            int listTop = y; int listBottom = h - footerH - 2;
            int listHeight = listBottom - listTop;
            if (listHeight < rowH) listHeight = rowH;
            // Each row takes rowH plus 2 pixels of gap: a 200-pixel list with rowH 18 fits 200 /
            // 20 = 10 rows, and at least one row is always allowed.
            int maxVisible = listHeight / (rowH + 2); if (maxVisible < 1) maxVisible = 1;

            // Keep the selected row inside the visible window
            if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
            // With 10 visible rows, offset 0 and selection 12, the offset becomes 3 and rows 3 to
            // 12 are drawn.
            if (selectedIndex >= scrollOffset + maxVisible) scrollOffset = selectedIndex - maxVisible + 1;
            if (scrollOffset < 0) scrollOffset = 0;

            int startY = listTop;
            for (int i = scrollOffset; i < playerNames.size() && i < scrollOffset + maxVisible; i++, startY += rowH + 2) {
                boolean sel = (i == selectedIndex);
                String name = (String) playerNames.elementAt(i);
                // Friends get a star and green colouring unless they are the selected row.
                boolean isFriend = "1".equals(playerFriendFlags.elementAt(i));
                if (sel) {
                    g.setColor(0x00A2E8); g.fillRect(3, startY, w - 6, rowH);
                    g.setColor(0xFFD54F); g.fillRect(3, startY, 3, rowH); g.setColor(0xFFFFFF);
                } else if (isFriend) {
                    g.setColor(0x1E3A2A); g.fillRect(3, startY, w - 6, rowH);
                    g.setColor(0x81C784);
                } else {
                    g.setColor(0x252540); g.fillRect(3, startY, w - 6, rowH);
                    g.setColor(0xDDDDDD);
                }
                g.setFont(f);
                String display = isFriend ? "★ " + name : name;
                // Truncate with an ellipsis to fit the row width
                if (f.stringWidth(display) > w - 16) {
                    while (display.length() > 3 && f.stringWidth(display + "...") > w - 16) display = display.substring(0, display.length() - 1);
                    display += "...";
                }
                g.drawString(display, 10, startY + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            }
            if (playerNames.size() == 0) {
                g.setColor(0x888888); g.setFont(f);
                g.drawString(Lang.plEmpty(), w / 2, listTop + 20 + f.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
            }
        }

        // An empty statusMsg draws nothing even within the 3-second window.
        if (System.currentTimeMillis() - statusTime < 3000 && statusMsg.length() > 0) {
            g.setColor(0x000000); int sw = f.stringWidth(statusMsg) + 10;
            g.fillRect((w - sw) / 2, h - footerH - 20, sw, 15);
            g.setColor(0x00FF00); g.drawString(statusMsg, w / 2, h - footerH - 13 + f.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }

        g.setColor(0x16213E); g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xCCCCCC); g.setFont(f);
        // The footer hint depends on whether the list or the menu is showing.
        g.drawString(state == 0 ? Lang.frHint() : Lang.frHintMenu(), w / 2, h - footerH / 2 + f.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            // The repaint loop stops within about 50 ms; the refresh loop stops once its current
            // 5-second sleep ends.
            running = false;
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        }
    }
}
