/*
 * Runs the game screen for one place. It loads that place's block map from the server and moves
 * the local player with the configured keys, blocked by map blocks and by other players. It draws
 * the grid, blocks, players, name tags, chat bubbles and an optional FPS, ping and coordinate
 * overlay. The constructor starts the render loop in run() plus background threads for position
 * sync, sound and chat polling, remote-player interpolation and ping. The sync and interpolation
 * threads idle until the map loader thread sets mapLoaded. Remote players live in otherPlayers:
 * networkSync replies write it, and interpolation, collision and paint read it. Every loop stops
 * once running is cleared by the back command.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Besides drawing, the canvas handles its own back and chat commands, and its run() is the
 * render-and-movement loop started from the constructor.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    /**
     * Place id sent with the map, join, chat and sound requests, so every request refers to the
     * same place.
     */
    private String place;

    // Позиция игрока
    private int playerX = 50;
    private int playerY = 50;
    /**
     * Side of the square hitbox and sprite in pixels; collision tests, name and bubble centering
     * and camera centering all use it. The constructor replaces the default with the ScreenInfo
     * value.
     */
    private int playerSize = 20;

    // Камера
    private int camX = 0;
    /**
     * World coordinate of the screen's top-left corner; paint translates by its negation so world
     * positions can be drawn directly.
     */
    private int camY = 0;

    /**
     * Set exactly once by the map loader thread, whether the load succeeded or not; until then
     * paint shows the loading text and the movement, sync and interpolation loops do no work.
     */
    private boolean mapLoaded = false;

    // Направления
    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;
    public static final int DIR_LEFT = 2;
    public static final int DIR_RIGHT = 3;

    // Локальное состояние игрока для отрисовки
    private int myDirection = DIR_DOWN;
    private boolean myIsMoving = false;
    private int myAnimTick = 0;

    // Другие игроки (имя -> PlayerData)
    private Hashtable otherPlayers = new Hashtable();

    /**
     * Read by every loop thread; setting it false makes each of them exit after its current pass.
     */
    private volatile boolean running = true;
    private Command backCmd;
    private Command chatCmd;

    /**
     * Highest chat message id seen, sent as last_id so the server can return only newer messages.
     */
    private int lastChatId = 0;
    /**
     * False until the first chat fetch finishes; that first fetch only advances lastChatId, so old
     * history does not pop up as bubbles.
     */
    private boolean initialChatFetched = false;
    /**
     * Highest sound event id seen, sent as last_id on each sound poll.
     */
    private int lastSoundEventId = 0;
    /**
     * Maps a sender name to its latest MessageData; paint shows the bubble for 5000 ms after the
     * stored time.
     */
    private Hashtable playerMessages = new Hashtable();
    private String myMessage = null;
    private long myMessageTime = 0;
    /**
     * Each row is {x, y, width, height} in world pixels; stays empty when the map fails to load,
     * which leaves the player free to walk anywhere.
     */
    private int[][] blocks = new int[0][0];

    private Player musicPlayer;

    /**
     * Number of frames counted by run() during the last full second.
     */
    private int currentFps = 0;
    private int frameCount = 0;
    private long lastFpsTime = 0;

    /**
     * Volatile because networkSync sets it on the sync thread and the request thread clears it; it
     * keeps at most one join request in flight unless SYNC_TIMEOUT forces a reset.
     */
    private volatile boolean syncInProgress = false;
    private long syncStartedAt = 0;
    // Сброс синхронизации, если сеть зависла
    private static final long SYNC_TIMEOUT = 5000; // 5 с
    // Игрок без обновлений дольше этого времени удаляется
    private static final long PLAYER_STALE = 5000; // 5 с

    // Настройки
    private boolean chatVisible = true;
    /**
     * Both copied from Settings in the constructor; chatVisible also gates chat polling, sending
     * and bubble drawing.
     */
    private boolean soundEnabled = true;

    // Hashtable вместо массива boolean — поддержка любых keyCode
    private Hashtable pressedKeys = new Hashtable();

    // Ping: меряем раз в 5 секунд
    private long lastPingMs = -1;

    // Шрифты — создаём один раз
    private static Font FONT_SMALL = null;
    /**
     * Creates the shared static font lazily; the constructor calls it before any paint, because
     * paint and the draw helpers use FONT_SMALL without a null check.
     */
    private static void ensureFonts() {
        if (FONT_SMALL == null) {
            FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    // Адаптивные параметры (заполняются в конструкторе из ScreenInfo)
    private int moveStep    = 5;   // пикселей за тик
    private int camSmooth   = 3;   // делитель плавности камеры
    private int gridSize    = 20;  // шаг сетки
    private int quality     = 1;   // уровень качества отрисовки
    /**
     * Replaced in the constructor by 1000 / fps with integer division, so 30 fps gives a 33 ms
     * sleep per frame.
     */
    private int frameDelay  = 30;  // ms

    // Кэш видимых блоков
    private int[]  visibleBlocks      = null;
    /**
     * visibleBlocks holds indices into blocks, and only its first visibleBlocksCount entries are
     * valid for the current camera.
     */
    private int    visibleBlocksCount = 0;
    /**
     * Integer.MIN_VALUE never equals a real camera position, so the next paint always rebuilds the
     * cache.
     */
    private int    lastCamX           = Integer.MIN_VALUE;
    private int    lastCamY           = Integer.MIN_VALUE;

    // ============================================================
    // ИНИЦИАЛИЗАЦИЯ
    // ============================================================

    // Палитра из 64 цветов (8x8) для 6-битного skin
    private static final int[] SKIN_COLORS = {
        0xF44336,0xE91E63,0x9C27B0,0x673AB7,0x3F51B5,0x2196F3,0x03A9F4,0x00BCD4,
        0x009688,0x4CAF50,0x8BC34A,0xCDDC39,0xFFEB3B,0xFFC107,0xFF9800,0xFF5722,
        0x795548,0x9E9E9E,0x607D8B,0x000000,0xFFFFFF,0xFFCDD2,0xF8BBD0,0xE1BEE7,
        0xD1C4E9,0xC5CAE9,0xBBDEFB,0xB3E5FC,0xB2EBF2,0xB2DFDB,0xC8E6C9,0xDCEDC8,
        0xF0F4C3,0xFFF9C4,0xFFECB3,0xFFE0B2,0xFFCCBC,0xD7CCC8,0xF5F5F5,0x212121,
        0xEF9A9A,0xF48FB1,0xCE93D8,0xB39DDB,0x9FA8DA,0x90CAF9,0x81D4FA,0x80DEEA,
        0x80CBC4,0xA5D6A7,0xC5E1A5,0xE6EE9C,0xFFF59D,0xFFE082,0xFFCC80,0xFFAB91,
        0xBCAAA4,0xB0BEC5,0xE0E0E0,0x424242,0x8D6E63,0xA1887F,0xD4A373,0xFFF176
    };

    /** Цвет скина по индексу; вне палитры — цвет по умолчанию */
    public static int colorForSkinStatic(int s) {
        // Values outside the palette, such as -1 or an index equal to the palette length, fall
        // back to the default colour instead of throwing.
        return (s >= 0 && s < SKIN_COLORS.length) ? SKIN_COLORS[s] : 0x00A2E8;
    }

    private int colorForSkin(int s) { return colorForSkinStatic(s); }

    /**
     * The order of steps matters: full-screen mode is set first so the sizes read next describe
     * the full canvas, and ScreenInfo is initialised before its getters are read.
     */
    public GameCanvas(MyMidlet midlet, String place) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.place = place;

        // ── Адаптивная инициализация под экран ──────────────────
        ScreenInfo.init(getWidth(), getHeight());
        // Fonts must exist before the first repaint, which can come from the render thread started
        // below.
        ensureFonts();

        // Применяем параметры экрана к переменным игры
        playerSize = ScreenInfo.getPlayerSize();
        moveStep   = ScreenInfo.getMoveStep();
        camSmooth  = ScreenInfo.getCamSmooth();
        gridSize   = ScreenInfo.getGridSize();
        quality    = ScreenInfo.getQuality();
        // Frame delay derived from the target fps, e.g. 20 fps gives 50 ms between frames.
        frameDelay = 1000 / ScreenInfo.getFps();

        Settings.load();
        chatVisible = Settings.isChatVisible();
        soundEnabled = Settings.isSoundOn();

        backCmd = new Command(Lang.gBack(), Command.BACK, 1);
        chatCmd = new Command(Lang.gChat(), Command.OK, 2);

        addCommand(backCmd);
        addCommand(chatCmd);
        setCommandListener(this);

        // Инициализация камеры на игроке
        camX = playerX - getWidth() / 2 + playerSize / 2;
        // Centres the camera on the player; on a 240x320 screen with the default player at 50,50
        // and size 20, camX = 50 - 120 + 10 = -60.
        camY = playerY - getHeight() / 2 + playerSize / 2;

        // Запускаем музыку только если устройство не LowEnd
        if (soundEnabled && !ScreenInfo.isLowEnd()) {
            // Music is skipped entirely on low-end devices even when sound is on, and also when
            // the settings turn sound off.
            startMusic("/game.mid", "audio/midi");
        }

        // Returns at once; the map, spawn point and mapLoaded arrive later from the loader thread.
        loadMapFromServer(place);

        // ── Поток 1: рендер + движение (главный цикл) ──
        new Thread(this).start();

        // ── Поток 2: сетевая синхронизация (отдельно от рендера) ──
        new Thread(new Runnable() { public void run() {
            // Each task keeps its own timestamp, so the three polls run on independent schedules
            // and the 20 ms sleep sets their timing granularity.
            long lastSync  = 0;
            long lastChat  = 0;
            long lastSound = 0;
            while (running) {
                try {
                    if (mapLoaded) {
                        long now = System.currentTimeMillis();
                        // Синхронизация позиции: раз в 150 мс
                        if (now - lastSync > 150) { networkSync(); lastSync = now; }
                        // Звуковые эвенты: раз в 300 мс
                        if (now - lastSound > 300) { checkSoundEvents(); lastSound = now; }
                        // Чат: раз в 1000 мс — только если чат включён
                        if (chatVisible && now - lastChat > 1000) {
                            // lastChat is updated only after a chat poll, so turning chat off
                            // simply stops the polling.
                            getChatMessages(); lastChat = now;
                        }
                    }
                    // Any exception from a poll is swallowed here, and the loop continues with the
                    // next pass.
                    Thread.sleep(20); // лёгкий hot-loop с паузой
                } catch (Exception e) {}
            }
        }}).start();

        // ── Поток 3: интерполяция + анимация (~33 FPS) ──────────
        new Thread(new Runnable() { public void run() {
            // Runs interpolation and walk animation apart from the render loop, so remote players
            // glide at a steady rate whatever frameDelay is.
            while (running) {
                try {
                    if (mapLoaded) {
                        interpolatePlayers();
                        updateOtherPlayersAnimation();
                    }
                    Thread.sleep(30); // ~33 FPS
                } catch (Exception e) {}
            }
        }}).start();

        // ── Поток 4: измерение ping (каждые 5 секунд) ───────────
        if (Settings.isPingVisible() && !ScreenInfo.isTiny()) {
            // Started only if the ping overlay was enabled when the canvas was built; an
            // interrupted sleep ends the thread.
            new Thread(new Runnable() { public void run() {
                while (running) {
                    measurePing();
                    try { Thread.sleep(5000); } catch (Exception e) { break; }
                }
            }}).start();
        }
    }

    // ============================================================
    // PING
    // ============================================================

    /** Измеряет RTT до сервера лёгким GET-запросом */
    private void measurePing() {
        // The measured time spans the whole request and reply; a null or empty reply, or any
        // throwable, stores -1, which the overlay shows as a dash.
        long t0 = System.currentTimeMillis();
        try {
            String resp = NetUtil.getSafe(getServerUrl() + "places");
            if (resp != null && resp.length() > 0) {
                lastPingMs = System.currentTimeMillis() - t0;
            } else {
                lastPingMs = -1;
            }
        } catch (Throwable e) {
            lastPingMs = -1;
        }
    }

    // ============================================================
    // УПРАВЛЕНИЕ
    // ============================================================

    protected void keyPressed(int keyCode) {
        // Stores the key code as both key and value, so the table acts as a set and repeated
        // presses of one key collapse into one entry.
        pressedKeys.put(new Integer(keyCode), new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Releasing removes the code, so movement stops on the next frame of run().
        pressedKeys.remove(new Integer(keyCode));
    }

    /** Проверяет — нажата ли клавиша keyCode прямо сейчас */
    private boolean isPressed(int keyCode) {
        // Key code 0 is treated as an unbound key and is never reported as pressed.
        return keyCode != 0 && pressedKeys.containsKey(new Integer(keyCode));
    }

    /**
     * Clears held keys so a key released while another screen was shown does not stay held, and
     * pauses music that is playing.
     */
    protected void hideNotify() {
        pressedKeys.clear();
        try {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception e) {}
    }

    protected void showNotify() {
        try {
            // Music resumes only if sound is enabled; hideNotify and showNotify are the only
            // places that pause and resume the player.
            if (musicPlayer != null && soundEnabled) {
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    // ============================================================
    // ЗАГРУЗКА КАРТЫ
    // ============================================================

    private void loadMapFromServer(final String placeId) {
        // Any failure, or a reply without MODE=, leaves an empty map. The camera is recentred
        // afterwards because a SPAWN line may have moved the player. mapLoaded is set last, after
        // blocks and the spawn position are in place.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String resp = NetUtil.getSafe(
                        getServerUrl() + "place_map?place=" + placeId);
                    // A reply counts as map data only if it is non-empty, does not start with
                    // ERROR and contains the text MODE= somewhere.
                    if (resp == null || resp.length() == 0
                            || resp.startsWith("ERROR") || resp.indexOf("MODE=") == -1) {
                        blocks = new int[0][0];
                    } else {
                        parseMapData(resp);
                    }
                } catch (Throwable e) {
                    blocks = new int[0][0];
                }
                camX = playerX - getWidth() / 2 + playerSize / 2;
                camY = playerY - getHeight() / 2 + playerSize / 2;
                mapLoaded = true;
            }
        }).start();
    }

    /**
     * Trims, then strips trailing CR or LF characters; null becomes an empty string, so parsing
     * never sees null.
     */
    private String cleanStr(String s) {
        if (s == null) return "";
        String r = s.trim();
        while (r.endsWith("\r") || r.endsWith("\n"))
            r = r.substring(0, r.length() - 1).trim();
        return r;
    }

    /**
     * Reads KEY=value lines and skips blank lines and lines starting with #. Keys are matched
     * case-insensitively. BLOCK takes x,y,w,h, or x,y for a gridSize square, so BLOCK=40,60 with
     * gridSize 20 gives {40,60,20,20}. SPAWN=x,y sets the player position. A line with a bad
     * number is dropped by the catch, and the remaining lines still load.
     */
    private void parseMapData(String data) {
        String[] lines = split(data, '\n');
        Vector blockList = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String rawLine = cleanStr(lines[i]);
            if (rawLine.length() == 0 || rawLine.startsWith("#")) continue;
            // Only parts[1] is used as the value, so any text after a second '=' on the line is
            // ignored.
            String[] parts = split(rawLine, '=');
            if (parts.length == 0) continue;
            String key = cleanStr(parts[0]).toUpperCase();
            try {
                if (key.equals("BLOCK") && parts.length >= 2) {
                    String[] v = split(parts[1], ',');
                    if (v.length >= 4) {
                        blockList.addElement(new int[]{
                            Integer.parseInt(cleanStr(v[0])), Integer.parseInt(cleanStr(v[1])),
                            Integer.parseInt(cleanStr(v[2])), Integer.parseInt(cleanStr(v[3]))
                        });
                    } else if (v.length >= 2) {
                        int bx = Integer.parseInt(cleanStr(v[0]));
                        int by = Integer.parseInt(cleanStr(v[1]));
                        // With only two values the block becomes a square of one grid cell.
                        blockList.addElement(new int[]{bx, by, gridSize, gridSize});
                    }
                } else if (key.equals("SPAWN") && parts.length >= 2) {
                    String[] v = split(parts[1], ',');
                    if (v.length >= 2) {
                        playerX = Integer.parseInt(cleanStr(v[0]));
                        playerY = Integer.parseInt(cleanStr(v[1]));
                    }
                }
            } catch (Exception e) {}
        }
        // Copies the collected rows into the array that collision and drawing iterate over.
        blocks = new int[blockList.size()][4];
        for (int i = 0; i < blockList.size(); i++)
            blocks[i] = (int[]) blockList.elementAt(i);
        // Сброс кэша видимых блоков при загрузке новой карты
        visibleBlocks = new int[blocks.length];
        visibleBlocksCount = 0;
        lastCamX = Integer.MIN_VALUE;
        lastCamY = Integer.MIN_VALUE;
    }

    // ============================================================
    // МУЗЫКА
    // ============================================================

    private void startMusic(String resource, String type) {
        // Any previous player is released first, so only one player exists at a time. A missing
        // resource leaves musicPlayer null. A loop count of -1 repeats the track without end.
        stopMusic();
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, type);
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                // Stop, deallocate and close release the player fully; nulling it afterwards lets
                // hideNotify and showNotify skip it.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    // ============================================================
    // КОЛЛИЗИИ
    // ============================================================

    private boolean hitsMap(int x, int y) {
        // Axis-aligned overlap test with strict inequalities, so touching edges do not collide.
        // With a block at x 40 width 20 and playerSize 20, x = 20 gives 20 + 20 > 40 false, so no
        // hit, while x = 21 hits.
        for (int i = 0; i < blocks.length; i++) {
            if (x < blocks[i][0] + blocks[i][2]
                    && x + playerSize > blocks[i][0]
                    && y < blocks[i][1] + blocks[i][3]
                    && y + playerSize > blocks[i][1]) return true;
        }
        return false;
    }

    /**
     * Проверка пересечения с другими игроками по реальным координатам пикселей.
     */
    private boolean hitsOtherPlayer(int x, int y, String myName) {
        // Uses each remote player's interpolated position and assumes the same playerSize for
        // everyone; the entry named like the local user is skipped.
        for (Enumeration e = otherPlayers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.equals(myName)) continue;
            PlayerData pd = (PlayerData) otherPlayers.get(name);
            if (pd == null) continue;

            // Casting truncates toward zero, so a remote player at 12.9 is tested at 12.
            int otherX = (int) pd.currentX;
            int otherY = (int) pd.currentY;

            // A player who already overlaps this one, as two players joining on the same spawn
            // point do, does not block, so either can walk out of the overlap.
            if (playerX < otherX + playerSize && playerX + playerSize > otherX
                    && playerY < otherY + playerSize && playerY + playerSize > otherY) continue;

            if (x < otherX + playerSize && x + playerSize > otherX
                    && y < otherY + playerSize && y + playerSize > otherY) return true;
        }
        return false;
    }

    /**
     * The map is checked before players, so the cheaper test runs first and the player loop runs
     * only when no block is in the way.
     */
    private boolean canBeAt(int x, int y, String myName) {
        if (hitsMap(x, y)) return false;
        if (hitsOtherPlayer(x, y, myName)) return false;
        return true;
    }

    // ============================================================
    // COMMAND LISTENER
    // ============================================================

    public void commandAction(Command c, Displayable d) {
        // Clearing running ends all loop threads after their current pass; music is stopped before
        // the lobby form replaces this canvas.
        if (c == backCmd) {
            running = false;
            stopMusic();
            midlet.getDisplay().setCurrent(
                new LobbyForm(midlet, midlet.getUsername()));
        } else if (c == chatCmd && chatVisible) {
            // With chat turned off the chat command does nothing.
            openChatTextBox();
        }
    }

    // ============================================================
    // ГЛАВНЫЙ ЦИКЛ
    // Управление: клавиши из Settings
    // Движение без гравитации и прыжков
    // ============================================================

    public void run() {
        // Starts the FPS window at loop start so the first count covers a real second.
        lastFpsTime = System.currentTimeMillis();
        while (running) {
            try {
                // While loading, the canvas repaints every 50 ms so the loading text shows, and
                // keys are ignored.
                if (!mapLoaded) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(50);
                    continue;
                }

                // ── Клавиши: читаем pressedKeys напрямую ────────
                int kU = Settings.getKeyUp();
                int kD = Settings.getKeyDown();
                int kL = Settings.getKeyLeft();
                int kR = Settings.getKeyRight();

                boolean mLeft  = isPressed(kL);
                boolean mRight = isPressed(kR);
                boolean mUp    = isPressed(kU);
                boolean mDown  = isPressed(kD);

                // ── ДВИЖЕНИЕ ─────────────────────────────────────
                int dx = 0, dy = 0;

                // Left wins over right when both are held. The vertical check runs second and
                // overwrites the direction, so a diagonal move faces up or down.
                if (mLeft)  { dx = -moveStep; myDirection = DIR_LEFT;  }
                else if (mRight) { dx = moveStep; myDirection = DIR_RIGHT; }
                if (mUp)    { dy = -moveStep; myDirection = DIR_UP;    }
                else if (mDown)  { dy = moveStep; myDirection = DIR_DOWN;  }

                // Records intent from the keys, before collision, so a player pushing into a wall
                // still counts as moving.
                boolean moving = (dx != 0 || dy != 0);

                // Коллизия с диагональю (скольжение вдоль стены)
                if (canBeAt(playerX + dx, playerY + dy, midlet.getUsername())) {
                    playerX += dx; playerY += dy;
                } else if (dx != 0 && canBeAt(playerX + dx, playerY, midlet.getUsername())) {
                    playerX += dx;
                } else if (dy != 0 && canBeAt(playerX, playerY + dy, midlet.getUsername())) {
                    playerY += dy;
                }

                myIsMoving = moving;
                // The walk tick counts up while keys are held and resets to 0 when idle, so the
                // walk cycle restarts from frame 0.
                if (myIsMoving) myAnimTick++; else myAnimTick = 0;

                // ── FPS ──────────────────────────────────────────
                frameCount++;
                long now = System.currentTimeMillis();
                if (now - lastFpsTime >= 1000) {
                    currentFps = frameCount;
                    frameCount = 0;
                    lastFpsTime = now;
                }

                repaint();
                serviceRepaints();
                // Fixed sleep after each frame, so the real frame time is frameDelay plus the time
                // spent moving and painting.
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
        }
    }

    // ============================================================
    // ИНТЕРПОЛЯЦИЯ и АНИМАЦИЯ
    // ============================================================

    private void interpolatePlayers() {
        // Each pass moves a remote player 25% of the remaining distance and snaps once both gaps
        // are under 0.5. From 0 to 100 that gives 25, 43.75, 57.8 and so on. Players not updated
        // for PLAYER_STALE ms are collected and removed after the loop instead of during
        // enumeration.
        try {
            long time = System.currentTimeMillis();
            Vector toRemove = new Vector();
            for (Enumeration e = otherPlayers.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd == null) continue;
                if (time - pd.lastUpdate > PLAYER_STALE) { toRemove.addElement(name); continue; }
                double dx = pd.targetX - pd.currentX;
                double dy = pd.targetY - pd.currentY;
                if (Math.abs(dx) < 0.5 && Math.abs(dy) < 0.5) {
                    pd.currentX = pd.targetX; pd.currentY = pd.targetY;
                } else {
                    pd.currentX += dx * 0.25; pd.currentY += dy * 0.25;
                }
            }
            for (int i = 0; i < toRemove.size(); i++)
                otherPlayers.remove(toRemove.elementAt(i));
        } catch (Exception e) {}
    }

    /**
     * Advances the walk tick only for remote players marked moving; networkSync resets it to 0
     * when they stop.
     */
    private void updateOtherPlayersAnimation() {
        try {
            for (Enumeration e = otherPlayers.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd != null && pd.isMoving) pd.animTick++;
            }
        } catch (Exception e) {}
    }

    // ============================================================
    // СЕТЕВАЯ СИНХРОНИЗАЦИЯ
    // ============================================================

    private void checkSoundEvents() {
        // Polls for sound events and only advances lastSoundEventId from lines with at least three
        // pipe-separated fields. Replies that are empty or start with ERROR or OK| are skipped.
        try {
            String resp = NetUtil.postSafe(getServerUrl() + "sound",
                "action=get&place=" + place + "&last_id=" + lastSoundEventId);
            if (resp == null || resp.length() == 0 ||
                resp.startsWith("ERROR") || resp.startsWith("OK|")) return;
            String[] evts = split(resp, '\n');
            for (int i = 0; i < evts.length; i++) {
                String[] p = split(evts[i], '|');
                if (p.length >= 3) {
                    try {
                        int id = Integer.parseInt(cleanStr(p[0]));
                        if (id > lastSoundEventId) {
                            lastSoundEventId = id;
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * If a request is still running, a new one is skipped unless the old one started more than
     * SYNC_TIMEOUT ago. After 5 s the flag is reset so a hung request cannot block syncing
     * forever.
     */
    private void networkSync() {
        if (syncInProgress) {
            if (System.currentTimeMillis() - syncStartedAt > SYNC_TIMEOUT) {
                syncInProgress = false;
            } else return;
        }
        // The flag and start time are set before the thread starts, so the next call 150 ms later
        // already sees the request as in flight.
        syncInProgress = true;
        syncStartedAt = System.currentTimeMillis();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sends the local position, direction and moving flag in one join request; the
                    // same request returns the other players.
                    StringBuffer sb = new StringBuffer();
                    sb.append("key=").append(midlet.getSessionKey());
                    sb.append("&place=").append(place);
                    sb.append("&x=").append(playerX);
                    sb.append("&y=").append(playerY);
                    sb.append("&dir=").append(myDirection);
                    sb.append("&moving=").append(myIsMoving ? 1 : 0);
                    sb.append("&jumping=0");

                    String resp = NetUtil.postSafe(getServerUrl() + "join", sb.toString());
                    // Only replies starting with OK| are processed; anything else leaves
                    // otherPlayers unchanged until the next sync.
                    if (resp == null || resp.length() < 3 || !resp.startsWith("OK|")) return;

                    String data = resp.substring(3);
                    long time = System.currentTimeMillis();
                    // An "OK|" reply with nothing after it lists nobody: known players keep their
                    // lastUpdate, so interpolatePlayers drops them as stale after PLAYER_STALE.
                    if (data.length() == 0) return;

                    // Records are separated by ';' with fields name,x,y,dir,moving,vert and
                    // optional friend and skin. For example, OK|bob,100,40,3,1,0,1,5 gives bob at
                    // 100,40 facing right, moving, a friend, with skin 5.
                    String[] players = split(data, ';');
                    for (int i = 0; i < players.length; i++) {
                        try {
                            String p = cleanStr(players[i]);
                            if (p.length() == 0) continue;
                            String[] f = split(p, ',');
                            if (f.length >= 6) {
                                String name = cleanStr(f[0]);
                                // The local user's own record is skipped so the player is not
                                // drawn twice or collided with.
                                if (name.equals(midlet.getUsername())) continue;

                                int px = Integer.parseInt(cleanStr(f[1]));
                                int py = Integer.parseInt(cleanStr(f[2]));
                                int dir = Integer.parseInt(cleanStr(f[3]));
                                boolean moving = "1".equals(cleanStr(f[4]));
                                // f[5] — вертикальное состояние игрока
                                int vert = Integer.parseInt(cleanStr(f[5]));

                                // Missing optional fields default to not a friend and skin 0.
                                boolean isFriend = (f.length >= 7) && "1".equals(cleanStr(f[6]));
                                int skin = (f.length >= 8) ? Integer.parseInt(cleanStr(f[7])) : 0;
                                PlayerData pd = (PlayerData) otherPlayers.get(name);
                                // A newly seen player starts at the reported position, so it
                                // appears in place instead of gliding in from 0,0.
                                if (pd == null) {
                                    pd = new PlayerData();
                                    pd.currentX = px; pd.currentY = py;
                                    pd.targetX = px; pd.targetY = py;
                                    pd.animTick = 0;
                                }
                                pd.targetX = px; pd.targetY = py;
                                pd.direction = dir;
                                pd.isMoving = moving;
                                pd.vertState = vert;
                                pd.isFriend = isFriend;
                                pd.skin = skin;
                                // Refreshing lastUpdate keeps the player from being removed as
                                // stale by interpolatePlayers.
                                pd.lastUpdate = time;
                                // A stopped player's walk cycle is reset so it is drawn in the
                                // neutral pose.
                                if (!pd.isMoving) pd.animTick = 0;
                                otherPlayers.put(name, pd);
                            }
                        } catch (Exception e) {}
                    }
                } catch (Throwable e) {}
                finally { syncInProgress = false; }
            }
        }).start();
    }

    // ============================================================
    // ЧАТ
    // ============================================================

    private void getChatMessages() {
        // Returns early when chat is off, so no request is sent.
        if (!chatVisible) return; // чат отключён в настройках
        try {
            String resp = NetUtil.postSafe(getServerUrl() + "chat",
                "action=get&place=" + place + "&last_id=" + lastChatId);
            // Only a non-empty reply that does not start with ERROR or OK| is treated as a list of
            // messages.
            if (resp != null && resp.length() > 0
                    && !resp.startsWith("ERROR") && !resp.startsWith("OK|")) {
                String[] msgs = split(resp, '\n');
                for (int i = 0; i < msgs.length; i++) {
                    String[] p = split(msgs[i], '|');
                    if (p.length >= 3) {
                        try {
                            int id = Integer.parseInt(cleanStr(p[0]));
                            // Messages are handled only when their id exceeds the last one seen,
                            // so repeated or older lines are ignored. On the first fetch the ids
                            // advance but no bubbles are created.
                            if (id > lastChatId) {
                                lastChatId = id;
                                if (initialChatFetched) {
                                    String from = cleanStr(p[1]);
                                    // Fields after the second '|' are joined back with '|', so a
                                    // message that itself contains pipes is kept whole.
                                    StringBuffer msgBuf = new StringBuffer(p[2]);
                                    for (int j = 3; j < p.length; j++) {
                                        msgBuf.append("|").append(p[j]);
                                    }
                                    String msg = msgBuf.toString();
                                    // A message from the local user replaces the local bubble;
                                    // others are keyed by sender, so a newer message from the same
                                    // player replaces the older one.
                                    if (from.equals(midlet.getUsername())) {
                                        myMessage = msg;
                                        myMessageTime = System.currentTimeMillis();
                                    } else {
                                        playerMessages.put(from,
                                            new MessageData(msg, System.currentTimeMillis()));
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            // Set after the first fetch that does not throw, even if it returned nothing, so later
            // messages show as bubbles.
            initialChatFetched = true;
        } catch (Exception e) {}
    }

    /**
     * Sends on a separate thread so the UI never waits on the network; the reply is ignored.
     */
    private void sendChat(final String msg) {
        if (!chatVisible) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    NetUtil.postSafe(getServerUrl() + "chat",
                        "action=send"
                        + "&key=" + midlet.getSessionKey()
                        + "&place=" + place
                        + "&message=" + urlEncode(msg));
                } catch (Throwable e) {}
            }
        }).start();
    }

    /**
     * Encodes the UTF-8 bytes, keeping letters, digits and - _ . * and writing every other byte as
     * uppercase %XX. A space becomes %20, not '+', so "hi!" becomes hi%21.
     */
    private String urlEncode(String msg) {
        if (msg == null) msg = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try { bytes = msg.getBytes("UTF-8"); }
        catch (Exception e) { bytes = msg.getBytes(); }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255 before the range checks and
            // hex split.
            int c = bytes[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%');
                String h = "0123456789ABCDEF";
                sb.append(h.charAt((c >> 4) & 0xF));
                sb.append(h.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    /**
     * Opens a text box limited to 100 characters. Sending shows the local bubble at once without
     * waiting for the server, and the server copy may later replace it through getChatMessages.
     */
    private void openChatTextBox() {
        final TextBox tb = new TextBox(Lang.gMessage(), "", 100, TextField.ANY);
        final Command sendCmd = new Command(Lang.gSend(), Command.OK, 1);
        final Command cancelCmd = new Command(Lang.gBack(), Command.CANCEL, 2);
        tb.addCommand(sendCmd);
        tb.addCommand(cancelCmd);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == sendCmd) {
                    String msg = tb.getString().trim();
                    if (msg.length() > 0) {
                        sendChat(msg);
                        myMessage = msg;
                        myMessageTime = System.currentTimeMillis();
                    }
                }
                // Both send and cancel return to this canvas; an empty or blank message is not
                // sent.
                midlet.getDisplay().setCurrent(GameCanvas.this);
            }
        });
        midlet.getDisplay().setCurrent(tb);
    }

    // ============================================================
    // ОТРИСОВКА
    // ============================================================

    /** Иконка "друга" — зелёный крест в правом верхнем углу спрайта */
    private void drawFriendIcon(Graphics g, int x, int y) {
        // Маленький зелёный крест 5×5
        g.setColor(0x00FF00);
        // Together the three rectangles form a 5x5 cross with a filled 3x3 centre.
        g.fillRect(x+2, y,   1, 5); // вертикальная полоса
        g.fillRect(x,   y+2, 5, 1); // горизонтальная полоса
        g.fillRect(x+1, y+1, 3, 3); // центр
    }

    /**
     * Фигурка игрока из прямоугольников: руки, корпус, голова, ноги.
     * Размеры пропорциональны playerSize.
     */
    private void drawPlayer(Graphics g, String name, int x, int y, boolean isMe,
                            int dir, boolean isMoving, int vertState, int animTick,
                            boolean isFriend, int skin) {
        // Body parts scale with playerSize. For size 20: arms 4x6, head 10x6, body 14x10, legs
        // 6x5. Shirt and legs both take the skin colour, while hands and face use a fixed colour.
        final int skinCol = 0xFFD54F;
        final int shirtCol = colorForSkin(skin);
        final int pantsCol = colorForSkin(skin);

        // Размеры пропорциональны playerSize
        final int unit  = playerSize;

        final int armW  = unit / 5;
        final int armH  = unit / 3;
        final int headW = unit / 2;
        final int headH = unit / 3;
        final int bodyW = unit - 6;
        final int bodyH = unit / 2;
        final int legW  = unit / 3;
        final int legH  = unit / 4;

        // ── Анимация ходьбы (mid quality+) ──────────────────────
        int walkPhaseL = 0, walkPhaseR = 0;
        if (isMoving && quality >= 1) {
            // Changes phase every three ticks: ticks 0 to 2 are frame 0 and ticks 6 to 8 are frame
            // 2, while frames 1 and 3 keep the neutral pose.
            int frame = (animTick / 3) % 4;
            if (frame == 0) { walkPhaseL = 2; walkPhaseR = -2; }
            else if (frame == 2) { walkPhaseL = -2; walkPhaseR = 2; }
        }

        // ── Руки ────────────────────────────────────────────────
        int armY_L = y + headH + 2 + walkPhaseL;
        int armY_R = y + headH + 2 + walkPhaseR;
        g.setColor(skinCol);
        g.fillRect(x, armY_L, armW, armH);
        if (quality >= 1) { g.setColor(0); g.drawRect(x, armY_L, armW, armH); }
        g.setColor(skinCol);
        g.fillRect(x + unit - armW, armY_R, armW, armH);
        if (quality >= 1) { g.setColor(0); g.drawRect(x + unit - armW, armY_R, armW, armH); }

        // ── Корпус ──────────────────────────────────────────────
        g.setColor(shirtCol);
        g.fillRect(x + 3, y + headH + 2, bodyW, bodyH);
        if (quality >= 1) { g.setColor(0); g.drawRect(x + 3, y + headH + 2, bodyW, bodyH); }

        // ── Голова ──────────────────────────────────────────────
        g.setColor(skinCol);
        // The head is centred horizontally inside the player's square.
        g.fillRect(x + (unit - headW) / 2, y, headW, headH);
        if (quality >= 1) { g.setColor(0); g.drawRect(x + (unit - headW) / 2, y, headW, headH); }

        // Волосы сверху
        g.setColor(0x4E342E);
        g.fillRect(x + (unit - headW) / 2, y, headW, 2);

        // Глаза
        if (quality >= 1) {
            g.setColor(0);
            int ey = y + headH / 2;
            // Facing down shows two eyes, left and right show one, and facing up shows none.
            if (dir == DIR_DOWN) {
                g.fillRect(x + unit / 2 - 3, ey, 2, 2);
                g.fillRect(x + unit / 2 + 1, ey, 2, 2);
            } else if (dir == DIR_LEFT) {
                g.fillRect(x + unit / 2 - 3, ey, 2, 2);
            } else if (dir == DIR_RIGHT) {
                g.fillRect(x + unit / 2 + 1, ey, 2, 2);
            }
        }

        // ── Ноги ────────────────────────────────────────────────
        int legY = y + headH + 2 + bodyH;
        int legX_L = x + 3;
        int legX_R = x + unit - legW - 3;
        if (isMoving && quality >= 1) {
            int frame = (animTick / 3) % 4;
            if (frame == 0) { legY -= 2; }
            else if (frame == 2) { legY += 1; }
        }
        g.setColor(pantsCol);
        g.fillRect(legX_L, legY, legW, legH);
        if (quality >= 1) { g.setColor(0); g.drawRect(legX_L, legY, legW, legH); }
        g.setColor(pantsCol);
        g.fillRect(legX_R, legY, legW, legH);
        if (quality >= 1) { g.setColor(0); g.drawRect(legX_R, legY, legW, legH); }

        // ── Иконка друга ───────────────────────────────────────
        if (isFriend) {
            // The cross sits at the top-right, 8 px above the sprite, clear of the head.
            drawFriendIcon(g, x + unit - 2, y - 8);
        }
    }

    /**
     * Имя игрока над головой, центрировано через stringWidth.
     */
    private void drawName(Graphics g, String name, int x, int y) {
        g.setFont(FONT_SMALL);
        int tw = FONT_SMALL.stringWidth(name);
        // The background box is centred on the sprite by measuring the text; the string is drawn
        // with HCENTER at the same centre point so the two line up.
        int nx = x + playerSize / 2 - tw / 2;
        int ny = y - FONT_SMALL.getHeight() - 2;
        g.setColor(0x212121);
        g.fillRect(nx-2, ny, tw+4, FONT_SMALL.getHeight()+1);
        g.setColor(0xFFFFFF);
        g.drawString(name, x+playerSize/2, ny + FONT_SMALL.getHeight(), Graphics.HCENTER|Graphics.BASELINE);
    }

    /**
     * Places the bubble above the name tag, with width capped at the screen width minus 20; empty
     * or null messages draw nothing.
     */
    private void drawMessage(Graphics g, String msg, int x, int y) {
        if (msg == null || msg.length() == 0) return;
        g.setFont(FONT_SMALL);
        int maxW = getWidth() - 20;
        int tw = FONT_SMALL.stringWidth(msg);
        if (tw > maxW) tw = maxW;
        int h = FONT_SMALL.getHeight();
        // The bubble is centred on the sprite with 4 px padding on each side, so a 50 px message
        // over a 20 px player at x 100 starts at 100 + 10 - 25 - 4 = 81.
        int bx = x + playerSize / 2 - tw / 2 - 4;
        int by = y - h - 12;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(bx, by, tw+8, h+4, 6, 6);
        g.setColor(0);
        g.drawRoundRect(bx, by, tw+8, h+4, 6, 6);
        // Текст в пределах пузыря: сдвигаем x к центру пузыря
        g.drawString(msg, x+playerSize/2, by + 2 + FONT_SMALL.getHeight(),
            Graphics.HCENTER|Graphics.BASELINE);
    }

    /**
     * Обновляет кэш видимых блоков, только если камера сместилась.
     */
    private void updateVisibleBlocksCache(int sw, int sh) {
        // The cache depends only on the camera position, so parseMapData must reset lastCamX and
        // lastCamY whenever blocks changes.
        if (camX == lastCamX && camY == lastCamY) return; // камера не двигалась
        lastCamX = camX; lastCamY = camY;
        if (visibleBlocks == null || visibleBlocks.length < blocks.length) {
            visibleBlocks = new int[blocks.length];
        }
        visibleBlocksCount = 0;
        // Запас 40 пикселей, чтобы блоки не обрывались на краю
        int lx = camX - 40, rx = camX + sw + 40;
        int ty = camY - 40, by = camY + sh + 40;
        for (int i = 0; i < blocks.length; i++) {
            int bx = blocks[i][0], blY = blocks[i][1];
            int bw = blocks[i][2], bh = blocks[i][3];
            // A block is skipped only if it lies wholly outside the widened view rectangle.
            if (bx + bw < lx || bx > rx || blY + bh < ty || blY > by) continue;
            visibleBlocks[visibleBlocksCount++] = i;
        }
    }

    /**
     * Paint also advances the camera, so the camera eases toward the player once per repaint.
     */
    protected void paint(Graphics g) {
        int sw = getWidth(), sh = getHeight();

        if (!mapLoaded) {
            g.setColor(0x121212);
            g.fillRect(0, 0, sw, sh);
            g.setColor(0xFFFFFF);
            g.setFont(FONT_SMALL);
            g.drawString(Lang.gLoadingMap(), sw/2, sh/2, Graphics.HCENTER|Graphics.BASELINE);
            return;
        }

        // Плавно подтягиваем камеру к игроку
        camX += (playerX - sw / 2 + playerSize / 2 - camX) / camSmooth;
        camY += (playerY - sh / 2 + playerSize / 2 - camY) / camSmooth;

        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, sw, sh);

        // ── Сетка — шаг зависит от gridSize ─
        g.setColor(0xBDBDBD);
        // The offset aligns grid dots to world coordinates. Java's % can be negative, so camX -5
        // with gridSize 20 gives an offset of 5; starting the loops one step earlier still covers
        // the left and top edges.
        int offsetX = -(camX % gridSize);
        int offsetY = -(camY % gridSize);
        for (int x = offsetX - gridSize; x < sw + gridSize; x += gridSize)
            for (int y = offsetY - gridSize; y < sh + gridSize; y += gridSize)
                g.fillRect(x, y, 1, 1);

        // From here to the matching translate back, drawing uses world coordinates; the overlay
        // comes after the translate back and stays fixed on screen.
        g.translate(-camX, -camY);

        // ── Блоки карты (кэш видимых) ────────────────────────────
        updateVisibleBlocksCache(sw, sh);
        // Draws only the blocks kept by the cache; at higher quality a darker bottom strip and an
        // outline are added.
        for (int ci = 0; ci < visibleBlocksCount; ci++) {
            int i = visibleBlocks[ci];
            int bx = blocks[i][0], blY = blocks[i][1];
            int bw = blocks[i][2], bh = blocks[i][3];
            g.setColor(0x6D4C41);
            g.fillRect(bx, blY, bw, bh);
            if (quality >= 1) {
                g.setColor(0x4E342E);
                g.fillRect(bx, blY + bh - 3, bw, 3);
                g.setColor(0);
                g.drawRect(bx, blY, bw, bh);
            }
        }

        // ── Другие игроки ────────────────────────────────────────
        for (Enumeration e = otherPlayers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            PlayerData pd = (PlayerData) otherPlayers.get(name);
            if (pd == null) continue;

            int x = (int) pd.currentX, y = (int) pd.currentY;
            if (x + playerSize < camX - 100 || x > camX + sw + 100
                    || y + playerSize < camY - 100 || y > camY + sh + 100) continue;

            drawPlayer(g, name, x, y, false,
                pd.direction, pd.isMoving, pd.vertState, pd.animTick, pd.isFriend, pd.skin);
            drawName(g, name, x, y);
            if (chatVisible) {
                MessageData msg = (MessageData) playerMessages.get(name);
                if (msg != null && System.currentTimeMillis() - msg.time < 5000)
                    drawMessage(g, msg.text, x, y);
            }
        }

        // ── Локальный игрок ──────────────────────────────────────
        drawPlayer(g, midlet.getUsername(), playerX, playerY, true,
            myDirection, myIsMoving, 0, myAnimTick, false, Settings.getSkin());
        drawName(g, midlet.getUsername(), playerX, playerY);
        if (chatVisible && myMessage != null && System.currentTimeMillis() - myMessageTime < 5000)
            drawMessage(g, myMessage, playerX, playerY);

        // Undoes the world translation so the overlay is placed in screen pixels.
        g.translate(camX, camY);

        // ── Overlay: FPS + Ping + координаты (каждый параметр отдельно) ──
        // Позиция: левый верхний угол (x=3)
        int ovy = 3;
        // Each overlay line takes the font height plus 3, with 2 px between lines, and the three
        // optional lines stack from y 3 in order.
        int lineH = FONT_SMALL.getHeight() + 3;

        if (Settings.isFpsVisible() && !ScreenInfo.isTiny()) {
            // P counts the remote players currently held in otherPlayers, not the local player.
            String txt = "FPS:" + currentFps + " P:" + otherPlayers.size();
            // Фон + текст
            g.setFont(FONT_SMALL);
            g.setColor(0);
            g.fillRect(3, ovy, FONT_SMALL.stringWidth(txt) + 6, lineH);
            g.setColor(0x00FF00);
            g.drawString(txt, 6, ovy + 2 + FONT_SMALL.getHeight(), Graphics.LEFT|Graphics.BASELINE);
            ovy += lineH + 2;
        }

        if (Settings.isPingVisible() && !ScreenInfo.isTiny()) {
            // A negative value means no ping has succeeded yet or the last one failed, so a dash
            // is shown instead of a number.
            String ping = (lastPingMs >= 0) ? "Ping:" + lastPingMs : "Ping: \u2014";
            g.setFont(FONT_SMALL);
            g.setColor(0);
            g.fillRect(3, ovy, FONT_SMALL.stringWidth(ping) + 6, lineH);
            // Ping text is green under 200 ms and orange when slower or unknown.
            g.setColor(lastPingMs >= 0 && lastPingMs < 200 ? 0x00FF00 : 0xFFB74D);
            g.drawString(ping, 6, ovy + 2 + FONT_SMALL.getHeight(), Graphics.LEFT|Graphics.BASELINE);
            ovy += lineH + 2;
        }

        if (Settings.isCoordsVisible() && !ScreenInfo.isTiny()) {
            String coord = "X:" + playerX + " Y:" + playerY;
            g.setFont(FONT_SMALL);
            g.setColor(0);
            g.fillRect(3, ovy, FONT_SMALL.stringWidth(coord) + 6, lineH);
            g.setColor(0x00A2E8);
            g.drawString(coord, 6, ovy + 2 + FONT_SMALL.getHeight(), Graphics.LEFT|Graphics.BASELINE);
            ovy += lineH + 2;
        }
    }

    // ============================================================
    // ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ
    // ============================================================

    private String[] split(String s, char ch) {
        // Splits on a single character and keeps empty pieces: "a,,b" gives a, empty, b, and a
        // trailing separator gives a trailing empty piece. Null or empty input gives an empty
        // array.
        if (s == null || s.length() == 0) return new String[0];
        Vector v = new Vector();
        int ps = 0, pos;
        while ((pos = s.indexOf(ch, ps)) != -1) {
            v.addElement(s.substring(ps, pos));
            ps = pos + 1;
        }
        v.addElement(s.substring(ps));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    private String getServerUrl() {
        String url = midlet.getServerUrl();
        // Adds a trailing slash when missing, so endpoint names such as chat or join can be
        // appended directly.
        if (!url.endsWith("/")) url += "/";
        return url;
    }
}
