/*
 * Shows the player's profile on a full-screen canvas, with a fixed card for nick and id above a
 * scrollable list of "Key:value" lines fetched from the server. loadProfile posts the session key
 * on its own thread and parses the reply into the shared lines vector while holding the object
 * lock. paint holds the same lock, and it also sets the status toast and its timestamp. A thread
 * started in the constructor repaints in a loop while running is true, and Back clears that flag
 * before switching to the lobby. Scrolling is bounded by maxScroll, which paint recomputes on
 * every frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════════════════════════════
// ProfileForm.java  — JavaBlox MIDP 2.0 🪪 Профиль
// ═══════════════════════════════════════════════════════════════
public class ProfileForm extends Canvas
        implements Runnable, CommandListener {

    private MyMidlet midlet;
    private Vector lines = new Vector();
    /**
     * Index of the first list line drawn; keyPressed and paint both keep it between 0 and
     * maxScroll.
     */
    private int scrollOffset = 0;
    /**
     * Written only by paint, so it stays 0 until the first frame and DOWN presses before that
     * leave the offset at 0.
     */
    private int maxScroll = 0;
    private String statusMsg = "";
    /**
     * paint shows statusMsg only while less than 2000 ms have passed since this time.
     */
    private long statusTime = 0;
    /**
     * Read by the repaint loop and cleared only by the Back command.
     */
    private boolean running = true;
    /**
     * False until the first OK or ERROR reply, and paint shows loading text until then. It stays
     * true on later reloads, so the old lines remain visible while a refresh is pending.
     */
    private boolean loaded = false;

    private Command cmdExit;
    private Command cmdRefresh;

    public ProfileForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        statusMsg = Lang.loading();

        cmdExit = new Command(Lang.back(), Command.BACK, 1);
        cmdRefresh = new Command(Lang.refresh(), Command.SCREEN, 2);
        addCommand(cmdExit);
        addCommand(cmdRefresh);
        setCommandListener(this);

        loadProfile();
        // Runs this object's empty run, which returns at once; the anonymous thread below does the
        // painting.
        new Thread(this).start();
        // Each pass queues a repaint, and serviceRepaints blocks until paint finishes. Because
        // paint is synchronized, a frame waits while a reply is being parsed. Any exception, such
        // as an interrupted sleep, ends the loop.
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        repaint();
                        serviceRepaints();
                        Thread.sleep(50);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }).start();
    }

    // run() пустой — перерисовкой занимается отдельный поток
    public void run() {
    }

    /**
     * getGameAction throws for a code it does not know; the empty catch leaves action at 0, so
     * only the digit comparisons can match.
     */
    protected void keyPressed(int code) {
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }

        if (code == Canvas.KEY_NUM2 || action == Canvas.UP) {
            scrollOffset--;
            if (scrollOffset < 0)
                scrollOffset = 0;
        } else if (code == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            scrollOffset++;
            // Clamps against the maxScroll from the last frame; paint clamps again if the list has
            // since shrunk.
            if (scrollOffset > maxScroll)
                scrollOffset = maxScroll;
        } else if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            // Each press starts another request thread.
            loadProfile();
        }
        repaint();
    }

    private void loadProfile() {
        // Set on the caller's thread so the toast appears before the reply arrives.
        statusMsg = Lang.loading();
        statusTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocking network call off the UI thread; any exception from it goes to the
                    // catch below and is shown as a network error.
                    String resp = sendPost("profile", "key=" + midlet.getSessionKey());

                    // A null or empty reply only shows a message; lines and loaded stay as they
                    // were.
                    if (resp == null || resp.length() == 0) {
                        statusMsg = Lang.emptyResp();
                        statusTime = System.currentTimeMillis();
                        return;
                    }

                    // A reply like "OK|Level:5;Coins:120" becomes the lines "Level:5" and
                    // "Coins:120". Pieces that are blank after trim, such as one after a trailing
                    // ';', are dropped. Replies with neither prefix change nothing.
                    // paint holds the same lock, so it never sees the lines half refilled, and
                    // two reloads fill them one after the other.
                    synchronized (ProfileForm.this) {
                        if (resp.startsWith("OK|")) {
                            String data = resp.substring(3);
                            // Формат сервера: "Key:value;Key:value;..."
                            String[] pairs = split(data, ';');
                            // Cleared inside the lock just before refilling, so a reload replaces
                            // the whole old list.
                            lines.removeAllElements();
                            for (int i = 0; i < pairs.length; i++) {
                                String pair = pairs[i].trim();
                                if (pair.length() > 0)
                                    lines.addElement(pair);
                            }
                            loaded = true;
                            statusMsg = Lang.prLoaded();
                            statusTime = System.currentTimeMillis();
                        } else if (resp.startsWith("ERROR|")) {
                            lines.removeAllElements();
                            // The text after "ERROR|" is kept, so "ERROR|bad key" becomes
                            // "<prError>: bad key". paint splits that at the colon into a grey
                            // label and a white value.
                            lines.addElement(new StringBuffer().append(Lang.prError()).append(": ").append(resp.substring(6)).toString());
                            loaded = true;
                            statusMsg = Lang.prError();
                            statusTime = System.currentTimeMillis();
                        }
                    }

                } catch (Exception e) {
                    // Existing lines and loaded are left untouched, so a failed refresh keeps the
                    // old profile on screen.
                    statusMsg = Lang.netError();
                    statusTime = System.currentTimeMillis();
                }
            }
        }).start();
    }

    // ── URL и POST ───────────────────────────────────────────

    private String getServerUrl() {
        // Appending the slash when it is missing lets a base of "srv/api" and endpoint "profile"
        // join as "srv/api/profile".
        String u = midlet.getServerUrl();
        if (!u.endsWith("/"))
            u = new StringBuffer().append(u).append("/").toString();
        return u;
    }

    private String sendPost(String endpoint, String body) throws Exception {
        return NetUtil.post(new StringBuffer().append(getServerUrl()).append(endpoint).toString(), body);
    }

    // ── Split ────────────────────────────────────────────────

    private String[] split(String s, char delim) {
        // Null or empty input gives zero pieces. Otherwise n delimiters give n+1 pieces with empty
        // ones kept, so "a;;b;" splits into "a", "", "b", "".
        if (s == null || s.length() == 0)
            return new String[0];
        Vector v = new Vector();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(delim, start)) != -1) {
            v.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        // The tail after the last delimiter is always added, even when it is empty.
        v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // ── Вспомогательная: обрезка строки под ширину ───────────

    private String shorten(String text, Font f, int maxW) {
        if (text == null)
            return "";
        // Text that already fits is returned without the "...".
        if (f.stringWidth(text) <= maxW)
            return text;
        // Обрезаем с суффиксом ...
        String base = text;
        // Drops one trailing character per pass until base+"..." fits. It stops at three
        // characters, so with a very small maxW the result can still be wider than maxW.
        while (base.length() > 3 && f.stringWidth(new StringBuffer().append(base).append("...").toString()) > maxW) {
            base = base.substring(0, base.length() - 1);
        }
        return new StringBuffer().append(base).append("...").toString();
    }

    // ══════════════════════════════════════════════════════════
    // ПЕРЕРИСОВКА
    // ══════════════════════════════════════════════════════════
    protected synchronized void paint(Graphics g) {
        int W = getWidth();
        int H = getHeight();

        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font smallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Card and list rows are one font height plus 3 px; list rows step by lineH+1.
        int lineH = small.getHeight() + 3;
        int headerH = smallBold.getHeight() + 6;

        int statusH = small.getHeight() + 4;

        // ── Фон ──────────────────────────────────────────────
        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, W, H);

        // ── Header ───────────────────────────────────────────
        g.setColor(0x16213E);
        g.fillRect(0, 0, W, headerH);
        g.setColor(0x00A2E8);
        g.fillRect(0, headerH - 2, W, 2);

        g.setFont(smallBold);
        g.setColor(0xFFD54F);
        // Baseline at the centre plus half the font height puts the text vertically in the middle
        // of the header.
        g.drawString(Lang.prTitle(), W / 2, headerH / 2 + smallBold.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        // ── Карточка с ником и id (фиксированная, всегда сверху) ──
        int cardTop = headerH + 3;

        g.setFont(small);

        // Строка 1 — Ник
        g.setColor(0x1E2A4A);
        g.fillRect(3, cardTop, W - 6, lineH);
        g.setColor(0xAAAAAA);
        g.drawString(Lang.prNick(), 6, cardTop + lineH / 2 + small.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xFFFFFF);
        // Right-aligned at W-6 and cut to W-60 px, which leaves room for the label drawn from the
        // left.
        g.drawString(shorten(midlet.getUsername(), small, W - 60), W - 6, cardTop + lineH / 2 + small.getHeight() / 2,
                Graphics.RIGHT | Graphics.BASELINE);

        // Строка 2 — ID
        int cardRow2 = cardTop + lineH + 2;
        g.setColor(0x1E2A4A);
        g.fillRect(3, cardRow2, W - 6, lineH);
        g.setColor(0xAAAAAA);
        g.drawString(Lang.prId(), 6, cardRow2 + lineH / 2 + small.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xFFFFFF);
        g.drawString(shorten(midlet.getJavabloxId(), small, W - 60), W - 6,
                cardRow2 + lineH / 2 + small.getHeight() / 2, Graphics.RIGHT | Graphics.BASELINE);

        // ── Разделитель ──────────────────────────────────────
        int listTop = cardRow2 + lineH + 4;
        g.setColor(0x00A2E8);
        g.fillRect(3, listTop, W - 6, 2);
        // Skips the 2 px divider plus a 4 px gap before the first list row.
        listTop += 6;

        // ── Область списка (scrollable) ───────────────────────
        int listBottom = H - statusH - 2;
        int listH = listBottom - listTop;
        // Rows that fit: with listH 200 and lineH 15, 200/16 gives 12 rows. At least one row is
        // kept even on a tiny screen.
        int visLines = listH / (lineH + 1);
        if (visLines < 1)
            visLines = 1;

        // With 20 lines and 12 visible rows this gives 8. Clamping here also handles a list that
        // shrank after a reload.
        maxScroll = Math.max(0, lines.size() - visLines);
        if (scrollOffset > maxScroll)
            scrollOffset = maxScroll;
        if (scrollOffset < 0)
            scrollOffset = 0;

        if (!loaded) {
            g.setColor(0x888888);
            g.setFont(small);
            g.drawString(Lang.loading(), W / 2, listTop + 20 + small.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        } else {
            int y = listTop;
            for (int i = scrollOffset; i < lines.size() && i < scrollOffset + visLines; i++) {
                String line = (String) lines.elementAt(i);
                // Разбиваем "Ключ:значение" на две части
                int colon = line.indexOf(':');
                // colon > 0 means a line with no colon, or one that starts with ':', is drawn
                // whole on the left.
                if (colon > 0) {
                    // The key keeps its colon, and the value is trimmed of spaces after it.
                    String key = line.substring(0, colon + 1);
                    String val = line.substring(colon + 1).trim();
                    // Ключ серым
                    g.setColor(0x888888);
                    g.setFont(small);
                    g.drawString(key, 8, y + lineH / 2 + small.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
                    // The 12 px is padding; the value's width budget W-keyW-10 keeps it from
                    // running into the key.
                    int keyW = small.stringWidth(key) + 12;
                    // Значение белым
                    g.setColor(0xFFFFFF);
                    g.drawString(shorten(val, small, W - keyW - 10), W - 8, y + lineH / 2 + small.getHeight() / 2,
                            Graphics.RIGHT | Graphics.BASELINE);
                } else {
                    g.setColor(0xFFFFFF);
                    g.setFont(small);
                    g.drawString(shorten(line, small, W - 16), 8, y + lineH / 2 + small.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
                }
                y += lineH + 1;
            }

            // ── Индикаторы прокрутки ─────────────────────────
            if (scrollOffset > 0) {
                g.setColor(0xFFD54F);
                g.fillTriangle(W - 8, listTop + 2, W - 2, listTop + 2, W - 5, listTop + 6);
            }
            if (scrollOffset + visLines < lines.size()) {
                g.setColor(0xFFD54F);
                g.fillTriangle(W - 8, listBottom - 2, W - 2, listBottom - 2, W - 5, listBottom - 6);
            }
        }

        // ── Статус ───────────────────────────────────────────
        if (System.currentTimeMillis() - statusTime < 2000 && statusMsg.length() > 0) {
            g.setColor(0x000000);
            int sbw = small.stringWidth(statusMsg) + 10;
            // A 15 px black box centred on the message, drawn 20 px above the bottom panel.
            g.fillRect((W - sbw) / 2, H - statusH - 20, sbw, 15);
            g.setColor(0x00FF00);
            g.drawString(statusMsg, W / 2, H - statusH - 13 + small.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }

        // ── Нижняя панель ────────────────────────────────────
        g.setColor(0x16213E);
        g.fillRect(0, H - statusH, W, statusH);
        g.setColor(0xCCCCCC);
        g.setFont(small);
        g.drawString(Lang.prHint(), W / 2, H - statusH / 2 + small.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    // ── Команды меню ─────────────────────────────────────────
    public void commandAction(Command c, Displayable d) {
        // Stops the repaint loop before leaving. A load thread still in flight may finish later
        // and update this canvas after it is hidden.
        if (c == cmdExit) {
            running = false;
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        } else if (c == cmdRefresh) {
            // Same reload path as the 5 and FIRE keys.
            loadProfile();
        }
    }
}
