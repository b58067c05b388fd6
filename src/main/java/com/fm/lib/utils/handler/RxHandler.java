/*
 * Schedules each posted runnable as its own one-shot task on the platform UI scheduler and keeps
 * the pending Post records in a list so they can be cancelled. postDelayed adds a record and
 * schedules it under the list lock, removeCallbacks disposes and drops matching records, and
 * runPost runs a record only if it can still take it out of the list.
 */
package com.fm.lib.utils.handler;

import com.fm.lib.app.Provider;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs posted runnables once, after their delay, on the UI scheduler of the platform wrapper:
 * the JavaFX thread when a GUI is shown, the headless UI thread otherwise (like an Android
 * Handler of the main thread).
 */
public class RxHandler {

    private static final String TAG = "RxHandler";

    /** Posts not yet run or removed. */
    private final List<Post> posts = new ArrayList<>();

    public void postDelayed(Runnable runnable, long delayMillis) {
        Post post = new Post(runnable);
        synchronized (posts) {
            posts.add(post);
            // Scheduling happens while the lock is held, so removeCallbacks cannot see this post
            // before its disposable is assigned.
            post.disposable = Provider.getPlatformWrapper().getUIScheduler()
                    .scheduleDirect(() -> runPost(post), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels the pending posts of this runnable on this handler; null cancels all of them.
     */
    public void removeCallbacks(Runnable runnable) {
        synchronized (posts) {
            posts.removeIf(post -> {
                boolean match = runnable == null || post.runnable == runnable;
                if (match && post.disposable != null) {
                    post.disposable.dispose();
                }
                return match;
            });
        }
    }

    private void runPost(Post post) {
        synchronized (posts) {
            // This remove settles the race with removeCallbacks: whichever takes the post out of
            // the list first wins, so a cancelled post is skipped and a post runs at most once.
            if (!posts.remove(post)) {
                return;
            }
        }
        try {
            // The runnable runs outside the lock, so it may call postDelayed or removeCallbacks on
            // this handler itself.
            post.runnable.run();
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "runPost()", ex);
        }
    }

    private static class Post {
        final Runnable runnable;
        Disposable disposable;

        Post(Runnable runnable) {
            this.runnable = runnable;
        }
    }
}
