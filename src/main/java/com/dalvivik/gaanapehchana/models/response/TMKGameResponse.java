/*
 * Gson shape of the TMK game fetched by getTMKGameData. The top object holds one Lists, which
 * holds the game id, the bonus strings, the 15-field Score board and the clips. Each Clips pairs a
 * clip file, its level and its chance with its answer options and the full song details.
 */
package com.dalvivik.gaanapehchana.models.response;

import com.dalvivik.gaanapehchana.models.common_response.ClipOptions;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One TMK game: 15 clips (levels Sa..Pa, chances 1..3), the board's points and the bonus flags
 * of each chance column ("1" doubles that column).
 */
public class TMKGameResponse {

    @SerializedName("lists")
    public Lists lists;

    public static class Lists {
        @SerializedName("id")
        public String id;
        @SerializedName("bonus")
        public String bonus;
        @SerializedName("bonus_tmk2")
        public String bonus_tmk2;
        @SerializedName("bonus_tmk3")
        public String bonus_tmk3;
        @SerializedName("score")
        public Score score;
        @SerializedName("clips")
        public List<Clips> clips;
    }

    /**
     * Points of each board cell, level then chance.
     */
    public static class Score {
        public String sa1, re1, ga1, ma1, pa1;
        public String sa2, re2, ga2, ma2, pa2;
        public String sa3, re3, ga3, ma3, pa3;
    }

    public static class Clips {
        @SerializedName("ClipFileName")
        public String clipFileName;
        @SerializedName("ClipLevel")
        public String clipLevel;
        /**
         * chance is an int while the other clip fields are strings. Gson leaves it 0 when the key
         * is absent.
         */
        @SerializedName("chance")
        public int chance;
        @SerializedName("options")
        public List<ClipOptions> options;
        @SerializedName("songid")
        public String songid;
        @SerializedName("songname")
        public String songname;
        @SerializedName("mp3_file")
        public String songMp3File;
        @SerializedName("movie_name")
        public String songMovie;
        @SerializedName("year")
        public String songYear;
        @SerializedName("thumbnail")
        public String thumbnail;
        @SerializedName("singer1")
        public String songSinger;
        @SerializedName("composer1")
        public String songComposer;
        @SerializedName("lyricist")
        public String songLyricist;
        @SerializedName("ratingavg")
        public String ratingAvg;
        @SerializedName("comments1")
        public String songComment;
    }
}
