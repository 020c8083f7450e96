/*
 * Shows a full-screen picker for one of 64 colours laid out in an 8-column grid, previews a small
 * animated figure in the chosen colour, and saves the choice both locally and to a server. The
 * constructor loads settings, clamps the stored index, registers the commands, may start looping
 * MIDI music, and then starts a thread that bumps `frame` and repaints every 50 ms. Keys and
 * commands either move `skin` or call `doSave`. `doSave` writes `Settings`, posts the choice on a
 * worker thread, and hands the reply back to the event thread through `callSerially`. While
 * `saving` is true, keys and commands are ignored.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SkinForm extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    /**
     * Index into SKIN_COLORS, kept in 0..SKIN_COUNT-1 by clamp on load and by the edge checks in
     * keyPressed.
     */
    private int skin = 0;

    /**
     * Read by the repaint loop; Back sets it false so that thread ends.
     */
    private boolean running = true;
    /**
     * Tick counter advanced about every 50 ms; drawPreviewPlayer derives the blink and arm bob
     * from it.
     */
    private int frame = 0;
    /**
     * True from doSave until the server reply is applied on the event thread; it blocks keys, Back
     * and Save, and switches the footer text.
     */
    private boolean saving = false;
    private String statusMsg = "";
    /**
     * paint shows statusMsg only during the 3000 ms after this timestamp.
     */
    private long statusTime = 0;

    /**
     * Null while no music is loaded; hideNotify and showNotify skip it then.
     */
    private Player musicPlayer;
    private boolean soundEnabled = true;

    /**
     * Used to index SKIN_COLORS, so it must not exceed the array length; the array has 64 entries,
     * which with 8 columns gives exactly 8 full rows.
     */
    private static final int SKIN_COUNT = 64;
    private static final int COLS = 8;
    // Selectable skin colours, laid out as a grid of COLS columns
    private static final int[] SKIN_COLORS = {
        0xF44336,
        0xE91E63,
        0x9C27B0,
        0x673AB7,
        0x3F51B5,
        0x2196F3,
        0x03A9F4,
        0x00BCD4,
        0x009688,
        0x4CAF50,
        0x8BC34A,
        0xCDDC39,
        0xFFEB3B,
        0xFFC107,
        0xFF9800,
        0xFF5722,
        0x795548,
        0x9E9E9E,
        0x607D8B,
        0x000000,
        0xFFFFFF,
        0xFFCDD2,
        0xF8BBD0,
        0xE1BEE7,
        0xD1C4E9,
        0xC5CAE9,
        0xBBDEFB,
        0xB3E5FC,
        0xB2EBF2,
        0xB2DFDB,
        0xC8E6C9,
        0xDCEDC8,
        0xF0F4C3,
        0xFFF9C4,
        0xFFECB3,
        0xFFE0B2,
        0xFFCCBC,
        0xD7CCC8,
        0xF5F5F5,
        0x212121,
        0xEF9A9A,
        0xF48FB1,
        0xCE93D8,
        0xB39DDB,
        0x9FA8DA,
        0x90CAF9,
        0x81D4FA,
        0x80DEEA,
        0x80CBC4,
        0xA5D6A7,
        0xC5E1A5,
        0xE6EE9C,
        0xFFF59D,
        0xFFE082,
        0xFFCC80,
        0xFFAB91,
        0xBCAAA4,
        0xB0BEC5,
        0xE0E0E0,
        0x424242,
        0x8D6E63,
        0xA1887F,
        0xD4A373,
        0xFFF176,
    };

    public SkinForm(MyMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;

        // Settings must be loaded before the skin and sound values are read from it.
        Settings.load();
        skin = clamp(Settings.getSkin());
        soundEnabled = Settings.isSoundOn();

        cmdBack = new Command(Lang.back(), Command.BACK, 1);
        cmdSave = new Command(Lang.saveLabel(), Command.OK, 2);
        addCommand(cmdBack);
        addCommand(cmdSave);
        setCommandListener(this);

        // Music plays only when sound is on and the device is not reported as low-end.
        if (soundEnabled && !ScreenInfo.isLowEnd()) {
            startMusic("/skin.mid", "audio/midi");
        }

        // Started last, so the first repaint sees the commands and the state already set.
        new Thread(this).start();
    }

    /**
     * Pins a stored index into range, for example 70 becomes 63 and -1 becomes 0, so later
     * SKIN_COLORS lookups cannot go out of bounds.
     */
    private int clamp(int v) {
        if (v < 0) {
            return 0;
        }
        if (v >= SKIN_COUNT) {
            return SKIN_COUNT - 1;
        }
        return v;
    }

    public void run() {
        while (running) {
            try {
                frame++;
                repaint();
                // serviceRepaints waits for the pending paint, so frames are not queued faster
                // than they can be drawn; with the 50 ms sleep this gives at most about 20 frames
                // per second.
                serviceRepaints();
                Thread.sleep(50);
            } catch (Exception e) {
                // Any exception, such as an interrupted sleep, ends the loop for good.
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (saving) {
            return;
        }
        int action = 0;
        // getGameAction may throw for a key code it does not know; action then stays 0 and only
        // the numeric keys can match.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        // The index is split into grid coordinates, e.g. skin 13 gives col 5, row 1; RIGHT then
        // yields 14, while at col 7 it stays put because moves stop at the edges instead of
        // wrapping.
        int col = skin % COLS;
        int row = skin / COLS;

        if (keyCode == KEY_NUM2 || action == UP) {
            row--;
            if (row < 0) {
                row = 0;
            }
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            row++;
            // Rows rounded up: (64 + 7) / 8 = 8.
            int rows = (SKIN_COUNT + COLS - 1) / COLS;
            if (row >= rows) {
                row = rows - 1;
            }
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            col--;
            if (col < 0) {
                col = 0;
            }
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            col++;
            if (col >= COLS) {
                col = COLS - 1;
            }
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            doSave();
            return;
        }

        // A move into an unfilled cell of a partial last row would fall back to the last skin;
        // with 64 colours and 8 columns every row is full. Keys that match no branch just reassign
        // the same index.
        int newSkin = row * COLS + col;
        if (newSkin >= SKIN_COUNT) {
            newSkin = SKIN_COUNT - 1;
        }
        skin = newSkin;
        repaint();
    }

    /**
     * Pauses the music while the canvas is hidden; showNotify starts it again if sound is enabled.
     */
    protected void hideNotify() {
        try {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    protected void showNotify() {
        try {
            if (musicPlayer != null && soundEnabled) {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    private void startMusic(String resource, String type) {
        // Releases any earlier player first so only one is held.
        stopMusic();
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, type);
                // Realize and prefetch before start let playback begin without a load delay; a
                // loop count of -1 repeats indefinitely.
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                // Stop, deallocate and close release the player's resources; nulling it afterwards
                // makes the notify handlers skip it.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    private void doSave() {
        saving = true;
        statusMsg = Lang.skSaving();
        statusTime = System.currentTimeMillis();
        // The local save is synchronous and happens before the network call, so the choice is kept
        // on the device whatever the server answers.
        Settings.setSkin(skin);
        Settings.save();

        // Copies the index so the value posted and the one shown in the status message are the
        // same.
        final int skinToSave = skin;
        new Thread(new Runnable() {
            public void run() {
                // Form-style body carrying the session key and the chosen index.
                String body = "key=" + midlet.getSessionKey() + "&skin=" + skinToSave;
                // The server's "OK" is what counts as saved; anything else shows the save error.
                final boolean ok = NetUtil.postSafe(getServerUrl() + "skin_set", body).startsWith("OK");
                // The result is applied through callSerially so that saving and the status fields
                // change on the event thread, not on this worker thread.
                midlet.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        saving = false;
                        statusMsg = ok ? Lang.skSaved() + " " + skinToSave : Lang.skSaveErr();
                        statusTime = System.currentTimeMillis();
                    }
                });
            }
        }).start();
    }

    /**
     * Draws a 40x48 figure centred on cx with its top at cy. Each part is filled and then outlined
     * in black; the torso is drawn after the arms so it covers their inner edge. Shirt and pants
     * both take the selected colour, while the skin tone is fixed.
     */
    private void drawPreviewPlayer(Graphics g, int cx, int cy) {
        int skinCol = 0xFFD54F;
        int shirtCol = SKIN_COLORS[skin];
        int pantsCol = SKIN_COLORS[skin];
        // True for 6 frames out of every 240, which is about 300 ms every 12 s at 50 ms per frame.
        boolean blink = ((frame / 6) % 40) == 0;
        // Flips between 0 and 1 every 8 frames, moving only the arms down by one pixel.
        int bob = (frame / 8) % 2 == 0 ? 0 : 1;

        int bw = 40, bh = 48;
        int bx = cx - bw / 2;
        int by = cy;

        g.setColor(0x606060);
        g.fillArc(bx + 4, by + bh - 2, bw - 8, 8, 0, 360);

        g.setColor(skinCol);
        g.fillRect(bx - 2, by + 16 + bob, 8, 16);
        g.setColor(0);
        g.drawRect(bx - 2, by + 16 + bob, 8, 16);
        g.setColor(skinCol);
        g.fillRect(bx + bw - 6, by + 16 + bob, 8, 16);
        g.setColor(0);
        g.drawRect(bx + bw - 6, by + 16 + bob, 8, 16);

        g.setColor(shirtCol);
        g.fillRect(bx + 6, by + 16, bw - 12, 18);
        g.setColor(0);
        g.drawRect(bx + 6, by + 16, bw - 12, 18);

        g.setColor(skinCol);
        g.fillRect(bx + 10, by + 2, bw - 20, 12);
        g.setColor(0);
        g.drawRect(bx + 10, by + 2, bw - 20, 12);
        g.setColor(0x4E342E);
        g.fillRect(bx + 8, by, bw - 16, 4);
        g.setColor(0);
        if (!blink) {
            g.fillRect(bx + 14, by + 6, 4, 4);
            g.fillRect(bx + 22, by + 6, 4, 4);
        } else {
            g.drawLine(bx + 14, by + 8, bx + 17, by + 8);
            g.drawLine(bx + 22, by + 8, bx + 25, by + 8);
        }
        g.drawLine(bx + 16, by + 11, bx + 24, by + 11);

        g.setColor(pantsCol);
        g.fillRect(bx + 6, by + 34, 12, 12);
        g.setColor(0);
        g.drawRect(bx + 6, by + 34, 12, 12);
        g.setColor(pantsCol);
        g.fillRect(bx + 6 + 16, by + 34, 12, 12);
        g.setColor(0);
        g.drawRect(bx + 6 + 16, by + 34, 12, 12);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Header and footer heights follow the font heights, so the layout adapts to the device
        // fonts.
        int headerH = fb.getHeight() + 6;
        int footerH = f.getHeight() + 4;

        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xBDBDBD);
        // Dot pattern every 20 px over the background.
        for (int x = 0; x < w; x += 20) {
            for (int y = 0; y < h; y += 20) {
                g.fillRect(x, y, 2, 2);
            }
        }

        g.setColor(0x16213E);
        g.fillRect(0, 0, w, headerH);
        g.setColor(0x00A2E8);
        g.fillRect(0, headerH - 2, w, 2);
        g.setFont(fb);
        g.setColor(0xFFD54F);
        g.drawString(Lang.skTitle(), w / 2, headerH / 2 + fb.getHeight() / 2,
                Graphics.HCENTER | Graphics.BASELINE);

        int prevY = headerH + 10;
        // Figure height 48 plus 16 px margin; the 60-px box around it is centred on the same x.
        int prevH = 48 + 16;
        drawPreviewPlayer(g, w / 2, prevY);
        g.setColor(0);
        g.drawRect(w / 2 - 30, prevY - 4, 60, prevH);

        int infoY = prevY + prevH + 4;
        g.setFont(f);
        g.setColor(0x1E2A4A);
        g.fillRect(3, infoY, w - 6, f.getHeight() + 6);
        g.setColor(0x00A2E8);
        g.drawRect(3, infoY, w - 6, f.getHeight() + 6);
        g.setColor(0xFFFFFF);
        g.drawString(Lang.skColor() + skin, 8, infoY + 3 + f.getHeight(),
                Graphics.LEFT | Graphics.BASELINE);
        int swW = f.getHeight() + 2;
        g.setColor(SKIN_COLORS[skin]);
        g.fillRect(w - swW - 8, infoY + 2, swW, swW);
        g.setColor(0);
        g.drawRect(w - swW - 8, infoY + 2, swW, swW);

        // Grid begins below the info bar; gridH is whatever remains above the footer.
        int gridTop = infoY + f.getHeight() + 10;
        int gridH = h - footerH - gridTop - 4;
        // Square cells sized to fit the width, within fixed bounds
        int cell = (w - 12) / COLS;
        // With w = 176, (176 - 12) / 8 = 20; with w = 240 the 28 is cut to 26; with w = 96 the 10
        // is raised to 12, and gridX is then 0.
        if (cell > 26) {
            cell = 26;
        }
        if (cell < 12) {
            cell = 12;
        }

        int gridW = cell * COLS;
        int gridX = (w - gridW) / 2;
        int rows = (SKIN_COUNT + COLS - 1) / COLS;
        int visRows = gridH / cell;
        // At least one row is drawn even when the grid height is zero or negative.
        if (visRows < 1) {
            visRows = 1;
        }
        // Scroll so the selected row stays visible
        int startRow = 0;
        int curRow = skin / COLS;
        // E.g. with 5 visible rows and skin 50, curRow is 6 and startRow becomes 2, so rows 2 to 6
        // are shown.
        if (curRow >= visRows) {
            startRow = curRow - visRows + 1;
        }
        // Stops the window running past the last row; when visRows exceeds rows this goes negative
        // and the next check resets it to 0.
        if (startRow + visRows > rows) {
            startRow = rows - visRows;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        // Number of rows actually drawn, never more than remain after startRow.
        int maxr = Math.min(visRows, rows - startRow);
        for (int r = 0; r < maxr; r++) {
            int rr = startRow + r;
            int cy = gridTop + r * cell;
            for (int c = 0; c < COLS; c++) {
                int idx = rr * COLS + c;
                if (idx >= SKIN_COUNT) {
                    break;
                }
                int cx = gridX + c * cell;
                g.setColor(SKIN_COLORS[idx]);
                g.fillRect(cx + 2, cy + 2, cell - 4, cell - 4);
                if (idx == skin) {
                    g.setColor(0x00FF00);
                    g.drawRect(cx, cy, cell, cell);
                    g.drawRect(cx + 1, cy + 1, cell - 2, cell - 2);
                } else {
                    g.setColor(0);
                    g.drawRect(cx, cy, cell, cell);
                }
            }
        }

        // A scrollbar appears only when not all rows fit. In that case maxr equals visRows and
        // rows - maxr is positive, so the division below is safe. E.g. maxr 5 and cell 20 give
        // barH 100 and thumbH 100 * 5 / 8 = 62, and the thumb moves (100 - 62) / 3 px per scrolled
        // row.
        if (visRows < rows) {
            int barX = gridX + gridW + 3;
            int barY = gridTop;
            int barH = maxr * cell;
            g.setColor(0);
            g.drawRect(barX, barY, 3, barH);
            int thumbH = barH * maxr / rows;
            if (thumbH < 4) {
                thumbH = 4;
            }
            int thumbY = barY + (barH - thumbH) * startRow / (rows - maxr);
            g.fillRect(barX, thumbY, 3, thumbH);
        }

        g.setColor(0x16213E);
        g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xCCCCCC);
        g.setFont(f);
        g.drawString(saving ? Lang.skSaving() : Lang.skHint(),
                w / 2, h - footerH / 2 + f.getHeight() / 2,
                Graphics.HCENTER | Graphics.BASELINE);

        // Overlay shows for 3 s after statusTime; because the loop repaints every 50 ms, it
        // disappears without any further trigger.
        if (System.currentTimeMillis() - statusTime < 3000 && statusMsg.length() > 0) {
            g.setColor(0);
            int sw = f.stringWidth(statusMsg) + 10;
            g.fillRect((w - sw) / 2, h - footerH - 20, sw, 15);
            g.setColor(0x00FF00);
            g.drawString(statusMsg, w / 2, h - footerH - 13 + f.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Assigned in the constructor and compared by identity in commandAction.
     */
    private Command cmdBack;
    private Command cmdSave;

    /**
     * Back and Save are refused while saving. Otherwise Back stops the repaint loop and the music
     * and persists the settings before leaving.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            if (saving) {
                return;
            }
            // Only an index that went through doSave reaches Settings; moving the selection and
            // then leaving with Back keeps the stored skin unchanged.
            running = false;
            stopMusic();
            Settings.save();
            midlet.getDisplay().setCurrent(
                    new LobbyForm(midlet, midlet.getUsername()));
        } else if (c == cmdSave && !saving) {
            doSave();
        }
    }

    /**
     * Ensures the base ends in exactly one slash, so appending "skin_set" always forms a path
     * segment.
     */
    private String getServerUrl() {
        String s = midlet.getServerUrl();
        if (!s.endsWith("/")) {
            return s + "/";
        }
        return s;
    }
}
