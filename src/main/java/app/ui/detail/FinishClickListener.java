/*
 * Dialog button listener that finishes the held activity on any button press; it does not dismiss
 * the dialog itself.
 */
package app.ui.detail;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishClickListener implements DialogInterface.OnClickListener
{
  public final Activity activity;

  public FinishClickListener( final Activity activity )
  {
    this.activity = activity;
  }

  @Override
  public final void onClick( final DialogInterface dialog , final int which )
  {
    activity.finish();
  }
}
