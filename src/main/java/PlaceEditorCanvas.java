/*
 * Implements a full-screen sandbox map editor for one place. A background thread fetches the
 * place's map text over HTTP and parses its SPAWN and BLOCK lines into a spawn point and a Vector
 * of rectangles. A second thread runs the loop, which reads held keys, either scrolls the camera
 * or resizes the stretch block, and repaints. Key presses place or break a block at the grid cell
 * under the screen centre, and the command menu saves, clears, toggles stretch mode and moves the
 * spawn. Saving serialises the same line format and posts it on a third thread, while mapLoaded
 * gates editing and dirty tracks edits the server has not yet confirmed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas is its own Runnable, for the loop, and its own CommandListener; the constructor
 * starts both the map loader and the loop.
 */
public class PlaceEditorCanvas extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    /**
     * Place identifier, sent URL-encoded as the place parameter both when loading and when saving.
     */
    private String place;

    /**
     * World coordinate of the screen's top-left corner. The screen centre (camX + width/2) picks
     * the cursor cell, and the loop clamps the camera to 60 pixels beyond the map on each side.
     */
    private int camX = 0;
    private int camY = 0;
    /**
     * Pixels the camera moves per loop tick while an arrow is held; with the 40 ms sleep that is
     * at most 500 pixels per second, less once painting time is added.
     */
    private int camSpeed = 20;

    /**
     * In stretch mode the arrows change stretchW and stretchH in 20-pixel steps instead of moving
     * the camera. With stretchDir 1 the block grows up and left from the cursor cell; with 0 the
     * block's top-left is the cursor cell.
     */
    private boolean stretchMode = false;
    private int stretchW = 20;
    private int stretchH = 20;
    private int stretchDir = 0;

    /**
     * Default spawn, kept when the map has no valid SPAWN line; it is replaced only by in-range
     * values and written back on save.
     */
    private int spawnX = 100;
    private int spawnY = 100;

    /**
     * The map is a 2000 by 2000 square in world pixels, and block sides run from 20 to 400.
     */
    private static final int MAP_MIN  = 0;
    private static final int MAP_MAX  = 2000;
    private static final int BLOCK_MIN = 20;
    private static final int BLOCK_MAX = 400;

    /**
     * BuildBlock rectangles in insertion order. Painting draws them in this order, and breaking
     * searches from the end, so the last-added block under the cursor goes first.
     */
    private Vector buildBlocks = new Vector();

    /**
     * running stops the loop, mapLoaded gates editing and full painting, dirty marks unsaved
     * edits, and saving refuses a second upload. All four are read and written from the UI thread,
     * the loop thread and the network threads.
     */
    private boolean running   = true;
    private boolean mapLoaded = false;
    private boolean dirty     = false;
    private boolean saving    = false;

    private Command cmdBack;
    private Command cmdSave;
    private Command cmdClear;
    private Command cmdStretch;
    private Command cmdSpawn;

    /**
     * Key codes currently held, stored as Integer keys. keyPressed adds them and keyReleased
     * removes them; hideNotify and each stretch step empty the whole set.
     */
    private Hashtable pressedKeys = new Hashtable();

    /**
     * frameCount counts loop ticks and is copied into currentFps once at least 1000 ms have
     * passed, so the HUD shows the ticks of roughly the last second.
     */
    private int  currentFps = 0;
    private int  frameCount = 0;
    private long lastFpsTime = 0;

    private static final Font FONT_SMALL = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ================================================================
    //  Конструктор
    // ================================================================
    public PlaceEditorCanvas(MyMidlet midlet, String place) {
        // Delegates with the mode "sandbox".
        this(midlet, place, "sandbox");
    }

    public PlaceEditorCanvas(MyMidlet midlet, String place, String mode) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.place  = place;

        // Loaded before the loop starts, because the loop, the key handlers and paint read key
        // codes and the FPS flag from Settings.
        Settings.load();

        // The command type and priority set the menu order. cmdStretch is recreated whenever its
        // label has to change.
        cmdBack    = new Command(Lang.exit(),    Command.BACK, 1);
        cmdSave    = new Command(Lang.edSave(),  Command.OK,   2);
        cmdClear   = new Command(Lang.edClear(), Command.SCREEN, 3);
        cmdStretch = new Command(Lang.edStretchOff(), Command.SCREEN, 4);
        cmdSpawn   = new Command(Lang.edSpawn(), Command.SCREEN, 5);

        addCommand(cmdBack);
        addCommand(cmdSave);
        addCommand(cmdClear);
        addCommand(cmdStretch);
        addCommand(cmdSpawn);
        setCommandListener(this);

        // Loading runs on its own thread, so the constructor returns at once, and the loop paints
        // the loading screen until mapLoaded becomes true.
        loadMapFromServer();
        new Thread(this).start();
    }

    // ================================================================
    //  Загрузка / сохранение
    // ================================================================
    private void loadMapFromServer() {
        new Thread(new Runnable() { public void run() {
            try {
                // Requests place_map?place=<encoded place> under the server base. Any exception
                // from this request or from parsing takes the error branch below.
                String data = sendGet(getServerUrl() + "place_map?place="
                        + urlEncode(place));
                parseMapData(data);
            } catch (Exception e) {
                // Without the stored map the editor does not open, because a save would
                // overwrite that map with an empty one. The lobby comes back behind the error.
                running = false;
                midlet.getDisplay().setCurrent(
                        new Alert(Lang.loading(), Lang.netError(), null, AlertType.ERROR),
                        new LobbyForm(midlet, midlet.getUsername()));
                return;
            }
            // The camera starts centred on the spawn point.
            camX = spawnX - getWidth()  / 2;
            camY = spawnY - getHeight() / 2;
            // Set last, after the camera, so the loop and paint never work with the camera as it
            // was before loading.
            mapLoaded = true;
        }}).start();
    }

    private void parseMapData(String data) {
        // The list is cleared first, so a reload replaces the blocks rather than adding to them. A
        // null response leaves the current spawn and no blocks.
        buildBlocks.removeAllElements();
        if (data == null) return;
        // Each line that is neither empty nor starts with # is split on '=' into a command and its
        // comma-separated values; the command name is matched without regard to case.
        String[] lines = split(data, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] parts = split(line, '=');
            if (parts.length < 2) continue;
            String cmd = parts[0].trim().toUpperCase();
            // A malformed number throws NumberFormatException, which the empty catch absorbs, so
            // only that one line is skipped.
            try {
                if (cmd.equals("SPAWN")) {
                    // Each axis is accepted on its own within 0..2000, so SPAWN=50,5000 sets
                    // spawnX to 50 and keeps the current spawnY.
                    String[] c = split(parts[1], ',');
                    if (c.length >= 2) {
                        int sx = Integer.parseInt(c[0].trim());
                        int sy = Integer.parseInt(c[1].trim());
                        if (sx >= MAP_MIN && sx <= MAP_MAX) spawnX = sx;
                        if (sy >= MAP_MIN && sy <= MAP_MAX) spawnY = sy;
                    }
                } else if (cmd.equals("BLOCK")) {
                    String[] c = split(parts[1], ',');
                    if (c.length >= 4) {
                        int bx = Integer.parseInt(c[0].trim());
                        int by = Integer.parseInt(c[1].trim());
                        // Sizes are clamped and rounded down to a multiple of 20: 35 becomes 20,
                        // 130 becomes 120, 900 becomes 400 and -5 becomes 20.
                        int bw = clampSize(Integer.parseInt(c[2].trim()));
                        int bh = clampSize(Integer.parseInt(c[3].trim()));
                        // Blocks that reach outside the map are dropped. A block whose top-left
                        // point lies inside an already loaded block is skipped, so the earlier
                        // line wins.
                        if (inMap(bx,by,bw,bh) && !isBuildBlockAt(bx,by))
                            buildBlocks.addElement(new BuildBlock(bx,by,bw,bh));
                    } else if (c.length >= 2) {
                        // A line with only two values gives a 20x20 block at that position.
                        int bx = Integer.parseInt(c[0].trim());
                        int by = Integer.parseInt(c[1].trim());
                        if (inMap(bx,by,20,20) && !isBuildBlockAt(bx,by))
                            buildBlocks.addElement(new BuildBlock(bx,by,20,20));
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The map text is built on the calling thread before the upload starts, so later edits do not
     * change what is sent. saving stays true until the thread ends, and calls made in the meantime
     * return at once.
     */
    private void saveMapToServer(final boolean andExit) {
        if (saving) return;
        saving = true;
        final String mapStr = buildMapString();
        new Thread(new Runnable() { public void run() {
            String reply = "";
            try {
                // The session key, the place and the map text are each percent-encoded into a form
                // body.
                String post = "key="   + urlEncode(midlet.getSessionKey())
                        + "&place=" + urlEncode(place)
                        + "&map="   + urlEncode(mapStr);
                reply = sendPost("place_map_save", post);
                // The unsaved flag is cleared only on an "OK" reply, and only if nothing was
                // placed, broken or moved while the upload ran.
                if (reply.startsWith("OK") && mapStr.equals(buildMapString())) dirty = false;
            } catch (Exception e) {}
            // Reset before the alert or the exit, so the HUD stops showing the saving message and
            // Save works again.
            saving = false;
            // When leaving with unsaved changes, the exit happens only after the upload
            // succeeded. Otherwise the editor stays open with the changes and shows the error;
            // Save tries again, and a second Back leaves without saving.
            if (reply.startsWith("OK")) {
                if (andExit) exitNow();
            } else {
                if (andExit) dirty = false;
                // For an ERROR| reply, the text after the six-character prefix is shown. Any other
                // reply that is not OK, or a failed request where reply stays empty, shows the
                // network error. The editor comes back after the alert.
                midlet.getDisplay().setCurrent(new Alert(Lang.edSave(),
                        reply.startsWith("ERROR|") ? Lang.serverErr() + ": " + reply.substring(6)
                                : Lang.netError(), null, AlertType.ERROR), PlaceEditorCanvas.this);
            }
        }}).start();
    }

    /**
     * Produces the format parseMapData reads: a MODE line, which the parser skips because it
     * handles only SPAWN and BLOCK, then one SPAWN line and one BLOCK=x,y,w,h line per block in
     * list order. Example: a 40x20 block at (60,80) gives BLOCK=60,80,40,20.
     */
    private String buildMapString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MODE=SANDBOX\n");
        sb.append("SPAWN=").append(spawnX).append(",").append(spawnY).append("\n");
        for (int i = 0; i < buildBlocks.size(); i++) {
            BuildBlock bb = (BuildBlock) buildBlocks.elementAt(i);
            sb.append("BLOCK=").append(bb.x).append(",").append(bb.y)
              .append(",").append(bb.w).append(",").append(bb.h).append("\n");
        }
        return sb.toString();
    }

    /**
     * Clearing running ends the loop thread after its current tick. A new LobbyForm is then built
     * for the current user.
     */
    private void exitNow() {
        running = false;
        midlet.getDisplay().setCurrent(
                new LobbyForm(midlet, midlet.getUsername()));
    }

    // ================================================================
    //  Проверка кнопок
    // ================================================================
    private boolean isPressed(int code) {
        // A code of 0 is never reported as held, even if one is stored.
        if (code == 0) return false;
        return pressedKeys.containsKey(new Integer(code));
    }

    // ================================================================
    //  Клавиши
    // ================================================================
    protected void keyPressed(int code) {
        // The key code is stored as both key and value; only its presence in the table matters.
        pressedKeys.put(new Integer(code), new Integer(code));

        // Place and break act once per press here, while arrows are polled by the loop on each
        // tick.
        if (code == Settings.getKeyPlace()) {
            doPlaceBlock();
        } else if (code == Settings.getKeyBreak()) {
            doBreakBlock();
        }
        // стрелки обрабатываются в game loop через isPressed()
    }

    protected void keyReleased(int code) {
        pressedKeys.remove(new Integer(code));
    }

    protected void hideNotify() {
        // A key held while the canvas is hidden, for example behind an Alert, would otherwise stay
        // in the set, because its release is not delivered to this canvas.
        pressedKeys.clear();
    }

    protected void showNotify() {}

    // ================================================================
    //  Размер блока
    // ================================================================
    private int clampSize(int s) {
        // Only in-range values are rounded. Since 20 and 400 are multiples of 20, every result is
        // a multiple of 20 between 20 and 400.
        if (s < BLOCK_MIN) return BLOCK_MIN;
        if (s > BLOCK_MAX) return BLOCK_MAX;
        return (s / 20) * 20;
    }

    private boolean inMap(int x, int y, int w, int h) {
        // True only when the whole rectangle lies within 0..2000, and touching the far edge is
        // allowed: x=1980 with w=20 passes, x=1990 with w=20 fails.
        return x >= MAP_MIN && y >= MAP_MIN
            && x + w <= MAP_MAX && y + h <= MAP_MAX;
    }

    private int cursorBlockX() {
        // Example: camX = -20 on a 240-wide screen gives (-20 + 120) / 20 * 20 = 100. For negative
        // sums, integer division truncates toward zero, so -50 gives -40.
        return ((camX + getWidth()  / 2) / 20) * 20;
    }

    private int cursorBlockY() {
        return ((camY + getHeight() / 2) / 20) * 20;
    }

    // ================================================================
    //  Строительство
    // ================================================================
    private void doPlaceBlock() {
        // Ignored until the map has loaded. The block takes the cursor cell and the current
        // stretch size.
        if (!mapLoaded) return;
        int bx = cursorBlockX();
        int by = cursorBlockY();
        int bw = stretchW;
        int bh = stretchH;
        // With stretchDir 1 the cursor cell becomes the block's bottom-right cell: a 60x40 block
        // at cursor (200,100) starts at (160,80).
        if (stretchDir == 1) { bx -= bw - 20; by -= bh - 20; }
        // The rectangle is pushed inside the left and top edges and cut at the right and bottom
        // edges, and clampSize rounds the cut size down: bx 1960 with bw 100 gives bw 40.
        if (bx < MAP_MIN) bx = MAP_MIN;
        if (by < MAP_MIN) by = MAP_MIN;
        if (bx + bw > MAP_MAX) bw = MAP_MAX - bx;
        if (by + bh > MAP_MAX) bh = MAP_MAX - by;
        bw = clampSize(bw); bh = clampSize(bh);
        if (bw < BLOCK_MIN || bh < BLOCK_MIN) return;
        // Only the top-left point is tested, so a new block may overlap an existing one that does
        // not cover that point.
        if (isBuildBlockAt(bx, by)) return;
        buildBlocks.addElement(new BuildBlock(bx, by, bw, bh));
        dirty = true;
        repaint();
    }

    private void doBreakBlock() {
        if (!mapLoaded) return;
        int bx = cursorBlockX();
        int by = cursorBlockY();
        // Searches from the end and removes only the first match, so one press removes the
        // last-added block containing the cursor cell's top-left point.
        for (int i = buildBlocks.size() - 1; i >= 0; i--) {
            BuildBlock bb = (BuildBlock) buildBlocks.elementAt(i);
            if (bx >= bb.x && bx < bb.x + bb.w
                    && by >= bb.y && by < bb.y + bb.h) {
                buildBlocks.removeElementAt(i);
                dirty = true;
                repaint();
                return;
            }
        }
    }

    private boolean isBuildBlockAt(int x, int y) {
        // The point test includes the left and top edges and excludes the right and bottom: a
        // 20x20 block at (40,40) covers (40,40) but not (60,40).
        for (int i = 0; i < buildBlocks.size(); i++) {
            BuildBlock bb = (BuildBlock) buildBlocks.elementAt(i);
            if (x >= bb.x && x < bb.x + bb.w
                    && y >= bb.y && y < bb.y + bb.h) return true;
        }
        return false;
    }

    // ================================================================
    //  Команды
    // ================================================================
    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            // Back with unsaved edits saves first, and saveMapToServer exits only after a
            // successful reply.
            if (dirty) saveMapToServer(true);
            else exitNow();
        } else if (c == cmdSave) {
            saveMapToServer(false);
        } else if (c == cmdClear) {
            // Only the OK-type command empties the list; either answer returns to the editor.
            Alert alert = new Alert(Lang.edClear(), Lang.edClearQ(),
                    null, AlertType.CONFIRMATION);
            alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
            alert.addCommand(new Command(Lang.no(),  Command.CANCEL, 2));
            alert.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                    if (c.getCommandType() == Command.OK) {
                        buildBlocks.removeAllElements();
                        // Marked dirty so that Back uploads the emptied map.
                        dirty = true;
                    }
                    midlet.getDisplay().setCurrent(PlaceEditorCanvas.this);
                }
            });
            midlet.getDisplay().setCurrent(alert);
        } else if (c == cmdStretch) {
            // Toggling either way resets the stretch size to one 20x20 cell, while stretchDir
            // keeps its last value.
            stretchMode = !stretchMode;
            stretchW = 20; stretchH = 20;
            // A Command's label cannot be changed, so it is replaced with a new one to show the
            // new state.
            removeCommand(cmdStretch);
            cmdStretch = new Command(stretchMode
                    ? Lang.edStretchOn() : Lang.edStretchOff(),
                    Command.SCREEN, 4);
            addCommand(cmdStretch);
            repaint();
        } else if (c == cmdSpawn) {
            // The spawn snaps to the cursor cell, the same cell a block would be placed in.
            spawnX = cursorBlockX();
            spawnY = cursorBlockY();
            dirty = true;
            // Визуальное подтверждение
            Alert a = new Alert(Lang.edSpawn(),
                    Lang.edSpawnMsg() + " " + spawnX + "," + spawnY,
                    null, AlertType.INFO);
            // The info alert closes itself after 1.5 seconds and then returns to this canvas.
            a.setTimeout(1500);
            midlet.getDisplay().setCurrent(a, this);
        }
    }

    // ================================================================
    //  Game loop
    // ================================================================
    public void run() {
        lastFpsTime = System.currentTimeMillis();
        while (running) {
            try {
                // Until loading finishes, the loop only repaints the loading screen every 50 ms.
                if (!mapLoaded) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(50);
                    continue;
                }

                // The key codes are read from Settings on every tick rather than once.
                int kUp    = Settings.getKeyUp();
                int kDown  = Settings.getKeyDown();
                int kLeft  = Settings.getKeyLeft();
                int kRight = Settings.getKeyRight();

                boolean left  = isPressed(kLeft);
                boolean right = isPressed(kRight);
                boolean up    = isPressed(kUp);
                boolean down  = isPressed(kDown);

                int dx = 0, dy = 0;
                // Left wins over right and up over down when both are held; one horizontal and one
                // vertical step combine into a diagonal.
                if (left)  dx = -camSpeed;
                else if (right) dx = camSpeed;
                if (up)    dy = -camSpeed;
                else if (down)  dy = camSpeed;

                // Камера может выходить за край карты на 60 пикселей.
                // In stretch mode the arrows size the block and the camera stays on the cursor.
                if (!stretchMode) {
                    camX += dx;
                    camY += dy;
                }
                // Clamping runs on every tick, in stretch mode too, so the loader's initial camera
                // is also pulled into range. Example: on a 240x320 screen camX runs from -60 to
                // 1820 and camY from -60 to 1740.
                int padEx = 60;
                int camMinX = MAP_MIN - padEx;
                int camMinY = MAP_MIN - padEx;
                int camMaxX = MAP_MAX - getWidth()  + padEx;
                int camMaxY = MAP_MAX - getHeight() + padEx;
                if (camX < camMinX) camX = camMinX;
                if (camY < camMinY) camY = camMinY;
                if (camX > camMaxX) camX = camMaxX;
                if (camY > camMaxY) camY = camMaxY;

                // Стретч через стрелки
                if (stretchMode) {
                    // Each step is 20 pixels and wraps: shrinking below 20 jumps to 400, and
                    // growing past 400 jumps to 20. Left and up set stretchDir to 1, right and
                    // down set it to 0, so the anchor follows the last arrow.
                    if (left)        { stretchW -= 20; if (stretchW < BLOCK_MIN) stretchW = BLOCK_MAX; stretchDir = 1; }
                    else if (right)  { stretchW += 20; if (stretchW > BLOCK_MAX) stretchW = BLOCK_MIN; stretchDir = 0; }
                    else if (up)     { stretchH -= 20; if (stretchH < BLOCK_MIN) stretchH = BLOCK_MAX; stretchDir = 1; }
                    else if (down)   { stretchH += 20; if (stretchH > BLOCK_MAX) stretchH = BLOCK_MIN; stretchDir = 0; }
                    // One step per press: a held arrow counts once, as if released.
                    if (left || right || up || down) pressedKeys.clear();
                }

                // Counting happens only after loading, so the FPS value stays at 0 on the loading
                // screen.
                frameCount++;
                long now = System.currentTimeMillis();
                if (now - lastFpsTime >= 1000) {
                    currentFps = frameCount;
                    frameCount = 0;
                    lastFpsTime = now;
                }

                repaint();
                serviceRepaints();
                // The 40 ms sleep plus the time to paint sets the tick rate. The catch swallows
                // any exception, including an interrupted sleep, and keeps the loop running.
                Thread.sleep(40);
            } catch (Exception e) {}
        }
    }

    // ================================================================
    //  Отрисовка маркера спавна
    // ================================================================
    private void drawSpawnMarker(Graphics g, int wx, int wy) {
        // Квадрат на позиции спавна
        g.setColor(0xA2E8);
        // Drawn in world coordinates as the 20x20 cell at the spawn, with a small face and a label
        // centred over the middle of the square.
        g.fillRect(wx, wy, 20, 20);
        g.setColor(0xFFFFFF);
        g.drawRect(wx, wy, 20, 20);
        // Лицо: глаза и рот
        g.setColor(0x000000);
        g.fillRect(wx + 6,  wy + 8, 2, 2);
        g.fillRect(wx + 12, wy + 8, 2, 2);
        g.drawLine(wx + 6, wy + 14, wx + 14, wy + 14);
        g.setColor(0xFFD54F);
        g.setFont(FONT_SMALL);
        g.drawString("SPAWN", wx + 10, wy - 12 + FONT_SMALL.getHeight(),
                Graphics.BASELINE | Graphics.HCENTER);
    }

    // ================================================================
    //  Рисование
    // ================================================================
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // Before loading, only a plain background and the loading text are drawn, so the
        // half-initialised camera and map are never shown.
        if (!mapLoaded) {
            g.setColor(0x121212);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.setFont(FONT_SMALL);
            g.drawString(Lang.loading(), w / 2, h / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        // ── Фон на весь экран ──
        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, w, h);

        // Сетка
        g.setColor(0xBDBDBD);
        // Grid dots are drawn in screen space, offset by camX % 20 so that they line up with world
        // multiples of 20. The extra row and column on each side cover partial cells. For camX =
        // -30 Java's % gives -10, so the offset is 10, still aligned.
        int gridOffX = -(camX % 20);
        int gridOffY = -(camY % 20);
        for (int gx = gridOffX - 20; gx < w + 20; gx += 20)
            for (int gy = gridOffY - 20; gy < h + 20; gy += 20)
                g.fillRect(gx, gy, 2, 2);

        // ── Мир ──
        g.translate(-camX, -camY);

        // Граница мира
        g.setColor(0x888888);
        // After the translate, drawing uses world coordinates, and the border outlines the
        // 2000x2000 map.
        g.drawRect(0, 0, MAP_MAX, MAP_MAX);

        // Блоки
        for (int i = 0; i < buildBlocks.size(); i++) {
            // Each block is filled, then gets a 4-pixel strip along its bottom and top in two
            // other colours, then an outline.
            BuildBlock bb = (BuildBlock) buildBlocks.elementAt(i);
            g.setColor(0xFFC107);
            g.fillRect(bb.x, bb.y, bb.w, bb.h);
            g.setColor(0xFFA000);
            g.fillRect(bb.x, bb.y + bb.h - 4, bb.w, 4);
            g.setColor(0xFFD54F);
            g.fillRect(bb.x, bb.y, bb.w, 4);
            g.setColor(0x000000);
            g.drawRect(bb.x, bb.y, bb.w, bb.h);
        }

        // Маркер спавна
        drawSpawnMarker(g, spawnX, spawnY);

        // Предварительный просмотр блока
        int curX = cursorBlockX();
        // The preview uses the same stretch shift and right and bottom cut as doPlaceBlock, then
        // raises either side back to 20 if the cut left it smaller.
        int curY = cursorBlockY();
        int pvX = curX;
        int pvY = curY;
        int pvW = stretchW;
        int pvH = stretchH;
        if (stretchDir == 1) { pvX -= pvW - 20; pvY -= pvH - 20; }
        if (pvX + pvW > MAP_MAX) pvW = MAP_MAX - pvX;
        if (pvY + pvH > MAP_MAX) pvH = MAP_MAX - pvY;
        if (pvW < BLOCK_MIN) pvW = BLOCK_MIN;
        if (pvH < BLOCK_MIN) pvH = BLOCK_MIN;
        // The outline is red when the cursor cell's point already lies inside a block and green
        // otherwise. Two nested rectangles give a 2-pixel border.
        boolean occupied = isBuildBlockAt(curX, curY);
        g.setColor(occupied ? 0xFF0000 : 0x00FF00);
        g.drawRect(pvX, pvY, pvW, pvH);
        g.drawRect(pvX + 1, pvY + 1, pvW - 2, pvH - 2);

        // ── Возврат ──
        g.translate(camX, camY);

        // ── HUD поверх экрана ──

        // FPS
        if (Settings.isFpsVisible()) {
            // Back in screen space, the HUD boxes are sized from the small font's string width and
            // height.
            String fpsStr = "FPS: " + currentFps;
            g.setFont(FONT_SMALL);
            g.setColor(0x212121);
            g.fillRect(4, 4, FONT_SMALL.stringWidth(fpsStr) + 10,
                    FONT_SMALL.getHeight() + 4);
            g.setColor(0xFFD54F);
            g.drawRect(4, 4, FONT_SMALL.stringWidth(fpsStr) + 10,
                    FONT_SMALL.getHeight() + 4);
            g.drawString(fpsStr, 9, 6 + FONT_SMALL.getHeight(),
                    Graphics.BASELINE | Graphics.LEFT);
        }

        // Координаты курсора
        String coord = "X:" + curX + " Y:" + curY;
        // The coordinate box is always placed one row below the FPS box position, whether or not
        // FPS is shown.
        g.setFont(FONT_SMALL);
        g.setColor(0x212121);
        g.fillRect(4, 6 + FONT_SMALL.getHeight() + 4,
                FONT_SMALL.stringWidth(coord) + 10,
                FONT_SMALL.getHeight() + 4);
        g.setColor(0xA2E8);
        g.drawRect(4, 6 + FONT_SMALL.getHeight() + 4,
                FONT_SMALL.stringWidth(coord) + 10,
                FONT_SMALL.getHeight() + 4);
        g.setColor(0xFFFFFF);
        g.drawString(coord, 9,
                6 + FONT_SMALL.getHeight() + 6 + FONT_SMALL.getHeight(),
                Graphics.BASELINE | Graphics.LEFT);

        // Стретч индикатор
        if (stretchMode) {
            g.setColor(0xFFD54F);
            // Lang.RU uses the Russian label.
            g.drawString((Lang.get() == Lang.RU ? "Растяжка: " : "Stretch: ")
                    + stretchW + "x" + stretchH
                    + (stretchDir == 1 ? " ←↑" : " →↓"),
                    w / 2, h - 8,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

        // Сохранение
        if (saving) {
            // Shown for as long as the upload thread is running.
            g.setColor(0xFFD54F);
            g.drawString(Lang.edSaving(), w / 2, 8 + FONT_SMALL.getHeight(),
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    // ================================================================
    //  HTTP / URL
    // ================================================================
    private String getServerUrl() {
        String url = midlet.getServerUrl();
        // Appends a slash only when one is missing, so relative paths can be joined directly.
        return url.endsWith("/") ? url : url + "/";
    }

    private String sendGet(String urlStr) throws Exception {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            // Connection: close asks the server to close the connection after this reply.
            conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            is = conn.openInputStream();
            bos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) bos.write(b);
            // The whole body is read byte by byte into memory and decoded as UTF-8.
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            // Each close is wrapped separately so that one failure does not stop the others; this
            // finally block also runs after the return.
            if (bos  != null) { try { bos.close();  } catch (Exception e) {} }
            if (is   != null) { try { is.close();   } catch (Exception e) {} }
            if (conn != null) { try { conn.close();  } catch (Exception e) {} }
        }
    }

    private String sendPost(String relativeUrl, String data) throws Exception {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            // Unlike sendGet, the URL is relative to the server base, and the reply is trimmed so
            // that no trailing whitespace ends up in the error text.
            conn = (HttpConnection) Connector.open(getServerUrl() + relativeUrl);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            os = conn.openOutputStream();
            // The body is written and flushed before openInputStream, which completes the request
            // and waits for the reply.
            os.write(data.getBytes("UTF-8"));
            os.flush();
            is = conn.openInputStream();
            bos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) bos.write(b);
            return new String(bos.toByteArray(), "UTF-8").trim();
        } finally {
            if (bos  != null) { try { bos.close();  } catch (Exception e) {} }
            if (is   != null) { try { is.close();   } catch (Exception e) {} }
            if (os   != null) { try { os.close();   } catch (Exception e) {} }
            if (conn != null) { try { conn.close();  } catch (Exception e) {} }
        }
    }

    private String urlEncode(String s) {
        // Percent-encodes every UTF-8 byte except A-Z, a-z, 0-9 and - _ . *. A space becomes %20,
        // not +, and each newline in the map becomes %0A; é, bytes C3 A9, gives %C3%A9.
        StringBuffer sb = new StringBuffer();
        byte[] b;
        // If UTF-8 is not supported, the platform's default encoding is used instead.
        try { b = s.getBytes("UTF-8"); } catch (Exception e) { b = s.getBytes(); }
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns the negative signed bytes of multi-byte characters into
            // 0..255 before the range tests.
            int c = b[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt((c >> 4) & 0xF));
                sb.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    private String[] split(String s, char sep) {
        // Null or empty input gives no parts. Otherwise the string is split at every separator and
        // empty pieces are kept: "a,,b" gives three parts, and "a," gives "a" and "".
        if (s == null || s.length() == 0) return new String[0];
        Vector v = new Vector();
        int start = 0, idx;
        while ((idx = s.indexOf(sep, start)) != -1) {
            v.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        // The text after the last separator is always added, so input without the separator comes
        // back as one part, which is how parseMapData skips lines without '='.
        v.addElement(s.substring(start));
        String[] res = new String[v.size()];
        v.copyInto(res);
        return res;
    }
}
