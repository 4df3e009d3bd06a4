/*
 * Plays a raw resource once on a chosen audio stream, at a volume scaled from that stream's
 * current level, and reports completion through a PlaybackListener. play builds a new MediaPlayer
 * on each call and uses getVolumeForStream to set its volume, and the completion callback releases
 * that player.
 */
package com.zaltero.libvoip.speech;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class ResourcePlayer {

    private MediaPlayer player;
    private PlaybackListener listener;
    private Context context;
    private AudioManager audioManager;

    public float getVolumeForStream(int streamType) {
        float maxVol = audioManager.getStreamMaxVolume(streamType);
        float currVol = audioManager.getStreamVolume(streamType);

        // Louder playback when the stream volume is low, capped at 1.0.
        float bias = 0.5f;
        // Example: at 3 of 15 the result is 1 - 0.2 + 0.5 = 1.3, capped to 1.0; at 12 of 15 it is
        // 0.7; at full volume it is 0.5, the lowest value it can reach.
        float adjust = 1.0f - currVol / maxVol + bias;
        float vol = adjust > 1.0f ? 1.0f : adjust;

        Log.v("ISRAndroidSDK", "Audio : " + currVol + " / " + maxVol + " vol = " + vol +
                " streamType = " + streamType);
        return vol;
    }

    public ResourcePlayer(Context context, PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void play(int resId, int streamType) {
        AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(resId);
        player = new MediaPlayer();
        try {
            player.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The player keeps its own reference to the file, so the descriptor can be closed once
            // setDataSource returns.
            fileDescriptor.close();
            player.setAudioStreamType(streamType);
            float vol = getVolumeForStream(streamType);
            player.setVolume(vol, vol);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // listener may be null, in which case completion only releases the player.
                if (listener != null) {
                    listener.onFinished();
                }
                // The player that finished, which a later play() may have replaced in the field.
                mediaPlayer.release();
                if (player == mediaPlayer)
                    player = null;
            }
        });
    }

    public interface PlaybackListener {
        void onFinished();
    }
}
