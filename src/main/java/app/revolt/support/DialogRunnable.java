package app.revolt.support;

import android.widget.TextView;

import java.io.Serializable;

import org.lorvolin.revoltclassic.Main;

/**
 * Kind 0 shows a dialog with arg as its title and detail as its text. Other kinds show an
 * exception message on a TextView.
 */
public final class DialogRunnable implements Runnable {@Override public final void run(){switch(kind){case 0:{
Main.showErrorDialog(main,(String)arg,(String)detail); return;}default:{
// Skipped once the activity has finished.
if(!main.finished) ((TextView)arg).setText("Preparation failed: "+((Exception)detail).getMessage());}}}
public final int kind; public final Main main; public final Object arg; public final Serializable detail;
public DialogRunnable(Main main,Object arg,Serializable detail,int kind){this.kind=kind;
this.main=main; this.arg=arg; this.detail=detail; }
}
