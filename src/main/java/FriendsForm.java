/*
 * Shows a full-screen friends screen with three tabs (friends, incoming requests, outgoing
 * requests), each backed by a Vector that loadFriends refills from the server's friends/list
 * reply. The constructor loads once, then starts one thread that reloads every 10 seconds and
 * another that repaints every 50 ms, and both run until running turns false. keyPressed moves
 * between list mode (state 0) and an action menu built by buildMenu. Choosing a menu entry runs
 * handleMenuAction, which either opens a profile Form through openProfile or posts a request
 * through doAction. keyPressed, paint and the list refill in loadFriends share the object lock,
 * and the Back command stops both loops and returns to the lobby.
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

/**
 * Friends screen as a Canvas with 3 tabs: friends, incoming and outgoing requests.
 */
public class FriendsForm extends Canvas implements Runnable, CommandListener {

    /**
     * Supplies the session key, the server base URL and the Display used by every request and
     * screen switch.
     */
    private MyMidlet midlet;

    /**
     * Each list holds trimmed, non-empty usernames; currentList maps tab 0, 1 and 2 to these three
     * in order.
     */
    private Vector friendList   = new Vector();
    private Vector incomingList = new Vector();
    private Vector outgoingList = new Vector();

    /**
     * tab stays in 0..2 and wraps on LEFT/RIGHT; selectedIndex indexes currentList(); scrollOffset
     * is the first visible row and is recomputed in paint.
     */
    private int tab           = 0;
    private int selectedIndex = 0;
    private int scrollOffset  = 0;
    /**
     * 0 means list mode; any other value (only 1 is ever set) means the action menu for the
     * selected entry is open.
     */
    private int state         = 0;

    /**
     * Filled by buildMenu; menuCount always equals menuLabels.length, and menuIndex is clamped to
     * 0..menuCount-1.
     */
    private int      menuIndex = 0;
    private String[] menuLabels;
    private int      menuCount;

    /**
     * paint shows statusMsg only while less than 3000 ms have passed since statusTime.
     */
    private String statusMsg  = "";
    private long   statusTime = 0;

    /**
     * Cleared by commandAction; the repaint loop and the refresh loop both test it before each
     * pass.
     */
    private boolean running   = true;

    private Command cmdExit;

    public FriendsForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        statusMsg = Lang.loading();

        cmdExit = new Command(Lang.back(), Command.BACK, 1);
        addCommand(cmdExit);
        setCommandListener(this);

        // The first load runs on the calling thread, before either background thread exists.
        loadFriends();
        // Starts run(), the periodic refresh loop.
        new Thread(this).start();

        // Repaint thread
        Thread paintThread = new Thread(new Runnable() {
            public void run() {
                // Repainting about 20 times a second lets the status overlay appear and expire
                // without any key press; serviceRepaints waits for the paint to finish before
                // sleeping, and any exception ends the loop.
                while (running) {
                    try {
                        repaint();
                        serviceRepaints();
                        Thread.sleep(50);
                    } catch (Exception e) { break; }
                }
            }
        });
        paintThread.start();
    }

    // ----------------------------------------------------------------
    // Background refresh
    // ----------------------------------------------------------------

    public void run() {
        // Sleeps before loading, so the first background reload comes 10 s after the constructor's
        // load; loadFriends catches its own errors, and this catch only covers the sleep.
        while (running) {
            try {
                Thread.sleep(10000);
                loadFriends();
            } catch (Exception e) {}
        }
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private Vector currentList() {
        if (tab == 0) return friendList;
        if (tab == 1) return incomingList;
        return outgoingList;
    }

    // ----------------------------------------------------------------
    // Input
    // ----------------------------------------------------------------

    protected synchronized void keyPressed(int keyCode) {
        // getGameAction may throw for some key codes; action then stays 0, which equals none of
        // the UP, DOWN, LEFT, RIGHT or FIRE constants, so only the numeric key checks can match.
        int action = 0;
        try { action = getGameAction(keyCode); } catch (Exception e) {}

        if (state == 0) {
            // LIST mode
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                // On an empty list size()-1 is -1, so Math.max keeps the index at 0 instead of
                // going negative.
                selectedIndex++;
                if (selectedIndex > currentList().size() - 1)
                    selectedIndex = Math.max(0, currentList().size() - 1);
            } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                // LEFT wraps from tab 0 to 2. Selection and scroll reset because the old index
                // belongs to a different list.
                tab--;
                if (tab < 0) tab = 2;
                selectedIndex = 0; scrollOffset = 0;
            } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                tab++;
                if (tab > 2) tab = 0;
                selectedIndex = 0; scrollOffset = 0;
            } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                // The menu opens only on a non-empty list, so handleMenuAction and the menu paint
                // can always read elementAt(selectedIndex).
                if (currentList().size() > 0) {
                    // The list may have shrunk since the last refresh
                    if (selectedIndex > currentList().size() - 1)
                        selectedIndex = currentList().size() - 1;
                    state = 1;
                    menuIndex = 0;
                    buildMenu();
                }
            }
        } else {
            // MENU mode
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                menuIndex--;
                if (menuIndex < 0) menuIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                menuIndex++;
                if (menuIndex > menuCount - 1) menuIndex = menuCount - 1;
            } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                // handleMenuAction leaves state alone except through openProfile and doAction,
                // which set it back to 0.
                handleMenuAction(menuIndex);
            } else if (keyCode == Canvas.KEY_NUM0) {
                // Key 0 closes the menu without running any action.
                state = 0;
            }
        }
        repaint();
    }

    // ----------------------------------------------------------------
    // Menu
    // ----------------------------------------------------------------

    private void buildMenu() {
        // The entries depend on the tab: 2 for friends, 3 for incoming and 2 for outgoing. Profile
        // is always at index 0, so the same index means different actions on different tabs.
        if (tab == 0) {
            menuLabels = new String[]{ Lang.frProfile(), Lang.frRemove() };
            menuCount = 2;
        } else if (tab == 1) {
            menuLabels = new String[]{ Lang.frProfile(), Lang.frAccept(), Lang.frReject() };
            menuCount = 3;
        } else {
            menuLabels = new String[]{ Lang.frProfile(), Lang.frCancelReq() };
            menuCount = 2;
        }
    }

    /**
     * Chooses the action by comparing the label text with the Lang strings, not by index. For
     * example, index 1 is Remove on tab 0 but Accept on tab 1.
     */
    private void handleMenuAction(int idx) {
        String target = (String) currentList().elementAt(selectedIndex);
        String label = menuLabels[idx];
        if (label.equals(Lang.frProfile())) {
            state = 0;
            openProfile(target);
        } else if (label.equals(Lang.frRemove())) {
            // Remove sends the name as target=, while accept, reject and cancel send it as from=;
            // every value is percent-encoded.
            doAction("friends/remove", "target=" + urlEncode(target),
                     Lang.frRemove() + ": " + target);
        } else if (label.equals(Lang.frAccept())) {
            doAction("friends/accept", "from=" + urlEncode(target),
                     Lang.frAccept() + ": " + target);
        } else if (label.equals(Lang.frReject())) {
            doAction("friends/reject", "from=" + urlEncode(target),
                     Lang.frReject() + ": " + target);
        } else if (label.equals(Lang.frCancelReq())) {
            // Cancelling an outgoing request posts to friends/reject with from= the selected name,
            // which is the same request rejecting sends; only the success text differs.
            doAction("friends/reject", "from=" + urlEncode(target),
                     Lang.frCancelReq() + ": " + target);
        }
    }

    // ----------------------------------------------------------------
    // Profile — native Form
    // ----------------------------------------------------------------

    private void openProfile(final String username) {
        // The loading text shows at once, and the network call runs on its own thread so the key
        // handler returns straight away.
        statusMsg = Lang.frProfileLoading();
        statusTime = System.currentTimeMillis();
        repaint();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String resp = sendPost("player_profile",
                        "key=" + midlet.getSessionKey()
                        + "&target=" + urlEncode(username));
                    // An OK| reply carries ';'-separated lines. For example, "OK|Level: 5;Wins: 3"
                    // gives the items "Level: " = "5" and "Wins: " = "3".
                    if (resp != null && resp.startsWith("OK|")) {
                        final String body = resp.substring(3);
                        // Build a profile form
                        String[] lines = split(body, ';');
                        final Form profileForm = new Form(Lang.frProfilePrefix() + " " + username);
                        for (int i = 0; i < lines.length; i++) {
                            String line = lines[i].trim();
                            if (line.length() == 0) continue;
                            int colon = line.indexOf(':');
                            // A line with no colon, or with the colon at index 0, becomes an item
                            // with an empty label and the whole line as text.
                            if (colon > 0) {
                                String lbl = line.substring(0, colon).trim();
                                String val = line.substring(colon + 1).trim();
                                profileForm.append(new StringItem(lbl + ": ", val));
                            } else {
                                profileForm.append(new StringItem("", line));
                            }
                        }
                        // Back on the profile Form returns to this same canvas, so tab, selection
                        // and lists are kept.
                        profileForm.addCommand(new Command(Lang.back(), Command.BACK, 1));
                        profileForm.setCommandListener(new CommandListener() {
                            public void commandAction(Command c, Displayable d) {
                                midlet.getDisplay().setCurrent(FriendsForm.this);
                                repaint();
                            }
                        });
                        // setCurrent is queued through callSerially so it runs on the UI event
                        // thread instead of this worker thread.
                        midlet.getDisplay().callSerially(new Runnable() {
                            public void run() {
                                midlet.getDisplay().setCurrent(profileForm);
                            }
                        });
                    } else {
                        // An "ERROR|not found" reply shows "not found"; null or any other reply
                        // shows the generic profile failure text.
                        final String errMsg = (resp != null && resp.startsWith("ERROR|"))
                            ? resp.substring(6) : Lang.frProfileFail();
                        midlet.getDisplay().callSerially(new Runnable() {
                            public void run() {
                                statusMsg = errMsg;
                                statusTime = System.currentTimeMillis();
                                repaint();
                            }
                        });
                    }
                } catch (Exception e) {
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            statusMsg = Lang.netError();
                            statusTime = System.currentTimeMillis();
                            repaint();
                        }
                    });
                }
            }
        }).start();
    }

    // ----------------------------------------------------------------
    // Actions
    // ----------------------------------------------------------------

    private void doAction(final String endpoint, final String extra, final String successMsg) {
        // Closes the menu and shows the sending text at once; the worker thread then overwrites
        // statusMsg and statusTime with the result.
        state = 0;
        statusMsg = Lang.frSending();
        statusTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String body = "key=" + midlet.getSessionKey() + "&" + extra;
                    String resp = sendPost(endpoint, body);
                    // Any reply starting with OK counts as success, with or without a following
                    // pipe. On success the lists reload on this worker thread, so the change shows
                    // without waiting for the 10 s refresh.
                    if (resp != null && resp.startsWith("OK")) {
                        statusMsg = successMsg;
                        statusTime = System.currentTimeMillis();
                        loadFriends();
                    } else {
                        // A non-OK reply is shown word for word as the status, including any
                        // ERROR| prefix.
                        statusMsg = (resp != null) ? resp : Lang.netError();
                        statusTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    statusMsg = Lang.netError();
                    statusTime = System.currentTimeMillis();
                }
            }
        }).start();
    }

    // ----------------------------------------------------------------
    // Load data
    // ----------------------------------------------------------------

    private void loadFriends() {
        // Called from the constructor, the refresh thread and doAction workers. The request and
        // the parsing run outside the lock, and only the refill of the Vectors is synchronized.
        try {
            String resp = sendPost("friends/list", "key=" + midlet.getSessionKey());
            // A null or non-OK reply returns early and leaves the previous lists unchanged.
            if (resp == null || !resp.startsWith("OK|")) return;
            String data = resp.substring(3);
            // The data holds up to three '|'-separated sections of comma lists. For example,
            // "alice,bob|carol|" gives friends alice and bob, incoming carol, and no outgoing,
            // because split("") returns an empty array and missing sections default to empty.
            String[] parts = split(data, '|');
            String[] friends  = parts.length > 0 ? split(parts[0], ',') : new String[0];
            String[] incoming = parts.length > 1 ? split(parts[1], ',') : new String[0];
            String[] outgoing = parts.length > 2 ? split(parts[2], ',') : new String[0];

            // paint and keyPressed hold the same lock, so they never see the lists half refilled.
            synchronized (this) {
                friendList.removeAllElements();
                incomingList.removeAllElements();
                outgoingList.removeAllElements();

                // Blank entries are dropped after trimming, so "a, ,b" yields just a and b.
                for (int i = 0; i < friends.length; i++) {
                    String s = friends[i].trim();
                    if (s.length() > 0) friendList.addElement(s);
                }
                for (int i = 0; i < incoming.length; i++) {
                    String s = incoming[i].trim();
                    if (s.length() > 0) incomingList.addElement(s);
                }
                for (int i = 0; i < outgoing.length; i++) {
                    String s = outgoing[i].trim();
                    if (s.length() > 0) outgoingList.addElement(s);
                }
                // The list may have shrunk under an open menu: the selection goes to the new last
                // entry and the menu closes, as key 0 closes it.
                if (selectedIndex > currentList().size() - 1) {
                    selectedIndex = Math.max(0, currentList().size() - 1);
                    state = 0;
                }
            }
        } catch (Exception e) {}
    }

    // ----------------------------------------------------------------
    // Network helpers
    // ----------------------------------------------------------------

    private String getServerUrl() {
        // Adds a trailing slash when the base lacks one, so appending an action such as
        // friends/list always produces base/friends/list.
        String url = midlet.getServerUrl();
        if (!url.endsWith("/")) url = url + "/";
        return url;
    }

    private String sendPost(String action, String params) throws Exception {
        return NetUtil.post(getServerUrl() + action, params);
    }

    /**
     * Percent-encodes the UTF-8 bytes and leaves only ASCII letters, digits and - _ . * as they
     * are. A space becomes %20 rather than +, and é (bytes C3 A9) becomes %C3%A9.
     */
    private String urlEncode(String s) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try { bytes = s.getBytes("UTF-8"); }
        catch (Exception e) { bytes = s.getBytes(); }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the negative bytes of multibyte characters into 128..255, so
            // both nibble lookups stay within the 16-digit table.
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') ||
                b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                char hi = "0123456789ABCDEF".charAt((b >> 4) & 0xF);
                char lo = "0123456789ABCDEF".charAt(b & 0xF);
                sb.append(hi); sb.append(lo);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps empty fields: "a,,b," yields "a", "", "b", "". Null or empty input gives a zero-length
     * array rather than one empty field.
     */
    private String[] split(String str, char sep) {
        if (str == null || str.length() == 0) return new String[0];
        Vector v = new Vector();
        int start = 0, end;
        while ((end = str.indexOf(sep, start)) != -1) {
            v.addElement(str.substring(start, end));
            start = end + 1;
        }
        v.addElement(str.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    // ----------------------------------------------------------------
    // Paint
    // ----------------------------------------------------------------

    protected synchronized void paint(Graphics g) {
        // Synchronized with keyPressed and the loadFriends refill, so tab, state, selection and
        // list contents are read as one consistent snapshot.
        int w = getWidth();
        int h = getHeight();

        Font fontSm = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fontLg = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        int rowH      = fontSm.getHeight() + 4;
        int titleH    = fontLg.getHeight() + 6;
        int tabH      = fontSm.getHeight() + 4;
        int controlH  = fontSm.getHeight() + 4;

        // Background
        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, w, h);

        // Title bar
        g.setColor(0x16213E);
        g.fillRect(0, 0, w, titleH);
        g.setColor(0x00A2E8);
        g.fillRect(0, titleH - 2, w, 2);
        g.setFont(fontLg);
        g.setColor(0xFFD54F);
        // A baseline at half the bar height plus half the font height centres the text vertically
        // in the bar; the tabs, rows and control bar use the same formula.
        g.drawString(Lang.frTitle(), w / 2, titleH / 2 + fontLg.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        // Tabs
        int ty = titleH;
        // Integer division splits the width into three equal tabs. For example, w=176 gives 58 px
        // each, with the last 2 px left as background.
        int tw = w / 3;
        String[] tabNames = { Lang.frTabFriends(), Lang.frTabIn(), Lang.frTabOut() };
        int[] counts = { friendList.size(), incomingList.size(), outgoingList.size() };
        for (int i = 0; i < 3; i++) {
            int tx = i * tw;
            boolean active = (i == tab);
            if (active) {
                g.setColor(0x00A2E8);
                g.fillRect(tx, ty, tw, tabH);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x252540);
                g.fillRect(tx, ty, tw, tabH);
                g.setColor(0x888888);
            }
            g.setFont(fontSm);
            String lab = tabNames[i] + " " + counts[i];
            // The count is dropped when "Name N" would not fit inside the tab with 2 px of padding
            // on each side.
            if (fontSm.stringWidth(lab) > tw - 4) lab = tabNames[i];
            int textY = ty + (tabH / 2) + (fontSm.getHeight() / 2);
            g.drawString(lab, tx + tw / 2, textY, Graphics.HCENTER | Graphics.BASELINE);
        }

        int listTop = ty + tabH + 2;

        // ---- Menu rendering ----
        if (state != 0) {
            g.setColor(0x16213E);
            g.fillRect(3, listTop, w - 6, rowH);
            g.setColor(0xFFD54F);
            g.setFont(fontSm);
            String target = (String) currentList().elementAt(selectedIndex);
            g.drawString("\u2192 " + target, 6, listTop + (rowH / 2) + (fontSm.getHeight() / 2), Graphics.LEFT | Graphics.BASELINE);

            int my = listTop + rowH + 4;
            for (int i = 0; i < menuCount; i++) {
                boolean sel = (i == menuIndex);
                if (sel) {
                    g.setColor(0x00A2E8);
                    g.fillRect(3, my, w - 6, rowH);
                    g.setColor(0xFFD54F);
                    g.fillRect(3, my, 3, rowH);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x252540);
                    g.fillRect(3, my, w - 6, rowH);
                    g.setColor(0xDDDDDD);
                }
                g.setFont(fontSm);
                g.drawString(menuLabels[i], 10, my + (rowH / 2) + (fontSm.getHeight() / 2), Graphics.LEFT | Graphics.BASELINE);
                my += rowH + 2;
            }
        } else {
            // ---- List rendering ----
            Vector list = currentList();
            // The control bar's height and 2 px are subtracted, and rows step by rowH+2. For
            // example, a 200 px area with rowH 18 fits 10 rows.
            int listArea = h - listTop - controlH - 2;
            if (listArea < rowH) listArea = rowH;
            int maxVisible = listArea / (rowH + 2);
            if (maxVisible < 1) maxVisible = 1;

            // Keeps the selection on screen: with maxVisible 10 and selectedIndex 12, the offset
            // becomes 3 and rows 3..12 are drawn.
            if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
            if (selectedIndex >= scrollOffset + maxVisible) scrollOffset = selectedIndex - maxVisible + 1;
            if (scrollOffset < 0) scrollOffset = 0;

            int ly = listTop;
            for (int i = scrollOffset; i < list.size() && i < scrollOffset + maxVisible; i++) {
                boolean sel = (i == selectedIndex);
                String u = (String) list.elementAt(i);

                if (sel) {
                    g.setColor(0x00A2E8);
                    g.fillRect(3, ly, w - 6, rowH);
                    g.setColor(0xFFD54F);
                    g.fillRect(3, ly, 3, rowH);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x252540);
                    g.fillRect(3, ly, w - 6, rowH);
                    g.setColor(0xDDDDDD);
                }
                g.setFont(fontSm);
                String display = u;
                if (tab == 0) display = "\u2605 " + u;
                // Removes one character at a time until the text plus "..." fits in w-16, stopping
                // at 3 characters even if it still overflows.
                if (fontSm.stringWidth(display) > w - 16) {
                    while (display.length() > 3 && fontSm.stringWidth(display + "...") > w - 16)
                        display = display.substring(0, display.length() - 1);
                    display = display + "...";
                }
                g.drawString(display, 10, ly + (rowH / 2) + (fontSm.getHeight() / 2), Graphics.LEFT | Graphics.BASELINE);
                ly += rowH + 2;
            }

            if (list.size() == 0) {
                g.setColor(0x888888);
                g.setFont(fontSm);
                String emptyMsg = (tab == 0) ? Lang.frEmptyFriends()
                                 : (tab == 1) ? Lang.frEmptyIn()
                                 : Lang.frEmptyOut();
                g.drawString(emptyMsg, w / 2, listTop + 20 + fontSm.getHeight(),
                             Graphics.HCENTER | Graphics.BASELINE);
            }
        }

        // ---- Status message overlay ----
        if (System.currentTimeMillis() - statusTime < 3000 && statusMsg.length() > 0) {
            g.setColor(0x000000);
            int mw = fontSm.stringWidth(statusMsg) + 10;
            // A 15 px black box sized to the text, 20 px above the control bar.
            g.fillRect((w - mw) / 2, h - controlH - 20, mw, 15);
            g.setColor(0x00FF00);
            g.drawString(statusMsg, w / 2, h - controlH - 13 + fontSm.getHeight() / 2,
                         Graphics.HCENTER | Graphics.BASELINE);
        }

        // ---- Control bar ----
        g.setColor(0x16213E);
        g.fillRect(0, h - controlH, w, controlH);
        g.setColor(0xCCCCCC);
        g.setFont(fontSm);
        // The hint text follows the mode: list hints in state 0 and menu hints otherwise.
        String hint = (state == 0) ? Lang.frHint() : Lang.frHintMenu();
        g.drawString(hint, w / 2, h - controlH / 2 + fontSm.getHeight() / 2,
                     Graphics.HCENTER | Graphics.BASELINE);
    }

    // ----------------------------------------------------------------
    // Commands
    // ----------------------------------------------------------------

    public void commandAction(Command cmd, Displayable d) {
        // Clearing running stops the repaint loop on its next check and the refresh loop after its
        // current sleep; a new LobbyForm is built for each exit.
        if (cmd == cmdExit) {
            running = false;
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        }
    }
}
