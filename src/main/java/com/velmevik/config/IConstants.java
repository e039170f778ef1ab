/*
 * Collects the app's fixed values in one interface, whose fields are all implicitly public, static
 * and final: preference and flag key strings, log tags, service addresses, delays and timeouts,
 * image sizes, numeric codes and on/off switches. A class can read them by implementing the
 * interface or by qualifying them with IConstants. There is no state and no call order; the
 * coupling lies in fields that share a value or a text, so changing one can silently match or
 * split another. Primitive and String fields are compile-time constants and are inlined into every
 * class that uses them, so editing one needs those classes rebuilt too.
 */
package com.velmevik.config;

import android.content.res.Resources;

public interface IConstants {
    /**
     * The int codes here and on the next lines reuse small values across unrelated names: NONE, L,
     * ZERO and HOME are all 0, and W, ONE, UP, PLAYLIST and TV_SHOW_DELAY are all 1. A test such
     * as x == UP is therefore also true for PLAYLIST, and two such names cannot both be case
     * labels of one switch, since duplicate case values do not compile.
     */
    int NONE = 0, W = 1, A = 2, D = 3, E = 4;
    int L = 0, ZERO = 0;
    /**
     * S_ZERO and S_ZERO2 are texts, so "0" and "00" are not equal as strings even though both
     * parse to the integer zero.
     */
    String S_ZERO = "0";
    int ONE = 1, UP = 1, PLAYLIST = 1,TV_SHOW_DELAY = 1;
    int TWO = 2, DOWN = 2, LIBRARY = 2;
    int THREE = 3, LEFT = 3, KARAOKE = 3;
    /**
     * RIGHT shares 4 with E, just as LEFT, KARAOKE and D share 3, completing the direction set UP
     * 1, DOWN 2, LEFT 3, RIGHT 4.
     */
    int RIGHT = 4;
    String NO_INTERNET  ="NO INTERNET";
    String ACCESS_ERROR_403 ="403 ACCESS ERROR";
    String NOT_FOUND_404 ="404 NOT FOUND";
    int HOME = 0;
    String S_ZERO2 = "00";
    /**
     * Boolean, the wrapper type, is not a compile-time constant, so unlike primitive switches such
     * as USE_CRONET it is read and unboxed at run time rather than inlined; the same holds for
     * every other Boolean field below.
     */
    Boolean USE_DYNAMIC_CACHE = false;
    int DYNAMIC_CACHE_PERCENT = 60;
    String CONFIG_DOMAIN_CURRENT = "config_domain_current";
    String PL = "pl";
    /**
     * CONFIG_URL and CONFIG_TEST_URL differ only in the filename query value, config2 against
     * playlist; CONFIG_TEST_ON further down is the primitive switch whose name pairs with the test
     * address.
     */
    String CONFIG_URL = "https://new.media-service.example/api/android/get_config?filename=config2";
    String CONFIG_TEST_URL = "https://new.media-service.example/api/android/get_config?filename=playlist";
    String SHARED_PREFS_FILE_NAME = "shared_prefs_file_name";
    /**
     * HTTPS and HTTP already include the two slashes, so a host placed straight after either forms
     * a complete prefix; POINT, SLASH and COLON are single separator characters.
     */
    String HTTPS = "https://";
    String POINT = ".";
    String SLASH = "/";
    String RECENT_CHANNELS = "recent_channels";
    String FIRST_LAUNCH_APP = "first_launch_app";
    String COLON = ":";
    String BASE_ACT_TAG = "BA";
    String RUB = "RUB";
    String USD = "USD";
    String EUR = "EUR";
    String PLAYLIST_SHRUNK_SIZE = "playlist_shrunk_size";
    String ERROR = "error";
    String CODE = "code";
    int MIN_CHANNELS_FOR_FAST_SCROLL = 10;
    /**
     * NO_RU, YES_RU and the later ALL_CHANNELS, FILM_TYPE and SERIAL_TYPE hold fixed Russian text
     * rather than Android string resources, so they do not follow the device or app locale.
     */
    String NO_RU="НЕТ";
    String YES_RU="ДА";
    String STAR = "*";
    String DASH = "-";
    String IMAGES = "images";
    String IMAGES_URL = "images_url";
    String IMAGE_ID = "image_id";
    long ERROR_RECONNECT_DELAY_MS = 2000L;
    String SPEED_TAG = "SpeedTest";
    Boolean USE_DATABASE_IMAGE_FILENAMES = false;
    String COMMA = ",";
    Boolean USE_LONG_IMAGE_FILENAMES = true;
    String PLAYBACK_STALL_TAG = "PlaybackStall";
    String OKHTTP_TAG = "OKHTTP";
    /**
     * Because USE_CRONET is a primitive boolean constant, a branch on it is decided at compile
     * time, so flipping it takes effect only once the classes that read it are recompiled.
     */
    boolean USE_CRONET = false;
    String CHANNELS_TAG = "Channels";
    String FAVORITES_TAG = "Favorites";
    String CS_LARGE = "cs_large";
    String CS_VERY_LARGE = "cs_very_large";
    String CS_STANDARD = "cs_standard";
    String CS_SMALL = "cs_small";
    String CS_LEFT_UP = "cs_left_up";
    String CS_RIGHT_UP = "cs_right_up";
    String CS_LEFT_DOWN = "cs_left_down";
    String CS_RIGHT_DOWN = "cs_right_down";
    String CS_DARK = "cs_dark";
    String CS_NO_BACKGROUND = "cs_no_background";
    String CS_NO_BACKGROUND_BRIGHT = "cs_no_background_bright";
    String POINTER_TAG = "Pointer";
    String MAIN_TAG = "MA";
    String STREAM_DOMAIN_CURRENT = "stream_domain_current";
    String READ_EXTERNAL_STORAGE_FLAG = "read_external_storage_flag";
    String HTTP = "http://";
    String WRONG_DLG_TAG = "Wrong";
    String NO_INTERNET_DLG_TAG = "NoInternet";
    String OTHER_ERR_TAG = "Other Errors";
    String NEW_CHANNELS = "new_channels";
    String EMPTY = "";
    String CHECKED_CHANNEL_ID = "checked_channel_id";
    String LAST_RESTRICTION = "last_restriction";
    /**
     * The logo base ends with a slash, so a file name is appended directly; unlike most addresses
     * here it uses plain http.
     */
    String LOGO_URL_STATIC = "http://new.media-service.example/1230x660/";
    String AGE_1 = "age_1";
    String AGE_2 = "age_2";
    String AGE_3 = "age_3";
    String AGE_4 = "age_4";
    String AGE_5 = "age_5";
    String AGE_6 = "age_6";
    String CHANNELS_LIST_FRAG_TAG = "Channels List";
    String YEARS_FILTER = "years_filter";
    String GENRES_FILTER = "genres_filter";
    String SORTING_FILTER = "sorting_filter";
    String LANGUAGES_FILTER = "languages_filter";
    String AGE_FILTER = "age_filter";
    String CLEAR_FILTERS = "clear_filters";
    String LANGUAGES_ALL = "all_languages";
    String AGE_LIMIT = "age_limit";
    String CLEAR_AGE_LIMIT = "clear_age_limit";
    String AGE_DISABLE = "age_limit_disable";
    String CONSTRUCTOR_TAG = "Constructor";
    String NEW_VERSION_NOTIFY = "new_version_notify";
    String VERSION = "version";
    String VIDEO_ERRORS_TAG = "Video Errors";
    int VIDEO_RECONNECT_TIME = 10000;
    String MPEG_LIVE_SIGN = "mpegts";
    /**
     * A String.format pattern taking one integer argument: String.format(MPEG_ARCHIVE_SIGN, 42)
     * yields "timeshift_abs-42.ts".
     */
    String MPEG_ARCHIVE_SIGN = "timeshift_abs-%d.ts";
    String VIDEO_FRAG_TAG = "Video frag";
    int RECENTS_LOADING_QTY = 5;
    String CDB = ", ";
    /**
     * Sizes come in _W and _H pairs sharing one prefix; change both together to keep each pair's
     * shape, for example the poster pair 140 by 210 is 2:3 and the square pair 210 by 210 is 1:1.
     */
    int IMAGE_SIZE_FOR_CHANNEL_W = 110;
    int IMAGE_SIZE_FOR_CHANNEL_H = 59;
    int IMAGE_SIZE_FOR_CHANNEL_TABLE_W = 205;
    int IMAGE_SIZE_FOR_CHANNEL_TABLE_H = 110;
    int IMAGE_SIZE_FOR_POSTER_W = 140;
    int IMAGE_SIZE_FOR_POSTER_H = 210;
    int IMAGE_SIZE_FOR_POSTER_BIG_W = 220;
    int IMAGE_SIZE_FOR_POSTER_BIG_H = 328;
    int IMAGE_SIZE_FOR_HOME_POSTER_W = 82;
    int IMAGE_SIZE_FOR_HOME_POSTER_H = 116;
    int IMAGE_SIZE_FOR_TV_W = 160;
    int IMAGE_SIZE_FOR_TV_H = 90;
    int IMAGE_SIZE_FOR_EPISODE_W = 213;
    int IMAGE_SIZE_FOR_EPISODE_H = 120;
    int IMAGE_SIZE_FOR_CHANNEL_SQUARE_W = 210;
    int IMAGE_SIZE_FOR_CHANNEL_SQUARE_H = 210;
    /**
     * The two logo packs are zip archives whose addresses differ only in the size part of the file
     * name, 336x192 against 420x420.
     */
    String CHANNEL_LOGO_PACK_URL = "https://v2.media-cdn.example/picons/336x192.zip";
    String CHANNEL_LOGO_PACK_SQUARE_URL = "https://v2.media-cdn.example/picons/420x420.zip";
    float F_ZERO = 0.0f;
    int NUMBER_OF_RECONNECTS = 5;
    int BUFFERS_DIFF_FOR_RECONNECT = 200;
    float BUFFER_PERCENT = 5.0f;
    String INDEX_LIST_SIZE = "index = list size";
    String VIDEO_TIME_TAG = "Video Time";
    long VIDEO_WATCHED_TIME = 30000;
    String SERVER_UPDATING_CURRENT = "server_updating_current";
    String ID = "id";
    String LOG_ID = "log_id";
    String TIME_TAG = "Time";
    String SEND_LOGS_TAG = "Logs";
    String OTT_ID_TAG = "OttId";
    String SHOW_TIME_ON_SCREEN = "show_time_on_screen";
    String AGE_LIBRARY = "age_library";
    String CLOCK_SETTINGS_LIBRARY = "clock_settings_library";
    String CLOCK_SETTINGS_TV = "clock_settings_tv";
    String CLOCK_SETTINGS_SIZE = "clock_settings_size";
    String CLOCK_SETTINGS_BACKGROUND = "clock_settings_background";
    String PLV_TILE = "tile";
    String PLV_LIST = "list";
    String PLV_SIDEBAR = "sidebar";
    String USER_SETTINGS_FIRST_START_FLAG = "user_settings_first_start_flag";
    boolean CAN_PREDOWNLOAD = false;
    String HLS_LIVE_SIGN = "index.m3u8";
    /**
     * Follows the same String.format rule as MPEG_ARCHIVE_SIGN: an argument of 42 gives
     * "archive-42-now.ts".
     */
    String HLS_ARCHIVE_SIGN = "archive-%d-now.ts";
    /**
     * SEC_10 is a long, while SEC10 further down is an int with the same value 10000; choose the
     * one whose type fits the parameter it is passed to, because a long will not go into an int
     * parameter without a cast.
     */
    long SEC_10 = 10000;
    String ALL_CHANNELS = "Все каналы";
    String FILM_TYPE = "Фильм";
    String PASSWORD_MAIN = "password_main";
    String PASSWORD_LIBRARY = "password_library";
    String PASSWORD_STUB = "AAA";
    String PASSWORDS_TAG = "Passwords";
    String APP_VERSION = "app_version";
    Resources.Theme THEME = null;
    /**
     * An enum nested in an interface is implicitly static. Its UP, DOWN, LEFT, RIGHT and NONE
     * share names with the int codes above: written as BUTTON.UP they are enum values, while an
     * unqualified UP in an implementing class is still the int 1, and the two types cannot be
     * compared with each other.
     */
    enum BUTTON {UP, DOWN, LEFT, RIGHT, CENTER, BACK, NONE}
    String PASSWORD_MAIN_DT_MS = "password_main_dt_ms";
    String PASSWORD_LIBRARY_DT_MS = "password_library_dt_ms";
    String PLAYER_SETTINGS = "player_settings";
    String PLAYER_TV = "player_tv";
    int VIDEO_PLAYBACK_TV = 1;
    String PLAYER_LIBRARY = "player_library";
    int VIDEO_PLAYBACK_LIBRARY = 2;
    String TOKEN = "token";
    String OTT_ID = "ott_id";
    String DEVICE = "device";
    String OTT_ID_DOMAIN_CURRENT = "ott_id_domain_current";
    String TIME_DOMAIN_CURRENT = "time_domain_current";
    String OTT_ID_FAIL_QTY = "ott_id_fail_qty";
    String SETTINGS_TAG = "Settings";
    /**
     * OTT_ID_URL, PLAYLIST_URL and MEDIA_LIBRARY_URL carry the same literal {ottId} token. It is
     * plain text, not a format specifier, so String.format leaves it untouched; it has to be
     * replaced, for example with replace("{ottId}", id), before the address is requested.
     */
    String OTT_ID_URL = "https://new.media-service.example/api/android/check_ott?token={ottId}";
    /**
     * The product is computed in int arithmetic and then widened to long: 20 * 60 * 1000 =
     * 1,200,000, far below 2,147,483,647, so it does not overflow; a product larger than that
     * would need a long literal such as 20L.
     */
    long DIFF_TIME_FOR_START_DOWNLOAD = 20 * 60 * 1000;

    /**
     * The player codes 0, 1 and 2 are distinct among themselves, yet PLAYER_AUTO equals NONE and
     * HOME and PLAYER_EXO equals ONE, so only the context of a value tells them apart.
     */
    int PLAYER_AUTO = 0, PLAYER_EXO = 1, PLAYER_VLC = 2;
    String PLAYER_DECODER_MODE = "player_decoder_mode";
    boolean USE_ARCHIVE_DOWNLOAD_LOGIC_FOR_MEDIA = true;
    boolean DOWNLOAD_SERVICE_FOREGROUND = true;
    boolean USE_DOWNLOAD_SERVICE_FOR_ARCHIVE = false;
    boolean USE_DOWNLOAD_SERVICE_FOR_MEDIA = false;
    int CONNECT_TIMEOUT = 30000;
    int READ_TIMEOUT = 60000;
    int WRITE_TIMEOUT = 10000;
    String PLAYLIST_URL = "https://new.media-service.example/iptv/p/{ottId}/playlist.m3u";
    String MEDIA_LIBRARY_URL = "https://new.media-service.example/library/{ottId}";
    long SAVE_DOWNLOAD_BUFFER = 20971520; // 20 * 1024 * 1024 bytes
    boolean RELEASE_PLAYER_BEFORE_PLAY = true;
    String PLAY_VIDEO_TYPE_TAG = "Play video type";

    String TV_PROGRAMS_TAG = "TV Programs";

    /**
     * The three programme status codes rise 1, 2, 3 in the order their names give (was, live,
     * will), so a numeric comparison keeps that order.
     */
    int TVP_STATUS_WAS = 1;
    int TVP_STATUS_LIVE = 2;
    int TVP_STATUS_WILL = 3;
  String EPG_FIRST_LOADING = "epg_first_loading";
  String EPG_LOADING = "epg_loading";
    int IMAGE_SIZE_FOR_QR_CODE = 160;
    String SUPPORT_QR_URL = "https://new.media-service.example/app/support.png";
    String LK_QR_URL = "https://new.media-service.example/app/lk.png";
    String SUPPORT_TAG = "Support";
    String LOGS = "MyLogs";
    long POST_LOAD_TIME = 60000;
    String CURRENT_GROUP = "current_group";
    String CONSTRUCTOR_SHOWED_FLAG = "constructor_showed_flag";
    boolean CONFIG_TEST_ON = false;
    String NVN_YES = "nvn_yes";
    String NVN_NO = "nvn_no";
    String CONSTRUCTOR_OPENED = "constructor_opened";
    String CONSTRUCTOR_NOT_GROUP = "constructor_not_group";
    boolean SHOW_WRONG_TIME_DLG = true;
    String TIME_URL = "http://new.media-service.example/api/android/time";

    long ANIMATION_SPEED = 500L;
    String APPLO_TAG = "media";
    String APP_LANGUAGE = "app_language";
    String APP_LANGUAGE_SELECTED = "app_language_selected";
    String APP_LANGUAGE_START = "app_language_start";
    int APP_UPDATE_REQUEST_CODE = 335588;
    String APP_VERSION_ACTUAL = "app_version_actual";
    String APP_VERSION_DOWNLOAD_PATH_INDEX = "app_version_download_path_index";
    String APP_VERSION_NEW = "app_version_new";
    String APP_VERSION_NEW_INSTALL_CANCEL = "app_version_new_install_cancel";
    String APP_VERSION_NEW_NOTES = "app_version_new_notes";
    String APP_VERSION_NEW_QTY = "app_version_new_qty";
    String APP_VERSION_NOTIF_SHOWN = "app_version_notif_shown";
    String APP_VERSION_SHOW_DIALOG = "app_version_show_dialog";
    String APP_VERSION_SHOW_NOTIF = "app_version_show_notif";
    String APP_WAS_HIDE_OR_CLOSE = "app_was_hide_or_close_flag";
    String ARCHIVE_VT_TAG = "Archive vt";
    String BACK_BUTTON = "back_button";
    int BACK_DELAY_DOWN_MS = 1000;
    int BACK_DELAY_MS = 800;
    String BB_DOUBLE = "bb_double";
    String BB_SINGLE = "bb_single";
    String BEFORE_SYNC_LANGUAGE = "before_sync_language";
    String BUFFER_SIZE = "buffer_size";
    String BUFFER_SIZE_FROM = "buffer_size_from";
    int BUFFER_SIZE_MB = 300;
    String BUFFER_SIZE_TAG = "BufferSize";
    String CATEGORY_TO_MAIN = "category_to_main";
    String CM_TAG = "UIControlManager";
    /**
     * Holds the same text as CURRENT_GROUP, "current_group", so when both are used as keys in one
     * preferences store they read and write a single entry.
     */
    String CURRENT_LIBRARY_CATEGORY = "current_group";
    /**
     * A SimpleDateFormat pattern: two-digit day, two-digit month and four-digit year separated by
     * dots, then 24-hour hours, minutes and seconds separated by colons, and three-digit
     * milliseconds after a dot.
     */
    String DATE_TIME_LOGS_FORMAT = "dd.MM.yyyy HH:mm:ss.SSS";
    String DE = "de";
    String DOT = ".";
    /**
     * DOT2 is the regex-escaped dot needed by String.split, which takes a regular expression:
     * "1.2.3".split(DOT) returns an empty array because every character matches, while
     * "1.2.3".split(DOT2) returns "1", "2" and "3".
     */
    String DOT2 = "\\.";
    String DOWNLOADED = "downloaded";
    double D_ZERO = 0.0;
    String EMAIL_STUB = "admin";
    String EN = "en";
    String EPG_DB_TAG = "EPG";
    String EPG_DB_URL = "https://v2.media-cdn.example/epg/epg.sqlite.zip";
    String EPG_DOMAIN_CURRENT = "epg_domain_current";
    String EPG_PLAYLIST_UPDATE_TAG = "EPG Playlist Update";
    String ERR = "Error";
    String EST = "EST";
    String ET = "et";
    /**
     * FALSE here and TRUE further down are primitive boolean constants, separate from
     * Boolean.FALSE and Boolean.TRUE; in a class implementing this interface, an unqualified TRUE
     * or FALSE refers to these fields.
     */
    boolean FALSE = false;
    String FAVORITES_CHANNELS = "favorites_channels";
    String FETCH_IP_URL = "http://ifconfig.co/json";
    String FIRST_LAUNCH_APP_CONFIG = "first_launch_app_config";
    long FREQ_SAVE_LOGS = 3000L;
    long FREQ_SEND_LOGS = 600000L;
    int FS_DONE = 2;
    int FS_NONE = 0;
    String GET_CONFIG_TAG = "Config";
    String HOME_FRAG_CLICK = "home_frag_click";
    String HOME_FRAG_TAG = "Home";
    String IMAGE = "image";
    int KEY_UP_DELTA = 200;
    String LANGUAGE_FILTER_OFF = "language_filter_off";
    String LBR = "\n";
    int LEGACY_UPDATE_MIN_SDK = 26;
    long LIBRARY_BACK_TO_MAIN_TIME = 120000L;
    String LIBRARY_CATEGORY_INFO = "library_category_info";
    boolean LIBRARY_DEV_MODE = false;
    String LIBRARY_LANGUAGE = "library_current_language";
    String LIBRARY_SORTING_INFO = "library_sorting_info";
    String LIBRARY_START_FROM_MAIN_FLAG = "library_start_from_main_flag";
    String LIBRARY_START_FROM_MAIN_TIME = "library_start_from_main_time";
    String LIBRARY_TAG = "Library";
    int LIMIT_ITEMS = 36;
    int LIMIT_TV = 20;
    long LIVE_ERROR_RECONNECT_DELAY_MS = 5000L;
    int LOGS_SEND_SIZE = 1000;
    String LOGS_URL = "http://new.media-service.example/api/android/upload_log";
    String LT = "lt";
    String LV = "lv";
    String LV_FRAG_TAG = "LibraryVideo";
    long L_ZERO = 0L;
    String MEDIA_LIBRARY_CINEMA_COUNT = "media_library_cinema_count";
    String MEDIA_LIBRARY_CINEMA_LAST_ADDED = "media_library_cinema_last_added";
    String MEDIA_LIBRARY_CINEMA_VERSION = "media_library_cinema_version";
    String MEDIA_LIBRARY_CONTENT_VERSION = "media_library_content_version";
    String MEDIA_LIBRARY_DOMAIN_CURRENT = "media_library_domain_current";
    String MEDIA_LIBRARY_SERIALS_COUNT = "media_library_serials_count";
    String MEDIA_LIBRARY_SERIALS_LAST_ADDED = "media_library_serials_last_added";
    String MEDIA_LIBRARY_SERIALS_VERSION = "media_library_serials_version";
    int MS10 = 10;
    String OKHTTP = "OKHTTPConnector";
    int OTT_ID_FAIL_QTY_LIMIT = 5;
    String PLAYER_ARCHIVE_VIDEO = "player_archive_video";
    String PLAYER_LIVE_VIDEO = "player_live_video";
    String PLAYLIST_DOMAIN_CURRENT = "playlist_domain_current";
    String PLAYLIST_LIBRARY_LINK = "playlist_library_link";
    String PLAYLIST_LOADED = "playlist_loaded";
    String PLAYLIST_LOADING = "playlist_loading";
    String PLAYLIST_SOURCE_FILE = "playlist_source_file";
    String PLAYLIST_SOURCE_KIND = "playlist_source_kind";
    String PLAYLIST_SOURCE_LABEL = "playlist_source_label";
    String PLAYLIST_SOURCE_LINK = "playlist_source_link";
    String PLAYLIST_SOURCE_ORIGIN = "playlist_source_origin";
    String PLAYLIST_UPDATED_DT = "playlist_updated_dt";
    String PLAYLIST_VIEW = "playlist_view";
    String PLAY_VIDEO_TAG = "PlayVideo";
    int RECENTS_HOME_QTY = 20;
    String RECENT_CATEGORY = "recent_category";
    String RU = "ru";
    boolean SAVE_APP_LOGS = false;
    boolean SAVE_CRASH_IN_LOGS = false;
    boolean SAVING_RECENTS = true;
    String SCOLON = ";";
    String SC_DISABLE = "sc_disable";
    int SEC = 1000;
    int SEC10 = 10000;
    boolean SEND_APP_LOGS_TO_SYSLOG = true;
    String SERIAL_NEXT_EPISODE_ID = "serial_next_episode_id";
    String SERIAL_TYPE = "Сериал";
    String SERVER_PING_STOP_FLAG = "server_ping_stop";
    String SERVER_PLAYLIST = "server_playlist";
    String SERVER_UPDATING_SENT = "server_updating_sent";
    String SERVER_UPDATING_SENT_FLAG = "server_updating_sent_flag";
    String SERVER_UPDATING_TAG = "ServerUpdating";
    boolean SHOW_REQUESTS_TIME_LOGS = false;
    int SLOW_RECYCLER_SPEED = 1200;
    int SLOW_RECYCLER_SPEED_BACK = 500;
    String SORT_FAVORITES_TYPE = "sort_favorites_type";
    String SPACE = " ";
    String SPEED_RESULT_URL = "https://new.media-service.example/api/speedtest_results";
    String SPEED_SET_SERVER_URL = "https://new.media-service.example/api/android/set_server";
    String SQL_DB_THREAD_TAG = "SQL DB THREAD";
    String STATUS_OVERLAY_HIDDEN = "status_overlay_hidden";
    String STRANGE_VIDEO_BUG_FLAG = "strange_video_bug_flag";
    boolean STREAM_NEW_DOMAIN_OFF = false;
    boolean STREAM_NEW_DOMAIN_ON = true;
    String STREAM_URL_EMPTY = "stream_url_empty";
    String STREAM_URL_INCORRECT = "stream_url_incorrect";
    String STREAM_URL_NO_DOMAIN = "stream_url_no_domain";
    String SUC = "Success";
    String SYNCHRONIZATION_FLAG = "synchronization_flag";
    /**
     * SYSLOG_HOST is a bare host name with no scheme or port, unlike the URL fields.
     */
    String SYSLOG_HOST = "syslog.new.media-service.example";
    int TIMEOUT_SYNC_IMAGE_DOWNLOAD_MS = 2000;
    boolean TRUE = true;
    String UNDER = "_";
    String UPDATE_TAG = "Update";
    String USER_SETTINGS_GET_DOMAIN_CURRENT = "user_settings_get_domain_current";
    String USER_SETTINGS_SET_DOMAIN_CURRENT = "user_settings_set_domain_current";
    String USER_SETTINGS_TAG = "User Settings";
    String VIDEO_PAUSE_FRAG_FLAG = "video_pause_frag_flag";
    long VIDEO_SCROLL_TIME = 30000L;
    boolean VIDEO_STATISTICS_FLAG = true;
    /**
     * The WT_ codes take each value from 1 to 8 once: INFO 1, CLOSE_APP 2, OTT_ID 3, PLAYLIST 4,
     * PLAY_VIDEO 5, APP_UPDATE 6, EPG_DB 7, OTT_ID2 8; a new code needs a value outside this range
     * to stay distinct from them.
     */
    int WT_APP_UPDATE = 6;
    int WT_CLOSE_APP = 2;
    int WT_EPG_DB = 7;
    int WT_INFO = 1;
    int WT_OTT_ID = 3;
    int WT_OTT_ID2 = 8;
    int WT_PLAYLIST = 4;
    int WT_PLAY_VIDEO = 5;
    /**
     * These five Boolean wrapper flags, like USE_DYNAMIC_CACHE, are read at run time rather than
     * inlined; their non-null initialisers mean unboxing them cannot throw.
     */
    Boolean NEED_REVERS = true;
    Boolean TV_PROGRAMS_ICON_TMP = false;
    Boolean CHECK_THREAD_SHOW = false;
    Boolean APP_EVENT_LOGGER_SHOW = false;
    Boolean THREAD_LOCK_SHOW = false;
}
