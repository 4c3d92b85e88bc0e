/*
 * Plays an audio file or stream from a path through Android's MediaPlayer on the music stream,
 * optionally looping, and reports the end of playback to an optional CompletionListener. start
 * builds a new player, prepares it asynchronously and begins playback from the prepared callback.
 * An error during playback rewinds to the start. Any other error drops the player, and a
 * server-died error also starts over with a new player.
 */
package com.netease.LSMediaRecord;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer {
    private boolean looping;
    private String path;

    /**
     * Null until start runs, and set back to null when setup fails or an error drops the player.
     */
    MediaPlayer player;
    /**
     * May stay null, in which case completion is ignored.
     */
    CompletionListener completionListener;

    public AudioPlayer(String path, boolean looping) {
        this.path = path;
        this.looping = looping;
    }

    /**
     * A true result means preparation was requested, not that sound is playing; playback begins
     * later in onPrepared. A null path returns false without creating a player.
     */
    public final boolean start() {
        if (this.path != null) {
            this.player = new MediaPlayer();
            try {
                this.player.setDataSource(this.path);
                this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.player.prepareAsync();
                this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer mediaPlayer) {
                        player.start();
                    }
                });
                this.player.setLooping(looping);
                this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        if (completionListener != null) {
                            completionListener.onCompleted();
                        }

                    }
                });
                this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (player != null && player.isPlaying()) {
                            player.seekTo(0);
                        } else {
                            // The failed player is released; only a dead media server is worth a
                            // new one, any other error would recur with the same source.
                            mediaPlayer.release();
                            player = null;
                            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                start();
                            }
                        }

                        // Returning false makes MediaPlayer also call the OnCompletionListener, so
                        // the completion listener fires after errors too.
                        return false;
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // The player was created before the try, so it is non-null here even when
                // setDataSource throws.
                this.player.release();
                this.player = null;
            }
        }

        return false;
    }

    public interface CompletionListener {
        void onCompleted();
    }
}
