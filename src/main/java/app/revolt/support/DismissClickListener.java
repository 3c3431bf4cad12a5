/*
 * Button handler that only dismisses its dialog, which then runs any dismiss listener.
 */
package app.revolt.support;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {@Override public final void onClick(DialogInterface dialog,int which){dialog.dismiss();}}
