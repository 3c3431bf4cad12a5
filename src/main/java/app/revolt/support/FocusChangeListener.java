/*
 * Reduces each audio focus change to a yes or no, where only AUDIOFOCUS_GAIN counts as focused and
 * every other change reports focus lost.
 */
package app.revolt.support;

import android.media.AudioManager;

import org.lorvolin.revoltclassic.Main;

public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
@Override public final void onAudioFocusChange(int change){main.onAudioFocusChanged(change==AudioManager.AUDIOFOCUS_GAIN);}
public final Main main;
public FocusChangeListener(Main main){this.main=main;}
}
