/*
 * Builds the game screen on the UI thread after native initialization. It adds a full-size
 * SurfaceView whose holder reports to Main and whose touches go to TouchListener, plus a
 * translucent FPS label pinned to the top right. It then replaces the loading message and starts
 * the FPS counter, and it does nothing if the activity has already finished.
 */
package app.revolt.support;

import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.lorvolin.revoltclassic.Main;

public final class UiSetupRunnable implements Runnable {@Override public final void run(){if(!main.finished){
FrameLayout root=new FrameLayout(main); main.surfaceView=new SurfaceView(main);
// Main receives the surface lifecycle, and its surfaceChanged is where native code gets the
// surface.
main.surfaceView.getHolder().addCallback(main); root.addView(main.surfaceView,
new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
main.surfaceView.setOnTouchListener(new TouchListener(main)); main.fpsView=new TextView(main);
main.fpsView.setText("FPS …"); main.fpsView.setTextColor(Color.WHITE); main.fpsView.setTextSize(14);
main.fpsView.setPadding(12,5,12,5); main.fpsView.setBackgroundColor(0x99000000);
main.fpsView.setOnClickListener(new FpsHideClickListener(main));
root.addView(main.fpsView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT));
// The counter is first posted here, so it starts only after the label it updates exists.
main.setContentView(root); main.mainHandler.post(main.fpsCounter);}}
public final Main main; public UiSetupRunnable(Main main){this.main=main;}
}
