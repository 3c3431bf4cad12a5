/*
 * Each time the current player finishes, it rewinds and replays while loopsLeft is above 1. With
 * loopsLeft 3 that gives two restarts, so three plays in all.
 */
package app.revolt.support;

import android.media.MediaPlayer;

public final class MusicCompletionListener implements MediaPlayer.OnCompletionListener{@Override public final void onCompletion(MediaPlayer mediaPlayer){
if(music.player!=mediaPlayer) return; if(music.loopsLeft>1){music.loopsLeft--; mediaPlayer.seekTo(0); music.applyPlayback();}}
public final MusicPlayer music;public MusicCompletionListener(MusicPlayer m){music=m;}
}
