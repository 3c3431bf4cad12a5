/*
 * Logs the error and releases the player only if it is still the current one. Returning true marks
 * the error handled, so the completion listener is not called.
 */
package app.revolt.support;

import android.media.MediaPlayer;
import android.util.Log;

public final class MusicErrorListener implements MediaPlayer.OnErrorListener{@Override public final boolean onError(MediaPlayer mediaPlayer,int what,int extra){
Log.e("RevoltAudio","Music error "+what+" "+extra); if(music.player==mediaPlayer) music.release(); return true;}
public final MusicPlayer music;public MusicErrorListener(MusicPlayer m){music=m;}
}
