/*
 * The listener through which MyService reports playback events to bound screens. Each event goes
 * to every callback registered at that moment, in order of registration. A callback may unregister
 * itself while it is being told, because MyService loops over a copy of the list.
 */
package com.obvenia.news.service;

/**
 * What MyService tells the screens bound to it, on the main thread.
 */
public interface ICallback {
    /** An item starts or resumes playing. */
    void onNewsReceived(NewsItem item);

    /** About once a second while an item plays. */
    void onPlayProgress(NewsItem item, int positionMs, int durationMs);

    /** Playing paused. */
    void onPaused(int positionMs, int durationMs);

    /** The item has played to its end. */
    void onFinish();

    /** The asked item is not in the list it was asked from. */
    void onNewsNotFound(int categoryId, int newsId);

    /** MediaPlayer reported an error. */
    void onPlayError(int what, int extra);

    /** The audio can't be reached for want of a network. */
    void onNetworkUnavailable();

    abstract class Stub implements ICallback {
    }
}
