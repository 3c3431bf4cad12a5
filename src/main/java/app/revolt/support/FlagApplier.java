/*
 * Stores one boolean on a target and reapplies it. Kind 0 sets the activity's sensor request and
 * updates its listener; Main posts this kind to the UI thread. Any other kind sets a MusicPlayer's
 * play request and reapplies playback; Main posts this kind to the music thread.
 */
package app.revolt.support;

import org.lorvolin.revoltclassic.Main;

public final class FlagApplier implements Runnable {@Override public final void run(){switch(kind){case 0:{
Main main=(Main)target; main.sensorRequested=flag; main.updateSensorListener();return;}default:{
MusicPlayer music=(MusicPlayer)target; music.playRequested=flag; music.applyPlayback();}}}
public final int kind;public final Object target;public final boolean flag;
public FlagApplier(Object target,boolean flag,int kind){this.kind=kind;this.target=target;this.flag=flag;}
}
