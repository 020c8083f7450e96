/*
 * Runs a full-screen form for naming a sandbox place and creating it on the server. A background
 * thread repaints about every 60 ms while running is true. Key presses move among three menu rows
 * that edit the name through a TextBox, create the place, or return to the lobby. Creation posts
 * the session key, name and mode on a worker thread, then uses callSerially either to switch to a
 * PlaceEditorCanvas or to show a status message. The fields name, statusMsg, creating and running
 * are shared by the input dialog, the network thread, the key handler and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class CreatePlaceForm extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    private String name = "";
    /**
     * True while a create request is in flight; keyPressed ignores all keys then, so a second
     * request cannot be started from the keys.
     */
    private boolean creating = false;
    private String statusMsg = "";
    private int selectedIndex = 0;
    /**
     * Controls the repaint loop in run; the key handler, the Back command and a successful create
     * set it false when leaving the screen, which ends the loop.
     */
    private boolean running = true;
    private Command cmdBack;

    public CreatePlaceForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        cmdBack = new Command(Lang.back(), Command.BACK, 1);
        addCommand(cmdBack);
        setCommandListener(this);
        // The thread starts in the constructor, so the screen keeps repainting from creation until
        // running becomes false.
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            try {
                repaint();
                // serviceRepaints waits for the queued paint to complete, so each iteration draws
                // at most one frame before sleeping.
                serviceRepaints();
                Thread.sleep(60);
            } catch (Exception e) { break; }
        }
    }

    private void openNameInput() {
        // The TextBox limits input to 24 characters and starts from the current name; whichever
        // command is pressed, control returns to this canvas.
        final TextBox tb = new TextBox(Lang.cpNameLabel(), name, 24, TextField.ANY);
        final Command ok = new Command(Lang.ok(), Command.OK, 1);
        final Command cancel = new Command(Lang.cancel(), Command.CANCEL, 2);
        tb.addCommand(ok);
        tb.addCommand(cancel);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ok) {
                    String val = tb.getString().trim();
                    // Validation runs on the trimmed text. Fewer than 3 characters is rejected, as
                    // is any character outside Latin letters, digits, underscore, hyphen, space,
                    // the Cyrillic range U+0410 to U+044F, U+0401 and U+0451. On rejection name
                    // keeps its old value.
                    if (val.length() < 3) {
                        statusMsg = Lang.cpNameShort();
                        midlet.getDisplay().setCurrent(CreatePlaceForm.this);
                        return;
                    }
                    boolean valid = true;
                    for (int i = 0; i < val.length(); i++) {
                        char ch = val.charAt(i);
                        if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                                || ch == '_' || ch == '-' || ch == ' '
                                || ch == '\u0401' || ch == '\u0451'
                                || (ch >= '\u0410' && ch <= '\u044F'))) {
                            valid = false; break;
                        }
                    }
                    if (!valid) {
                        statusMsg = Lang.cpBadChars();
                        midlet.getDisplay().setCurrent(CreatePlaceForm.this);
                        return;
                    }
                    // name changes only after both checks pass, and the status message is cleared.
                    name = val;
                    statusMsg = "";
                    midlet.getDisplay().setCurrent(CreatePlaceForm.this);
                } else {
                    // Cancel discards the typed text and keeps the previous name.
                    midlet.getDisplay().setCurrent(CreatePlaceForm.this);
                }
            }
        });
        midlet.getDisplay().setCurrent(tb);
    }

    protected void keyPressed(int keyCode) {
        // All keys are ignored while creating, so the name and selection cannot change
        // mid-request.
        if (creating) return;
        int action = 0;
        try { action = getGameAction(keyCode); } catch (Exception e) {}

        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) { selectedIndex--; if (selectedIndex < 0) selectedIndex = 0; }
        else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) { selectedIndex++; if (selectedIndex > 2) selectedIndex = 2; }
        else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            if (selectedIndex == 0) openNameInput();
            else if (selectedIndex == 1) {
                // Creating needs a name of at least 3 characters; otherwise the name dialog opens
                // with a prompt set in statusMsg, and no request is sent.
                if (name.length() < 3) { statusMsg = Lang.cpNeedName(); openNameInput(); return; }
                doCreate();
            } else {
                // Stops the repaint thread before leaving.
                running = false;
                midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
            }
        }
        repaint();
    }

    private void doCreate() {
        // creating and statusMsg are set before the thread starts, so the next painted frame
        // already shows the busy message.
        creating = true;
        statusMsg = Lang.cpCreating();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Form-encoded body; each value is percent-encoded by urlEncode, and mode is
                    // fixed to sandbox.
                    String body = "key=" + urlEncode(midlet.getSessionKey())
                        + "&name=" + urlEncode(name)
                        + "&mode=" + urlEncode("sandbox");
                    final String resp = sendPost("create_place", body);
                    // Responses are parsed by prefix. OK| is followed by the new place id, so
                    // OK|42 opens the editor for id 42. ERROR|text shows text, and anything else,
                    // including null, shows the generic creation error.
                    if (resp != null && resp.startsWith("OK|")) {
                        final String newId = resp.substring(3).trim();
                        // UI changes are posted with callSerially so they run on the event thread
                        // rather than on this worker.
                        midlet.getDisplay().callSerially(new Runnable() {
                            public void run() {
                                // On success creating is not reset because the screen is replaced.
                                running = false;
                                midlet.getDisplay().setCurrent(new PlaceEditorCanvas(midlet, newId, "sandbox"));
                            }
                        });
                    } else {
                        final String msg = (resp != null && resp.startsWith("ERROR|")) ?
                            resp.substring(6) : Lang.cpCreateErr();
                        midlet.getDisplay().callSerially(new Runnable() {
                            public void run() { statusMsg = msg; creating = false; }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from encoding or the request ends in the network error message
                    // and re-enables input.
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() { statusMsg = Lang.netError(); creating = false; }
                    });
                }
            }
        }).start();
    }

    protected void paint(Graphics g) {
        int W = getWidth(); int H = getHeight();
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int rowH = f.getHeight() + 4;
        int hdrH = fB.getHeight() + 6;
        int footH = f.getHeight() + 4;

        g.setColor(0x1a1a2e); g.fillRect(0, 0, W, H);

        g.setColor(0x16213e); g.fillRect(0, 0, W, hdrH);
        g.setColor(0x00a2e8); g.fillRect(0, hdrH - 2, W, 2);
        g.setFont(fB); g.setColor(0xFFD54F);
        g.drawString(Lang.cpTitle(), W / 2, hdrH / 2 + fB.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        int y = hdrH + 8;
        g.setFont(f);

        g.setColor(0x1e2a4a); g.fillRect(3, y, W - 6, rowH);
        g.setColor(0xaaaaaa); g.drawString(Lang.cpName(), 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xffffff);
        String dispName = name.length() == 0 ? Lang.cpNone() : name;
        // The name value is right-aligned and limited to W - 80 pixels so it stays clear of the
        // label on the left.
        g.drawString(shorten(dispName, f, W - 80), W - 6, y + rowH / 2 + f.getHeight() / 2, Graphics.RIGHT | Graphics.BASELINE);
        y += rowH + 2;

        g.setColor(0x1e2a4a); g.fillRect(3, y, W - 6, rowH);
        g.setColor(0xaaaaaa); g.drawString(Lang.cpMode(), 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xffffff); g.drawString("sandbox", W - 6, y + rowH / 2 + f.getHeight() / 2, Graphics.RIGHT | Graphics.BASELINE);
        // A larger 8 px gap separates the info rows from the menu rows.
        y += rowH + 8;

        String[] items = { Lang.cpChangeName(), Lang.cpCreate(), Lang.cpCancel() };
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                g.setColor(0x00a2e8); g.fillRect(3, y, W - 6, rowH);
                g.setColor(0xFFD54F); g.fillRect(3, y, 3, rowH);
                g.setColor(0xffffff);
            } else { g.setColor(0x252540); g.fillRect(3, y, W - 6, rowH); g.setColor(0xdddddd); }
            g.setFont(f); g.drawString(items[i], 10, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            y += rowH + 2;
        }

        if (statusMsg.length() > 0) {
            g.setColor(0xFFD54F);
            g.setFont(f);
            // The status line sits just above the footer: its baseline is 16 px above the footer
            // top plus one font height.
            g.drawString(statusMsg, W / 2, H - footH - 16 + f.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        }

        g.setColor(0x16213e); g.fillRect(0, H - footH, W, footH);
        g.setColor(0xcccccc); g.setFont(f);
        g.drawString(Lang.cpHint(), W / 2, H - footH / 2 + f.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Returns s unchanged if it fits. Otherwise it removes trailing characters until s plus three
     * dots fits maxW, but never shortens below 3 characters, so the result can still exceed maxW.
     */
    private String shorten(String s, Font f, int maxW) {
        if (s == null) return "";
        if (f.stringWidth(s) <= maxW) return s;
        while (s.length() > 3 && f.stringWidth(s + "...") > maxW) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            running = false;
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        }
    }

    /**
     * Appends a slash when the configured base lacks one, so the endpoint name is joined as its
     * own path segment.
     */
    private String getServerUrl() {
        String url = midlet.getServerUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    private String sendPost(String endpoint, String body) throws Exception {
        return NetUtil.post(getServerUrl() + endpoint, body);
    }

    /**
     * Percent-encodes the UTF-8 bytes of s. A-Z, a-z, 0-9 and - _ . * pass through, and every
     * other byte becomes %XX with uppercase hex, so a space becomes %20 and é becomes %C3%A9. null
     * encodes as empty, and if UTF-8 is unavailable the platform default encoding is used.
     */
    private String urlEncode(String s) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try { bytes = s.getBytes("UTF-8"); } catch (Exception e) { bytes = s.getBytes(); }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns negative Java bytes into 0..255, so the range checks and the
            // hex digits work on the unsigned value.
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '*')
                sb.append((char) b);
            else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
                sb.append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }
}
