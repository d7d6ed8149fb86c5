/*
 * Audio playback behind command 47, one MediaPlayer per player id. Its record is a sub-command
 * and its fields:
 *   0 play:   player id, source (string index: a URL, content URI or file path), volume (float 0
 *             to 1), loop (int);
 *   1 pause:  player id;
 *   2 resume: player id;
 *   3 stop:   player id (released);
 *   4 volume: player id, volume (float).
 * When a player ends (without looping) or fails, event 49 goes to node 1 with "id" and "state"
 * ("ended" or "error").
 */
package com.melritec.nsh;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The engine's sound players. */
final class Audio {
  static final int AUDIO_EVENT = 49;

  private final Mounter mounter;
  private final SparseArray<MediaPlayer> players = new SparseArray<>();

  Audio(Mounter mounter) {
    this.mounter = mounter;
  }

  void command(ByteBuffer cursor, Object[] strings) {
    int sub = cursor.getInt(), id = cursor.getInt();
    MediaPlayer player = players.get(id);
    switch (sub) {
      case 0: {
        String source = (String) strings[cursor.getInt()];
        float volume = cursor.getFloat();
        boolean loop = cursor.getInt() != 0;
        stop(id);
        play(id, source, volume, loop);
      }
      break;
      case 1:
        if (player != null && player.isPlaying()) player.pause();
        break;
      case 2:
        if (player != null && !player.isPlaying()) player.start();
        break;
      case 3:
        stop(id);
        break;
      case 4: {
        float volume = cursor.getFloat();
        if (player != null) player.setVolume(volume, volume);
      }
      break;
      default:
        break;
    }
  }

  private void play(int id, String source, float volume, boolean loop) {
    MediaPlayer player = new MediaPlayer();
    players.put(id, player);
    player.setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build());
    player.setVolume(volume, volume);
    player.setLooping(loop);
    // Playback starts once the source is prepared.
    player.setOnPreparedListener(MediaPlayer::start);
    player.setOnCompletionListener(done -> finish(id, done, "ended"));
    player.setOnErrorListener((failed, what, extra) -> {
      finish(id, failed, "error");
      return true;
    });
    try {
      player.setDataSource(mounter.context, SystemUi.uri(source));
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      finish(id, player, "error");
    }
  }

  private void finish(int id, MediaPlayer player, String state) {
    if (players.get(id) != player) return;
    stop(id);
    mounter.eventMap(1, AUDIO_EVENT, new String[]{"id", "state"}, new Object[]{(double) id, state});
  }

  private void stop(int id) {
    MediaPlayer player = players.get(id);
    if (player == null) return;
    players.remove(id);
    player.release();
  }

  /** Releases every player. */
  void release() {
    for (int i = 0; i < players.size(); i++) players.valueAt(i).release();
    players.clear();
  }
}
