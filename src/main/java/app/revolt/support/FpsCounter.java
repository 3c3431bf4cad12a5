/*
 * Reposts itself every second until the activity finishes and shows frames per second since the
 * previous run. For example, 59 frames over 1000 ms shows 59.0 FPS. The first run only records a
 * baseline.
 */
package app.revolt.support;

import android.os.SystemClock;

import java.util.Locale;

import org.lorvolin.revoltclassic.Main;

public final class FpsCounter implements Runnable {@Override public final void run(){long now=SystemClock.elapsedRealtime(); long frames=Main.getFrames();
if(main.lastTime!=0&&main.fpsView!=null) main.fpsView.setText(String.format(Locale.US,"%.1f FPS",Math.max(0,frames-main.lastFrames)*1000.0/(now-main.lastTime)));
main.lastTime=now; main.lastFrames=frames; if(!main.finished) main.mainHandler.postDelayed(this,1000);}
public final Main main; public FpsCounter(Main main){this.main=main;}
}
