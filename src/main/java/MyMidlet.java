/*
 * Application entry point: it shows a loading screen, loads language data and the server address
 * on a worker thread, then opens a first-run language picker or the login form. Session key,
 * username and ID are plain fields that other screens read and set. Two record stores persist
 * state: one keeps a single "url|flag" record with the server address and whether the user entered
 * it by hand, the other a marker written once the first-run language choice is made.
 * normalizeServerUrl turns user input into a request base with a trailing slash.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class for JavaBlox
 * Handles application lifecycle, global state, and screen navigation
 */
public class MyMidlet extends MIDlet {
    
    private Display display;
    /**
     * Empty until set after sign-in; the getters return these as is.
     */
    private String sessionKey = "";
    private String username = "";
    private String javabloxId = "";
    private boolean isInitialized = false;
    private String serverUrl = "";
    private boolean manualUrl = false;
    
    private static final String DEFAULT_SERVER = "http://server.example";
    private static final String CONFIG_STORE = "JavaBloxConfig";
    private static final String FIRST_RUN_STORE = "JavaBloxFirstRun";
    
    public MyMidlet() {
        this.display = Display.getDisplay(this);
    }
    
    /**
     * Load all config from RMS in single open
     */
    private void loadAllConfig() {
        // Each record-store method opens, uses and closes its store within one call, so no handle
        // is held between calls.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(CONFIG_STORE, true);
            if (rs.getNumRecords() > 0) {
                // The store holds one record, and the first record added to a new store gets ID 1,
                // which is why only ID 1 is read and written.
                byte[] data = rs.getRecord(1);
                String stored = new String(data, "UTF-8").trim();
                String[] parts = split(stored, '|');
                if (parts.length >= 1 && parts[0].length() > 0) {
                    String url = parts[0].trim();
                    // A first part without an http or https prefix is ignored, leaving serverUrl
                    // unchanged.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        serverUrl = url;
                    }
                }
                if (parts.length >= 2) {
                    manualUrl = "1".equals(parts[1]);
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Save all config to RMS in single open
     */
    private void saveAllConfig() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(CONFIG_STORE, true);
            // The record is rewritten whole each time, in the same "url|flag" form that
            // loadAllConfig parses.
            String data = serverUrl + "|" + (manualUrl ? "1" : "0");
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

    private boolean isFirstRun() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FIRST_RUN_STORE, true);
            // No record, any value other than "1", or a read failure all count as a first run.
            if (rs.getNumRecords() == 0) {
                return true;
            }
            byte[] data = rs.getRecord(1);
            String v = new String(data, "UTF-8").trim();
            return !"1".equals(v);
        } catch (Exception e) {
            return true;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    private void markFirstRunDone() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FIRST_RUN_STORE, true);
            byte[] b = "1".getBytes("UTF-8");
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    private void ensureServerUrl() {
        loadAllConfig();
        if (serverUrl != null && serverUrl.length() > 0) {
            if (!manualUrl && (serverUrl.startsWith("https://") || serverUrl.indexOf("server.example") < 0)) {
                serverUrl = DEFAULT_SERVER;
                manualUrl = false;
                saveAllConfig();
            }
            return;
        }
        // Nothing usable stored, so the default is taken and persisted.
        serverUrl = DEFAULT_SERVER;
        manualUrl = false;
        saveAllConfig();
    }
    
    /**
     * Start MIDlet - show loading screen, then language select on first run, else login
     */
    protected void startApp() {
        
        if (!isInitialized) {
            // 240x320 is used when no screen is shown yet to measure.
            int sw = 240, sh = 320;
            try {
                Displayable cur = display.getCurrent();
                if (cur != null) { sw = cur.getWidth(); sh = cur.getHeight(); }
            } catch (Exception e) {}
            ScreenInfo.init(sw, sh);

            final LoadingScreen loadingScreen = new LoadingScreen(this, "Загрузка...", "Инициализация");
            display.setCurrent(loadingScreen);
            // The canvas animates on its own thread while the worker below loads settings and
            // reports progress.
            new Thread(loadingScreen).start();
            
            new Thread(new Runnable() {
                public void run() {
                    try {
                        loadingScreen.setProgress(10);
                        loadingScreen.setStatus("Настройки");
                        Lang.load();
                        
                        loadingScreen.setProgress(30);
                        loadingScreen.setStatus("Сервер");
                        ensureServerUrl();
                        
                        loadingScreen.setProgress(70);
                        loadingScreen.setStatus("Интерфейс");
                        Thread.sleep(300);
                        
                        loadingScreen.setProgress(100);
                        loadingScreen.setStatus("Готово");
                        Thread.sleep(200);
                        
                        // Screen changes go through callSerially so they run on the UI event
                        // thread; finish stops the animation before the next screen appears.
                        display.callSerially(new Runnable() {
                            public void run() {
                                loadingScreen.finish();
                                if (isFirstRun()) {
                                    display.setCurrent(new LanguageSelectCanvas(MyMidlet.this, true));
                                } else {
                                    display.setCurrent(new LoginForm(MyMidlet.this));
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure during loading still ends on the login form, skipping the
                        // first-run check.
                        display.callSerially(new Runnable() {
                            public void run() {
                                loadingScreen.finish();
                                display.setCurrent(new LoginForm(MyMidlet.this));
                            }
                        });
                    }
                }
            }).start();
            
            // Set right after both threads start, so a later startApp, such as after a pause, does
            // not repeat setup.
            isInitialized = true;
        }
    }

    /** Called after user picks language on first-run screen */
    public void onLanguageChosen() {
        // The marker is written only here, so the language picker returns on each start until a
        // choice is made.
        markFirstRunDone();
        display.setCurrent(new LoginForm(this));
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    /**
     * Get display instance
     */
    public Display getDisplay() {
        return display;
    }
    
    /**
     * Get session key
     */
    public String getSessionKey() {
        return sessionKey;
    }
    
    /**
     * Set session key
     */
    public void setSessionKey(String key) {
        this.sessionKey = key;
    }
    
    /**
     * Get current username
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * Set username
     */
    public void setUsername(String user) {
        this.username = user;
    }
    
    /**
     * Get JavaBlox ID
     */
    public String getJavabloxId() {
        return javabloxId;
    }
    
    /**
     * Set JavaBlox ID
     */
    public void setJavabloxId(String id) {
        this.javabloxId = id;
    }
    
    /**
     * Get server URL (with trailing slash)
     */
    public String getServerUrl() {
        if (serverUrl == null || serverUrl.length() == 0) {
            return DEFAULT_SERVER;
        }
        if (serverUrl.endsWith("/")) {
            return serverUrl;
        }
        return serverUrl + "/";
    }
    
    /**
     * Is server URL manually set
     */
    public boolean isManualUrl() {
        return manualUrl;
    }
    
    /**
     * Set manual server URL
     */
    public void setServerUrl(String url) {
        if (url == null) return;
        url = url.trim();
        if (url.length() == 0) return;
        // A hand-entered address is normalized and stored with the manual flag, so ensureServerUrl
        // keeps it on later starts.
        serverUrl = normalizeServerUrl(url);
        manualUrl = true;
        saveAllConfig();
    }
    
    /**
     * Clear manual URL (revert to default)
     */
    public void clearManualUrl() {
        manualUrl = false;
        serverUrl = DEFAULT_SERVER;
        saveAllConfig();
    }

    /**
     * Normalize input: hex code -> alldevicestore link, URL -> http + trailing slash
     */
    public static String normalizeServerUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.length() == 0) return "";
        
        // Hex code 4-64 chars -> alldevicestore short link
        boolean isHex = (url.length() >= 4 && url.length() <= 64);
        // Input of 4 to 64 characters made only of hex digits counts as a code; "a1b2", or even a
        // bare word such as "face", becomes a short link on a fixed host rather than a host name.
        for (int i = 0; isHex && i < url.length(); i++) {
            char c = url.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
                isHex = false;
        }
        if (isHex) {
            return "http://alldevicestore.ru/pub-server/" + url + "/";
        }
        
        // Force HTTP
        if (url.startsWith("https://")) {
            url = "http://" + url.substring(8);
        } else if (!url.startsWith("http://")) {
            url = "http://" + url;
        }
        
        if (!url.endsWith("/")) url += "/";
        return url;
    }
    
    /**
     * Open URL in default browser
     */
    public void openUrl(String url) {
        if (url == null || url.length() == 0) return;
        try {
            // Exceptions from platformRequest, such as when the request cannot be handled, are
            // swallowed.
            platformRequest(url);
        } catch (Exception e) {
        }
    }
    
    /**
     * Exit application
     */
    public void exit() {
        destroyApp(true);
        // notifyDestroyed tells the platform that cleanup is already done, so destroyApp is called
        // first.
        notifyDestroyed();
    }
    
    // ==================== Utility Methods ====================
    
    private String[] split(String str, char delim) {
        if (str == null || str.length() == 0) {
            return new String[0];
        }
        
        Vector parts = new Vector();
        int start = 0;
        int idx;
        
        // Empty pieces are kept: "a||b" gives "a", "", "b", and a trailing delimiter gives a final
        // empty part; null or empty input gives an empty array.
        while ((idx = str.indexOf(delim, start)) != -1) {
            parts.addElement(str.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(str.substring(start));
        
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
