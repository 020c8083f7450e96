/*
 * Keeps every piece of user-facing text in two languages and returns the one for the language that
 * is active. Each text table is one row of two strings, Russian in column 0 and English in column
 * 1. Every text getter passes its table to pick, which reads column current, so a call to set or
 * toggle changes what every later getter returns. The choice survives restarts in one MIDP record
 * store: load reads record 1 once per run, and set and toggle write it back straight away through
 * saveLang. Storage errors are swallowed, so the language in memory stays whatever it was before
 * the failing call.
 */
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the language state is shared by all callers in the running MIDlet and
 * no instance is ever needed or created here.
 */
public class Lang {
    /**
     * The language codes double as column indexes into every two-language table below, so RU must
     * stay 0 and EN must stay 1 unless each table's column order is changed with them.
     */
    public static final int RU = 0;
    public static final int EN = 1;

    /**
     * Starts as RU, so Russian text is returned until load finds a stored "1" or until set or
     * toggle select English.
     */
    private static int current = RU;
    /**
     * Becomes true at the end of the first load call even when reading the store failed, so later
     * load calls do nothing and cannot overwrite a language picked with set or toggle during the
     * same run.
     */
    private static boolean loaded = false;
    /**
     * Name of the record store that holds the language. Both load and saveLang open it with
     * create-if-missing, so the first use on a device creates it empty.
     */
    private static final String STORE = "JavaBloxLang";

    /**
     * Returns the active-language entry of a one-row table. Row 0 is the only row and the column
     * is current; for example, LANG_RU with current == EN gives "Russian". A table with only one
     * column would throw ArrayIndexOutOfBoundsException whenever English is active.
     */
    private static String pick(String[][] t) {
        return t[0][current];
    }

    /**
     * Returns the raw code, 0 or 1. current is only ever assigned RU or EN, so callers can use the
     * result to index their own two-column data.
     */
    public static int get() {
        return current;
    }

    /**
     * Convenience check for callers that branch on Russian; it is true exactly when get() returns
     * 0.
     */
    public static boolean isRU() {
        return current == RU;
    }

    /**
     * Any value other than EN, including out-of-range codes such as 5 or -1, maps to RU, which
     * keeps current a valid column index for pick. The new choice is saved at once. If saving
     * fails silently, the language in memory and the stored language differ until the next
     * successful save.
     */
    public static void set(int lang) {
        current = lang == EN ? EN : RU;
        saveLang();
    }

    /**
     * Flips between the two languages and saves the result. Calling it twice returns to the
     * starting language and rewrites the store both times.
     */
    public static void toggle() {
        current = current == RU ? EN : RU;
        saveLang();
    }

    /**
     * Gives the English chat phrase list only while English is active; while Russian is active it
     * returns null, so callers must check for null before indexing. The result is the static array
     * itself, not a copy, so a caller that writes into it changes what every later caller sees.
     */
    public static String[] botMessages() {
        if (current == EN) {
            return BOT_MESSAGES_EN;
        }
        return null;
    }

    /**
     * Reads the saved language at most once per run. Call it before the first text getter if the
     * saved choice should apply from the first screen, because until then current holds its
     * default, RU.
     */
    public static void load() {
        if (loaded) {
            return;
        }
        // Stays null if openRecordStore throws, so the finally block closes only a store that was
        // actually opened.
        RecordStore rs = null;
        try {
            // Passing true creates the store when it is absent. On first launch the store is
            // empty, the count check below fails, and Russian stays in effect.
            rs = RecordStore.openRecordStore(STORE, true);
            // The language is kept in the store's first record; a store with no records means
            // nothing has been saved yet.
            if (rs.getNumRecords() > 0) {
                // Reads the record with ID 1, the ID that saveLang writes. If no record has that
                // ID, the RMS call throws, the catch below takes it, and current keeps its
                // previous value.
                byte[] data = rs.getRecord(1);
                // The bytes are decoded as UTF-8 and trimmed, so "1" followed by a newline or
                // spaces still counts as English.
                String lang = new String(data, "UTF-8").trim();
                // Only the exact text "1" selects English. "0" or any other content falls back to
                // Russian; for example, a record holding "2" gives RU.
                current = "1".equals(lang) ? EN : RU;
            }
        } catch (Exception e) {
        } finally {
            // Each successful open is paired with a close, because MIDP keeps a record store open
            // until it has been closed as many times as it was opened. Errors from closing are
            // dropped so that none can escape from the finally block.
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        // Also reached after any Exception in the try, so a broken or unreadable store is not
        // retried on later load calls in the same run.
        loaded = true;
    }

    /**
     * Writes the current language as the one-character text "1" for English or "0" for Russian,
     * the format that load expects. set and toggle call it after every change; it is public, so
     * other code can also force a save.
     */
    public static void saveLang() {
        // Null until the open succeeds, so the finally block never calls close on a store that
        // failed to open.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Anything other than EN is stored as "0", matching load, which reads every value
            // other than "1" as Russian.
            String val = (current == EN) ? "1" : "0";
            // Both "0" and "1" encode to a single byte in UTF-8, so the record is always exactly
            // one byte long.
            byte[] data = val.getBytes("UTF-8");
            // An existing record 1 is overwritten, so repeated saves do not pile up records. In a
            // new, empty store the first record added gets ID 1, which is the ID that load reads.
            if (rs.getNumRecords() > 0) {
                // setRecord replaces the whole contents of record 1 with the new byte, so no old
                // data is left in the record.
                rs.setRecord(1, data, 0, data.length);
            } else {
                // Reached only when the store has no records, for example on the first save after
                // the store was created.
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                // Closes the store for the same reason as in load: every open must be balanced by
                // a close, and errors from closing are ignored.
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    // ===== GENERAL =====
    private static final String[][] LANG_TITLE = {{"Выбор языка", "Choose language"}};
    /**
     * Each language-choice label names the language in the active language, so while Russian is
     * active the English option reads in Russian and changes once English is chosen.
     */
    private static final String[][] LANG_RU = {{"Русский", "Russian"}};
    private static final String[][] LANG_EN = {{"Английский", "English"}};
    /**
     * The key hint is identical in both columns. The digits name phone keys (2 up, 8 down, 5
     * confirm) and contain no words, so nothing in it depends on the language.
     */
    private static final String[][] LANG_HINT = {{"2↑ 8↓ 5=OK", "2↑ 8↓ 5=OK"}};

    /**
     * These getters, like every text getter below, pass their table to pick and return the string
     * for the current column, so the text follows a language change on the next call.
     */
    public static String langTitle() { return pick(LANG_TITLE); }
    public static String langRu() { return pick(LANG_RU); }
    public static String langEn() { return pick(LANG_EN); }
    public static String langHint() { return pick(LANG_HINT); }

    /**
     * OK reads the same in both languages but still has a two-column table, so pick can treat
     * every table the same way.
     */
    private static final String[][] OK = {{"OK", "OK"}};
    private static final String[][] CANCEL = {{"Отмена", "Cancel"}};
    private static final String[][] BACK = {{"Назад", "Back"}};
    private static final String[][] YES = {{"Да", "Yes"}};
    private static final String[][] NO = {{"Нет", "No"}};
    private static final String[][] SAVE_LABEL = {{"Сохранить", "Save"}};
    private static final String[][] EXIT = {{"Выйти", "Exit"}};
    private static final String[][] REFRESH = {{"Обновить", "Refresh"}};
    private static final String[][] NET_ERROR = {{"Ошибка сети", "Network error"}};
    /**
     * LOADING ends with an ellipsis while LOADING_DOTS has none, so any dots shown after
     * LOADING_DOTS come from the caller.
     */
    private static final String[][] LOADING = {{"Загрузка...", "Loading..."}};
    private static final String[][] EMPTY_RESP = {{"Пустой ответ сервера", "Empty server response"}};
    private static final String[][] UNEXPECTED = {{"Неожиданный ответ сервера", "Unexpected server response"}};
    private static final String[][] SERVER_ERR = {{"Ошибка сервера", "Server error"}};
    private static final String[][] OPENING = {{"Открываю...", "Opening..."}};
    private static final String[][] LOADING_DOTS = {{"Загрузка", "Loading"}};
    /**
     * EXIT_TITLE and EXIT share the English text "Exit" but differ in Russian, so merging them
     * would change the Russian screens.
     */
    private static final String[][] EXIT_TITLE = {{"Выход", "Exit"}};
    private static final String[][] EXIT_Q = {{"Выйти из игры?", "Exit the game?"}};

    public static String ok() { return pick(OK); }
    public static String cancel() { return pick(CANCEL); }
    public static String back() { return pick(BACK); }
    public static String yes() { return pick(YES); }
    public static String no() { return pick(NO); }
    public static String saveLabel() { return pick(SAVE_LABEL); }
    public static String exit() { return pick(EXIT); }
    public static String refresh() { return pick(REFRESH); }
    public static String netError() { return pick(NET_ERROR); }
    public static String loading() { return pick(LOADING); }
    public static String emptyResp() { return pick(EMPTY_RESP); }
    public static String unexpected() { return pick(UNEXPECTED); }
    public static String serverErr() { return pick(SERVER_ERR); }
    public static String opening() { return pick(OPENING); }
    public static String loadingDots() { return pick(LOADING_DOTS); }
    public static String exitTitle() { return pick(EXIT_TITLE); }
    public static String exitQ() { return pick(EXIT_Q); }

    // ===== LOGIN =====
    private static final String[][] LOGIN_SELECT = {{"Выберите способ входа", "Choose login method"}};
    /**
     * Each login option has a label table and a matching _DESC table holding a shorter line.
     */
    private static final String[][] LOGIN_GUEST = {{"Войти как гость", "Login as guest"}};
    private static final String[][] LOGIN_GUEST_DESC = {{"Быстрый вход", "Quick login"}};
    private static final String[][] LOGIN_ALLSTORE = {{"Войти через AllStore", "Login via AllStore"}};
    private static final String[][] LOGIN_ALLSTORE_DESC = {{"Аккаунт AllStore", "AllStore account"}};
    private static final String[][] LOGIN_OFFLINE = {{"Играть в Оффлайн режим", "Play Offline mode"}};
    private static final String[][] LOGIN_OFFLINE_DESC = {{"Играйте оффлайн если нету интернета!", "Play offline if no internet!"}};
    private static final String[][] LOGIN_SERVER = {{"Свой сервер", "Custom server"}};
    private static final String[][] LOGIN_SERVER_DESC = {{"Ввести ссылку или ID", "Enter URL or ID"}};
    private static final String[][] LOGIN_GUEST_PROGRESS = {{"Вход как гость...", "Logging in as guest..."}};
    private static final String[][] LOGIN_RESTORE = {{"Восстановление сессии...", "Restoring session..."}};
    private static final String[][] LOGIN_ALLSTORE_PROGRESS = {{"Проверка AllStore...", "Checking AllStore..."}};
    private static final String[][] LOGIN_SUCCESS = {{"Успех!", "Success!"}};
    private static final String[][] LOGIN_SERVER_SAVED = {{"Сервер сохранён", "Server saved"}};
    private static final String[][] LOGIN_SERVER_RESET = {{"Сервер сброшен", "Server reset"}};
    private static final String[][] LOGIN_SERVER_TOO_SHORT = {{"Ссылка слишком короткая", "URL is too short"}};
    private static final String[][] LOGIN_SERVER_LABEL = {{"Ссылка сервера:", "Server URL:"}};
    private static final String[][] LOGIN_SERVER_RESET_BTN = {{"Сбросить", "Reset"}};
    private static final String[][] LOGIN_NICK_ALLSTORE = {{"Ник AllStore:", "AllStore nickname:"}};
    private static final String[][] LOGIN_PASS_ALLSTORE = {{"Пароль AllStore:", "AllStore password:"}};
    /**
     * The limits quoted here (3 characters for a nickname, 4 for a password) are text only;
     * nothing in this class checks input length.
     */
    private static final String[][] LOGIN_NICK_SHORT = {{"Ник от 3 символов", "Nickname min 3 chars"}};
    private static final String[][] LOGIN_PASS_SHORT = {{"Пароль от 4 символов", "Password min 4 chars"}};
    private static final String[][] LOGIN_CHECK_SERVER = {{"Проверить сервер", "Check server"}};
    private static final String[][] LOGIN_SERVER_LINE = {{"Сервер:", "Server:"}};
    /**
     * The help line names the menu item whose text is in LOGIN_CHECK_SERVER, so rewording one
     * without the other leaves the hint naming a label that is not on screen.
     */
    private static final String[][] LOGIN_HELP_LINE = {{"2↑ 8↓ 5=OK  Меню: Проверить сервер", "2↑ 8↓ 5=OK  Menu: Check server"}};
    /**
     * LOGIN_PLACES_COUNT and LOBBY_PLACES hold the same text in both languages but are separate
     * tables, so either screen can be reworded without touching the other.
     */
    private static final String[][] LOGIN_PLACES_COUNT = {{"плейсов:", "places:"}};
    private static final String[][] LOGIN_CHECKING = {{"Проверка...", "Checking..."}};
    private static final String[][] LOGIN_NO_CONN = {{"Сервер не ответил", "Server did not respond"}};

    public static String loginSelect() { return pick(LOGIN_SELECT); }
    public static String loginGuest() { return pick(LOGIN_GUEST); }
    public static String loginGuestDesc() { return pick(LOGIN_GUEST_DESC); }
    public static String loginAllStore() { return pick(LOGIN_ALLSTORE); }
    public static String loginAllStoreDesc() { return pick(LOGIN_ALLSTORE_DESC); }
    public static String loginOffline() { return pick(LOGIN_OFFLINE); }
    public static String loginOfflineDesc() { return pick(LOGIN_OFFLINE_DESC); }
    public static String loginServer() { return pick(LOGIN_SERVER); }
    public static String loginServerDesc() { return pick(LOGIN_SERVER_DESC); }
    public static String loginGuestProgress() { return pick(LOGIN_GUEST_PROGRESS); }
    public static String loginRestore() { return pick(LOGIN_RESTORE); }
    public static String loginAllStoreProgress() { return pick(LOGIN_ALLSTORE_PROGRESS); }
    public static String loginSuccess() { return pick(LOGIN_SUCCESS); }
    public static String loginServerSaved() { return pick(LOGIN_SERVER_SAVED); }
    public static String loginServerReset() { return pick(LOGIN_SERVER_RESET); }
    public static String loginServerTooShort() { return pick(LOGIN_SERVER_TOO_SHORT); }
    public static String loginServerLabel() { return pick(LOGIN_SERVER_LABEL); }
    public static String loginServerResetBtn() { return pick(LOGIN_SERVER_RESET_BTN); }
    public static String loginNickAllStore() { return pick(LOGIN_NICK_ALLSTORE); }
    public static String loginPassAllStore() { return pick(LOGIN_PASS_ALLSTORE); }
    public static String loginNickShort() { return pick(LOGIN_NICK_SHORT); }
    public static String loginPassShort() { return pick(LOGIN_PASS_SHORT); }
    public static String loginCheckServer() { return pick(LOGIN_CHECK_SERVER); }
    public static String loginServerLine() { return pick(LOGIN_SERVER_LINE); }
    public static String loginHelpLine() { return pick(LOGIN_HELP_LINE); }
    public static String loginPlacesCount() { return pick(LOGIN_PLACES_COUNT); }
    public static String loginChecking() { return pick(LOGIN_CHECKING); }
    public static String loginNoConn() { return pick(LOGIN_NO_CONN); }

    // ===== LOBBY =====
    private static final String[][] LOBBY_TITLE = {{"ЛОББИ", "LOBBY"}};
    /**
     * Lobby labels that end in a colon (places, friend requests, ping) are only prefixes and carry
     * no number of their own.
     */
    private static final String[][] LOBBY_PLACES = {{"плейсов:", "places:"}};
    private static final String[][] LOBBY_NO_PLACES = {{"Плейсов пока нет", "No places yet"}};
    private static final String[][] LOBBY_LOADING = {{"Загрузка плейсов...", "Loading places..."}};
    private static final String[][] LOBBY_UPDATING = {{"Обновление...", "Refreshing..."}};
    private static final String[][] LOBBY_FRIEND_REQ = {{"Заявок в друзья:", "Friend requests:"}};
    private static final String[][] LOBBY_MENU_PLAY = {{"Играть", "Play"}};
    private static final String[][] LOBBY_MENU_SKIN = {{"Скин", "Skin"}};
    private static final String[][] LOBBY_MENU_EDIT = {{"Редактор", "Editor"}};
    private static final String[][] LOBBY_MENU_FRIENDS = {{"Друзья", "Friends"}};
    private static final String[][] LOBBY_MENU_PLAYERS = {{"Игроки", "Players"}};
    private static final String[][] LOBBY_MENU_PROFILE = {{"Профиль", "Profile"}};
    private static final String[][] LOBBY_MENU_CREATE = {{"Создать плейс", "Create place"}};
    private static final String[][] LOBBY_MENU_DELETE = {{"Удалить плейс", "Delete place"}};
    private static final String[][] LOBBY_MENU_SETTINGS = {{"Настройки", "Settings"}};
    private static final String[][] LOBBY_MENU_CHANGE_SERVER = {{"Сменить сервер", "Change server"}};
    private static final String[][] LOBBY_MENU_WEBSITE = {{"Наш сайт", "Our website"}};
    private static final String[][] LOBBY_MENU_TELEGRAM = {{"Наш Telegram", "Our Telegram"}};
    private static final String[][] LOBBY_MENU_ABOUT = {{"О проекте", "About"}};
    private static final String[][] LOBBY_MENU_EXIT = {{"Выход", "Exit"}};
    private static final String[][] LOBBY_OWN_ONLY = {{"Только свои плейсы", "Only your own places"}};
    /**
     * LOBBY_DELETE_Q and LOBBY_DELETE_Q2 are the two halves that wrap a place name in guillemets.
     * With a place named Castle and English active, joining them gives "Delete place «Castle»?".
     */
    private static final String[][] LOBBY_DELETE_Q = {{"Удалить плейс «", "Delete place «"}};
    private static final String[][] LOBBY_DELETE_Q2 = {{"»?", "»?"}};
    private static final String[][] LOBBY_DELETED = {{"Плейс удалён", "Place deleted"}};
    private static final String[][] LOBBY_DELETE_ERR = {{"Ошибка удаления", "Delete error"}};
    /**
     * The main-screen hint also lists the * key for refresh, while the menu hint below lists 0 for
     * going back.
     */
    private static final String[][] LOBBY_HINT_MAIN = {{"*Обновить  2↑ 8↓ 5=OK", "*Refresh  2↑ 8↓ 5=OK"}};
    /**
     * Identical to FR_HINT_MENU in both languages; each screen keeps its own copy.
     */
    private static final String[][] LOBBY_HINT_MENU = {{"2↑ 8↓ 5=OK 0=Назад", "2↑ 8↓ 5=OK 0=Back"}};
    private static final String[][] LOBBY_SERVER_SAVED_RELOGIN = {{"Сервер сохранён, перезайдите", "Server saved, relogin"}};
    /**
     * LOBBY_PING is a bare prefix with no value. LOBBY_PING_ERR already has a dash in place of a
     * number, so it is complete as it stands.
     */
    private static final String[][] LOBBY_PING = {{"Пинг:", "Ping:"}};
    private static final String[][] LOBBY_PING_ERR = {{"Пинг: —", "Ping: —"}};

    public static String lobbyTitle() { return pick(LOBBY_TITLE); }
    public static String lobbyPlaces() { return pick(LOBBY_PLACES); }
    public static String lobbyNoPlaces() { return pick(LOBBY_NO_PLACES); }
    public static String lobbyLoading() { return pick(LOBBY_LOADING); }
    public static String lobbyUpdating() { return pick(LOBBY_UPDATING); }
    public static String lobbyFriendReq() { return pick(LOBBY_FRIEND_REQ); }
    public static String lobbyMenuPlay() { return pick(LOBBY_MENU_PLAY); }
    public static String lobbyMenuSkin() { return pick(LOBBY_MENU_SKIN); }
    public static String lobbyMenuEdit() { return pick(LOBBY_MENU_EDIT); }
    public static String lobbyMenuFriends() { return pick(LOBBY_MENU_FRIENDS); }
    public static String lobbyMenuPlayers() { return pick(LOBBY_MENU_PLAYERS); }
    public static String lobbyMenuProfile() { return pick(LOBBY_MENU_PROFILE); }
    public static String lobbyMenuCreate() { return pick(LOBBY_MENU_CREATE); }
    public static String lobbyMenuDelete() { return pick(LOBBY_MENU_DELETE); }
    public static String lobbyMenuSettings() { return pick(LOBBY_MENU_SETTINGS); }
    public static String lobbyMenuChangeServer() { return pick(LOBBY_MENU_CHANGE_SERVER); }
    public static String lobbyMenuWebsite() { return pick(LOBBY_MENU_WEBSITE); }
    public static String lobbyMenuTelegram() { return pick(LOBBY_MENU_TELEGRAM); }
    public static String lobbyMenuAbout() { return pick(LOBBY_MENU_ABOUT); }
    public static String lobbyMenuExit() { return pick(LOBBY_MENU_EXIT); }
    public static String lobbyOwnOnly() { return pick(LOBBY_OWN_ONLY); }
    public static String lobbyDeleteQ() { return pick(LOBBY_DELETE_Q); }
    public static String lobbyDeleteQ2() { return pick(LOBBY_DELETE_Q2); }
    public static String lobbyDeleted() { return pick(LOBBY_DELETED); }
    public static String lobbyDeleteErr() { return pick(LOBBY_DELETE_ERR); }
    public static String lobbyHintMain() { return pick(LOBBY_HINT_MAIN); }
    public static String lobbyHintMenu() { return pick(LOBBY_HINT_MENU); }
    public static String lobbyServerSavedRelogin() { return pick(LOBBY_SERVER_SAVED_RELOGIN); }
    public static String lobbyPing() { return pick(LOBBY_PING); }
    public static String lobbyPingErr() { return pick(LOBBY_PING_ERR); }

    // ===== ABOUT =====
    private static final String[][] ABOUT_TITLE = {{"О проекте", "About"}};
    /**
     * The version, developer and author labels end in colons, so they are prefixes for values that
     * this class does not hold.
     */
    private static final String[][] ABOUT_VERSION = {{"Версия:", "Version:"}};
    private static final String[][] ABOUT_DEV = {{"Разработчик:", "Developer:"}};
    private static final String[][] ABOUT_TEAM = {{"Автор:", "Author:"}};
    /**
     * ABOUT_SITE and ABOUT_TG repeat the lobby menu text for the same links but are separate
     * tables, so the two screens can differ.
     */
    private static final String[][] ABOUT_SITE = {{"Наш сайт", "Our website"}};
    private static final String[][] ABOUT_TG = {{"Наш Telegram", "Our Telegram"}};
    private static final String[][] ABOUT_CLOSE = {{"Назад", "Back"}};
    /**
     * ABOUT_TEXT is one long string with no line breaks, so fitting it to the screen width is left
     * to whoever draws it.
     */
    private static final String[][] ABOUT_TEXT = {{"JavaBlox — Roblox для кнопочных телефонов. Играй с друзьями в плейсы, созданные игроками!", "JavaBlox — Roblox for feature phones. Play with friends in places created by players!"}};

    public static String aboutTitle() { return pick(ABOUT_TITLE); }
    public static String aboutVersion() { return pick(ABOUT_VERSION); }
    public static String aboutDev() { return pick(ABOUT_DEV); }
    public static String aboutTeam() { return pick(ABOUT_TEAM); }
    public static String aboutSite() { return pick(ABOUT_SITE); }
    public static String aboutTg() { return pick(ABOUT_TG); }
    public static String aboutClose() { return pick(ABOUT_CLOSE); }
    public static String aboutText() { return pick(ABOUT_TEXT); }

    // ===== SETTINGS =====
    private static final String[][] SET_TITLE = {{"НАСТРОЙКИ", "SETTINGS"}};
    /**
     * The direction and block labels name the actions listed on the settings screen; SET_ASSIGNED,
     * further down, is a prefix for whatever has been set.
     */
    private static final String[][] SET_NICK = {{"Ник:", "Nick:"}};
    private static final String[][] SET_UP = {{"Вверх", "Up"}};
    private static final String[][] SET_DOWN = {{"Вниз", "Down"}};
    private static final String[][] SET_LEFT = {{"Влево", "Left"}};
    private static final String[][] SET_RIGHT = {{"Вправо", "Right"}};
    private static final String[][] SET_PLACE = {{"Поставить блок", "Place block"}};
    private static final String[][] SET_BREAK = {{"Сломать блок", "Break block"}};
    private static final String[][] SET_SOUND = {{"Звук", "Sound"}};
    private static final String[][] SET_CHAT = {{"Чат", "Chat"}};
    private static final String[][] SET_FPS = {{"FPS", "FPS"}};
    private static final String[][] SET_PING = {{"Показ пинга", "Show ping"}};
    private static final String[][] SET_COORDS = {{"Показ координат", "Show coordinates"}};
    private static final String[][] SET_LANG = {{"Язык", "Language"}};
    private static final String[][] SET_RESET = {{"Сбросить настройки", "Reset settings"}};
    private static final String[][] SET_LOGOUT = {{"Выйти из аккаунта", "Log out"}};
    private static final String[][] SET_EXIT = {{"Выйти", "Exit"}};
    /**
     * SET_ON and SET_OFF are lowercase, so they read as values placed after a setting's name.
     */
    private static final String[][] SET_ON = {{"вкл", "on"}};
    private static final String[][] SET_OFF = {{"выкл", "off"}};
    /**
     * SET_PRESS_KEY, SET_FOR and SET_CANCEL_KEY are separate strings rather than one sentence; the
     * [*] in SET_CANCEL_KEY names the star key in both languages.
     */
    private static final String[][] SET_PRESS_KEY = {{"НАЖМИТЕ КЛАВИШУ", "PRESS A KEY"}};
    private static final String[][] SET_FOR = {{"для:", "for:"}};
    private static final String[][] SET_CANCEL_KEY = {{"[*] - отмена", "[*] - cancel"}};
    private static final String[][] SET_HINT = {{"2↑ 8↓ 5=OK", "2↑ 8↓ 5=OK"}};
    private static final String[][] SET_RESET_Q = {{"Сбросить все настройки?", "Reset all settings?"}};
    private static final String[][] SET_RESET_OK = {{"Настройки сброшены", "Settings reset"}};
    private static final String[][] SET_LOGOUT_Q = {{"Выйти из аккаунта?", "Log out?"}};
    /**
     * SET_LOGOUT_Q2 is a second line for the log-out question in SET_LOGOUT_Q and does not stand
     * as a question by itself.
     */
    private static final String[][] SET_LOGOUT_Q2 = {{"Сессия сохранится.", "Session will be saved."}};
    private static final String[][] SET_ASSIGNED = {{"Назначено:", "Assigned:"}};

    public static String setTitle() { return pick(SET_TITLE); }
    public static String setNick() { return pick(SET_NICK); }
    public static String setUp() { return pick(SET_UP); }
    public static String setDown() { return pick(SET_DOWN); }
    public static String setLeft() { return pick(SET_LEFT); }
    public static String setRight() { return pick(SET_RIGHT); }
    public static String setPlace() { return pick(SET_PLACE); }
    public static String setBreak() { return pick(SET_BREAK); }
    public static String setSound() { return pick(SET_SOUND); }
    public static String setChat() { return pick(SET_CHAT); }
    public static String setFps() { return pick(SET_FPS); }
    public static String setPing() { return pick(SET_PING); }
    public static String setCoords() { return pick(SET_COORDS); }
    public static String setLang() { return pick(SET_LANG); }
    public static String setReset() { return pick(SET_RESET); }
    public static String setLogout() { return pick(SET_LOGOUT); }
    public static String setExit() { return pick(SET_EXIT); }
    public static String setOn() { return pick(SET_ON); }
    public static String setOff() { return pick(SET_OFF); }
    public static String setPressKey() { return pick(SET_PRESS_KEY); }
    public static String setFor() { return pick(SET_FOR); }
    public static String setCancelKey() { return pick(SET_CANCEL_KEY); }
    public static String setHint() { return pick(SET_HINT); }
    public static String setResetQ() { return pick(SET_RESET_Q); }
    public static String setResetOk() { return pick(SET_RESET_OK); }
    public static String setLogoutQ() { return pick(SET_LOGOUT_Q); }
    public static String setLogoutQ2() { return pick(SET_LOGOUT_Q2); }
    public static String setAssigned() { return pick(SET_ASSIGNED); }

    // ===== FRIENDS =====
    private static final String[][] FR_TITLE = {{"ДРУЗЬЯ", "FRIENDS"}};
    private static final String[][] FR_TAB_FRIENDS = {{"Друзья", "Friends"}};
    /**
     * The incoming and outgoing tab labels are abbreviations, unlike FR_TAB_FRIENDS, which is a
     * full word.
     */
    private static final String[][] FR_TAB_IN = {{"Вх", "In"}};
    private static final String[][] FR_TAB_OUT = {{"Исх", "Out"}};
    private static final String[][] FR_EMPTY_FRIENDS = {{"Нет друзей", "No friends"}};
    private static final String[][] FR_EMPTY_IN = {{"Нет входящих", "No incoming"}};
    private static final String[][] FR_EMPTY_OUT = {{"Нет исходящих", "No outgoing"}};
    private static final String[][] FR_PROFILE = {{"Профиль", "Profile"}};
    private static final String[][] FR_REMOVE = {{"Удалить из друзей", "Remove friend"}};
    private static final String[][] FR_ACCEPT = {{"Принять", "Accept"}};
    private static final String[][] FR_REJECT = {{"Отклонить", "Reject"}};
    private static final String[][] FR_CANCEL_REQ = {{"Отменить заявку", "Cancel request"}};
    /**
     * FR_HINT also lists the 4 and 6 keys for left and right, which FR_HINT_MENU does not.
     */
    private static final String[][] FR_HINT = {{"2↑ 8↓ 4← 6→ 5=OK", "2↑ 8↓ 4← 6→ 5=OK"}};
    private static final String[][] FR_HINT_MENU = {{"2↑ 8↓ 5=OK 0=Назад", "2↑ 8↓ 5=OK 0=Back"}};
    private static final String[][] FR_SENDING = {{"Отправка...", "Sending..."}};
    private static final String[][] FR_PROFILE_LOADING = {{"Загрузка профиля...", "Loading profile..."}};
    private static final String[][] FR_PROFILE_FAIL = {{"Не удалось загрузить", "Failed to load"}};
    /**
     * FR_PROFILE_PREFIX ends in a colon, so it precedes a name held outside this class.
     */
    private static final String[][] FR_PROFILE_PREFIX = {{"Профиль:", "Profile:"}};

    public static String frTitle() { return pick(FR_TITLE); }
    public static String frTabFriends() { return pick(FR_TAB_FRIENDS); }
    public static String frTabIn() { return pick(FR_TAB_IN); }
    public static String frTabOut() { return pick(FR_TAB_OUT); }
    public static String frEmptyFriends() { return pick(FR_EMPTY_FRIENDS); }
    public static String frEmptyIn() { return pick(FR_EMPTY_IN); }
    public static String frEmptyOut() { return pick(FR_EMPTY_OUT); }
    public static String frProfile() { return pick(FR_PROFILE); }
    public static String frRemove() { return pick(FR_REMOVE); }
    public static String frAccept() { return pick(FR_ACCEPT); }
    public static String frReject() { return pick(FR_REJECT); }
    public static String frCancelReq() { return pick(FR_CANCEL_REQ); }
    public static String frHint() { return pick(FR_HINT); }
    public static String frHintMenu() { return pick(FR_HINT_MENU); }
    public static String frSending() { return pick(FR_SENDING); }
    public static String frProfileLoading() { return pick(FR_PROFILE_LOADING); }
    public static String frProfileFail() { return pick(FR_PROFILE_FAIL); }
    public static String frProfilePrefix() { return pick(FR_PROFILE_PREFIX); }

    // ===== PLAYERS =====
    private static final String[][] PL_TITLE = {{"ИГРОКИ ОНЛАЙН", "PLAYERS ONLINE"}};
    /**
     * PL_TOTAL ends in a colon and carries no count, so the number shown after it comes from the
     * caller.
     */
    private static final String[][] PL_TOTAL = {{"Всего в сети:", "Online total:"}};
    private static final String[][] PL_EMPTY = {{"Никого нет в сети", "Nobody online"}};
    private static final String[][] PL_ADD_FRIEND = {{"Добавить в друзья", "Add friend"}};
    private static final String[][] PL_OPEN_PROFILE = {{"Открыть профиль", "Open profile"}};
    /**
     * PL_BACK repeats BACK in both languages in a separate table, so the players screen can be
     * reworded alone.
     */
    private static final String[][] PL_BACK = {{"Назад", "Back"}};

    public static String plTitle() { return pick(PL_TITLE); }
    public static String plTotal() { return pick(PL_TOTAL); }
    public static String plEmpty() { return pick(PL_EMPTY); }
    public static String plAddFriend() { return pick(PL_ADD_FRIEND); }
    public static String plOpenProfile() { return pick(PL_OPEN_PROFILE); }
    public static String plBack() { return pick(PL_BACK); }

    // ===== PROFILE =====
    private static final String[][] PR_TITLE = {{"ПРОФИЛЬ", "PROFILE"}};
    /**
     * PR_NICK has the same text as SET_NICK; they are kept apart, like the other repeated labels
     * here.
     */
    private static final String[][] PR_NICK = {{"Ник:", "Nick:"}};
    private static final String[][] PR_ID = {{"ID:", "ID:"}};
    /**
     * Unlike the other hints, PR_HINT binds key 5 to refresh instead of OK.
     */
    private static final String[][] PR_HINT = {{"2↑ 8↓ 5=Обновить", "2↑ 8↓ 5=Refresh"}};
    private static final String[][] PR_LOADED = {{"Загружено", "Loaded"}};
    private static final String[][] PR_ERROR = {{"Ошибка", "Error"}};

    public static String prTitle() { return pick(PR_TITLE); }
    public static String prNick() { return pick(PR_NICK); }
    public static String prId() { return pick(PR_ID); }
    public static String prHint() { return pick(PR_HINT); }
    public static String prLoaded() { return pick(PR_LOADED); }
    public static String prError() { return pick(PR_ERROR); }

    // ===== CREATE PLACE =====
    private static final String[][] CP_TITLE = {{"СОЗДАТЬ ПЛЕЙС", "CREATE PLACE"}};
    private static final String[][] CP_NAME = {{"Название:", "Name:"}};
    private static final String[][] CP_MODE = {{"Режим:", "Mode:"}};
    private static final String[][] CP_CHANGE_NAME = {{"Изменить название", "Change name"}};
    private static final String[][] CP_CREATE = {{"Создать", "Create"}};
    private static final String[][] CP_CANCEL = {{"Отмена", "Cancel"}};
    private static final String[][] CP_NAME_LABEL = {{"Название плейса:", "Place name:"}};
    /**
     * The 3-character minimum appears only in this message; no check in this class enforces it.
     */
    private static final String[][] CP_NAME_SHORT = {{"Название от 3 символов", "Name min 3 chars"}};
    private static final String[][] CP_BAD_CHARS = {{"Недопустимые символы", "Invalid characters"}};
    private static final String[][] CP_NEED_NAME = {{"Введи название", "Enter name"}};
    private static final String[][] CP_CREATING = {{"Создание...", "Creating..."}};
    private static final String[][] CP_CREATE_ERR = {{"Ошибка создания", "Create error"}};
    private static final String[][] CP_HINT = {{"2↑ 8↓ 5=OK", "2↑ 8↓ 5=OK"}};
    /**
     * CP_NONE is a single dash, the same in both languages.
     */
    private static final String[][] CP_NONE = {{"—", "—"}};

    public static String cpTitle() { return pick(CP_TITLE); }
    public static String cpName() { return pick(CP_NAME); }
    public static String cpMode() { return pick(CP_MODE); }
    public static String cpChangeName() { return pick(CP_CHANGE_NAME); }
    public static String cpCreate() { return pick(CP_CREATE); }
    public static String cpCancel() { return pick(CP_CANCEL); }
    public static String cpNameLabel() { return pick(CP_NAME_LABEL); }
    public static String cpNameShort() { return pick(CP_NAME_SHORT); }
    public static String cpBadChars() { return pick(CP_BAD_CHARS); }
    public static String cpNeedName() { return pick(CP_NEED_NAME); }
    public static String cpCreating() { return pick(CP_CREATING); }
    public static String cpCreateErr() { return pick(CP_CREATE_ERR); }
    public static String cpHint() { return pick(CP_HINT); }
    public static String cpNone() { return pick(CP_NONE); }

    // ===== EDITOR =====
    private static final String[][] ED_SAVE = {{"Сохранить", "Save"}};
    private static final String[][] ED_CLEAR = {{"Очистить всё", "Clear all"}};
    /**
     * The stretch states are whole strings rather than a label joined with SET_ON or SET_OFF, so
     * both halves of each phrase change together with the language.
     */
    private static final String[][] ED_STRETCH_ON = {{"Растяжка: вкл", "Stretch: on"}};
    private static final String[][] ED_STRETCH_OFF = {{"Растяжка: выкл", "Stretch: off"}};
    private static final String[][] ED_SPAWN = {{"Спавн здесь", "Spawn here"}};
    private static final String[][] ED_CLEAR_Q = {{"Удалить все блоки?", "Delete all blocks?"}};
    /**
     * ED_SPAWN_MSG ends in a colon while ED_SPAWN, the menu label, does not, so the two cannot be
     * swapped without changing what is shown.
     */
    private static final String[][] ED_SPAWN_MSG = {{"Спавн здесь:", "Spawn here:"}};
    private static final String[][] ED_SAVING = {{"Сохранение...", "Saving..."}};
    private static final String[][] ED_HINT = {{"2↑ 8↓ 4← 6→ 5=OK", "2↑ 8↓ 4← 6→ 5=OK"}};

    public static String edSave() { return pick(ED_SAVE); }
    public static String edClear() { return pick(ED_CLEAR); }
    public static String edStretchOn() { return pick(ED_STRETCH_ON); }
    public static String edStretchOff() { return pick(ED_STRETCH_OFF); }
    public static String edSpawn() { return pick(ED_SPAWN); }
    public static String edClearQ() { return pick(ED_CLEAR_Q); }
    public static String edSpawnMsg() { return pick(ED_SPAWN_MSG); }
    public static String edSaving() { return pick(ED_SAVING); }
    public static String edHint() { return pick(ED_HINT); }

    // ===== SKIN =====
    private static final String[][] SK_TITLE = {{"СКИН", "SKIN"}};
    /**
     * SK_COLOR ends in "#" with no space after it, so a number appended to it joins directly;
     * appending 3 gives "Color #3".
     */
    private static final String[][] SK_COLOR = {{"Цвет #", "Color #"}};
    private static final String[][] SK_HINT = {{"2↑ 8↓ 4← 6→ 5=OK", "2↑ 8↓ 4← 6→ 5=OK"}};
    private static final String[][] SK_SAVING = {{"Сохранение...", "Saving..."}};
    /**
     * SK_SAVED ends in a colon, so it is a prefix for text that comes from outside this class.
     */
    private static final String[][] SK_SAVED = {{"Скин сохранён:", "Skin saved:"}};
    private static final String[][] SK_SAVE_ERR = {{"Ошибка сохранения", "Save error"}};

    public static String skTitle() { return pick(SK_TITLE); }
    public static String skColor() { return pick(SK_COLOR); }
    public static String skHint() { return pick(SK_HINT); }
    public static String skSaving() { return pick(SK_SAVING); }
    public static String skSaved() { return pick(SK_SAVED); }
    public static String skSaveErr() { return pick(SK_SAVE_ERR); }

    // ===== GAME =====
    private static final String[][] G_LOADING_MAP = {{"Загрузка карты...", "Loading map..."}};
    /**
     * G_CHAT and G_BACK repeat SET_CHAT and BACK in both languages but stay separate so the game
     * screen can be reworded alone.
     */
    private static final String[][] G_CHAT = {{"Чат", "Chat"}};
    private static final String[][] G_BACK = {{"Назад", "Back"}};
    private static final String[][] G_MESSAGE = {{"Сообщение", "Message"}};
    private static final String[][] G_SEND = {{"Отправить", "Send"}};
    /**
     * G_COORDS is a prefix whose coordinate values come from outside this class.
     */
    private static final String[][] G_COORDS = {{"Координаты:", "Coords:"}};

    public static String gLoadingMap() { return pick(G_LOADING_MAP); }
    public static String gChat() { return pick(G_CHAT); }
    public static String gBack() { return pick(G_BACK); }
    public static String gMessage() { return pick(G_MESSAGE); }
    public static String gSend() { return pick(G_SEND); }
    /**
     * This is the last text getter. The English chat phrase table that follows has no getter of
     * this kind and is reached only through botMessages, which has no Russian list. Some entries
     * in that table repeat ("hey", "ok", "no way" and others appear more than once), so its length
     * is not a count of distinct phrases.
     */
    public static String gCoords() { return pick(G_COORDS); }

    // ===== BOT MESSAGES =====
    private static final String[] BOT_MESSAGES_EN = {
        "hi", "hey", "yo", "hello", "hi there",
        "good morning", "good afternoon", "good evening", "good night",
        "bye", "see ya", "see you", "farewell", "until next time",
        "how are you", "how's it going", "what's up", "what are you doing", "how's life", "how about you",
        "fine", "ok", "good", "great", "bad", "so-so", "not bad", "i'm fine", "all good", "fine and you", "same here",
        "let's play", "let's build", "let's fight", "let's parkour", "let's be friends", "let's join a clan", "let's party", "let's team up", "let's chat",
        "who's here", "who's online", "who's playing", "who can help", "who wants to join", "anyone here", "hey", "anyone", "nobody here", "everyone sleeping",
        "what's new", "any news", "what happened", "what's going on", "it's a bug", "it's a glitch",
        "lag", "lagging", "slow", "freezing",
        "cool server", "great server", "nice server", "love this server", "i'm new here", "i'm a newbie", "just joined", "just came",
        "hi all", "hello everyone", "hey all", "hi again", "how is it here",
        "how to play", "how to build", "how to jump", "how to break", "how to place blocks", "how to make builds", "how to save", "how to exit",
        "help", "need help", "tell me", "explain please",
        "i'm stuck", "stuck here", "can't move", "can't get out", "frozen",
        "brb", "be back soon", "afk", "back", "i'm back",
        "funny", "lol", "haha", "lmao", "rofl", "can't stop laughing",
        "yeah", "ok then", "fine", "ok", "okay got it", "got it", "understood", "noted", "heard you", "saw it",
        "no", "not really", "i don't think so", "i don't know", "no idea", "who knows",
        "easy", "simple", "elementary", "no problem", "let's go", "go", "go go", "forward", "attack",
        "great", "cool", "super", "awesome", "lit", "wow", "harsh", "scary", "terrible",
        "no way", "really", "for real", "honestly", "well done", "nice one", "respect", "why", "how come",
        "what the", "forget it", "never mind", "doesn't matter", "whatever",
        "no way", "come on", "can't be", "what do you mean",
        "i'm a legend", "i'm the best", "i'm the king", "i'm a master",
        "who's admin", "any admin", "where's admin", "call admin", "need admin",
        "i'm leaving", "time to go", "i gotta go", "see ya", "stay in touch", "i'll be back", "see you again",
        "bye all", "good luck all", "thanks", "thank you", "thanks a lot", "thanks for help", "you're welcome", "no worries", "anytime", "glad to help",
        "have a nice day", "good day", "good mood", "all the best",
        "funny", "hilarious", "comical", "amusing", "boring", "dull", "nothing to do", "don't know what to do",
        "come here", "come to me", "come over", "come closer", "where are you", "i'm here", "here", "i'm right here", "on my way",
        "lost", "can't find", "where's the exit", "where's the entrance", "where's spawn", "spawn point", "how to return to spawn",
        "got friends", "got a clan", "got a team", "got a group", "who's with me", "who will come with me", "who wants with me", "who wants to party",
        "nice weather", "bad weather", "cold", "hot", "day", "night", "morning", "evening", "noon", "midnight",
        "i'm in game", "i'm in the place", "i'm nearby", "i'm with you", "i'm alone", "come in", "come visit", "come to me", "come to my place",
        "rate it", "rate my build", "look", "check it", "take a look",
        "i like it", "like it", "don't like it", "love it", "adore it", "hate it",
        "yay", "win", "won", "lost", "we lost",
        "turned out cool", "turned out nice", "not bad at all",
        "what are you doing now", "what are you up to", "where are you going", "where to", "i'm going home", "i'm going to sleep", "i'm eating", "i'm drinking", "i'll rest",
        "i'll be later", "i'll be in the evening", "i'll be tomorrow", "i'll be on the weekend", "can't right now", "busy", "a bit busy", "later", "i'll reply later",
        "thanks for the info", "thanks for help", "thanks for the help", "okay bro", "okay friend", "okay comrade",
        "bro", "brother", "friend", "comrade", "buddy", "acquaintance",
        "where did everyone go", "everyone left", "nobody left", "i'm alone", "good night all", "bye all", "good luck all", "have a nice day all",
        "i'm with you", "i'm back again", "back in game", "playing again",
        "who's the strongest here", "who's the smartest here", "who's in charge here",
        "let's compete", "let's have a contest", "let's have a challenge", "who will win", "bet", "wanna bet", "dare you", "you can't", "are you scared",
        "got scared", "coward", "well you", "well you did it", "what's with you", "what are you", "how are you", "where are you", "are you here", "are you online", "are you playing",
        "i'm shocked", "i don't believe", "don't believe", "are you serious", "really", "for real", "honestly", "don't lie", "don't deceive", "you're lying", "you're fooling",
        "joking", "just kidding", "joke", "kidding", "fun", "just joking", "forget it", "forget about it", "don't pay attention",
        "i have an idea", "got an idea", "thought of it", "i suggest", "suggestion", "let's do this", "let's do that", "let's act like this", "let's decide",
        "agreed", "agree", "agreed", "don't agree", "against", "i'm for", "i'm against", "i'm not against", "i'm neutral",
        "voting", "vote", "decide", "discuss", "discussion", "topic", "on topic", "off topic", "offtopic",
        "flood", "stop flooding", "don't flood", "stop", "stop it", "stop", "continue", "next", "further", "next one", "next",
        "i like this server", "i like it here", "i feel comfortable here", "good server", "friendly server", "active server", "many players", "few players",
        "online is fine", "online is meh", "when update", "when new version", "when new places", "when new skins", "when new features", "when they add",
        "developers well done", "admins well done", "owner well done", "thanks to developers", "thanks to admins", "thanks to owner",
        "respect to developers", "respect to admins", "respect to owner", "cool game", "cool project", "cool app", "interesting", "curious", "fun",
        "i'll go on", "i'll take a walk", "i'll eat", "i'll sleep", "i'll be back later", "i'll be back in the evening", "i'll be back tomorrow",
        "good evening all", "good morning all", "good day all", "how's mood", "mood is good", "mood is so-so",
        "what are you doing", "what are you guys doing", "what are you up to", "what are you up to guys",
        "how can i help", "how can i help you", "need help", "help", "looking for friends", "looking for a team", "looking for a clan", "looking for a group",
        "accept me into clan", "accept me into team", "accept me into group", "take me", "take me with you", "can i join you", "can i join",
        "can i join clan", "can i join team", "i'm with you", "i'm with you all", "i'm behind you", "i'm close", "coming to you", "coming to you", "approaching",
        "on my way", "waiting for you", "waiting for you all", "waiting for everyone", "we wait", "i'm here", "i'm already here", "i'm already there", "i arrived",
        "hi again everyone", "hi again", "me again", "me again here", "back again", "back to you",
        "what's new here", "what changed", "what changed around", "what updates", "what news", "what plans", "what are we doing", "what will we do", "what shall we do", "what's the plan",
        "let's do something", "let's go somewhere", "let's do anything", "let's do something", "let's go somewhere", "let's do anything",
        "boring here", "got boring", "a bit boring", "fun here", "got fun", "fun with you", "interesting here", "got interesting", "interesting with you"
    };
}
