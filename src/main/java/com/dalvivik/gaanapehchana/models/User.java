/*
 * Holds one user's profile and game statistics after Gson deserialization, with each public field
 * filled from the JSON key named in its @SerializedName annotation rather than from its Java name.
 * The class carries no logic or validation, so callers read and write the fields directly. Keys
 * missing from the JSON leave the object and String fields null and the one int field at 0.
 */
package com.dalvivik.gaanapehchana.models;

import com.dalvivik.gaanapehchana.models.response.Decades;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * There is no explicit constructor, so the implicit no-argument one is used and no field gets a
 * default beyond Java's null and 0.
 */
public class User {


    /**
     * This field is separate from user_id below, and both stay as the raw Strings sent in the
     * JSON.
     */
    @SerializedName("asp_user_id")
    public String aspUserId;

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("email")
    public String email;

    @SerializedName("full_name")
    public String fullName;

    @SerializedName("facebook_user_id")
    public String facebookUserId;

    @SerializedName("address")
    public String address;

    @SerializedName("city")
    public String city;

    @SerializedName("state")
    public String state;

    @SerializedName("country")
    public String country;

    @SerializedName("mobile_number")
    public String mobileNumber;

    /**
     * This flag is a String, not a boolean, so callers must compare its text; the code fixes no
     * encoding for true or false.
     */
    @SerializedName("is_mobile_verified")
    public String isMobileVerified;

    @SerializedName("last_loggedin_date")
    public String lastLoggedinDate;

    @SerializedName("date_added")
    public String dateAdded;

    @SerializedName("date_modified")
    public String dateModified;

    /**
     * Like isMobileVerified, this flag is kept as text and has to be interpreted by the caller.
     */
    @SerializedName("is_blocked")
    public String isBlocked;

    @SerializedName("current_game_id")
    public String currentGameId;

    @SerializedName("last_game_played")
    public String lastGamePlayed;

    /**
     * This is the only numeric field, so Gson must be able to read the JSON value as an int or
     * parsing the whole User throws; an absent key gives 0.
     */
    @SerializedName("total_games_masterboard")
    public int totalGamesMasterboard;

    /**
     * From here on, game counts, scores, averages and ranks are Strings, so any arithmetic or
     * sorting needs explicit parsing by the caller, which must also handle null and non-numeric
     * text.
     */
    @SerializedName("tmk_lifetimegames_played")
    public String tmkLifetimegamesPlayed;

    @SerializedName("total_score_tmk_lifetime")
    public String totalScoreTmkLifetime;

    @SerializedName("lifetime_tmk_rank")
    public String lifetimeTmkRank;

    @SerializedName("total_Game_pp30")
    public String totalGamePp30;

    @SerializedName("total_score_pp30")
    public String totalScorePp30;

    @SerializedName("Avg_ppg30")
    public String avgPpg30;

    @SerializedName("pp30_rank")
    public String pp30Rank;

    @SerializedName("total_Game_ansuna_pp30")
    public String totalGameAnsunaPp30;

    @SerializedName("total_score_ansuna_pp30")
    public String totalScoreAnsunaPp30;

    @SerializedName("Avg_ansuna_ppg30")
    public String avgAnsunaPpg30;

    @SerializedName("pp30_ansuna_rank")
    public String pp30AnsunaRank;

    @SerializedName("lifetime_ansuna_played")
    public String lifetimeAnsunaPlayed;

    @SerializedName("total_score_ansuna_lifetime")
    public String totalScoreAnsunaLifetime;

    @SerializedName("lifetime_ansuna_avg")
    public String lifetimeAnsunaAvg;

    @SerializedName("lifetime_ansuna_rank")
    public String lifetimeAnsunaRank;

    @SerializedName("first_loggedin_date")
    public String firstLoggedinDate;

    @SerializedName("lastplayed_on")
    public String lastPlayedOn;

    @SerializedName("ansuna_lastplayed_on")
    public String ansunaLastplayedOn;

    @SerializedName("favorite_singers")
    public String favoriteSingers;

    @SerializedName("preferred_decade")
    public String preferredDecade;

    @SerializedName("favorite_music")
    public String favoriteMusic;

    @SerializedName("difficulty_level")
    public String difficultyLevel;

    @SerializedName("master_point_30")
    public String masterPoint30;

    @SerializedName("master_rank_30")
    public String masterRank30;

    @SerializedName("master_rank_lifetime")
    public String masterRankLifetime;

    @SerializedName("verification")
    public String verification;

    /**
     * Gson builds this list with Decades elements; it stays null, not empty, when the key is
     * absent.
     */
    @SerializedName("decades")
    public List<Decades> myDecades;

    /**
     * This is a list of plain strings, held separately from the single difficultyLevel String
     * above.
     */
    @SerializedName("difficulty_levels")
    public List<String> myDifficulty;

    /**
     * The key unotifications maps to a nested JSON object that is read into a NotificationSettings
     * instance.
     */
    @SerializedName("unotifications")
    public NotificationSettings notificationSettings;

    @SerializedName("user_cat")
    public String userCat;

    @SerializedName("source")
    public String source;

    @SerializedName("added_by_admin")
    public String addedByAdmin;

    @SerializedName("referred_by")
    public String referredBy;

    @SerializedName("mass_mail_subscription_status")
    public String massMailSubscriptionStatus;

    @SerializedName("unique_pass_id")
    public String uniquePassId;

    @SerializedName("pic")
    public String pic;

    @SerializedName("referred_by_value")
    public String referredByValue;

    @SerializedName("points_earned")
    public String pointsEarned;

    @SerializedName("total_points")
    public String totalPoints;

    @SerializedName("all_total_points")
    public String allTotalPoints;

    @SerializedName("bbg_thirty_rank")
    public String bbgThirtyRank;

    @SerializedName("bbg_lifetime_games_played")
    public String bbgLifetimeGamesPlayed;

    @SerializedName("bbg_lifetime_scores")
    public String bbgLifetimeScores;

    @SerializedName("bbg_lifetime_rank")
    public String bbgLifetimeRank;

    @SerializedName("bbg_thirty_games")
    public String bbgThirtyGames;

    @SerializedName("bbg_thirty_scores")
    public String bbgThirtyScores;

    @SerializedName("bbg_thirty_avg")
    public String bbgThirtyAvg;

    /**
     * Dates in this and the other date fields stay unparsed Strings, so no format is checked here.
     */
    @SerializedName("bbg_last_played")
    public String bbgLastPlayed;

    @SerializedName("twitter_user_id")
    public String twitterUserId;

    /**
     * Like every String field, this stays null when the key is absent, so callers should
     * null-check it before comparing.
     */
    @SerializedName("reg_type")
    public String regType;


}
