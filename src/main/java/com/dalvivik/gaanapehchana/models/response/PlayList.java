/*
 * Song record that serves three roles at once: Gson fills it from JSON keys, Realm stores it keyed
 * by id, and Parcelable lets Android pass it between components. writeToParcel and the Parcel
 * constructor form a pair that must write and read the same fields in the same order. They follow
 * their own sequence rather than declaration order, and the boolean inMyPlaylist travels last as a
 * single byte.
 */
package com.dalvivik.gaanapehchana.models.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PlayList extends RealmObject implements Parcelable {

    /**
     * Realm treats id as the primary key, so each stored PlayList needs a distinct id.
     */
    @PrimaryKey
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

    /**
     * "myRating" and "avgRating" are camel-case keys, separate from the "rating", "rating2" and
     * "ratingavg" keys.
     */
    @SerializedName("myRating")
    public String myRating;

    @SerializedName("avgRating")
    public String avgRating;

    @SerializedName("lyrics")
    public String lyrics;

    /**
     * Primitive boolean, so a response without "inmyplaylist" leaves it false rather than null.
     */
    @SerializedName("inmyplaylist")
    public boolean inMyPlaylist;

    @SerializedName("blog_song")
    public String blogSong;

    @SerializedName("upload_using_itunes")
    public String uploadUsingItunes;

    @SerializedName("total_clips")
    public String totalClips;

    /**
     * Filled from "ratingavg", a different key from the "avgRating" behind avgRating. The two are
     * parceled separately.
     */
    @SerializedName("ratingavg")
    public String ratingAvg;

    @SerializedName("thumbnail")
    public String thumbnail;

    /**
     * Public no-argument constructor used by Realm and Gson when creating instances.
     */
    public PlayList() {
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them. A
     * Parcel carries no field names, so a mismatch would shift every later value into the wrong
     * field. For example, addedon is read right after mp3File because it is written right after
     * mp3File, not at its declaration position. Null strings written by writeString come back as
     * null.
     */
    protected PlayList(Parcel in) {
        id = in.readString();
        songId = in.readString();
        song = in.readString();
        singer1 = in.readString();
        singer2 = in.readString();
        singer3 = in.readString();
        singer4 = in.readString();
        singer5 = in.readString();
        composer1 = in.readString();
        composer2 = in.readString();
        lyricist = in.readString();
        year = in.readString();
        movieName = in.readString();
        genre1 = in.readString();
        genre2 = in.readString();
        genre3 = in.readString();
        comments1 = in.readString();
        comments2 = in.readString();
        mp3File = in.readString();
        addedon = in.readString();
        status = in.readString();
        rating = in.readString();
        rating2 = in.readString();
        ratingAvg = in.readString();
        actor = in.readString();
        songduration = in.readString();
        lyrics = in.readString();
        popularity = in.readString();
        uploadUsingItunes = in.readString();
        totalClips = in.readString();
        songFullLength = in.readString();
        addedBy = in.readString();
        addedOn = in.readString();
        lastUpdatedBy = in.readString();
        lastUpdatedOn = in.readString();
        blogSong = in.readString();
        avgRating = in.readString();
        myRating = in.readString();
        thumbnail = in.readString();
        // Decodes the byte written last by writeToParcel: 1 gives true, 0 gives false.
        inMyPlaylist = in.readByte() != 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild PlayList objects, and
     * arrays of them, from a Parcel.
     */
    public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
        @Override
        public PlayList createFromParcel(Parcel in) {
            return new PlayList(in);
        }

        @Override
        public PlayList[] newArray(int size) {
            // Only allocates the array of the requested length, and every slot starts null.
            return new PlayList[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here has a matching read at the same position in the Parcel constructor. A
        // new field must be added to both at the same place.
        dest.writeString(id);
        dest.writeString(songId);
        dest.writeString(song);
        dest.writeString(singer1);
        dest.writeString(singer2);
        dest.writeString(singer3);
        dest.writeString(singer4);
        dest.writeString(singer5);
        dest.writeString(composer1);
        dest.writeString(composer2);
        dest.writeString(lyricist);
        dest.writeString(year);
        dest.writeString(movieName);
        dest.writeString(genre1);
        dest.writeString(genre2);
        dest.writeString(genre3);
        dest.writeString(comments1);
        dest.writeString(comments2);
        dest.writeString(mp3File);
        dest.writeString(addedon);
        dest.writeString(status);
        dest.writeString(rating);
        dest.writeString(rating2);
        dest.writeString(ratingAvg);
        dest.writeString(actor);
        dest.writeString(songduration);
        dest.writeString(lyrics);
        dest.writeString(popularity);
        dest.writeString(uploadUsingItunes);
        dest.writeString(totalClips);
        dest.writeString(songFullLength);
        dest.writeString(addedBy);
        dest.writeString(addedOn);
        dest.writeString(lastUpdatedBy);
        dest.writeString(lastUpdatedOn);
        dest.writeString(blogSong);
        dest.writeString(avgRating);
        dest.writeString(myRating);
        dest.writeString(thumbnail);
        // The boolean is sent as one byte, 1 for true and 0 for false, matching the != 0 test on
        // read.
        dest.writeByte((byte) (inMyPlaylist ? 1 : 0));
    }
}
