package com.melritec.nsh;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Objects;

/** Node kind 13: plays one video, letterboxed on its background color. */
final class VideoBox extends FrameLayout implements Node {
  final int id;
  private final VideoView video;
  // Set once the video is prepared.
  private MediaPlayer player;
  private String source;
  private boolean autoPlay, repeat;
  private float volume = 1, rate = 1;

  VideoBox(Context context, Mounter mounter, NshView host, int id) {
    super(context);
    this.id = id;
    video = new VideoView(context);
    addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    video.setOnPreparedListener(prepared -> {
      player = prepared;
      if (autoPlay) video.start();
      apply();
    });
  }

  @Override
  public int nodeId() {
    return id;
  }

  /**
   * The video props. The one string they carry is the clip's uri, loaded again only when it
   * changes; autoPlay starts it once prepared, repeat loops it, volume is 0 to 1 and rate the
   * playback speed. background is the letterbox color.
   */
  void configure(
    String source, boolean autoPlay, boolean repeat, float volume, float rate, boolean rtl,
    int background, boolean picture, float audioGroup, int skip) {
    this.autoPlay = autoPlay;
    this.repeat = repeat;
    this.volume = volume;
    this.rate = rate;
    setBackgroundColor(background);
    if (!Objects.equals(source, this.source)) {
      this.source = source;
      player = null;
      if (source == null) video.stopPlayback();
      else video.setVideoURI(Uri.parse(source));
    }
    apply();
  }

  void seek(float seconds) {
    video.seekTo(Math.round(seconds * 1000));
  }

  void destroy() {
    player = null;
    video.stopPlayback();
  }

  private void apply() {
    if (player == null) return;
    player.setLooping(repeat);
    player.setVolume(volume, volume);
    // A speed set on a paused player would start it, so it waits for playback.
    if (video.isPlaying()) player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
  }
}
