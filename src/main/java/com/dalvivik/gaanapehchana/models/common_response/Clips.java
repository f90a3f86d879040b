/*
 * Gson data model for one clip entry in a response. It pairs a Details block describing the clip
 * with a SongDetails block describing its song, plus a list of ClipOptions. Gson fills each field
 * from the JSON key named in its @SerializedName annotation, so the Java name can differ from the
 * wire name. Every value in both inner blocks is a String, so numeric-looking entries such as
 * years, lengths, start times and ratings must be parsed by whoever reads them.
 */
package com.dalvivik.gaanapehchana.models.common_response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Clips {

    /**
     * Filled from the "details" object. A key missing from the JSON leaves this null, so readers
     * should check before dereferencing.
     */
    @SerializedName("details")
    public Details details;
    /**
     * Filled from the "songdetails" key, which is all lower case even though the Java field is
     * camel case.
     */
    @SerializedName("songdetails")
    public SongDetails songDetails;
    /**
     * Each element is built from one entry of the "options" array, keeping the JSON order.
     */
    @SerializedName("options")
    public List<ClipOptions> options;

    /**
     * Inner (non-static) class, so creating one directly in Java needs an enclosing Clips
     * instance. It holds three separate identifiers, "id", "ClipID" and "songid", and each is
     * filled only from its own key.
     */
    public class Details {
        @SerializedName("id")
        public String id;
        @SerializedName("songname")
        public String songname;
        @SerializedName("ClipSinger")
        public String clipSinger;
        @SerializedName("comment2")
        public String comment2;
        @SerializedName("ClipYear")
        public String clipYear;
        @SerializedName("theme")
        public String theme;
        @SerializedName("createdby")
        public String createdby;
        @SerializedName("actor")
        public String actor;
        /**
         * Key matching is case-sensitive and these keys are irregular: "Clipstarttime" and
         * "Cliplength" use a lower-case second word, unlike "ClipComposer". Changing the
         * annotation to match the others would stop these fields from being filled by the same
         * JSON.
         */
        @SerializedName("Clipstarttime")
        public String clipstarttime;
        @SerializedName("ClipComposer")
        public String clipComposer;
        @SerializedName("ClipID")
        public String clipID;
        @SerializedName("ClipMovieName")
        public String clipMovieName;
        @SerializedName("ClipKeywords")
        public String clipKeywords;
        @SerializedName("songid")
        public String songid;
        @SerializedName("used")
        public String used;
        @SerializedName("ClipFileName")
        public String clipFileName;
        @SerializedName("Cliplength")
        public String clipLength;
        @SerializedName("ClipComments")
        public String clipComments;
        @SerializedName("ClipPopularity")
        public String clipPopularity;
        @SerializedName("ClipTitle")
        public String clipTitle;
        @SerializedName("ClipFileCreateDate")
        public String clipFileCreateDate;
        @SerializedName("ClipLyricist")
        public String clipLyricist;
        @SerializedName("ClipLevel")
        public String clipLevel;
        @SerializedName("ClipLastModifyDate")
        public String clipLastModifyDate;

    }

    /**
     * Also an inner class. Its keys use snake case such as "song_id" and "movie_name", apart from
     * "Popularity", which starts with a capital.
     */
    public class SongDetails {
        @SerializedName("id")
        public String id;
        @SerializedName("song_id")
        public String songId;
        @SerializedName("song")
        public String song;
        @SerializedName("singer1")
        public String singer1;
        @SerializedName("singer2")
        public String singer2;
        @SerializedName("singer3")
        public String singer3;
        @SerializedName("singer4")
        public String singer4;
        @SerializedName("singer5")
        public String singer5;
        @SerializedName("composer1")
        public String composer1;
        @SerializedName("composer2")
        public String composer2;
        @SerializedName("lyricist")
        public String lyricist;
        @SerializedName("year")
        public String year;
        @SerializedName("movie_name")
        public String movieName;
        @SerializedName("Popularity")
        public String popularity;
        @SerializedName("genre1")
        public String genre1;
        @SerializedName("genre2")
        public String genre2;
        @SerializedName("genre3")
        public String genre3;
        @SerializedName("comments1")
        public String comments1;
        @SerializedName("comments2")
        public String comments2;
        @SerializedName("mp3_file")
        public String mp3File;
        @SerializedName("songduration")
        public String songduration;
        @SerializedName("song_full_length")
        public String songFullLength;
        @SerializedName("status")
        public String status;
        @SerializedName("rating")
        public String rating;
        @SerializedName("rating2")
        public String rating2;
        @SerializedName("added_by")
        public String addedBy;
        /**
         * "added_on" and the later "addedon" are two different keys mapped to two fields, so each
         * is set independently.
         */
        @SerializedName("added_on")
        public String addedOn;
        @SerializedName("last_updated_by")
        public String lastUpdatedBy;
        @SerializedName("last_updated_on")
        public String lastUpdatedOn;
        @SerializedName("addedon")
        public String addedon;
        @SerializedName("actor")
        public String actor;
        @SerializedName("ratingavg")
        public String ratingavg;
        @SerializedName("lyrics")
        public String lyrics;
        @SerializedName("blog_song")
        public String blogSong;
        @SerializedName("upload_using_itunes")
        public String uploadUsingItunes;
        @SerializedName("merged_users_info")
        public String mergedUsersInfo;
        @SerializedName("thumbnail")
        public String thumbnail;
        @SerializedName("total_clips")
        public String totalClips;
        @SerializedName("comments1_message")
        public String comments1Message;
        @SerializedName("pre_merged_comments1")
        public String preMergedComments1;

    }

}
