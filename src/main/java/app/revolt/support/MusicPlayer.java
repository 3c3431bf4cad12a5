/*
 * Holds music state that is changed on one background looper thread. command checks a play
 * request's file up front and queues every request. applyPlayback pushes the volume and the play
 * or pause decision to the player, but only once it is prepared.
 */
package app.revolt.support;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;

public final class MusicPlayer {public final Handler handler;public MediaPlayer player;public boolean playRequested;public boolean prepared,paused;
public int volume=256,loopsLeft;
public MusicPlayer(){HandlerThread thread=new HandlerThread("revolt-music"); thread.start(); handler=new Handler(thread.getLooper());}
/**
 * A play request for a missing file returns 1 without being queued. Every other request is queued
 * and returns 0.
 */
public final int command(String path,int type,int argument){if(type==0&&(path==null||!new File(path).isFile())) return 1;
handler.post(new MusicCommand(this,type,argument,path)); return 0;}
public final void release(){if(player!=null){player.release(); player=null;} prepared=false;}
/**
 * Volume 256 maps to full gain 1.0 and 128 to 0.5. Playback runs only when it is requested and not
 * paused.
 */
public final void applyPlayback(){if(player!=null&&prepared){try{player.setVolume(volume/256.0f,volume/256.0f);
if(playRequested&&!paused) player.start(); else if(player.isPlaying()) player.pause();}catch(IllegalStateException error){
Log.e("RevoltAudio","Music state",error); release();}}}
}
