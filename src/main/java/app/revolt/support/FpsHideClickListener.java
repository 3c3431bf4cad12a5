/*
 * Tapping the FPS label removes it from the layout with GONE, while the counter keeps updating its
 * text.
 */
package app.revolt.support;

import android.view.View;

import org.lorvolin.revoltclassic.Main;

public final class FpsHideClickListener implements View.OnClickListener {@Override public final void onClick(View view){main.fpsView.setVisibility(View.GONE);}
public final Main main; public FpsHideClickListener(Main main){this.main=main;}}
