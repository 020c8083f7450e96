/*
 * Runs an offline scene in which the player walks a figure around a bounded world full of
 * wandering, name-tagged bots that talk in speech bubbles. The constructor reads screen-dependent
 * tuning from ScreenInfo and user choices from Settings, spawns the bots, then starts two threads.
 * run() polls held keys, moves the player with collision sliding and repaints at a fixed delay. A
 * slower thread drives bot wandering, random chatter and follower replies. Both threads and
 * paint() share the bot table, the player position and the message tables, and both loops end once
 * running turns false on Back.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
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

public class OfflineCanvas extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;

    /**
     * Random "GuestNNNN" nick, also checked against bot names so no bot shares it.
     */
    private String myNick;
    private int playerX = 100;
    private int playerY = 100;

    private int playerSize = 20;
    private int camX = 0;
    private int camY = 0;
    private boolean mapLoaded = false;

    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;
    public static final int DIR_LEFT = 2;
    public static final int DIR_RIGHT = 3;

    private int myDirection = DIR_DOWN;
    private boolean myIsMoving = false;
    private int myAnimTick = 0;

    /**
     * Bot name to BotData; names are the keys, so each bot needs a distinct name or a later put
     * replaces an earlier bot.
     */
    private Hashtable bots = new Hashtable();

    /**
     * Read by both loops; setting it false ends each loop after its current pass and sleep.
     */
    private volatile boolean running = true;

    private Command backCmd;
    private Command chatCmd;

    /**
     * Bot name to MessageData; a stored time may lie in the future, which delays that bubble until
     * paint sees a non-negative age.
     */
    private Hashtable botMessages = new Hashtable();
    /**
     * Last text the player sent; null until the first send. Bot replies read it when they fire, so
     * they answer the latest message, not the one current at scheduling.
     */
    private String myMessage = null;
    private long myMessageTime = 0;
    private Player musicPlayer;

    private int currentFps = 0;
    private int frameCount = 0;
    private long lastFpsTime = 0;
    private boolean chatVisible = true;
    private boolean soundEnabled = true;

    /**
     * Key codes currently held, filled by keyPressed and emptied by keyReleased; run() reads it
     * each frame instead of reacting to single key events.
     */
    private Hashtable pressedKeys = new Hashtable();

    /**
     * Static and created lazily, so all instances share one font object.
     */
    private static Font FONT_SMALL = null;

    private int chatRadius = 60;
    private int botCount = 60;
    private int gridSize = 20;
    private int moveStep = 5;
    private int camSmooth = 3;
    private int quality = 1;
    private int frameDelay = 30;
    /**
     * Chance out of 1000 that a bot turns follower at each wander decision: 5 gives 0.5%, 2 gives
     * 0.2% on low-end devices.
     */
    private int followChance = 5;

    /**
     * The world box spans 20..1800 by 20..1400; an entity's whole square must stay inside it, see
     * insideWorld.
     */
    private static final int WORLD_MIN_X = 20;
    private static final int WORLD_MIN_Y = 20;
    private static final int WORLD_MAX_X = 1800;
    private static final int WORLD_MAX_Y = 1400;

    /**
     * Bot name to due time as a Long for a reply to the player; one entry per bot, so a second
     * send before the reply only moves its time.
     */
    private Hashtable pendingReplies = new Hashtable();

    private static final String[] BOT_MESSAGES_RU = {
        "привет", "ку", "здарова", "здорово", "прив",
        "доброе утро", "добрый день", "добрый вечер", "спокойной ночи",
        "пока", "до связи", "увидимся", "прощай", "до встречи",
        "как дела", "как ты", "чё делаешь", "чем занят", "как жизнь",
        "норм", "нормально", "хорошо", "отлично", "плохо", "так себе",
        "го в плейс", "го играть", "го строить", "го сражаться",
        "кто тут", "кто онлайн", "кто играет",
        "что нового", "чё нового", "какие новости",
        "это ошибка", "это глюк", "лаги", "крутой сервер", "классный сервер",
        "я тут новичок", "я новенький", "помогите", "нужна помощь",
        "смешно", "забавно", "ха-ха", "ну да", "ну ладно", "ладно",
        "хорошо", "ясно", "понятно", "понял", "нет", "не знаю", "без понятия",
        "легко", "просто", "давай", "погнали", "поехали",
        "отлично", "круто", "супер", "класс", "жесть", "страшно", "ничего себе",
        "да ладно", "серьёзно", "молодец", "красавец",
        "зачем", "почему", "забей", "забудь",
        "я легенда", "я лучший", "кто админ", "есть админ",
        "я ухожу", "до встречи", "я вернусь", "всем пока", "спасибо",
        "благодарю", "пожалуйста", "не за что", "хорошего дня", "удачи",
        "прикольно", "скучно", "тоска", "сюда иди", "ко мне иди",
        "я тут", "я здесь", "потерялся", "где выход", "где вход",
        "есть друзья", "есть клан", "кто со мной", "заходи", "оцени",
        "посмотри", "мне нравится", "нравится", "ура", "победа",
        "круто получилось", "я домой", "я спать", "буду позже", "занят",
        "позже отвечу", "спасибо за помощь", "братан", "брат", "друг", "товарищ",
        "куда все ушли", "все ушли", "всем спокойной ночи", "я с вами",
        "я вернулся", "кто тут главный", "давай соревноваться", "кто выиграет",
        "слабо", "боишься", "ну ты и", "ты чего", "ты где", "ты тут",
        "я в шоке", "не верю", "ты серьёзно", "не ври", "да я шучу",
        "шутка", "ладно забей", "у меня идея", "давай так", "сделаем так",
        "согласен", "я за", "я против", "голосуем", "обсуждаем",
        "тема", "по теме", "хватит флудить", "не флуди", "продолжаем",
        "дальше", "хороший сервер", "много игроков", "мало игроков",
        "когда обновление", "разработчики молодцы", "классная игра",
        "интересно", "пойду дальше", "вернусь позже", "всем хорошего вечера",
        "как настроение", "что делаешь", "чем помочь", "ищу друзей",
        "примите в клан", "возьмите меня", "можно к вам", "я к вам",
        "я рядом", "иду к вам", "подхожу", "жду тебя", "я на месте",
        "всем привет ещё раз", "снова я тут", "что нового тут",
        "какие планы", "что делаем", "го чем-нибудь заняться",
        "скучно тут", "весело тут"
    };

    /**
     * Uses the Lang-supplied chatter list when there is one, otherwise the built-in list.
     */
    private static String[] messages() {
        String[] custom = Lang.botMessages();
        return custom != null ? custom : BOT_MESSAGES_RU;
    }

    private static void ensureFonts() {
        if (FONT_SMALL == null) {
            FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public OfflineCanvas(MyMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        myNick = generateNick();
        // ScreenInfo must be initialised with the canvas size before any of the tuning getters
        // below are read.
        ScreenInfo.init(getWidth(), getHeight());
        ensureFonts();

        playerSize   = ScreenInfo.getPlayerSize();
        chatRadius   = ScreenInfo.getChatRadius();
        botCount     = ScreenInfo.getBotCount();
        gridSize     = ScreenInfo.getGridSize();
        moveStep     = ScreenInfo.getMoveStep();
        camSmooth    = ScreenInfo.getCamSmooth();
        quality      = ScreenInfo.getQuality();
        // Frame pause from the target rate, e.g. 25 fps gives 1000 / 25 = 40 ms between frames.
        frameDelay   = 1000 / ScreenInfo.getFps();
        followChance = ScreenInfo.isLowEnd() ? 2 : 5;

        Settings.load();
        chatVisible = Settings.isChatVisible();
        soundEnabled = Settings.isSoundOn();

        backCmd = new Command(Lang.gBack(), Command.BACK, 1);
        chatCmd = new Command(Lang.gChat(), Command.OK, 2);

        addCommand(backCmd);
        addCommand(chatCmd);
        setCommandListener(this);

        // Camera corner that centres the player's box on screen, e.g. 240x320 screen and size 20:
        // 100 - 120 + 10 = -10 and 100 - 160 + 10 = -50.
        camX = playerX - getWidth() / 2 + playerSize / 2;
        camY = playerY - getHeight() / 2 + playerSize / 2;

        // Bots are placed before mapLoaded turns true, so neither loop sees a half-filled table.
        spawnBots(botCount);
        loadOfflineMap();

        // Music is skipped on low-end devices even with sound on.
        if (soundEnabled && !ScreenInfo.isLowEnd()) {
            startMusic("/game.mid", "audio/midi");
        }

        // Render and input loop, see run().
        new Thread(this).start();

        // Bot AI and chat run on their own slower tick, separate from rendering
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        // Until the map is ready the AI tick only sleeps; the order within a tick
                        // is movement, then chatter and due replies, then follower replies.
                        if (mapLoaded) {
                            updateBotsAI();
                            botChatTick();
                            updateFollowers();
                        }
                        // Exceptions from a tick are swallowed, so one failing pass does not end
                        // the thread.
                        Thread.sleep(ScreenInfo.isLowEnd() ? 150 : 100);
                    } catch (Exception e) {}
                }
            }
        }).start();
    }

    private String generateNick() {
        Random r = new Random();
        // nextInt(9000) is 0..8999, so the number is always four digits, 1000..9999.
        return "Guest" + (1000 + r.nextInt(9000));
    }

    public String getNick() {
        return myNick;
    }

    private void startMusic(String resourcePath, String mimeType) {
        // Releases any earlier player first so only one plays at a time.
        stopMusic();
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 repeats the track without end until stopped.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                // Cleared after closing so later stop, pause and resume calls see no player and do
                // nothing.
                musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    private void loadOfflineMap() {
        playerX = 100;
        playerY = 100;
        // Re-centres the camera on the reset position instead of letting it glide there.
        camX = playerX - getWidth() / 2 + playerSize / 2;
        camY = playerY - getHeight() / 2 + playerSize / 2;
        mapLoaded = true;
    }

    private void spawnBots(int count) {
        Random r = new Random();
        for (int i = 0; i < count; i++) {
            BotData b = new BotData();
            b.name  = generateUniqueBotNick(r);
            // Spawn corners fall in 20 to 1800 - playerSize and 20 to 1400 - playerSize, so the
            // whole box starts inside the world.
            b.x     = WORLD_MIN_X + r.nextInt(WORLD_MAX_X - WORLD_MIN_X - playerSize + 1);
            b.y     = WORLD_MIN_Y + r.nextInt(WORLD_MAX_Y - WORLD_MIN_Y - playerSize + 1);
            b.targetX  = b.x;
            b.targetY  = b.y;
            b.direction = r.nextInt(4);
            b.isMoving  = false;
            b.vertState = 0;
            b.animTick  = 0;
            // Staggers first moves over 0..3 s and first chat lines over 0..20 s so bots do not
            // all act on the same tick.
            b.nextMoveTime = System.currentTimeMillis() + r.nextInt(3000);
            b.nextChatTime = System.currentTimeMillis() + r.nextInt(20000);
            // Pixels per AI tick, 1..3.
            b.moveSpeed    = 1 + r.nextInt(3);
            b.isFollower      = false;
            b.followerEndTime = 0;
            bots.put(b.name, b);
        }
    }

    private String generateUniqueBotNick(Random r) {
        // Up to 100 random draws, each rejected if it equals the player's nick or an existing bot
        // key.
        for (int i = 0; i < 100; i++) {
            String nick = "Guest" + (1000 + r.nextInt(9000));
            if (!nick.equals(myNick) && !bots.containsKey(nick)) {
                return nick;
            }
        }
        // After 100 misses the name is built without a check, offset by the current bot count.
        return "Guest" + (1000 + Math.abs(r.nextInt(9000)) + bots.size());
    }

    /**
     * Strict comparisons mean touching edges do not count: a at x 0 width 20 and b at x 20 give 20
     * > 20 false, so no overlap.
     */
    private boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax < bx + bw && ax + aw > bx &&
            ay < by + bh && ay + ah > by) return true;
        return false;
    }

    /**
     * Every bot box is taken as playerSize square; exclude lets a bot skip itself, and the player
     * passes null to test against all bots.
     */
    private boolean collidesWithAnyBot(int x, int y, int size, BotData exclude) {
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;
            if (b == exclude) continue;
            if (rectsOverlap(x, y, size, size, b.x, b.y, playerSize, playerSize)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the whole square inside the box: with size 20, x 1780 passes since 1800 is not
     * above 1800, and x 1781 fails.
     */
    private boolean insideWorld(int x, int y, int size) {
        if (x < WORLD_MIN_X || y < WORLD_MIN_Y) return false;
        if (x + size > WORLD_MAX_X) return false;
        if (y + size > WORLD_MAX_Y) return false;
        return true;
    }

    private boolean playerCanBeAt(int x, int y) {
        if (!insideWorld(x, y, playerSize)) return false;
        return !collidesWithAnyBot(x, y, playerSize, null);
    }

    /**
     * A bot must fit in the world and stay clear of both the player and every other bot.
     */
    private boolean botCanBeAt(int x, int y, BotData bot) {
        if (!insideWorld(x, y, playerSize)) return false;
        if (rectsOverlap(x, y, playerSize, playerSize, playerX, playerY, playerSize, playerSize)) return false;
        return !collidesWithAnyBot(x, y, playerSize, bot);
    }

    /**
     * Each tick first picks a target (follower or wanderer rules), then steps the bot toward it
     * with the same slide rules the player uses.
     */
    private void updateBotsAI() {
        long now = System.currentTimeMillis();
        Random r = new Random();
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;

            if (b.isFollower) {
                // Follow time is over: the bot drops the player and heads for a random point up to
                // 150 px away, with a new decision due in 0.5 s.
                if (now > b.followerEndTime) {
                    b.isFollower = false;
                    b.targetX    = b.x + r.nextInt(300) - 150;
                    b.targetY    = b.y + r.nextInt(300) - 150;
                    clampTarget(b);
                    b.isMoving   = true;
                    b.nextMoveTime = now + 500;
                } else {
                    // Aims at a point within about 30 px of the player's corner each tick, so
                    // followers jitter around the player instead of stacking on one spot.
                    b.targetX  = playerX + r.nextInt(60) - 30;
                    b.targetY  = playerY + r.nextInt(60) - 30;
                    clampTarget(b);
                    b.isMoving = true;
                }
            } else {
                if (now >= b.nextMoveTime) {
                    b.direction = r.nextInt(4);
                    // nextInt(10) > 2 holds for 3..9, so about 7 in 10 decisions start a walk and
                    // the rest stand still.
                    b.isMoving  = r.nextInt(10) > 2;
                    b.targetX   = b.x + r.nextInt(150) - 75;
                    b.targetY   = b.y + r.nextInt(150) - 75;
                    clampTarget(b);
                    // Next decision in 800..3299 ms.
                    b.nextMoveTime = now + 800 + r.nextInt(2500);
                    if (!b.isFollower && r.nextInt(1000) < followChance) {
                        b.isFollower      = true;
                        // Follows for 15..35 s; the follower branch only takes over on the next
                        // tick, so this tick still walks to the wander target.
                        b.followerEndTime = now + 15000 + r.nextInt(20000);
                    }
                }
            }

            if (b.isMoving) {
                int dx = b.targetX - b.x;
                int dy = b.targetY - b.y;
                double dist = Math.sqrt(dx * dx + dy * dy);

                // Within 3 px counts as arrived; continue skips the step and the facing update
                // below.
                if (dist < 3) {
                    b.isMoving  = false;
                    b.animTick  = 0;
                    continue;
                }

                // Unit vector times speed, truncated toward zero: dx 10, dy 1, speed 1 gives dist
                // about 10.05, so 0.995 and 0.0995 both become 0.
                int moveX = (int)(dx / dist * b.moveSpeed);
                int moveY = (int)(dy / dist * b.moveSpeed);
                // Keeps a slow bot from stalling when truncation zeroes both parts: in the case
                // above it steps 1 px along x toward the target.
                if (moveX == 0 && moveY == 0) moveX = dx > 0 ? 1 : -1;

                int nextX = b.x + moveX;
                int nextY = b.y + moveY;

                // Tries the full step, then x alone, then y alone, so a bot blocked on one axis
                // slides along the obstacle.
                if (botCanBeAt(nextX, nextY, b)) {
                    b.x = nextX;
                    b.y = nextY;
                } else {
                    int tryX = b.x + moveX;
                    int tryY = b.y;
                    if (moveX != 0 && botCanBeAt(tryX, tryY, b)) {
                        b.x = tryX;
                    } else {
                        tryX = b.x;
                        tryY = b.y + moveY;
                        if (moveY != 0 && botCanBeAt(tryX, tryY, b)) {
                            b.y = tryY;
                        } else {
                            // Fully blocked: the bot stops and resets its target to where it
                            // stands, waiting for the next decision.
                            b.isMoving = false;
                            b.targetX  = b.x;
                            b.targetY  = b.y;
                        }
                    }
                }

                b.animTick++;

                // Facing follows the larger remaining distance to the target, not the step
                // actually taken; on a tie it faces up or down.
                if (Math.abs(dx) > Math.abs(dy)) {
                    b.direction = dx > 0 ? DIR_RIGHT : DIR_LEFT;
                } else {
                    b.direction = dy > 0 ? DIR_DOWN : DIR_UP;
                }
            } else {
                b.animTick = 0;
            }
        }
    }

    /**
     * Keeps the target where the bot's whole square still fits, matching the bounds in
     * insideWorld.
     */
    private void clampTarget(BotData b) {
        if (b.targetX < WORLD_MIN_X) b.targetX = WORLD_MIN_X;
        if (b.targetY < WORLD_MIN_Y) b.targetY = WORLD_MIN_Y;
        if (b.targetX > WORLD_MAX_X - playerSize) b.targetX = WORLD_MAX_X - playerSize;
        if (b.targetY > WORLD_MAX_Y - playerSize) b.targetY = WORLD_MAX_Y - playerSize;
    }

    /**
     * Gives followers near the player a reply to the player's last message, at most once per 8..18
     * s per bot.
     */
    private void updateFollowers() {
        long now = System.currentTimeMillis();
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;

            if (b.isFollower) {
                // Distance between top-left corners; with the same size for all this equals the
                // centre distance.
                int dx = b.x - playerX;
                int dy = b.y - playerY;
                double dist = Math.sqrt(dx * dx + dy * dy);

                if (dist < chatRadius && now >= b.nextChatTime) {
                    // With no message sent yet the reply comes from an empty string, which only
                    // reaches the random fallback in makeBotReply.
                    String myLast = myMessage != null ? myMessage : "";
                    String reply = makeBotReply(myLast);
                    botMessages.put(b.name, new MessageData(reply, now));
                    b.nextChatTime = now + 8000 + new Random().nextInt(10000);
                }
            }
        }
    }

    private void botChatTick() {
        long now = System.currentTimeMillis();
        String[] msgs = messages();

        // Replies due to the player's chat fire first; names are collected and removed after the
        // walk so the table is not changed while enumerated.
        if (pendingReplies.size() > 0) {
            Vector toRemove = new Vector();
            Enumeration pk = pendingReplies.keys();
            while (pk.hasMoreElements()) {
                String botName = (String) pk.nextElement();
                Long replyTime = (Long) pendingReplies.get(botName);
                if (replyTime != null && now >= replyTime.longValue()) {
                    BotData b = (BotData) bots.get(botName);
                    // A bot missing from the table still has its entry dropped, so it does not
                    // stay pending.
                    if (b != null) {
                        String myLast = myMessage != null ? myMessage : "";
                        String reply = makeBotReply(myLast);
                        botMessages.put(botName, new MessageData(reply, now));
                    }
                    toRemove.addElement(botName);
                }
            }
            for (int i = 0; i < toRemove.size(); i++) {
                pendingReplies.remove(toRemove.elementAt(i));
            }
        }

        Random r = new Random();
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;
            // Each bot says one random line when its chat time has passed, then waits 15..75 s.
            if (now < b.nextChatTime) continue;

            String msg = msgs[r.nextInt(msgs.length)];
            botMessages.put(k, new MessageData(msg, now));
            b.nextChatTime = now + 15000 + r.nextInt(60000);

            // 30% of the time the closest other bot within chatRadius answers, with a timestamp
            // 1.5..3.5 s ahead so its bubble appears after a pause; this replaces any bubble it
            // showed.
            if (r.nextInt(100) < 30) {
                BotData nearest = findNearestBotTo(b);
                if (nearest != null) {
                    String replyMsg = msgs[r.nextInt(msgs.length)];
                    botMessages.put(nearest.name,
                        new MessageData(replyMsg, now + 1500 + r.nextInt(2000)));
                }
            }
        }
    }

    private BotData findNearestBotTo(BotData source) {
        BotData nearest = null;
        // Starting minDist at chatRadius means only bots strictly closer than the radius qualify;
        // null when none do.
        double minDist = chatRadius;
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null || b == source) continue;
            int dx = b.x - source.x;
            int dy = b.y - source.y;
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d < minDist) {
                minDist = d;
                nearest = b;
            }
        }
        return nearest;
    }

    /**
     * Substring checks in a fixed order, first match wins, e.g. "как дела?" matches "как дела" and
     * returns that reply before the "?" check is reached.
     */
    private String makeBotReply(String myText) {
        if (myText == null) myText = "";
        String lower = myText.toLowerCase();

        // Keywords and replies follow the UI language from Lang, not the language of the message.
        if (Lang.isRU()) {
            if (lower.indexOf("привет") >= 0 || lower.indexOf("прив") >= 0 ||
                lower.indexOf("ку") >= 0) return "привет";
            if (lower.indexOf("как дела") >= 0) return "норм, а у тебя?";
            if (lower.indexOf("го ") >= 0 || lower.indexOf("давай") >= 0) return "го";
            if (lower.indexOf("?") >= 0) return "не знаю";
            if (lower.indexOf("пока") >= 0 || lower.indexOf("прощай") >= 0) return "пока";
            // No keyword hit: one of ten generic answers picked at random.
            String[] replies = {
                "хорошо", "ага", "нет", "не знаю", "норм",
                "круто", "согласен", "понял", "давай", "легко"
            };
            return replies[new Random().nextInt(replies.length)];
        } else {
            if (lower.indexOf("hi") >= 0 || lower.indexOf("hey") >= 0 ||
                lower.indexOf("hello") >= 0) return "hi";
            if (lower.indexOf("how are you") >= 0) return "fine, and you?";
            if (lower.indexOf("go ") >= 0 || lower.indexOf("let's") >= 0) return "let's go";
            if (lower.indexOf("?") >= 0) return "dunno";
            if (lower.indexOf("bye") >= 0 || lower.indexOf("farewell") >= 0) return "bye";
            String[] replies = {
                "ok", "yeah", "no", "dunno", "fine",
                "cool", "agreed", "got it", "let's go", "easy"
            };
            return replies[new Random().nextInt(replies.length)];
        }
    }

    /**
     * Same search as findNearestBotTo but measured from the player's corner; the player's chat
     * only gets an answer from a bot within chatRadius.
     */
    private BotData findNearestBot() {
        BotData nearest = null;
        double minDist = chatRadius;
        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;
            int dx = b.x - playerX;
            int dy = b.y - playerY;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist < minDist) {
                minDist = dist;
                nearest = b;
            }
        }
        return nearest;
    }

    protected void keyPressed(int keyCode) {
        pressedKeys.put(new Integer(keyCode), new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        pressedKeys.remove(new Integer(keyCode));
    }

    private boolean isPressed(int keyCode) {
        // A code of 0 is treated as an unbound key and never reads as pressed.
        if (keyCode == 0) return false;
        return pressedKeys.containsKey(new Integer(keyCode));
    }

    protected void hideNotify() {
        // Clearing held keys stops the player from walking on after a key released while another
        // screen was shown.
        pressedKeys.clear();
        try {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception e) {}
    }

    protected void showNotify() {
        try {
            // Resumes only when a player exists and sound is on; music that was never created
            // stays off.
            if (musicPlayer != null && soundEnabled) {
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            // Stops both loops before leaving, so neither keeps repainting or ticking bots behind
            // the login form.
            running = false;
            stopMusic();
            midlet.getDisplay().setCurrent(new LoginForm(midlet));
        } else if (c == chatCmd) {
            // With chat hidden in settings the command does nothing.
            if (chatVisible) openChatTextBox();
        }
    }

    public void run() {
        lastFpsTime = System.currentTimeMillis();
        while (running) {
            try {
                // Until the map is ready, shows the loading screen every 50 ms.
                if (!mapLoaded) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(50);
                    continue;
                }

                // Key bindings are read every frame, so changes in Settings take effect at once.
                int upKey    = Settings.getKeyUp();
                int downKey  = Settings.getKeyDown();
                int leftKey  = Settings.getKeyLeft();
                int rightKey = Settings.getKeyRight();

                boolean left  = isPressed(leftKey);
                boolean right = isPressed(rightKey);
                boolean up    = isPressed(upKey);
                boolean down  = isPressed(downKey);

                int moveDX = 0;
                int moveDY = 0;
                // Left wins over right and up over down; the vertical check runs last, so a
                // diagonal such as left plus up moves by (-5, -5) and faces up.
                if      (left)  { moveDX = -moveStep; myDirection = DIR_LEFT;  }
                else if (right) { moveDX =  moveStep; myDirection = DIR_RIGHT; }
                if      (up)    { moveDY = -moveStep; myDirection = DIR_UP;    }
                else if (down)  { moveDY =  moveStep; myDirection = DIR_DOWN;  }

                boolean wantsToMove = (moveDX != 0 || moveDY != 0);

                int nextX = playerX + moveDX;
                int nextY = playerY + moveDY;
                // Same slide order as bots: full step, then x only, then y only; if all fail the
                // player stays put.
                if (playerCanBeAt(nextX, nextY)) {
                    playerX = nextX;
                    playerY = nextY;
                } else {
                    int tryX = playerX + moveDX;
                    int tryY = playerY;
                    if (moveDX != 0 && playerCanBeAt(tryX, tryY)) {
                        playerX = tryX;
                    } else {
                        tryX = playerX;
                        tryY = playerY + moveDY;
                        if (moveDY != 0 && playerCanBeAt(tryX, tryY)) {
                            playerY = tryY;
                        }
                    }
                }

                // Reflects the wish to move, not actual motion, so the walk cycle still plays when
                // pushing against a wall or bot.
                myIsMoving = wantsToMove;
                if (myIsMoving) {
                    myAnimTick++;
                } else {
                    myAnimTick = 0;
                }

                frameCount++;
                long nowFps = System.currentTimeMillis();
                // Frames counted over at least one second become the shown FPS, then the count
                // restarts.
                if (nowFps - lastFpsTime >= 1000) {
                    currentFps  = frameCount;
                    frameCount  = 0;
                    lastFpsTime = nowFps;
                }

                repaint();
                // Waits for the paint to finish so camera easing and drawing keep pace with the
                // logic step.
                serviceRepaints();
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
        }
    }

    private void openChatTextBox() {
        // Input capped at 100 characters of any kind.
        final TextBox tb = new TextBox(Lang.gMessage(), "", 100, TextField.ANY);
        final Command sendCmd   = new Command(Lang.gSend(), Command.OK, 1);
        final Command cancelCmd = new Command(Lang.gBack(), Command.CANCEL, 2);
        tb.addCommand(sendCmd);
        tb.addCommand(cancelCmd);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == sendCmd) {
                    String text = tb.getString().trim();
                    // Whitespace-only input is dropped; both Send and Back return to the canvas.
                    if (text.length() > 0) {
                        myMessage     = text;
                        myMessageTime = System.currentTimeMillis();
                        BotData nearest = findNearestBot();
                        if (nearest != null) {
                            // The nearest bot within chatRadius answers 1..2 s later through
                            // pendingReplies, picked up by botChatTick.
                            long delay = 1000 + new Random().nextInt(1000);
                            pendingReplies.put(nearest.name,
                                new Long(System.currentTimeMillis() + delay));
                        }
                    }
                }
                midlet.getDisplay().setCurrent(OfflineCanvas.this);
            }
        });
        midlet.getDisplay().setCurrent(tb);
    }

    /**
     * Builds a figure from rectangles inside a playerSize square; quality 0 drops outlines, eyes
     * and the walk animation to cut drawing work.
     */
    private void drawPlayer(Graphics g, String name, int x, int y, boolean isMe,
                            int dir, boolean moving, int vertState, int animTick) {
        int skin, shirt, pants;
        // Player and bots differ only in shirt and pants colour; skin is the same.
        if (isMe) {
            skin  = 0xFFD54F;
            shirt = 0x00A2E8;
            pants = 0x4CAF50;
        } else {
            skin  = 0xFFD54F;
            shirt = 0xE53935;
            pants = 0x3F51B5;
        }

        // With size 20: arms 4x6, legs 6x5, head 10x6, body 14x10; head at y, body at y + 8, legs
        // at y + 18.
        int sz   = playerSize;
        int arm  = sz / 5;
        int legH = sz / 4;
        int legW = sz / 3;
        int armH = sz / 3;
        int hW   = sz / 2;
        int hH   = sz / 3;
        int bW   = sz - 6;
        int bH   = sz / 2;

        int headY = y;
        int bodyY = y + hH + 2;
        int legTopY = y + hH + 2 + bH;
        int leftLegX = x + 3;
        int rightLegX = x + sz - legW - 3;

        int lArmY = y + hH + 2;
        int rArmY = lArmY;

        if (moving && quality >= 1) {
            // animTick / 3 holds each of four phases for three ticks; phase 0 and phase 2 swing
            // the arms 2 px in opposite directions, phases 1 and 3 are neutral.
            int cycle = (animTick / 3) % 4;
            if (cycle == 0)      { lArmY += 2; rArmY -= 2; }
            else if (cycle == 2) { lArmY -= 2; rArmY += 2; }
        }

        g.setColor(skin);
        g.fillRect(x, lArmY, arm, armH);
        if (quality >= 1) { g.setColor(0x000000); g.drawRect(x, lArmY, arm, armH); }

        g.setColor(skin);
        g.fillRect(x + sz - arm, rArmY, arm, armH);
        if (quality >= 1) { g.setColor(0x000000); g.drawRect(x + sz - arm, rArmY, arm, armH); }

        g.setColor(shirt);
        g.fillRect(x + 3, bodyY, bW, bH);
        if (quality >= 1) {
            g.setColor(0x000000);
            g.drawRect(x + 3, bodyY, bW, bH);
        }

        int headX = x + (sz - hW) / 2;
        g.setColor(skin);
        g.fillRect(headX, headY, hW, hH);
        if (quality >= 1) { g.setColor(0x000000); g.drawRect(headX, headY, hW, hH); }

        g.setColor(0x4E342E);
        // Two-pixel hair strip across the top of the head.
        g.fillRect(headX, headY, hW, 2);
        if (quality >= 1) {
            int eyeY = headY + hH / 2;
            g.setColor(0x000000);
            // Facing down shows both eyes, left or right one eye on that side, and up none, as the
            // back of the head.
            if (dir == DIR_DOWN) {
                g.fillRect(x + sz / 2 - 3, eyeY, 2, 2);
                g.fillRect(x + sz / 2 + 1, eyeY, 2, 2);
            } else if (dir == DIR_LEFT) {
                g.fillRect(x + sz / 2 - 3, eyeY, 2, 2);
            } else if (dir == DIR_RIGHT) {
                g.fillRect(x + sz / 2 + 1, eyeY, 2, 2);
            }
        }

        int legY = legTopY;
        if (moving && quality >= 1) {
            int cycle = (animTick / 3) % 4;
            // Legs lift 2 px in phase 0 and drop 1 px in phase 2, in step with the arm swing.
            if (cycle == 0)      { legY -= 2; }
            else if (cycle == 2) { legY++; }
        }
        g.setColor(pants);
        g.fillRect(leftLegX, legY, legW, legH);
        if (quality >= 1) { g.setColor(0x000000); g.drawRect(leftLegX, legY, legW, legH); }

        g.setColor(pants);
        g.fillRect(rightLegX, legY, legW, legH);
        if (quality >= 1) { g.setColor(0x000000); g.drawRect(rightLegX, legY, legW, legH); }
    }

    private void drawName(Graphics g, String name, int x, int y) {
        g.setFont(FONT_SMALL);
        int tw   = FONT_SMALL.stringWidth(name);
        // Centres the label over the box; its background sits just above the box top.
        int bgX = x + playerSize / 2 - tw / 2;
        int bgY  = y - FONT_SMALL.getHeight() - 2;
        g.setColor(0x212121);
        g.fillRect(bgX - 2, bgY, tw + 4, FONT_SMALL.getHeight() + 1);
        g.setColor(0xFFFFFF);
        g.drawString(name, x + playerSize / 2, bgY + FONT_SMALL.getHeight(),
            Graphics.BASELINE | Graphics.HCENTER);
    }

    private void drawMessage(Graphics g, String text, int x, int y) {
        if (text == null || text.length() == 0) return;
        g.setFont(FONT_SMALL);
        int maxWidth = getWidth() - 20;
        int hPad = 4;
        int vPad = 2;
        int tw = FONT_SMALL.stringWidth(text);
        // Only the bubble width is capped at screen width minus 20; the string itself is drawn at
        // full length.
        if (tw > maxWidth) tw = maxWidth;
        int th = FONT_SMALL.getHeight();
        int bx = x + playerSize / 2 - tw / 2 - hPad;
        // Places the bubble 12 px plus one text line above the box top, above the name label.
        int by = y - th - 12;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(bx, by, tw + hPad * 2, th + vPad * 2, 6, 6);
        g.setColor(0x000000);
        g.drawRoundRect(bx, by, tw + hPad * 2, th + vPad * 2, 6, 6);
        g.drawString(text, x + playerSize / 2, by + vPad + FONT_SMALL.getHeight(),
            Graphics.BASELINE | Graphics.HCENTER);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        if (!mapLoaded) {
            g.setColor(0x121212);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.setFont(FONT_SMALL);
            g.drawString(Lang.loading(), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        // The camera eases a third of the way (with camSmooth 3) toward centring the player each
        // paint: a gap of 30 closes by 10, then 6, then 4; once the gap drops below camSmooth,
        // integer division leaves it at rest.
        int targetCamX = playerX - w / 2 + playerSize / 2;
        int targetCamY = playerY - h / 2 + playerSize / 2;
        camX += (targetCamX - camX) / camSmooth;
        camY += (targetCamY - camY) / camSmooth;

        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, w, h);

        g.setColor(0xBDBDBD);
        // Starts one cell left of the first visible dot so the grid scrolls with the camera.
        // camX=45 and gridSize=20 give -25. With camX=-10, Java's signed % gives -(-10)-20 = -10,
        // still at or left of the edge.
        int startX = -(camX % gridSize) - gridSize;
        int startY = -(camY % gridSize) - gridSize;
        for (int gx = startX; gx < w + gridSize; gx += gridSize) {
            for (int gy = startY; gy < h + gridSize; gy += gridSize) {
                g.fillRect(gx, gy, 1, 1);
            }
        }

        // From here on drawing uses world coordinates; undone before the screen-fixed overlay.
        g.translate(-camX, -camY);

        g.setColor(0x404040);
        // Outline of the world box the collision checks keep everything inside.
        g.drawRect(WORLD_MIN_X, WORLD_MIN_Y,
                   WORLD_MAX_X - WORLD_MIN_X, WORLD_MAX_Y - WORLD_MIN_Y);

        Enumeration keys = bots.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            BotData b = (BotData) bots.get(k);
            if (b == null) continue;

            // Skips bots whose square lies more than 40 px outside the view.
            if (b.x + playerSize < camX - 40 || b.x > camX + w + 40 ||
                b.y + playerSize < camY - 40 || b.y > camY + h + 40) continue;

            drawPlayer(g, k, b.x, b.y, false, b.direction, b.isMoving, b.vertState, b.animTick);
            drawName(g, k, b.x, b.y);

            if (chatVisible) {
                MessageData md = (MessageData) botMessages.get(k);
                // Bot bubbles show from their timestamp on, for 5 s, so a delayed answer waits.
                long age = (md != null) ? System.currentTimeMillis() - md.time : -1;
                if (age >= 0 && age < 5000) {
                    drawMessage(g, md.text, b.x, b.y);
                }
            }
        }

        // Drawn after all bots so the player's figure, name and bubble lie on top.
        drawPlayer(g, myNick, playerX, playerY, true, myDirection, myIsMoving, 0, myAnimTick);
        drawName(g, myNick, playerX, playerY);

        // The player's own bubble lasts 5 s from sending.
        if (chatVisible && myMessage != null &&
            System.currentTimeMillis() - myMessageTime < 5000) {
            drawMessage(g, myMessage, playerX, playerY);
        }

        // Restores screen coordinates so the FPS label stays fixed in the corner.
        g.translate(camX, camY);

        // The counter is hidden on tiny screens even when enabled.
        if (Settings.isFpsVisible() && !ScreenInfo.isTiny()) {
            String fpsText = "FPS:" + currentFps;
            g.setFont(FONT_SMALL);
            g.setColor(0x000000);
            g.fillRect(3, 3, FONT_SMALL.stringWidth(fpsText) + 6, FONT_SMALL.getHeight() + 3);
            g.setColor(0x00FF00);
            g.drawString(fpsText, 6, 5 + FONT_SMALL.getHeight(),
                Graphics.BASELINE | Graphics.LEFT);
        }
    }
}
