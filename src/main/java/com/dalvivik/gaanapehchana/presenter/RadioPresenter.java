/*
 * Presents radio and playlist data to a RadioView by calling the API client and, in one case, a
 * local Realm cache. Each request method first calls view.showProgress, runs its call on a new
 * thread and delivers the result on the Android main thread. The result goes either straight to
 * the view or through the private onResponse overloads, which hide progress before forwarding.
 * Errors from most calls go through onError, which also hides progress and passes the Throwable
 * on. Most methods return the Disposable so the caller can cancel, while radioSearch returns an
 * Observable that nothing has subscribed to yet.
 */
package com.dalvivik.gaanapehchana.presenter;

import android.text.TextUtils;

import com.dalvivik.gaanapehchana.api.ApiClient;
import com.dalvivik.gaanapehchana.interfaces.RadioView;
import com.dalvivik.gaanapehchana.models.response.ChannelsResponse;
import com.dalvivik.gaanapehchana.models.response.PlayList;
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist;
import com.dalvivik.gaanapehchana.models.response.RadioSearchResponse;
import com.dalvivik.gaanapehchana.models.response.SongCategory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RadioPresenter {

    // region: global variables

    private RadioView view;

    // endregion global variables


    // region: constructors

    public RadioPresenter(RadioView view) {
        this.view = view;
    }

    // endregion constructors


    // region: retrofit call

    public Disposable getAllSongs(int channelOffset, int channelLimit) {
        view.showProgress();
        // Offset and limit are passed through unchanged for paging, and success goes through the
        // ChannelsResponse overload of onResponse.
        return ApiClient.getClient().getChannels(channelOffset, channelLimit)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResponse, this::onError);
    }

    public Disposable getMyPlayList(String userId) {
        view.showProgress();
        return ApiClient.getClient().getMyPlayList(userId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, this::onError);
    }

    public Disposable getPublicPlayList(String userId) {
        view.showProgress();
        // Flattens the response into single playlists, keeps only those with more than zero songs
        // and collects the rest back into one list, so the view gets an empty list if none pass.
        return ApiClient.getClient().getPublicPlayList(userId)
                .flatMap(Observable::fromIterable)
                .filter(playList ->
                        playList.getTotalSongs() > 0)
                .toList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playList ->
                        view.onResponse(new ArrayList<PublicPlaylist>(playList)), this::onError);
    }

    /**
     * Returns the stored songs of the category whose id equals playListId, or null when no such
     * category is stored.
     */
    private List<PlayList> getPlayListSongsFromDB(String playListId) {
        Realm realmDb = Realm.getDefaultInstance();
        SongCategory songCategory = realmDb.where(SongCategory.class)
                .equalTo("id", playListId)
                .findFirst();
        List<PlayList> musicList = null;
        if (songCategory != null) {
            // copyFromRealm makes an unmanaged copy, so the returned list stays readable after the
            // Realm instance is closed below.
            songCategory = realmDb.copyFromRealm(songCategory);
            musicList = songCategory.getPlayList();
        }
        realmDb.close();
        return musicList;
    }

    public void getPlayListSongs(String playListId, String userId) {
        view.showProgress();
        // A stored non-empty list is delivered at once on the calling thread and no request is
        // made; a null or empty list falls through to the API call.
        List<PlayList> playLists = getPlayListSongsFromDB(playListId);
        if (playLists != null && playLists.size() > 0) {
            onResponse(playLists);
        } else {
            ApiClient.getClient().getPlaylist(playListId, userId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onResponse, this::onError);
        }
    }

    public Disposable createPlayList(String name, int privacy, String type) {
        view.showProgress();
        return ApiClient.getClient().createPlayList(name, privacy, type, " ")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, this::onError);
    }

    public Disposable addToPlayList(String songId, String playListId) {
        view.showProgress();
        return ApiClient.getClient().addToPlayList(songId, playListId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, this::onError);
    }

    public Disposable deletePlayList(String playListId) {
        view.showProgress();
        return ApiClient.getClient().deletePlayList(playListId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, this::onError);
    }

    public Disposable removeSongFromPlayList(String songId, String playListId) {
        view.showProgress();
        return ApiClient.getClient().removeSongFromPlayList(songId, playListId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, this::onError);
    }

    public Observable<RadioSearchResponse> radioSearch(String searchTextSource, String userId) {
        view.showProgress();
        // Nothing is sent until the caller subscribes to the returned Observable.
        return ApiClient.getClient().radioSearch("all", searchTextSource, userId)
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Disposable searchQuery(PublishSubject<String> source, String userId) {
        // Waits until 300 ms pass with no new text, drops empty queries and repeats of the
        // previous query, then sends each remaining one; switchMap discards an older request's
        // response once a newer query arrives. For example, typing "ab" then "abc" within 300 ms
        // sends only "abc". On an error the chain switches to an Observable that emits one
        // RadioSearchResponse with an empty list, so the view receives that response instead of
        // the error.
        return source
                .debounce(300, TimeUnit.MILLISECONDS)
                .filter(query -> !TextUtils.isEmpty(query))
                .distinctUntilChanged()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .switchMap(query ->
                        ApiClient.getClient().radioSearch("all", query, userId))
                .onErrorResumeNext(Observable.create(e ->
                        e.onNext(new RadioSearchResponse(1, new ArrayList<>()))))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onResponse, view::onError);
    }

    // endregion retrofit call


    // region: callback methods

    private void onResponse(ChannelsResponse response) {
        view.hideProgress();
        view.onResponse(response);
    }

    /**
     * Serves both the cache hit and the API result in getPlayListSongs; this::onResponse picks
     * this overload or the ChannelsResponse one by the type that is emitted.
     */
    private void onResponse(List<PlayList> playLists) {
        view.hideProgress();
        view.onResponse(playLists);
    }

    private void onError(Throwable t) {
        view.hideProgress();
        view.onError(t);
    }

    // endregion callback methods


}
