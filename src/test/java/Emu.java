import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: runs MyMidlet in MicroEmulator without a display (memory RMS, system class loader),
 * starts the stand-in game server on a free 127.0.0.1 port, and drives screens the way the device
 * does: keys through the screen's own keyPressed/keyReleased, commands through its listener.
 */
class Emu {
    static MyMidlet midlet;
    static GameServer server;
    static String serverAddress;
    static TextBox lastBox;
    /** The URLs the MIDlet handed to the platform (platformRequest), as the emulator reports them. */
    static final List<String> platformRequests = new CopyOnWriteArrayList<String>();

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet once per JVM (each test class forks its own) and returns it. */
    static MyMidlet start() throws Exception {
        if (midlet == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    platformRequests.add(text);
                }
            });
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MyMidlet"});
            waitUntil("MIDlet started", new Check() {
                public boolean ok() {
                    return MIDletBridge.getCurrentMIDlet() instanceof MyMidlet;
                }
            });
            midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
            waitUntil("start-up screen", new Check() {
                public boolean ok() {
                    return current() instanceof LanguageSelectCanvas || current() instanceof LoginForm;
                }
            });
        }
        return midlet;
    }

    /** Starts the stand-in server once and returns its address as typed into the Server item. */
    static String server() throws Exception {
        if (server == null) {
            server = new GameServer();
            serverAddress = "127.0.0.1:" + server.start(0);
        }
        return serverAddress;
    }

    /** An address on this machine where nothing listens, as typed into the Server item. */
    static String unreachable() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return "127.0.0.1:" + s.getLocalPort();
    }

    /** Makes a call to the stand-in server as another phone would, and returns its reply. */
    static String call(String path, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://" + server() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8").trim();
    }

    /** Signs another account in on the stand-in server and returns its session key. */
    static String otherAccount(String nick) throws Exception {
        return call("auth", "action=allstore&allstore_user=" + nick + "&allstore_pass=secret").split("\\|")[1];
    }

    /** Starts both, passes the first-run language screen and points the game at the server. */
    static LoginForm login() throws Exception {
        start();
        midlet.setServerUrl(server());
        if (current() instanceof LanguageSelectCanvas) {
            key(current(), '5');
            waitFor(LoginForm.class);
        }
        return show(new LoginForm(midlet));
    }

    /** Shows a screen as the program does, and waits until it is current. */
    static <T extends Displayable> T show(final T screen) throws Exception {
        midlet.getDisplay().setCurrent(screen);
        waitUntil("screen shown", new Check() {
            public boolean ok() {
                return current() == screen;
            }
        });
        return screen;
    }

    /** Logs in as a guest (menu row 0) and returns the lobby once its places are loaded. */
    static LobbyForm guest() throws Exception {
        select(login(), 0);
        return lobby();
    }

    /** Logs in with the online-account prompts (menu row 1) and returns the loaded lobby. */
    static LobbyForm online(String nick, String pass) throws Exception {
        start();
        try {
            RecordStore.deleteRecordStore("JavaBloxSession"); // no saved session to restore
        } catch (RecordStoreNotFoundException e) {
            // none saved yet
        }
        select(login(), 1);
        answer(nick);
        answer(pass);
        return lobby();
    }

    static LobbyForm lobby() throws Exception {
        final LobbyForm lobby = waitFor(LobbyForm.class);
        waitUntil("places loaded", new Check() {
            public boolean ok() throws Exception {
                return !((Boolean) get(lobby, "loadingPlaces")).booleanValue() && size(lobby, "placeIds") > 0;
            }
        });
        return lobby;
    }

    /** Presses * in the lobby (it ignores * within 1.5 s of its last load) and returns it reloaded. */
    static LobbyForm refresh(LobbyForm lobby) throws Exception {
        Thread.sleep(1600);
        key(lobby, '*');
        return lobby();
    }

    /** Waits until a game or editor screen has its map, and returns the screen. */
    static <T> T mapLoaded(final T screen) throws Exception {
        waitUntil("map loaded", new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(screen, "mapLoaded");
            }
        });
        return screen;
    }

    /** Moves a menu screen's selection from the top to row and presses 5. */
    static void select(Displayable d, int row) throws Exception {
        for (int i = 0; i < 20; i++) key(d, '2');
        for (int i = 0; i < row; i++) key(d, '8');
        key(d, '5');
    }

    /** Opens the lobby menu on place row and chooses the item with that label. */
    static void lobbyMenu(LobbyForm lobby, int place, String item) throws Exception {
        key(lobby, '0');
        for (int i = 0; i < 20; i++) key(lobby, '2');
        for (int i = 0; i < place; i++) key(lobby, '8');
        key(lobby, '5');
        int idx = ((Vector) get(lobby, "menuItems")).indexOf(item);
        if (idx < 0) throw new AssertionError("no menu item " + item + " in " + get(lobby, "menuItems"));
        for (int i = 0; i < idx; i++) key(lobby, '8');
        key(lobby, '5');
    }

    /** Types text into the TextBox on screen and presses its OK command. */
    static void answer(String text) throws Exception {
        waitUntil("a new text box", new Check() {
            public boolean ok() {
                return current() instanceof TextBox && current() != lastBox;
            }
        });
        TextBox tb = (TextBox) current();
        lastBox = tb;
        tb.setString(text);
        command(tb, Command.OK);
    }

    static Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    /** Polls (10 s at most) until the current screen is of that class, and returns it. */
    static <T> T waitFor(final Class<T> type) throws Exception {
        waitUntil("screen " + type.getName(), new Check() {
            public boolean ok() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", screen " + current());
            }
            Thread.sleep(20);
        }
    }

    /** Paints the screen into an image, as the device would draw it. */
    static Image render(Displayable d) throws Exception {
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        Method m = d.getClass().getDeclaredMethod("paint", Graphics.class);
        m.setAccessible(true);
        m.invoke(d, img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Presses and releases a key through the screen's own handlers. */
    static void key(Displayable d, int code) throws Exception {
        invoke(d, "keyPressed", code);
        invoke(d, "keyReleased", code);
    }

    /** Holds a key down for ms milliseconds, as a game's movement loop reads it. */
    static void hold(Displayable d, int code, long ms) throws Exception {
        invoke(d, "keyPressed", code);
        Thread.sleep(ms);
        invoke(d, "keyReleased", code);
    }

    /** Fires the screen's command of that type (Command.OK, BACK, ...). */
    static void command(Displayable d, int type) throws Exception {
        for (Object o : commands(d)) {
            if (((Command) o).getCommandType() == type) {
                fire(d, (Command) o);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }

    /** Fires the screen's command with that label. */
    static void command(Displayable d, String label) throws Exception {
        for (Object o : commands(d)) {
            if (((Command) o).getLabel().equals(label)) {
                fire(d, (Command) o);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    private static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    private static void fire(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Reads a field of a screen, for asserting on what it holds. */
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sets a field of a screen, to put it in a known state. */
    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int size(Object o, String vectorField) throws Exception {
        return ((Vector) get(o, vectorField)).size();
    }

    /** Calls a screen's own method, such as keyPressed(int) or hideNotify(). */
    static Object invoke(Object o, String name, Object... args) throws Exception {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
