/*
 * Runs on the effect thread to release the filter effect and clear the owner's reference, then
 * notifies effectLock so the unInit call waiting on it can go on and quit this thread.
 */
package com.netease.transcoding.player;

import android.os.Build;
import android.util.Log;

/** Thread to release effect. */
final class EffectReleaseTask implements Runnable {

    final MediaPlayerImpl owner;

    EffectReleaseTask(MediaPlayerImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.effect != null) {
            // Un-initialisation of the effect is skipped below API level 21; the reference is
            // cleared either way.
            if (Build.VERSION.SDK_INT > 20) {
                owner.effect.unInit();
            }
            owner.effect = null;
        }

        synchronized (owner.effectLock) {
            Log.d("MediaPlayerImpl", "effect release notify");
            owner.effectLock.notify();
        }
    }
}
