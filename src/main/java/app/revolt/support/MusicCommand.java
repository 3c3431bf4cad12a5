/*
 * Runs one music request on the music thread, chosen by command. Command 0 replaces the player
 * with a new one for path and prepares it asynchronously, 1 pauses, 2 resumes, 3 sets the volume
 * clamped to 0..256, and 4 releases the player. Any exception is logged and the player released.
 */
package app.revolt.support;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

public final class MusicCommand implements Runnable{@Override public final void run(){try{if(command==0){
// Releasing first clears prepared, so applyPlayback does nothing until the new player's prepared
// callback runs. A count of 0 or less loops forever. For example, argument 3 plays the track three
// times through the completion listener.
music.release(); music.paused=false; music.loopsLeft=Math.max(0,argument); MediaPlayer mediaPlayer=new MediaPlayer(); music.player=mediaPlayer;
mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); mediaPlayer.setDataSource(path);
mediaPlayer.setLooping(music.loopsLeft==0);
mediaPlayer.setOnPreparedListener(new MusicPreparedListener(music,path));
mediaPlayer.setOnCompletionListener(new MusicCompletionListener(music));
mediaPlayer.setOnErrorListener(new MusicErrorListener(music));
mediaPlayer.prepareAsync();} else if(command==1){music.paused=true; music.applyPlayback();} else if(command==2){music.paused=false;
music.applyPlayback();} else if(command==3){music.volume=Math.max(0,Math.min(256,argument)); music.applyPlayback();} else if(command==4) music.release();}catch(Exception error){Log.e("RevoltAudio","Music command",error);music.release();}}
public final MusicPlayer music;public final int command,argument;public final String path;
public MusicCommand(MusicPlayer music,int command,int argument,String path){this.music=music;this.command=command;this.argument=argument;this.path=path;}
}
