/*
 * Login menu canvas with four options: guest login, AllStore account login, offline play, and
 * manual server address entry. Key presses move a highlight, and selecting an option starts worker
 * threads that call the server's "auth" endpoint. Replies arrive as pipe-separated text, and a
 * success reply is stored both in the midlet and in a record store, so a later login of the same
 * type can try to restore the session first. The menu is redrawn whenever a worker thread changes
 * the status text or the ping text. A loading screen then hands control to the lobby or the
 * offline canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the menu screen and as the listener for its own Exit and Check Server commands, while
 * each text box it opens uses its own anonymous listener.
 */
public class LoginForm extends Canvas implements CommandListener {

    private MyMidlet midlet;

    /**
     * Highlighted menu row, kept in 0..3 by keyPressed to match the four rows drawn in paint.
     */
    private int selectedIndex = 0;
    /**
     * While this is 1 a TextBox owns the screen, so keyPressed ignores keys. Every path that
     * leaves a text box sets it back to 0.
     */
    private int state = 0; // 0 = menu, 1 = textbox
    private String statusMsg = "";

    /**
     * Nickname and password collected by the two chained AllStore text boxes and read by
     * doAllStoreLogin.
     */
    private String storeUser = "";
    private String storePass = "";

    private Command cmdExit;
    private Command cmdCheck;

    // Данные сохранённой сессии для авто-входа
    private String savedKey = "";
    private String savedName = "";
    private String savedId = "";
    private String savedType = ""; // "guest" или "allstore"

    /**
     * Result of the last server check, drawn in green above the status line. An empty value hides
     * that line and frees its space in the layout.
     */
    private String pingMsg = "";

    // POST/GET выбираем один раз и запоминаем
    private String authTransport = null; // null, "POST", "GET"

    /**
     * Full-screen mode hides the softkey labels, but the commands are still registered so the
     * device can trigger them. The saved session is loaded here so guestLogin and
     * openAllStoreInput can decide whether to restore before any key is pressed.
     */
    public LoginForm(MyMidlet midlet) {
        this.midlet = midlet;

        setFullScreenMode(true);
        statusMsg = Lang.loginSelect();

        cmdExit = new Command(Lang.exit(), Command.EXIT, 1);
        cmdCheck = new Command(Lang.loginCheckServer(), Command.SCREEN, 2);

        addCommand(cmdExit);
        addCommand(cmdCheck);
        setCommandListener(this);

        loadSession();
    }

    /**
     * Reads record 1, the first record added to the store, and expects "name|id|key|type". With
     * fewer than four fields, or on any exception, the saved fields keep their empty defaults, and
     * guestLogin and openAllStoreInput then do a fresh login.
     */
    private void loadSession() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JavaBloxSession", true);

            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                String saved = new String(data, "UTF-8");

                String[] parts = split(saved, '|');
                // For example, "Bob|42|abc|guest" splits into four parts, so the name is "Bob",
                // the id "42", the key "abc" and the type "guest".
                if (parts.length >= 4) {
                    savedName = parts[0].trim();
                    savedId = parts[1].trim();
                    savedKey = parts[2].trim();
                    savedType = parts[3].trim();
                }
            }
        } catch (Exception e) {
        } finally {
            // The store is closed in finally so it is released even after a read or decoding
            // failure.
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Writes one record in the same field order that loadSession reads. Record 1 is overwritten if
     * the store already has records, so only the latest session is kept.
     */
    private void saveSession(String name, String id, String key, String type) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JavaBloxSession", true);

            String data = name + "|" + id + "|" + key + "|" + type;
            byte[] bytes = data.getBytes("UTF-8");

            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Deletes the whole store instead of its record. The next open call with create set to true
     * makes a new empty store, and loadSession then finds no records.
     */
    private void clearSession() {
        try {
            RecordStore.deleteRecordStore("JavaBloxSession");
        } catch (Exception e) {}
    }

    // =====================================================================
    // ВВОД
    // =====================================================================
    protected void keyPressed(int keyCode) {
        if (state == 1) return; // textbox работает отдельно

        // Keys are matched both by number key and by game action, so both keypads and joysticks
        // work. If getGameAction throws, the action stays 0 and only the number keys match.
        int action = 0;
        try { action = getGameAction(keyCode); } catch (Exception e) {}

        if (keyCode == KEY_NUM2 || action == UP) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            selectedIndex++;
            // The upper limit of 3 equals the last index of the four items drawn in paint.
            if (selectedIndex > 3) selectedIndex = 3;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            handleSelect();
        }

        // Repaints after every key, including keys that matched nothing.
        repaint();
    }

    /**
     * The order of the indexes must match the order of the items and descs arrays in paint.
     */
    private void handleSelect() {
        if (selectedIndex == 0) {
            guestLogin();
        } else if (selectedIndex == 1) {
            openAllStoreInput();
        } else if (selectedIndex == 2) {
            openOfflineWithLoading();
        } else {
            openServerInput();
        }
    }

    /**
     * Shows a loading screen whose own thread runs next to a second thread that steps the progress
     * from 20 to 100 in four 150 ms stages, taking about 600 ms in total.
     */
    private void openOfflineWithLoading() {
        final LoadingScreen loadingScreen = new LoadingScreen(midlet, "Оффлайн-режим", "Подготовка");
        loadingScreen.setProgress(5);

        midlet.getDisplay().setCurrent(loadingScreen);

        // Запускаем UI поток сразу
        new Thread(loadingScreen).start();

        new Thread(new Runnable() {
            public void run() {
                try {
                    loadingScreen.setProgress(20);
                    loadingScreen.setStatus("Мир");
                    Thread.sleep(150);

                    loadingScreen.setProgress(50);
                    loadingScreen.setStatus("Боты");
                    Thread.sleep(150);

                    loadingScreen.setProgress(80);
                    loadingScreen.setStatus("Запуск");
                    Thread.sleep(150);

                    loadingScreen.setProgress(100);
                    loadingScreen.setStatus("Готово");
                    Thread.sleep(150);

                    // The screen switch is posted with callSerially so it runs on the UI event
                    // thread after the steps finish. The catch block posts the same switch, so an
                    // interrupted sleep still reaches the offline canvas.
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            loadingScreen.finish();
                            midlet.getDisplay().setCurrent(new OfflineCanvas(midlet));
                        }
                    });
                } catch (Exception e) {
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            loadingScreen.finish();
                            midlet.getDisplay().setCurrent(new OfflineCanvas(midlet));
                        }
                    });
                }
            }
        }).start();
    }


    // =====================================================================
    // ГОСТЬ
    // =====================================================================
    private void guestLogin() {
        // Tries a restore only if a key is stored and it came from a guest login. A non-SUCCESS
        // reply or any throwable falls back to a fresh guest login, so a stale key never leaves
        // the user stuck.
        if (savedKey.length() > 0 && "guest".equals(savedType)) {
            statusMsg = Lang.loginRestore();
            repaint();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String data = "action=restore_guest"
                                + "&username=" + urlEncode(savedName)
                                + "&javablox_id=" + urlEncode(savedId)
                                + "&session=" + urlEncode(savedKey);
                        String response = sendAuthRequest(data);
                        // Only the prefix is checked here. handleAuthResponse still needs four
                        // fields and shows an "unexpected" message if a reply starts with SUCCESS
                        // but has fewer.
                        if (response != null && response.startsWith("SUCCESS")) {
                            handleAuthResponse(response, "guest");
                        } else {
                            doGuestLogin();
                        }
                    } catch (Throwable e) {
                        doGuestLogin();
                    }
                }
            }).start();
        } else {
            doGuestLogin();
        }
    }

    /**
     * Runs on its own thread so the network call does not block the UI. Any reply, including ERROR
     * or empty, goes to handleAuthResponse, and only a thrown error is shown here as a network
     * error.
     */
    private void doGuestLogin() {
        statusMsg = Lang.loginGuestProgress();
        repaint();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String response = sendAuthRequest("action=guest");
                    handleAuthResponse(response, "guest");
                } catch (Throwable e) {
                    statusMsg = Lang.netError() + ": " + describe(e);
                    repaint();
                }
            }
        }).start();
    }

    // =====================================================================
    // ALLSTORE
    // =====================================================================
    private void openAllStoreInput() {
        // Same restore-first logic as guestLogin, but it needs a session of type "allstore". If
        // the restore fails, the nickname prompt opens instead of a login request being sent.
        if (savedKey.length() > 0 && "allstore".equals(savedType)) {
            statusMsg = Lang.loginRestore();
            repaint();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String data = "action=restore_allstore"
                                + "&username=" + urlEncode(savedName)
                                + "&javablox_id=" + urlEncode(savedId)
                                + "&session=" + urlEncode(savedKey);
                        String response = sendAuthRequest(data);
                        if (response != null && response.startsWith("SUCCESS")) {
                            handleAuthResponse(response, "allstore");
                        } else {
                            openAllStoreInputFresh();
                        }
                    } catch (Throwable e) {
                        openAllStoreInputFresh();
                    }
                }
            }).start();
        } else {
            openAllStoreInputFresh();
        }
    }

    /**
     * Clears any earlier credentials and sets state to 1 before the first text box appears, so
     * keys meant for the box do not also move the menu.
     */
    private void openAllStoreInputFresh() {
        state = 1;
        storeUser = "";
        storePass = "";
        openInput(Lang.loginNickAllStore(), 0);
    }

    /**
     * fieldIndex 0 asks for the nickname and, on OK, chains to fieldIndex 1, which masks input as
     * a password. Both boxes allow up to 50 characters.
     */
    private void openInput(String title, final int fieldIndex) {
        final TextBox tb = new TextBox(title, "", 50,
                (fieldIndex == 1) ? TextField.PASSWORD : TextField.ANY);

        final Command okCommand = new Command(Lang.ok(), Command.OK, 1);
        final Command cancelCommand = new Command(Lang.cancel(), Command.CANCEL, 2);

        tb.addCommand(okCommand);
        tb.addCommand(cancelCommand);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == okCommand) {
                    String value = tb.getString().trim();

                    if (fieldIndex == 0) {
                        // A nickname shorter than 3 characters after trimming returns to the menu
                        // with an error, and the password box is not shown.
                        if (value.length() < 3) {
                            statusMsg = Lang.loginNickShort();
                            state = 0;
                            midlet.getDisplay().setCurrent(LoginForm.this);
                            return;
                        }
                        storeUser = value;
                        openInput(Lang.loginPassAllStore(), 1);
                    } else {
                        // A password must have at least 4 characters after trimming. Only after it
                        // passes does the menu return and the login thread start, so storeUser and
                        // storePass are both set by then.
                        if (value.length() < 4) {
                            statusMsg = Lang.loginPassShort();
                            state = 0;
                            midlet.getDisplay().setCurrent(LoginForm.this);
                            return;
                        }
                        storePass = value;
                        state = 0;
                        midlet.getDisplay().setCurrent(LoginForm.this);
                        doAllStoreLogin();
                    }
                } else {
                    // Cancel on either box returns to the menu and keeps the saved session data
                    // unchanged.
                    state = 0;
                    midlet.getDisplay().setCurrent(LoginForm.this);
                }
            }
        });

        midlet.getDisplay().setCurrent(tb);
    }

    /**
     * Sends both credentials URL-encoded. The reply is stored under type "allstore", so a later
     * AllStore selection tries a restore with it.
     */
    private void doAllStoreLogin() {
        statusMsg = Lang.loginAllStoreProgress();
        repaint();

        new Thread(new Runnable() {
            public void run() {
                try {
                    String data = "action=allstore"
                            + "&allstore_user=" + urlEncode(storeUser)
                            + "&allstore_pass=" + urlEncode(storePass);
                    String response = sendAuthRequest(data);
                    handleAuthResponse(response, "allstore");
                } catch (Throwable e) {
                    statusMsg = Lang.netError() + ": " + describe(e);
                    repaint();
                }
            }
        }).start();
    }

    // =====================================================================
    // СЕРВЕР ВРУЧНУЮ
    // =====================================================================
    private void openServerInput() {
        // The box is prefilled only when the midlet reports a manual URL, so an empty box means
        // the default server is in use. Input is limited to 200 characters with URL constraints.
        state = 1;

        final String current = midlet.isManualUrl() ? midlet.getServerUrl() : "";

        final TextBox tb = new TextBox(
                Lang.loginServerLabel(),
                (current == null) ? "" : current,
                200,
                TextField.URL
        );

        final Command okCommand = new Command(Lang.ok(), Command.OK, 1);
        final Command resetCommand = new Command(Lang.loginServerResetBtn(), Command.SCREEN, 3);
        final Command cancelCommand = new Command(Lang.cancel(), Command.CANCEL, 2);

        tb.addCommand(okCommand);
        tb.addCommand(resetCommand);
        tb.addCommand(cancelCommand);

        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == okCommand) {
                    String value = tb.getString().trim();

                    // Values shorter than 4 characters are rejected before normalizing, and the
                    // stored URL is left unchanged.
                    if (value.length() < 4) {
                        statusMsg = Lang.loginServerTooShort();
                        state = 0;
                        midlet.getDisplay().setCurrent(LoginForm.this);
                        return;
                    }

                    String normalized = MyMidlet.normalizeServerUrl(value);

                    midlet.setServerUrl(normalized);

                    // Сброс сессии, чтобы при следующем входе заново проверился транспорт и данные
                    clearSession();
                    savedKey = "";
                    savedName = "";
                    savedId = "";
                    savedType = "";
                    // Also clearing the cached transport makes the next login probe POST and GET
                    // again against the new server.
                    authTransport = null;

                    statusMsg = Lang.loginServerSaved();

                    state = 0;
                    midlet.getDisplay().setCurrent(LoginForm.this);
                } else if (c == resetCommand) {
                    // Reset drops the manual URL, so the midlet's URL lookup no longer returns it,
                    // and it clears the session and transport the same way as OK.
                    midlet.clearManualUrl();

                    // Сброс сессии
                    clearSession();
                    savedKey = "";
                    savedName = "";
                    savedId = "";
                    savedType = "";
                    authTransport = null;

                    statusMsg = Lang.loginServerReset();

                    state = 0;
                    midlet.getDisplay().setCurrent(LoginForm.this);
                } else {
                    state = 0;
                    midlet.getDisplay().setCurrent(LoginForm.this);
                }
            }
        });

        midlet.getDisplay().setCurrent(tb);
    }

    // =====================================================================
    // ОБРАБОТКА ОТВЕТА (SUCCESS/ERROR)
    // =====================================================================
    private void handleAuthResponse(String resp, String loginType) {
        // A null or blank reply becomes the "empty response" status, so the split below never sees
        // empty text.
        if (resp == null) resp = "";
        resp = resp.trim();

        if (resp.length() == 0) {
            statusMsg = Lang.emptyResp();
            repaint();
            return;
        }

        String[] parts = split(resp, '|');

        // SUCCESS|sessionKey|username|javablox_id
        if (parts.length >= 4 && parts[0].trim().equals("SUCCESS")) {
            String sessKey = parts[1].trim();
            String uname = parts[2].trim();
            String jid = parts[3].trim();

            midlet.setSessionKey(sessKey);
            midlet.setUsername(uname);
            midlet.setJavabloxId(jid);

            // The session is saved before the in-memory fields are updated and before the lobby
            // opens, so the next launch can restore it even if the lobby fails.
            saveSession(uname, jid, sessKey, loginType);

            savedKey = sessKey;
            savedName = uname;
            savedId = jid;
            savedType = loginType;

            showLoadingThenLobby(uname);
            return;
        }

        // ERROR|message
        if (parts.length >= 2 && parts[0].trim().equals("ERROR")) {
            // Only the first field after ERROR is shown, so "ERROR|bad|x" shows "bad". safeShow
            // puts it on one line and cuts it to at most 80 characters.
            statusMsg = Lang.serverErr() + ": " + safeShow(parts[1]);
            repaint();
            return;
        }

        statusMsg = Lang.unexpected() + ": " + safeShow(resp);
        repaint();
    }

    /**
     * Called from the login worker thread. It uses the same loading pattern as the offline path,
     * with three 150 ms stages, and callSerially on both success and catch so the lobby always
     * opens on the UI thread.
     */
    private void showLoadingThenLobby(final String name) {
        final LoadingScreen loadingScreen = new LoadingScreen(midlet, "Загрузка лобби", "Вход");
        loadingScreen.setProgress(5);

        midlet.getDisplay().setCurrent(loadingScreen);

        new Thread(loadingScreen).start();

        new Thread(new Runnable() {
            public void run() {
                try {
                    loadingScreen.setProgress(30);
                    loadingScreen.setStatus("Профиль");
                    Thread.sleep(150);

                    loadingScreen.setProgress(60);
                    loadingScreen.setStatus("Плейсы");
                    Thread.sleep(150);

                    loadingScreen.setProgress(100);
                    loadingScreen.setStatus("Готово");
                    Thread.sleep(150);

                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            loadingScreen.finish();
                            midlet.getDisplay().setCurrent(new LobbyForm(midlet, name));
                        }
                    });
                } catch (Exception e) {
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            loadingScreen.finish();
                            midlet.getDisplay().setCurrent(new LobbyForm(midlet, name));
                        }
                    });
                }
            }
        }).start();
    }

    // =====================================================================
    // СЕТЬ: POST/GET выбираем один раз
    // =====================================================================
    private String getServerUrl() {
        String url = midlet.getServerUrl();
        if (url.endsWith("/")) return url;
        return url + "/";
    }

    /**
     * Once a transport has given a valid reply, it is used directly from then on without fallback,
     * and its errors go to the caller.
     */
    private String sendAuthRequest(String dataString) throws Exception {
        if ("POST".equals(authTransport)) {
            return NetUtil.post(getServerUrl() + "auth", dataString);
        }

        if ("GET".equals(authTransport)) {
            return NetUtil.get(getServerUrl() + "auth?" + dataString);
        }

        // Первый раз: сначала POST, потом GET
        String postResp = null;

        // First try: POST is kept only if its reply starts with SUCCESS| or ERROR|. A failed or
        // odd POST reply is kept aside, and GET is tried next.
        try {
            postResp = NetUtil.post(getServerUrl() + "auth", dataString);
            if (isAuthLike(postResp)) {
                authTransport = "POST";
                return postResp;
            }
        } catch (Throwable e) {}

        // A GET reply that is not empty is returned even if it does not look like an auth reply,
        // but the transport is then left unset. If GET fails or returns nothing, the kept POST
        // reply is returned. If neither gave anything, a "no connection" exception is thrown.
        try {
            String r = NetUtil.get(getServerUrl() + "auth?" + dataString);
            if (isAuthLike(r)) {
                authTransport = "GET";
                return r;
            }
            if (r != null && r.length() > 0) {
                return r;
            }
        } catch (Throwable e) {}

        if (postResp != null) {
            return postResp;
        }
        throw new Exception(Lang.loginNoConn());
    }

    /**
     * Needs the pipe after the keyword, so a bare "SUCCESS" line does not fix the transport
     * choice.
     */
    private boolean isAuthLike(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.startsWith("SUCCESS|") || s.startsWith("ERROR|");
    }

    /**
     * Turns line breaks into spaces and, past 80 characters, keeps the first 80 and adds "...", so
     * server text fits on the status line.
     */
    private String safeShow(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').replace('\r', ' ');
        if (s.length() > 80) s = s.substring(0, 80) + "...";
        return s;
    }

    // =====================================================================
    // ПИНГ /places
    // =====================================================================
    private void checkServer() {
        // Runs a GET on "places" in the background. For example, "OK|a;b;c" gives a count of 3,
        // "OK|" gives 0, and "ERROR|down" shows "down".
        pingMsg = Lang.loginChecking();
        repaint();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String r = NetUtil.get(getServerUrl() + "places");
                    if (r == null || r.length() == 0) {
                        pingMsg = Lang.emptyResp();
                        return;
                    }
                    if (r.startsWith("OK|")) {
                        String payload = r.substring(3);
                        int count = (payload.length() > 0) ? split(payload, ';').length : 0;
                        pingMsg = "OK, " + Lang.loginPlacesCount() + " " + count;
                    } else if (r.startsWith("ERROR|")) {
                        pingMsg = Lang.serverErr() + ": " + r.substring(6);
                    } else {
                        pingMsg = Lang.unexpected();
                    }
                } catch (Throwable e) {
                    pingMsg = Lang.netError() + ": " + describe(e);
                } finally {
                    // The repaint is in finally so that it also runs after the early return for an
                    // empty reply.
                    repaint();
                }
            }
        }).start();
    }

    /**
     * Shortens the class name to its simple name. For example, java.io.IOException with message
     * "timeout" gives "IOException: timeout", and with no message it gives just "IOException".
     */
    private String describe(Throwable e) {
        String cls = e.getClass().getName();
        String msg = e.getMessage();
        int dot = cls.lastIndexOf('.');
        if (dot > 0) cls = cls.substring(dot + 1);
        if (msg != null) return cls + ": " + msg;
        return cls;
    }

    // =====================================================================
    // УТИЛИТЫ
    // =====================================================================
    private String urlEncode(String s) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try { bytes = s.getBytes("UTF-8"); }
        catch (Exception e) { bytes = s.getBytes(); }

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns negative signed bytes into 0..255, so the two hex digits
            // index the table correctly.
            int c = bytes[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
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

    /**
     * Keeps empty fields, so "a||b" gives three parts and "a|" gives ["a", ""]. Null or empty text
     * gives a zero-length array, which each caller's length check treats as a failed match.
     */
    private String[] split(String text, char delim) {
        if (text == null || text.length() == 0) return new String[0];

        Vector v = new Vector();
        int start = 0;
        int pos;

        while ((pos = text.indexOf(delim, start)) != -1) {
            v.addElement(text.substring(start, pos));
            start = pos + 1;
        }

        v.addElement(text.substring(start));

        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    // =====================================================================
    // ОТРИСОВКА (пункты масштабируются под высоту)
    // =====================================================================
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // The title bar and the help bar heights come from the font heights, so the layout adapts
        // to the device font.
        int titleH = bold.getHeight() + 6;
        int helpH = small.getHeight() + 4;

        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, w, h);

        g.setColor(0x16213E);
        g.fillRect(0, 0, w, titleH);

        g.setColor(0x00A2E8);
        g.fillRect(0, titleH - 2, w, 2);

        g.setFont(bold);
        g.setColor(0xFFD54F);
        g.drawString("JAVABLOX", w / 2, titleH / 2 + bold.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        String[] items = {Lang.loginGuest(), Lang.loginAllStore(), Lang.loginOffline(), Lang.loginServer()};
        String[] descs = {Lang.loginGuestDesc(), Lang.loginAllStoreDesc(), Lang.loginOfflineDesc(), Lang.loginServerDesc()};

        int basePad = 4;
        // Each row holds two lines: the item and its description under it.
        int itemH0 = small.getHeight() * 2 + basePad;
        int totalNeed = items.length * itemH0;

        // Space kept at the bottom for the help bar, the status line and a gap, plus one more line
        // when a ping message is shown.
        int bottomReserve = helpH + (small.getHeight() + 4) + 4 + ((pingMsg.length() > 0) ? (small.getHeight() + 4) : 0);
        int startY = titleH + 4;
        int availableH = h - startY - bottomReserve;

        int pad = basePad;
        int itemH = itemH0;

        // When the four full rows do not fit, rows shrink evenly but never below one line plus
        // padding. For example, with both fonts 14 px tall, a 160 px screen and no ping line, the
        // room is 96 px against 128 px needed, so each row becomes max(16, 24) = 24 px.
        if (availableH < totalNeed) {
            pad = 2;
            itemH = Math.max(small.getHeight() + pad, availableH / items.length);
        }

        int y = startY;
        for (int i = 0; i < items.length; i++) {
            boolean sel = (i == selectedIndex);

            if (sel) {
                g.setColor(0x00A2E8);
                g.fillRect(3, y, w - 6, itemH);
                g.setColor(0xFFD54F);
                g.fillRect(3, y, 3, itemH);
            } else {
                g.setColor(0x252540);
                g.fillRect(3, y, w - 6, itemH);
            }

            g.setFont(bold);
            g.setColor(sel ? 0xFFFFFF : 0xDDDDDD);
            // The item name sits slightly above the row's middle, and the description baseline
            // sits about three quarters of a line below it. In short rows the description can
            // overlap the next row.
            g.drawString(items[i], 10, y + (itemH / 2) - (small.getHeight() / 4), Graphics.LEFT | Graphics.BASELINE);

            g.setFont(small);
            g.setColor(sel ? 0xCCE8FF : 0x888888);
            String d = descs[i];
            int maxDescW = w - 16;
            // Cuts characters from the end until the text plus "..." fits, and stops at 3
            // characters, so a very narrow screen can still overflow.
            if (small.stringWidth(d) > maxDescW) {
                while (d.length() > 3 && small.stringWidth(d + "...") > maxDescW) {
                    d = d.substring(0, d.length() - 1);
                }
                d = d + "...";
            }
            g.drawString(d, 10, y + (itemH / 2) + (small.getHeight() / 2) + (small.getHeight() / 4), Graphics.LEFT | Graphics.BASELINE);

            y += itemH;
        }

        // The ping line takes the lower slot, and the status line then moves up by one line plus 2
        // px so the two do not overlap.
        int statusY = h - helpH - small.getHeight() - 4;
        if (pingMsg.length() > 0) {
            g.setFont(small);
            g.setColor(0x00FF00);
            g.drawString(pingMsg, w / 2, statusY + (small.getHeight() / 2), Graphics.HCENTER | Graphics.BASELINE);
            statusY -= (small.getHeight() + 2);
        }

        g.setFont(small);
        g.setColor(0xFFD54F);
        String msg = statusMsg;
        int maxMsgW = w - 8;
        if (small.stringWidth(msg) > maxMsgW) {
            while (msg.length() > 3 && small.stringWidth(msg + "...") > maxMsgW) {
                msg = msg.substring(0, msg.length() - 1);
            }
            msg = msg + "...";
        }
        g.drawString(msg, w / 2, statusY + (small.getHeight() / 2), Graphics.HCENTER | Graphics.BASELINE);


        // The help bar is drawn last, so it covers anything from the rows above that overflowed
        // into the bottom strip.
        g.setColor(0x16213E);
        g.fillRect(0, h - helpH, w, helpH);

        g.setColor(0xCCCCCC);
        g.setFont(small);
        g.drawString(Lang.loginHelpLine(), w / 2, h - helpH + ((helpH - small.getHeight()) / 2) + small.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
    }

    // =====================================================================
    // КОМАНДЫ
    // =====================================================================
    public void commandAction(Command c, Displayable d) {
        // Exit hands control to the midlet, and Check Server starts the background ping, which
        // only updates pingMsg and keeps the menu state.
        if (c == cmdExit) {
            midlet.exit();
        } else if (c == cmdCheck) {
            checkServer();
        }
    }
}
