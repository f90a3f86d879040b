/*
 * Declares the REST endpoints that Retrofit turns into calls against the shared base URL, grouped
 * into account, app info, games, and radio and playlists. Most return an RxJava Single, which
 * emits one parsed response or an error. The random-songs, public-playlist and radio-search calls
 * return an Observable. The three game-data calls return a plain Retrofit Call, which the caller
 * must enqueue or execute itself. @Field arguments are sent as a form body, @Query and @QueryMap
 * arguments go into the URL, and Gson parses each response.
 */
package com.dalvivik.gaanapehchana.api;

import com.dalvivik.gaanapehchana.models.request.LoginRequest;
import com.dalvivik.gaanapehchana.models.request.RegisterRequest;
import com.dalvivik.gaanapehchana.models.response.ASNGameResponse;
import com.dalvivik.gaanapehchana.models.response.AboutUsResponse;
import com.dalvivik.gaanapehchana.models.response.BBGameResponse;
import com.dalvivik.gaanapehchana.models.response.BaseResponse;
import com.dalvivik.gaanapehchana.models.response.ChannelsResponse;
import com.dalvivik.gaanapehchana.models.response.ForceUpdateResponse;
import com.dalvivik.gaanapehchana.models.response.LoginResponse;
import com.dalvivik.gaanapehchana.models.response.NumberVerifyResponse;
import com.dalvivik.gaanapehchana.models.response.PlayList;
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist;
import com.dalvivik.gaanapehchana.models.response.RadioSearchResponse;
import com.dalvivik.gaanapehchana.models.response.ScoreResponse;
import com.dalvivik.gaanapehchana.models.response.TMKGameResponse;
import com.dalvivik.gaanapehchana.models.response.TMKListResponse;
import com.dalvivik.gaanapehchana.models.response.UpdateProfileResponse;
import com.dalvivik.gaanapehchana.models.response.VerifyOTPResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The app's REST calls. Paths are relative to ConstantsFlavor.BASE_URL.
 */
public interface ApiService {

    // region: account

    @POST("login")
    Single<LoginResponse> login(@Body LoginRequest request);

    /**
     * Shares LoginResponse with login, so a successful sign-up yields a token and user in the same
     * shape.
     */
    @POST("register")
    Single<LoginResponse> register(@Body RegisterRequest request);

    /**
     * The address is sent as the single form field email.
     */
    @FormUrlEncoded
    @POST("forgot-password")
    Single<BaseResponse> forgotPassword(@Field("email") String email);

    /**
     * The new password goes out twice, as password and password_confirmation, together with the
     * code.
     */
    @FormUrlEncoded
    @POST("reset-password")
    Single<BaseResponse> resetPassword(@Field("code") String code, @Field("password") String newPassword,
                                       @Field("password_confirmation") String retypePassword);

    /**
     * Both ids travel as form fields, so the server can end the session for this one device.
     */
    @FormUrlEncoded
    @POST("logout")
    Single<BaseResponse> logout(@Field("user_id") String userId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("update-profile")
    Single<UpdateProfileResponse> updateProfile(@FieldMap HashMap<String, String> params);

    /**
     * A null oldPassword is left out of the form.
     */
    @FormUrlEncoded
    @POST("update-password")
    Single<BaseResponse> updatePassword(@Field("user_id") String userId, @Field("type") String type,
                                        @Field("old_password") String oldPassword,
                                        @Field("new_password") String newPassword);

    /**
     * This is a multipart body. user_id is its own part built as a RequestBody. The image part has
     * no name in the annotation, so the MultipartBody.Part must carry its own name and file name.
     */
    @Multipart
    @POST("upload-profile-pic")
    Single<UpdateProfileResponse> uploadProfilePic(@Part("user_id") RequestBody userId, @Part MultipartBody.Part image);

    /**
     * The country code and the number go as separate fields rather than one combined string.
     */
    @FormUrlEncoded
    @POST("verify-number")
    Single<NumberVerifyResponse> verifyNumber(@Field("user_id") String userId, @Field("mobile") String mobile,
                                              @Field("country_code") String countryCode);

    /**
     * The code the user typed is sent as otp, and the code that was sent goes with it as sent_otp.
     */
    @FormUrlEncoded
    @POST("verify-otp")
    Single<VerifyOTPResponse> verifyOTP(@Field("user_id") String userId, @Field("mobile") String mobile,
                                        @Field("otp") String enteredOTP, @Field("sent_otp") String sentOTP);

    /**
     * Sends both the device token and the FCM token, together with the user and the device type.
     */
    @FormUrlEncoded
    @POST("device-token")
    Single<BaseResponse> updateDeviceToken(@Field("user_id") String userId, @Field("device_token") String deviceToken,
                                           @Field("fcm_token") String fcmToken, @Field("device_type") String deviceType);

    // endregion account


    // region: app info

    @FormUrlEncoded
    @POST("contact-us")
    Single<BaseResponse> submitComments(@Field("name") String name, @Field("email") String email,
                                        @Field("subject") String subject, @Field("message") String message);

    /**
     * Takes no parameters and returns the page content parsed into AboutUsResponse.
     */
    @GET("page/about-us")
    Single<AboutUsResponse> aboutUs();

    /**
     * The os value goes into the query string of the force-update check.
     */
    @GET("force-update")
    Single<ForceUpdateResponse> forceUpdate(@Query("os") String os);

    // endregion app info


    // region: games

    @GET("tmk/games")
    Single<TMKListResponse> getGamesList(@Query("user_id") String userId, @Query("page") int page,
                                         @Query("category_slug") String categorySlug, @Query("limit") int limit);

    /**
     * Returns a plain Call rather than a Single, so the caller enqueues or executes it and may
     * cancel it. gameId fills the {gameId} segment and is URL-encoded.
     */
    @GET("tmk/game/{gameId}")
    Call<TMKGameResponse> getTMKGameData(@Path("gameId") String gameId);

    /**
     * params holds difficulty_level[i] and decade_ids[i].
     */
    @GET("bbg/game")
    Call<BBGameResponse> getBBGData(@QueryMap HashMap<String, String> params);

    /**
     * user_id is a fixed query parameter, and the map adds the other filters. A user_id key in the
     * map as well would send that parameter twice.
     */
    @GET("asn/game")
    Call<ASNGameResponse> getAursunaoGameData(@Query("user_id") String userId, @QueryMap HashMap<String, String> params);

    /**
     * Only the TMK score carries a game_id. The ASN and BBG score calls send just the user and the
     * score.
     */
    @FormUrlEncoded
    @POST("tmk/score")
    Single<ScoreResponse> updateTMKScore(@Field("user_id") String userId, @Field("score") int score,
                                         @Field("game_id") String gameId);

    /**
     * The score is sent as an int form field.
     */
    @FormUrlEncoded
    @POST("asn/score")
    Single<ScoreResponse> updateASNScore(@Field("user_id") String userId, @Field("score") int score);

    /**
     * Same form shape as the ASN score call, posted to the BBG path.
     */
    @FormUrlEncoded
    @POST("bbg/score")
    Single<ScoreResponse> updateBBGScore(@Field("user_id") String userId, @Field("score") int score);

    // endregion games


    // region: radio and playlists

    @GET("random-songs")
    Observable<List<PlayList>> getRandomSongs(@Query("user_id") String userId);

    /**
     * page is 1-based.
     */
    @GET("channels")
    Single<ChannelsResponse> getChannels(@Query("page") int page, @Query("limit") int limit);

    /**
     * The answer is a bare JSON array parsed straight into an ArrayList, not a response class.
     */
    @GET("my-playlist")
    Single<ArrayList<PublicPlaylist>> getMyPlayList(@Query("user_id") String userId);

    /**
     * An Observable, so the caller subscribes to receive the list of public playlists.
     */
    @GET("public-playlist")
    Observable<List<PublicPlaylist>> getPublicPlayList(@Query("user_id") String userId);

    /**
     * playListId fills the path segment, and user_id goes in the query string.
     */
    @GET("playlist/{playListId}")
    Single<List<PlayList>> getPlaylist(@Path("playListId") String playListId, @Query("user_id") String userId);

    /**
     * privacy is 1 for private, 0 for public.
     */
    @FormUrlEncoded
    @POST("playlist/create")
    Single<BaseResponse> createPlayList(@Field("name") String name, @Field("privacy") int privacy,
                                        @Field("user_id") String userId, @Field("description") String description);

    /**
     * Takes no user id; the playlist id alone picks the list that receives the song.
     */
    @FormUrlEncoded
    @POST("playlist/add-song")
    Single<BaseResponse> addToPlayList(@Field("song_id") String songId, @Field("playlist_id") String playListId);

    /**
     * Only the playlist id is sent.
     */
    @FormUrlEncoded
    @POST("playlist/delete")
    Single<BaseResponse> deletePlayList(@Field("playlist_id") String playListId);

    /**
     * Takes the same two ids as addToPlayList, posted to the remove-song path.
     */
    @FormUrlEncoded
    @POST("playlist/remove-song")
    Single<BaseResponse> removeSongFromPlayList(@Field("song_id") String songId, @Field("playlist_id") String playListId);

    /**
     * All three values go in the query string. Retrofit leaves out a query parameter whose value
     * is null.
     */
    @GET("radio/search")
    Observable<RadioSearchResponse> radioSearch(@Query("type") String type, @Query("q") String query,
                                                @Query("user_id") String userId);

    // endregion radio and playlists
}
