/*
 * Shows a full-screen lobby that fetches a list of places from the configured server, lets the
 * user pick one with the keypad, and then opens an overlay menu whose entries open other screens,
 * confirm a delete or exit, or edit the server address. Network work runs on short-lived
 * background threads that build their results locally and hand them to the UI thread through
 * callSerially. A repaint thread redraws every 50 ms, and a second thread polls friend requests
 * every 5 s for online accounts. The integer state field picks between the place list (0) and the
 * menu (1), and keyPressed, paint and the async callbacks all read or reset it. Menu entries that
 * open another screen clear running, which ends both loops, and stop the looping menu music.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
import javax.microedition.rms.RecordStore;

/**
 * Lobby / main menu — two states: place list, then overlay menu.
 */
public class LobbyForm extends Canvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet, used for the display, the logged-in username, the session key, the server
     * address, opening links and exiting.
     */
    private MyMidlet midlet;

    // Place list -- three parallel vectors
    private Vector placeIds = new Vector();
    /**
     * Entries are Strings. loadPlacesFromServer swaps all three references together on the UI
     * thread, so index i refers to the same place in each vector.
     */
    private Vector placeNames = new Vector();
    /**
     * Owner name per place, or an empty string when the server row has only three fields;
     * isOwnPlaceSelected compares it with the username to grant Edit and Delete.
     */
    private Vector placeOwners = new Vector();
    /**
     * Index into the place vectors; keyPressed clamps it to 0..size-1, and it is reset to 0 after
     * every reload and every successful delete.
     */
    private int selectedIndex = 0;
    /**
     * First visible place row; paint recomputes it on every frame so the selected row stays on
     * screen.
     */
    private int scrollOffset = 0;
    /**
     * First visible menu row, kept in range by paint in the same way as scrollOffset.
     */
    private int menuScrollOffset = 0;

    // Music
    private Player musicPlayer;
    /**
     * Volatile because the repaint loop and the polling thread read it while the UI thread writes
     * it; once false, both loops end and this class never restarts them.
     */
    private volatile boolean running = true;

    // State
    private String statusMsg = "";
    /**
     * Set once in the constructor; it gates the Edit, Friends, Players, Profile, Create and Delete
     * entries as well as the friend-request polling.
     */
    private boolean isAllStore = false; // true = online account (javablox_id*), false = offline ID
    // State machine: 0 = lobby, 1 = menu
    private int state = 0;
    /**
     * Index into menuItems; keyPressed and buildMenu keep it inside the current menu size.
     */
    private int menuIndex = 0;
    /**
     * Written by the polling thread and read by paint; an empty string means no notification bar
     * is drawn.
     */
    private String notifyMsg = ""; // friend request count

    // Guard against double-loading places
    private boolean loadingPlaces = false;
    // Manual refresh cooldown — prevents server hammering when user mashes key
    private long lastRefreshTime = 0L;
    /**
     * In milliseconds; for example, a refresh at t=10000 blocks further manual refreshes until
     * t=11500.
     */
    private static final long REFRESH_MIN_INTERVAL = 1500L;

    // Commands
    private Command cmdExit, cmdServer;

    // Menu items list
    private Vector menuItems = new Vector();

    // ─────────────────────────────────────────────────────────────────────
    //  EXTERNAL LINKS
    // ─────────────────────────────────────────────────────────────────────
    private static final String SITE_URL = "https://site.example";
    /**
     * Both constants are passed unchanged to openExternalUrl by the matching menu entries.
     */
    private static final String TELEGRAM_URL = "https://t.me/ExampleChannel";

    // Animation tick for the "Loading" dots indicator.
    private int loadingDotsTick = 0;

    // ─────────────────────────────────────────────────────────────────────
    //  CONSTRUCTOR
    // ─────────────────────────────────────────────────────────────────────

    public LobbyForm(MyMidlet midlet, String username) {
        // The username parameter is not kept; paint and the ownership check read the name from the
        // midlet instead.
        this.midlet = midlet;
        // Switch to full screen mode so system bars (status bar, bottom bar) are hidden
        // when we paint the UI edge-to-edge.
        setFullScreenMode(true);
        // Loaded before the sound check below and before paint reads the saved skin.
        Settings.load();
        // Shown in the empty-list area until the first load finishes and replaces it.
        this.statusMsg = Lang.lobbyLoading();

        // Check if this is an all-store account
        String javabloxId = midlet.getJavabloxId();
        // For example, an id of exactly 17 characters that begins with the checked prefix counts
        // as online; null, any other length or any other prefix leaves the account offline.
        isAllStore = (javabloxId != null && javabloxId.length() == 17 && javabloxId.startsWith("javablox_id"));

        // These soft-key commands stay active in both states; commandAction sends Exit through the
        // same confirmation as the menu entry and the server command to the same dialog.
        cmdExit = new Command(Lang.exit(), Command.EXIT, 1);
        cmdServer = new Command(Lang.lobbyMenuChangeServer(), Command.SCREEN, 2);
        addCommand(cmdExit);
        addCommand(cmdServer);
        setCommandListener(this);

        // Skip music entirely on low-end devices.
        if (Settings.isSoundOn() && !ScreenInfo.isLowEnd()) {
            // Starts the looping MIDI only when sound is enabled and the device is not low-end;
            // otherwise musicPlayer stays null, and showNotify and hideNotify do nothing.
            startMenuMusic();
        }

        // Load places from server (async)
        loadPlacesFromServer();

        // Check for notifications periodically (only for all-store accounts)
        new Thread(this).start();

        // Repaint loop: redraws the screen every 50 ms while the lobby is running.
        new Thread(new Runnable() {
            public void run() {
                // Ends when running goes false; any exception, such as an interrupt during sleep,
                // also ends the loop for good.
                while (running) {
                    try {
                        repaint();
                        // Blocks until the queued paint has been processed, so each 50 ms cycle
                        // finishes one frame before sleeping.
                        serviceRepaints();
                        Thread.sleep(50);
                    } catch (Exception e) { break; }
                }
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  NOTIFICATIONS (only for all-store accounts)
    // ─────────────────────────────────────────────────────────────────────

    public void run() {
        // Runs on the thread started in the constructor; because the sleep comes before the check,
        // the first friend-request poll happens about 5 s after the lobby opens.
        while (running) {
            try {
                // Since paint divides this tick by 2, the dot count changes only every second 5 s
                // cycle.
                loadingDotsTick++;          // bump animation every cycle (every ~5 s)
                Thread.sleep(5000);         // poll every 5 seconds
                if (isAllStore) {
                    checkNotifications();   // check friend requests if all-store account
                }
            } catch (Exception e) {}
        }
    }

    /** True when the currently-selected place is owned by the logged-in user (op access). */
    private boolean isOwnPlaceSelected() {
        // Covers both an empty list and an index left over from an older list.
        if (selectedIndex < 0 || selectedIndex >= placeOwners.size()) return false;
        Object o = placeOwners.elementAt(selectedIndex);
        if (o == null) return false;
        String s = o.toString();
        // An empty owner never matches, even when the username is also empty.
        return s.length() > 0 && s.equals(midlet.getUsername());
    }

    // ─────────────────────────────────────────────────────────────────────
    //  MENU
    // ─────────────────────────────────────────────────────────────────────

    private void buildMenu() {
        // Store items directly (no parallel labels array)
        menuItems.removeAllElements();
        // Positions shift with the account type and with ownership, so handleMenuAction matches
        // entries by their label text rather than by index.
        menuItems.addElement(Lang.lobbyMenuPlay());       // 0
        menuItems.addElement(Lang.lobbyMenuSkin());       // 1

        // Edit is placed right after Skin, and only for an online account that owns the selected
        // place.
        if (isAllStore && isOwnPlaceSelected()) {
            menuItems.addElement(Lang.lobbyMenuEdit());
        }
        // Offline accounts get 8 entries, online non-owners 12, and online owners 14 (with Edit
        // and Delete added).
        if (isAllStore) {
            menuItems.addElement(Lang.lobbyMenuFriends());
            menuItems.addElement(Lang.lobbyMenuPlayers());
            menuItems.addElement(Lang.lobbyMenuProfile());
            menuItems.addElement(Lang.lobbyMenuCreate());
        }
        // Delete comes after Create, so the destructive entry sits apart from Play and Edit.
        if (isAllStore && isOwnPlaceSelected()) {
            menuItems.addElement(Lang.lobbyMenuDelete());
        }
        menuItems.addElement(Lang.lobbyMenuSettings());
        menuItems.addElement(Lang.lobbyMenuChangeServer());
        menuItems.addElement(Lang.lobbyMenuWebsite());
        menuItems.addElement(Lang.lobbyMenuTelegram());
        menuItems.addElement(Lang.lobbyMenuAbout());
        menuItems.addElement(Lang.lobbyMenuExit());

        // Clamps into the new size; for example, an index of 13 against a 12-entry menu becomes
        // 11, and an empty menu would give -1 before the next line raises it to 0.
        if (menuIndex >= menuItems.size()) menuIndex = menuItems.size() - 1;
        if (menuIndex < 0) menuIndex = 0;
        // Reset here; paint then scrolls as needed to keep menuIndex visible.
        menuScrollOffset = 0;
    }

    // ─────────────────────────────────────────────────────────────────────
    //  KEY INPUT
    // ─────────────────────────────────────────────────────────────────────

    protected void keyPressed(int keyCode) {
        // Stays 0 (no game action) when the key has no mapping.
        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code, so the exception
        // is swallowed and only the raw key code comparisons apply.
        try { gameAction = getGameAction(keyCode); } catch (Exception e) {}

        // Keys are handled per state; keys not listed in a branch are ignored, though a repaint is
        // still requested.
        if (state == 0) {
            // Lobby: only up/down/select/refresh
            if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
                selectedIndex--;
                // Stops at the first place rather than wrapping around.
                if (selectedIndex < 0) selectedIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
                selectedIndex++;
                // On an empty list size-1 is -1, so Math.max keeps the index at 0.
                if (selectedIndex > placeIds.size() - 1) selectedIndex = Math.max(0, placeIds.size() - 1);
            } else if (keyCode == Canvas.KEY_NUM5 || gameAction == FIRE) {
                // The menu opens only when there is at least one place, which paint relies on when
                // it reads the current place name in state 1.
                if (placeIds.size() > 0) {
                    state = 1;  // open menu
                    menuIndex = 0;
                    menuScrollOffset = 0;
                    // Rebuilt on every open, because the Edit and Delete entries depend on which
                    // place is selected now.
                    buildMenu();
                }
            } else if (keyCode == Canvas.KEY_STAR) {
                // * refreshes place list
                manualRefresh();
            }
        } else if (state == 1) {
            // Overlay menu: up/down/select, 0 goes back
            if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
                menuIndex--;
                if (menuIndex < 0) menuIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
                menuIndex++;
                // Stops at the last entry; the Exit label is always the final item.
                if (menuIndex > menuItems.size() - 1) menuIndex = menuItems.size() - 1;
            } else if (keyCode == Canvas.KEY_NUM5 || gameAction == FIRE) {
                // Acts on the highlighted label; some entries leave this canvas, while others stay
                // in the menu and only change the status.
                handleMenuAction(menuIndex);
            } else if (keyCode == Canvas.KEY_NUM0) {
                // Returns to the list without rebuilding anything; the place selection is kept.
                state = 0;  // 0 key goes back to lobby
            }
        }
        // Requests a redraw at once instead of waiting up to 50 ms for the repaint loop.
        repaint();
    }

    /**
     * Runs only from the * key in state 0; both guards must pass before a new load starts.
     */
    private void manualRefresh() {
        // Ignore if a load is already in progress or we refreshed recently.
        // Without this, spamming the refresh key floods the server.
        if (loadingPlaces) return;
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < REFRESH_MIN_INTERVAL) return;
        // Stamped only when a refresh actually starts; the first press always passes because the
        // stamp starts at 0.
        lastRefreshTime = now;
        statusMsg = Lang.lobbyUpdating();
        loadPlacesFromServer();
    }

    private void handleMenuAction(int index) {
        // Ignores an index outside the current menu, for example after the menu shrank.
        if (index < 0 || index >= menuItems.size()) return;
        String item = (String) menuItems.elementAt(index);

        // Each branch that opens another screen clears running and stops the music first, so the
        // repaint and polling loops end and the audio does not carry into the next screen.
        if (item.equals(Lang.lobbyMenuPlay())) {
            // Play selected place — stay at selectedIndex (already selected via lobby)
            if (placeIds.size() == 0) return;
            // selectedIndex is in range here because the menu opens only for a non-empty list, and
            // a reload returns to state 0.
            String placeId = (String) placeIds.elementAt(selectedIndex);
            // Saved as the last place before switching to the game screen.
            Settings.setLastPlace(placeId);
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new GameCanvas(midlet, placeId));
        } else if (item.equals(Lang.lobbyMenuSkin())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new SkinForm(midlet));
        } else if (item.equals(Lang.lobbyMenuEdit())) {
            // Defence-in-depth: only own place
            if (!isOwnPlaceSelected()) {
                // The menu stays open; the status text shows the refusal.
                statusMsg = Lang.lobbyOwnOnly();
                repaint();
                return;
            }
            // Edit selected place
            String placeId = (String) placeIds.elementAt(selectedIndex);
            running = false;
            stopMenuMusic();
            // Opens the editor in the same mode that the loader filters for, which is the only
            // mode shown in the list.
            midlet.getDisplay().setCurrent(new PlaceEditorCanvas(midlet, placeId, "sandbox"));
        } else if (item.equals(Lang.lobbyMenuFriends())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new FriendsForm(midlet));
        } else if (item.equals(Lang.lobbyMenuPlayers())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new PlayerListForm(midlet));
        } else if (item.equals(Lang.lobbyMenuProfile())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new ProfileForm(midlet));
        } else if (item.equals(Lang.lobbyMenuCreate())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new CreatePlaceForm(midlet));
        } else if (item.equals(Lang.lobbyMenuDelete())) {
            if (!isOwnPlaceSelected()) {
                statusMsg = Lang.lobbyOwnOnly();
                repaint();
                return;
            }
            // Deletion itself happens only after the user answers Yes in the alert.
            confirmDeletePlace();
        } else if (item.equals(Lang.lobbyMenuSettings())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new SettingsForm(midlet));
        } else if (item.equals(Lang.lobbyMenuChangeServer())) {
            // Leaves the menu first, so returning from the dialog lands on the place list.
            state = 0;  // return to lobby first, then show dialog
            openServerInput();
        } else if (item.equals(Lang.lobbyMenuWebsite())) {
            // Stays in the lobby; only the status text changes.
            openExternalUrl(SITE_URL);
        } else if (item.equals(Lang.lobbyMenuTelegram())) {
            openExternalUrl(TELEGRAM_URL);
        } else if (item.equals(Lang.lobbyMenuAbout())) {
            running = false;
            stopMenuMusic();
            midlet.getDisplay().setCurrent(new AboutForm(midlet));
        } else if (item.equals(Lang.lobbyMenuExit())) {
            // Confirmation alert — destructive Exit must ask Yes/No
            confirmExit();
        }
    }

    /** Open an external URL via the MIDlet's platform request hook,
     *  then show an "Opening…" status. */
    private void openExternalUrl(String url) {
        // The request goes through the midlet, and the lobby stays the current screen.
        midlet.openUrl(url);
        statusMsg = Lang.opening();
        repaint();
    }

    /** Confirmation dialog for Exit — same pattern as confirmDeletePlace. */
    private void confirmExit() {
        // Used by both the menu entry and the Exit soft key.
        Alert alert = new Alert(
            Lang.exitTitle(),
            Lang.exitQ(),
            null,
            AlertType.CONFIRMATION
        );
        alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
        alert.addCommand(new Command(Lang.no(), Command.CANCEL, 2));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Yes stops both loops and the music before the midlet exits; No returns to this
                // canvas with state and selection unchanged.
                if (c.getCommandType() == Command.OK) {
                    running = false;
                    stopMenuMusic();
                    midlet.exit();
                } else {
                    midlet.getDisplay().setCurrent(LobbyForm.this);
                }
            }
        });
        // The alert stays on screen until one of its two commands is chosen.
        midlet.getDisplay().setCurrent(alert);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  CHANGE SERVER DIALOG
    // ─────────────────────────────────────────────────────────────────────

    private void openServerInput() {
        // TextBox with OK / Reset / Cancel.
        String current = midlet.isManualUrl() ? midlet.getServerUrl() : "";
        // Guards against the midlet returning null for the stored address, so the text box never
        // gets a null initial value.
        if (current == null) current = "";
        // Input is limited to 200 characters with the URL input constraint.
        final TextBox tb = new TextBox(Lang.loginServerLabel(), current, 200, TextField.URL);
        // Kept final so the listener can tell the three buttons apart by identity.
        final Command ok = new Command(Lang.ok(), Command.OK, 1);
        final Command reset = new Command(Lang.loginServerResetBtn(), Command.SCREEN, 3);
        final Command cancel = new Command(Lang.cancel(), Command.CANCEL, 2);
        tb.addCommand(ok);
        tb.addCommand(reset);
        tb.addCommand(cancel);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ok) {
                    String input = tb.getString().trim();
                    // For example, "a.b" (3 characters after trim) is rejected; the dialog closes
                    // without saving anything and the lobby shows the message.
                    if (input.length() < 4) {
                        statusMsg = Lang.loginServerTooShort();
                        midlet.getDisplay().setCurrent(LobbyForm.this);
                        return;
                    }
                    // The trimmed input is normalized by the midlet before it is stored.
                    String normalized = MyMidlet.normalizeServerUrl(input);
                    midlet.setServerUrl(normalized);
                    // Drop the saved session so the old token isn't reused with the new server.
                    clearSession();
                    // The user is told to log in again; the lobby keeps showing the list already
                    // loaded from the previous server.
                    statusMsg = Lang.lobbyServerSavedRelogin();
                    midlet.getDisplay().setCurrent(LobbyForm.this);
                    repaint();
                } else if (c == reset) {
                    // Drops the manual address and clears the session as well, just as a new
                    // address does.
                    midlet.clearManualUrl();
                    clearSession();
                    statusMsg = Lang.loginServerReset();
                    midlet.getDisplay().setCurrent(LobbyForm.this);
                    repaint();
                } else {
                    // Cancel returns to the lobby without changing the address or the session.
                    midlet.getDisplay().setCurrent(LobbyForm.this);
                }
            }
        });
        midlet.getDisplay().setCurrent(tb);
    }

    /** Wipe the saved session record store — used when the user changes the server URL. */
    private void clearSession() {
        try {
            // An exception, for example when no session store exists yet, is swallowed, because
            // the goal of an absent session is already met.
            RecordStore.deleteRecordStore("JavaBloxSession");
        } catch (Exception e) {}
    }

    // ─────────────────────────────────────────────────────────────────────
    //  CONFIRMATION DIALOG
    // ─────────────────────────────────────────────────────────────────────

    private void confirmDeletePlace() {
        // The id and name are captured now, so a Yes answer deletes the place that was selected
        // when the alert opened, even if the list changes before the answer.
        final String placeId = (String) placeIds.elementAt(selectedIndex);
        final String placeName = (String) placeNames.elementAt(selectedIndex);
        // The question is built from two localized pieces placed around the place name.
        Alert alert = new Alert(
            Lang.lobbyMenuDelete(),
            new StringBuffer().append(Lang.lobbyDeleteQ()).append(placeName).append(Lang.lobbyDeleteQ2()).toString(),
            null,
            AlertType.CONFIRMATION
        );
        alert.addCommand(new Command(Lang.yes(), Command.OK, 1));
        alert.addCommand(new Command(Lang.no(), Command.CANCEL, 2));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getCommandType() == Command.OK) {
                    // The alert stays current while the request runs; the lobby comes back only
                    // when the background callback sets it.
                    deletePlace(placeId);
                } else {
                    midlet.getDisplay().setCurrent(LobbyForm.this);
                }
            }
        });
        midlet.getDisplay().setCurrent(alert);
    }

    /**
     * Sends the request on its own thread so the UI thread never blocks on the network; every
     * result reaches the UI thread through callSerially.
     */
    private void deletePlace(final String placeId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Both values are percent-encoded; a null session key becomes an empty value.
                    String body = "key=" + urlEncode(midlet.getSessionKey()) + "&id=" + urlEncode(placeId);
                    String resp = sendPost("delete_place", body);
                    // Capture result for the UI thread
                    final boolean ok = (resp != null && resp.startsWith("OK"));
                    final String err = (resp != null && resp.startsWith("ERROR|")) ? resp.substring(6) : "";
                    // Fields are changed only on the UI thread, so paint never sees a half-applied
                    // result.
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            if (ok) {
                                statusMsg = Lang.lobbyDeleted();
                                // Refresh the list and reset selection
                                selectedIndex = 0;
                                scrollOffset = 0;
                                state = 0;
                                // Reloads the list from the server; if a load is already running,
                                // the guard in loadPlacesFromServer makes this call a no-op.
                                loadPlacesFromServer();
                            } else {
                                // Shows the server's text when there is one, and the generic
                                // delete error otherwise.
                                statusMsg = (err.length() > 0) ? err : Lang.lobbyDeleteErr();
                                state = 0;
                            }
                            midlet.getDisplay().setCurrent(LobbyForm.this);
                        }
                    });
                } catch (Exception e) {
                    // Marshal the error reset to the UI thread too — otherwise we
                    // race the success path above.
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            // Used for any exception thrown by the request.
                            statusMsg = Lang.netError();
                            state = 0;
                            midlet.getDisplay().setCurrent(LobbyForm.this);
                        }
                    });
                }
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  PAUSE / RESUME (music)
    // ─────────────────────────────────────────────────────────────────────

    protected void hideNotify() {
        // Pauses rather than releases the player, so showNotify can resume the same one.
        try { if (musicPlayer != null) musicPlayer.stop(); } catch (Exception e) {}
    }

    protected void showNotify() {
        // Resumes only if sound is still enabled; after stopMenuMusic the player is null and
        // nothing happens.
        try { if (musicPlayer != null && Settings.isSoundOn()) musicPlayer.start(); } catch (Exception e) {}
    }

    // ─────────────────────────────────────────────────────────────────────
    //  NOTIFICATIONS
    // ─────────────────────────────────────────────────────────────────────

    private void checkNotifications() {
        // Runs on the polling thread; any failure leaves the previous notification text in place.
        try {
            String resp = sendPost("friends/list", "key=" + midlet.getSessionKey());
            // A reply that does not start with "OK|" leaves notifyMsg unchanged.
            if (resp != null && resp.startsWith("OK|")) {
                String data = resp.substring(3);
                // The second '|' field holds comma-separated incoming request ids; for example,
                // "OK|a,b|7,9" gives parts[1]="7,9" and a count of 2.
                String[] parts = split(data, '|');
                if (parts.length > 1 && parts[1].length() > 0) {
                    // rec = incoming requests
                    String[] reqIds = split(parts[1], ',');
                    // The count is taken from the number of ids, not from the characters in the
                    // field.
                    notifyMsg = Lang.lobbyFriendReq() + " " + reqIds.length;
                } else {
                    // Clears the bar when the incoming field is missing or empty.
                    notifyMsg = "";
                }
            }
        } catch (Exception e) {
            // silent — non-critical
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  LOAD PLACES FROM SERVER
    // ─────────────────────────────────────────────────────────────────────

    private void loadPlacesFromServer() {
        // Guard: prevent double-invocation
        if (loadingPlaces) return;
        // Set on the caller's thread before the worker starts and cleared only on the UI thread by
        // one of the two callbacks; paint shows the loading bar while it is true.
        loadingPlaces = true;
        statusMsg = Lang.lobbyLoading();

        new Thread(new Runnable() {
            public void run() {
                // Decides whether the shared failure callback below must run.
                int loadStatus = 0; // 0=not loaded, 1=success
                String loadError = null;
                try {
                    String resp = sendGet("places");

                    // A null or empty reply goes to the empty-response error.
                    if (resp != null && resp.length() > 0) {
                        if (resp.startsWith("OK|")) {
                            // The "OK|" prefix is cut off, so data holds only the place records.
                            String data = resp.substring(3);
                            // Build lists in local vectors, assign on UI thread
                            final Vector newIds = new Vector();
                            final Vector newNames = new Vector();
                            final Vector newOwners = new Vector();

                            // An "OK|" reply with no records still succeeds and yields an empty
                            // list.
                            if (data.trim().length() > 0) {
                                // Records are split by ';' and fields by '|' as
                                // id|name|mode[|owner]; for example,
                                // "p1|Park|sandbox|ann;p2|Race|other" keeps only p1, with owner
                                // ann.
                                String[] entries = split(data, ';');
                                for (int i = 0; i < entries.length; i++) {
                                    String entry = entries[i].trim();
                                    // Skips blank records, such as the empty one left after a
                                    // trailing ';'.
                                    if (entry.length() == 0) continue;
                                    String[] fields = split(entry, '|');
                                    // Rows with fewer than three fields are dropped.
                                    if (fields.length >= 3) {
                                        // The mode is trimmed and lower-cased, so "Sandbox " also
                                        // matches.
                                        String mode = fields[2].trim().toLowerCase();
                                        if ("sandbox".equals(mode)) {
                                            newIds.addElement(fields[0]);
                                            newNames.addElement(fields[1]);
                                            // The owner is the fourth field, or an empty string
                                            // when the row has none.
                                            newOwners.addElement(fields.length >= 4 ? fields[3] : "");
                                        }
                                    }
                                }
                            }

                            // Computed on the worker thread so the UI callback only picks which
                            // status to show.
                            final boolean empty = (newIds.size() == 0);
                            // All list fields are swapped together on the UI thread, so keyPressed
                            // and paint see either the whole old list or the whole new one.
                            midlet.getDisplay().callSerially(new Runnable() {
                                public void run() {
                                    placeIds = newIds;
                                    placeNames = newNames;
                                    placeOwners = newOwners;
                                    selectedIndex = 0;
                                    scrollOffset = 0;
                                    // A menu opened before the reload belongs to the old list.
                                    state = 0;
                                    if (empty) {
                                        statusMsg = Lang.lobbyNoPlaces();
                                    } else {
                                        statusMsg = Lang.lobbyPlaces() + " " + placeIds.size();
                                    }
                                    // Cleared only after the new list is in place, so a refresh
                                    // cannot start between the swap and the status update.
                                    loadingPlaces = false;
                                    repaint();
                                }
                            });
                            // Marks success so the failure callback below is skipped.
                            loadStatus = 1;
                        } else if (resp.startsWith("ERROR|")) {
                            String errMsg = resp.substring(6);
                            // Falls back to the generic server error when the server sends
                            // "ERROR|" with no text.
                            loadError = errMsg.length() > 0 ? errMsg : Lang.serverErr();
                        } else {
                            // Any other non-empty reply is reported as unexpected.
                            loadError = Lang.unexpected();
                        }
                    } else {
                        loadError = Lang.emptyResp();
                    }
                } catch (Exception e) {
                    // Build error string before marshalling to UI thread
                    String detail = e.getMessage();
                    // A null exception message is replaced with the network error text, so the
                    // status reads that text twice around the colon.
                    if (detail == null) detail = Lang.netError();
                    loadError = Lang.netError() + ": " + detail;
                }
                // One callback handles every failure path, and it also clears the loading flag so
                // later refreshes can run.
                if (loadStatus != 1) {
                    final String finalMsg = (loadError != null) ? loadError : Lang.netError();
                    midlet.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            statusMsg = finalMsg;
                            loadingPlaces = false;
                            repaint();
                        }
                    });
                }
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  HTTP HELPERS
    // ─────────────────────────────────────────────────────────────────────

    private String getServerUrl() {
        // Appends a slash only when one is missing; for example, "h/api" and "h/api/" both lead to
        // "h/api/places".
        String url = midlet.getServerUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    private String sendGet(String endpoint) throws Exception {
        // Returns whatever NetUtil returns; exceptions go to the callers, which turn them into
        // status messages.
        return NetUtil.get(getServerUrl() + endpoint);
    }

    private String sendPost(String endpoint, String postData) throws Exception {
        return NetUtil.post(getServerUrl() + endpoint, postData);
    }

    private String[] split(String s, char delim) {
        // Null or empty input gives zero parts, which checkNotifications treats as no requests.
        if (s == null || s.length() == 0) return new String[0];
        Vector parts = new Vector();
        int start = 0, pos;
        // Unlike a regex split, empty fields are kept; for example, "a||b" gives ["a","","b"] and
        // "a|" gives ["a",""].
        while ((pos = s.indexOf(delim, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        // The text after the last delimiter is always added, even when it is empty.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** URL-encode: ASCII alphanumerics + safe chars pass through; everything else encoded
     *  as UTF-8 bytes → %XX in upper-hex. */
    private String urlEncode(String s) {
        // Null is treated as an empty string, which encodes to "".
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masks to 0..255 so bytes with the high bit set don't turn negative and index the hex
            // digits wrongly.
            int b = bytes[i] & 0xFF;
            // Only letters, digits and "-_.*" pass through; for example, a space becomes "%20" and
            // "é" (UTF-8 C3 A9) becomes "%C3%A9".
            if ((b >= 'A' && b <= 'Z') ||
                (b >= 'a' && b <= 'z') ||
                (b >= '0' && b <= '9') ||
                b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                // The high nibble comes first, then the low one, both as upper-case hex.
                sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
                sb.append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  MUSIC
    // ─────────────────────────────────────────────────────────────────────

    private void startMenuMusic() {
        // Releases any earlier player first, so a repeated call never leaves two players running.
        stopMenuMusic();
        try {
            InputStream is = getClass().getResourceAsStream("/menu.mid");
            // A missing resource leaves music off without an error.
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 makes the MIDI repeat until stopMenuMusic or hideNotify stops
                // it.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Stops, releases and closes the player, then sets it to null, so later showNotify and
     * hideNotify calls skip it.
     */
    private void stopMenuMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    // ─────────────────────────────────────────────────────────────────────
    //  PAINT
    // ─────────────────────────────────────────────────────────────────────

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Every row is font height plus 4 pixels, with rows placed itemHeight+2 apart.
        int itemHeight = font.getHeight() + 4;
        int headerHeight = boldFont.getHeight() + 6;
        int bottomBarH = font.getHeight() + 4;

        // Background
        g.setColor(0x1A1A2E);  // dark blue
        g.fillRect(0, 0, w, h);

        // ── Header bar ──
        g.setColor(0x16213E);
        g.fillRect(0, 0, w, headerHeight);
        g.setColor(0x00A2E8);
        g.fillRect(0, headerHeight - 2, w, 2);

        g.setFont(boldFont);
        g.setColor(0xFFD54F);
        // The baseline centres the title vertically; for example, a 14 px bold font gives a 20 px
        // header and a baseline at 3+14=17.
        g.drawString(Lang.lobbyTitle(), w / 2, (headerHeight - boldFont.getHeight()) / 2 + boldFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);

        // ── Account bar ──
        int accountY = headerHeight + 3;
        g.setFont(font);
        g.setColor(0x1E2A4A);
        g.fillRect(3, accountY, w - 6, itemHeight);
        g.setColor(0xFFFFFF);

        // Truncate long usernames to fit available width
        String displayName = midlet.getUsername();
        // The 40 px allowance matches the trim limit used for place names.
        int maxNameW = w - 40;  // leave room for left padding + color swatch
        if (font.stringWidth(displayName) > maxNameW) {
            // Drops one character at a time until the name plus "..." fits or only 3 characters
            // remain, so a very narrow screen can still overflow.
            while (displayName.length() > 3 && font.stringWidth(displayName + "...") > maxNameW) {
                displayName = displayName.substring(0, displayName.length() - 1);
            }
            displayName = displayName + "...";
        }
        g.drawString(displayName, 6, accountY + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);

        // Selected skin color swatch
        int skinColor = GameCanvas.colorForSkinStatic(Settings.getSkin());
        g.setColor(skinColor);
        int swatchS = itemHeight - 4;
        g.fillRect(w - swatchS - 6, accountY + 2, swatchS, swatchS);
        g.setColor(0x000000);
        g.drawRect(w - swatchS - 6, accountY + 2, swatchS, swatchS);

        // ── Notifications bar (all-store accounts) ──
        int yPos = accountY + itemHeight + 2;
        // Each optional bar that is drawn pushes the content below it down by one row.
        if (notifyMsg.length() > 0) {
            g.setColor(0x2A2A1A);
            g.fillRect(3, yPos, w - 6, itemHeight);
            g.setColor(0xFFD54F);
            g.drawString(notifyMsg, 6, yPos + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);
            yPos += itemHeight + 2;
        }

        // ── Loading indicator (visible only while we're fetching places) ──
        // Animated dots — "Loading" followed by 0..3 dots — driven by loadingDotsTick.
        if (loadingPlaces) {
            g.setColor(0x1E3A4A);
            g.fillRect(3, yPos, w - 6, itemHeight);
            g.setColor(0x00A2E8);
            // For example, a tick of 5 gives 5/2=2 dots, and a tick of 8 gives 4%4=0 dots.
            int dots = (loadingDotsTick / 2) % 4;   // 0..3 — two ticks per dot
            String baseStr = Lang.loadingDots();
            String dotsStr = "";
            for (int i = 0; i < dots; i++) dotsStr = dotsStr + ".";
            g.drawString(baseStr + dotsStr, 6, yPos + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);
            yPos += itemHeight + 2;
        }

        // A small gap before the list or the menu.
        yPos += 2;

        if (state == 0) {
            // ── Lobby: place list ──
            int listTop = yPos;
            // The list stops above the bottom hint bar.
            int listBottom = h - bottomBarH - 2;
            int listHeight = listBottom - listTop;
            // At least one row height is kept, even on a very short screen.
            if (listHeight < itemHeight) listHeight = itemHeight;
            // For example, listHeight 100 with itemHeight 16 gives 100/18 = 5 visible rows.
            int visibleCount = listHeight / (itemHeight + 2);
            if (visibleCount < 1) visibleCount = 1;

            // Scrolls just enough to show the selection, then clamps; for example, with 10 places
            // and 5 visible rows, selectedIndex 7 gives scrollOffset 3, and the maximum is 5.
            if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
            if (selectedIndex >= scrollOffset + visibleCount) scrollOffset = selectedIndex - visibleCount + 1;
            if (scrollOffset < 0) scrollOffset = 0;
            int maxScroll = placeIds.size() - visibleCount;
            if (maxScroll < 0) maxScroll = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;

            int y = listTop;
            // Draws only the visible window, stopping early at the end of the list.
            for (int i = scrollOffset; i < placeIds.size() && i < scrollOffset + visibleCount; i++) {
                boolean selected = (i == selectedIndex);
                String name = (String) placeNames.elementAt(i);

                if (selected) {
                    g.setColor(0x00A2E8);
                    g.fillRect(3, y, w - 6, itemHeight);
                    g.setColor(0xFFD54F);
                    g.fillRect(3, y, 3, itemHeight);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x252540);
                    g.fillRect(3, y, w - 6, itemHeight);
                    g.setColor(0xDDDDDD);
                }

                g.setFont(font);
                String display = name;
                // Same trimming rule as the username above.
                int maxW = w - 40;
                if (font.stringWidth(display) > maxW) {
                    while (display.length() > 3 && font.stringWidth(display + "...") > maxW) {
                        display = display.substring(0, display.length() - 1);
                    }
                    display = display + "...";
                }
                // Text starts at x=10, clear of the 3 px accent bar on the selected row.
                g.drawString(display, 10, y + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);

                y += itemHeight + 2;
            }

            // Scrollbar
            if (placeIds.size() > visibleCount) {
                int scrollX = w - 4;
                int scrollY = listTop;
                int scrollTotal = visibleCount * (itemHeight + 2);
                if (scrollTotal > listBottom - listTop) scrollTotal = listBottom - listTop;
                g.setColor(0x333355);
                g.fillRect(scrollX - 2, scrollY, 3, scrollTotal);
                // The thumb size is proportional to the visible share; for example, a 90 px track
                // showing 5 of 10 places gives a 45 px thumb, and scrollOffset 3 puts its top
                // (90-45)*3/5 = 27 px down.
                int thumbHeight = (scrollTotal * visibleCount) / placeIds.size();
                if (thumbHeight < 6) thumbHeight = 6;
                int thumbY = scrollY + ((scrollTotal - thumbHeight) * scrollOffset) / Math.max(1, (placeIds.size() - visibleCount));
                g.setColor(0x00A2E8);
                g.fillRect(scrollX - 2, thumbY, 3, thumbHeight);
            }

            // Position indicator, drawn just above the list (top-right)
            if (placeIds.size() > 0) {
                // Shown 1-based; for example, the first of 12 places reads "1/12".
                String indicator = (selectedIndex + 1) + "/" + placeIds.size();
                g.setColor(0xAAAAAA);
                g.setFont(font);
                // The baseline sits 2 px above the first row, inside the gap left above the list.
                g.drawString(indicator, w - 8, listTop - 2, Graphics.RIGHT | Graphics.BASELINE);
            }

            // Empty state
            if (placeIds.size() == 0) {
                // statusMsg is drawn only here, so status text is visible only while the place
                // list is empty.
                g.setColor(0x888888);
                g.setFont(font);
                g.drawString(statusMsg, w / 2, listTop + 20 + font.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
            }

        } else if (state == 1) {
            // ── Overlay menu list with scroll ──

            // Current place header (so user knows what Play/Edit/Delete refer to)
            g.setColor(0x16213E);
            g.fillRect(3, yPos, w - 6, itemHeight);
            g.setColor(0xFFD54F);
            g.setFont(font);
            // Safe only while state 1 implies a non-empty list: FIRE opens the menu only when
            // places exist, and a reload of the list returns to state 0.
            String curName = (String) placeNames.elementAt(selectedIndex);
            g.drawString("\u2192 " + curName, 6, yPos + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);

            // The menu rows start below the current-place header row.
            int listTop = yPos + itemHeight + 4;
            int listBottom = h - bottomBarH - 2;
            int listHeight = listBottom - listTop;
            if (listHeight < itemHeight) listHeight = itemHeight;
            int visibleCount = listHeight / (itemHeight + 2);
            if (visibleCount < 1) visibleCount = 1;

            // Same scroll keeping and clamping as the place list, applied to the menu index.
            if (menuIndex < menuScrollOffset) menuScrollOffset = menuIndex;
            if (menuIndex >= menuScrollOffset + visibleCount) menuScrollOffset = menuIndex - visibleCount + 1;
            if (menuScrollOffset < 0) menuScrollOffset = 0;
            int maxMenuScroll = menuItems.size() - visibleCount;
            if (maxMenuScroll < 0) maxMenuScroll = 0;
            if (menuScrollOffset > maxMenuScroll) menuScrollOffset = maxMenuScroll;

            int y = listTop;
            // Labels are drawn as stored, without trimming.
            for (int i = menuScrollOffset; i < menuItems.size() && i < menuScrollOffset + visibleCount; i++) {
                boolean selected = (i == menuIndex);
                String label = (String) menuItems.elementAt(i);
                if (selected) {
                    g.setColor(0x00A2E8);
                    g.fillRect(3, y, w - 6, itemHeight);
                    g.setColor(0xFFD54F);
                    g.fillRect(3, y, 3, itemHeight);
                    g.setColor(0xFFFFFF);
                } else {
                    // Subtle color cue for the destructive Delete entry
                    if (Lang.lobbyMenuDelete().equals(label)) {
                        // The unselected Delete row gets a reddish background and text; when
                        // selected, it uses the normal highlight.
                        g.setColor(0x2A1A1A);
                    } else {
                        g.setColor(0x252540);
                    }
                    g.fillRect(3, y, w - 6, itemHeight);
                    if (Lang.lobbyMenuDelete().equals(label)) {
                        g.setColor(0xFF6B6B);   // red-ish for destructive label
                    } else {
                        g.setColor(0xDDDDDD);
                    }
                }
                g.setFont(font);
                g.drawString(label, 10, y + (itemHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);
                y += itemHeight + 2;
            }

            // Scrollbar for menu
            if (menuItems.size() > visibleCount) {
                int scrollX = w - 4;
                int scrollY = listTop;
                int scrollTotal = visibleCount * (itemHeight + 2);
                if (scrollTotal > listBottom - listTop) scrollTotal = listBottom - listTop;
                g.setColor(0x333355);
                g.fillRect(scrollX - 2, scrollY, 3, scrollTotal);
                int thumbHeight = (scrollTotal * visibleCount) / menuItems.size();
                if (thumbHeight < 6) thumbHeight = 6;
                // The thumb is positioned by the same formula as the place list scrollbar.
                int thumbY = scrollY + ((scrollTotal - thumbHeight) * menuScrollOffset) / Math.max(1, (menuItems.size() - visibleCount));
                g.setColor(0x00A2E8);
                g.fillRect(scrollX - 2, thumbY, 3, thumbHeight);
            }

            // Item counter, top-right of menu
            String menuInd = (menuIndex + 1) + "/" + menuItems.size();
            g.setColor(0xAAAAAA);
            g.setFont(font);
            g.drawString(menuInd, w - 8, listTop - 2, Graphics.RIGHT | Graphics.BASELINE);
        }

        // ── Bottom bar ──
        g.setColor(0x16213E);
        // The bottom bar is drawn last, so it covers any list row that reaches into it.
        g.fillRect(0, h - bottomBarH, w, bottomBarH);
        g.setColor(0xCCCCCC);
        g.setFont(font);
        String hint;
        if (state == 0) {
            // The hint text follows the state, telling the user which keys apply to the list and
            // which to the menu.
            hint = Lang.lobbyHintMain();
        } else {
            hint = Lang.lobbyHintMenu();
        }
        g.drawString(hint, w / 2, h - bottomBarH + (bottomBarH - font.getHeight()) / 2 + font.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  COMMAND ACTION
    // ─────────────────────────────────────────────────────────────────────

    public void commandAction(Command c, Displayable d) {
        // Handles the soft-key commands registered in the constructor; any other command is
        // ignored.
        if (c == cmdExit) {
            confirmExit();
        } else if (c == cmdServer) {
            // Returns to the list before opening the dialog, as the menu entry does, so cancelling
            // lands on the places.
            state = 0;
            openServerInput();
        }
    }
}
