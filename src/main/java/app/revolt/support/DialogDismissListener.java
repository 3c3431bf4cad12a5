/*
 * When a message dialog closes in any way, tells Main that the message has finished.
 */
package app.revolt.support;

import android.content.DialogInterface;

import org.lorvolin.revoltclassic.Main;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {@Override public final void onDismiss(DialogInterface dialog){Main.finishDialog();}}
