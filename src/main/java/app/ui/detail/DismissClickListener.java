/*
 * Dialog button listener that closes its dialog, whichever button was pressed.
 */
package app.ui.detail;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick( final DialogInterface dialog , final int which )
  {
    dialog.dismiss();
  }
}
