/*
 * Helper that shows a cancelable message dialog built from two string resource ids, with one
 * neutral OK button that dismisses it.
 */
package app.ui.detail;

import android.app.AlertDialog;
import android.content.Context;

public final class Dialogs
{
  public static void showMessageDialog( final Context context , final int title , final int message )
  {
    // title and message are resource ids, which are turned into text here.
    final String ttl = context.getResources().getString( title );
    final String msg = context.getResources().getString( message );
    final AlertDialog.Builder builder = new AlertDialog.Builder( context );
    builder.setMessage( msg ).setTitle( ttl ).setCancelable( true ).setNeutralButton( android.R.string.ok ,
        new DismissClickListener() );
    final AlertDialog dialog = builder.create();
    dialog.show();
  }
}
