/*
 * Marks the current player prepared, applies the pending play, pause and volume state, and logs
 * the file name and duration. Callbacks from a player that has since been replaced are ignored.
 */
package app.revolt.support;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class MusicPreparedListener implements MediaPlayer.OnPreparedListener{@Override public final void onPrepared(MediaPlayer mediaPlayer){
if(music.player!=mediaPlayer) return; music.prepared=true; music.applyPlayback();
Log.i("RevoltAudio","Music prepared "+new File(path).getName()+" duration_ms="+mediaPlayer.getDuration());}
public final MusicPlayer music;public final String path;public MusicPreparedListener(MusicPlayer m,String p){music=m;path=p;}
}
