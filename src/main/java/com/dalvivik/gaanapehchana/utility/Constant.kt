/*
 * Holds the app's shared string keys, fragment tag names, integer request codes and level data as
 * top-level values, so every caller uses one spelling of each.
 */
package com.dalvivik.gaanapehchana.utility

const val PLAY_LIST_NAME = "playListName"
const val USER_ID = "user_id"
const val IS_MY_PLAY_LIST = "isMyPlayList"
const val GAME_ID = "gameId"
const val SELECTED_COLOR = "selectedColor"
const val SELECTED_OPTION_LIST = "selected_option_list"
const val THEME = "theme"
const val COUNTRY = "country"
const val MOBILE = "mobile"
const val FULL_NAME = "full_name"
const val PREVIOUS_SCORE = "previousScore"
const val SCORE = "score"
const val DIALOG = "dialog"
const val TYPE = "type"
const val POSITION = "position"
const val GAME = "game"
const val RESULT = "result"
const val IS_WIN = "is_win"
const val GAME_PLAYED_INFO = "info"
const val CHANNEL = "Channel"
const val HOW_TO_PLAY = "How_To_Play"
const val GAME_CHOICE = "Game choice"
const val DECADES = "Decades"
const val TAB = "Tab"
const val LEADERBOARD_BUTTON = "Leaderboard_button"
const val TMK_SEARCH_BUTTON = "TMK_Search_button"
const val MY_MUSIC = "My_Music"
const val MY_MUSIC_PL_CREATION = "My_Music_playlist_creation"
const val MY_MUSIC_SEARCH = "My_Music_Search"
const val TIME_OF_GAME_IN_BETWEEN_LEFT = "Time_of_Game_inbetween_left"
const val LEVEL = "Level"
const val GAME_WIN_FRAGMENT = "GameWinFragment"
const val LOGOUT_COUNT = "Logout_count"
const val GAME_COMPLETION = "Game_Completion"
const val TMKGameBoard = "Tmk_Game_Board"
const val MOST_SELECTED = "Most_selected"
const val SIGN_UP = "Signup"

const val SONG_LISTEN_COUNT = "Song_listen_Count"
const val MOST_TIME_SPENT_IN_TAB = "Most_time_spent_in_Tab"
const val GAME_IN_BETWEEN_LEFT = "Game_inbetween_left"
const val MOST_TIME_SPENT = "Most_time_spent"

const val PLAY_LIST = "playList"
const val SONG_LIST = "songList"
const val PLAY_LIST_ID = "playListId"

/**
 * Both are Int, so dividing by them truncates: 90000 / MILLI_SECONDS / SECONDS gives 1, not 1.5.
 */
const val MILLI_SECONDS = 1000
const val SECONDS = 60
const val backActionCode=1001;

/**
 * Constant for fragment tag name.
 */
const val TMK_LIST_FRAGMENT="TMKListFragment"
const val PLAYER_FRAGMENT="PlayerFragment"
const val PLAYLIST_FRAGMENT="PlayListSongs"
const val PROFILE_FRAGMENT="ProfileFragment"
const val SETTINGS_FRAGMENT="SettingsFragment"
const val HOME_FRAGMENT="HomeFragment"
/**
 * Level names in Sa to Pa order, the same order as the five level views in the difficulty popup.
 * The levelColors keys are lowercase, so a LEVEL_NAMES entry must be lowercased before lookup.
 */
val LEVEL_NAMES = arrayOf("Sa", "Re", "Ga", "Ma", "Pa")

/**
 * This is a mutable HashMap held in a top-level val, so the map itself can still be changed by any
 * caller; a lookup with "Sa" instead of "sa" returns null rather than throwing.
 */
val levelColors = hashMapOf<String, String>().apply {
    put("sa", "#000000")
    put("re", "#48007b")
    put("ga", "#b50000")
    put("ma", "#07077c")
    put("pa", "#ff7d26")
}

const val ABOUT_US_FRAGMENT="AboutUsFragment"
const val CONTACT_US_FRAGMENT="ContactUsFragment"
const val GP_RADIO_FRAGMENT="GPRadioFragment"
const val MY_MUSIC_FRAGMENT="MyMusicFragment"
const val BLOG_FRAGMENT = "blogsFragment"
const val RADIO_SEARCH_FRAGMENT = "RadioSearchFragment"
const val TMK = "TMK"
const val BBG = "BBG"
const val ASN = "ASN"
const val SUCCESS = "Success"
const val FAILURE = "Failure"
/**
 * These request codes (201, 205, 101) differ from each other and from backActionCode (1001), so a
 * handler that branches on the returned code can tell them apart.
 */
const val EXTERNAL_STORAGE_PC = 201
const val CAMERA_PC = 205
const val RC_SIGN_IN = 101
/**
 * LOADING and ITEM are the distinct values 0 and 1, so code that branches on them gets exactly two
 * separate cases.
 */
const val LOADING = 0
const val ITEM = 1
