/*
 * The controls a bound screen gets by casting the binder that MyService returns. They all act on
 * the one shared player and playlist, so every screen sees the same playback. The methods return
 * nothing, so a screen hears results only through an ICallback it has registered. The service
 * keeps each callback until it is unregistered.
 */
package com.obvenia.news.service;

/**
 * The player controls that MyService's binder offers.
 */
public interface IService {
    void registerCallback(ICallback callback);

    void unregisterCallback(ICallback callback);

    /** Pauses when playing, else resumes or starts the current item. */
    void play();

    /** Plays the next item of the playlist. */
    void next();

    /** Plays the previous item of the playlist. */
    void previous();

    /** Seeks to a percentage of the duration. */
    void seekTo(int percent);

    /** Plays a news item with its category's cached list as the playlist. */
    void playNews(int categoryId, int newsId);

    /** Plays a collected item with the collected list as the playlist. */
    void playCollectedNews(int categoryId, int newsId);

    /** A page of this category has loaded: reloads the playlist when it is that category's. */
    void reloadPlaylist(int categoryId);
}
