/*
 * Forwards touches to Main with phase 0 for down, 2 for move and 1 for up or cancel. Until a
 * scaled surface size exists and the view has a size, events are consumed but dropped, which also
 * keeps sendTouch from dividing by zero.
 */
package app.revolt.support;

import android.view.MotionEvent;
import android.view.View;

import org.lorvolin.revoltclassic.Main;

public final class TouchListener implements View.OnTouchListener{@Override public final boolean onTouch(View v,MotionEvent event){
if(main.surfaceWidth==0||main.surfaceView.getWidth()==0||main.surfaceView.getHeight()==0) return true;
// Move and cancel events carry every pointer, so each pointer is reported. Down and up events
// report only the pointer at the action index.
int action=event.getActionMasked(); if(action==MotionEvent.ACTION_MOVE||action==MotionEvent.ACTION_CANCEL){
for(int index=0; index<event.getPointerCount(); index++) main.sendTouch(event,index,action==MotionEvent.ACTION_MOVE?2:1);}
else if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN) main.sendTouch(event,event.getActionIndex(),0);
else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP) main.sendTouch(event,event.getActionIndex(),1); return true;}
public final Main main; public TouchListener(Main main){this.main=main;}
}
