/*
 * Decodes a downloaded icon image and shows it in TopicDetailsActivity's icon view on the UI
 * thread. A null result or a failure is only logged.
 */
package app.ui.detail;

import android.graphics.BitmapFactory;

import de.fraunhofer.fokus.android.telderio.ui.TopicDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class IconImageCallback implements CompletionHandler<byte[]>
{

  public IconImageCallback( final TopicDetailsActivity activity )
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final byte[] image )
  {
    Log2.root.debug( "updateIconImage: received icon image" );
    // Decoding happens inside the posted task, so it also runs on the UI thread.
    if ( image != null )
      activity.runOnUiThread( () -> activity.icon.setImageBitmap( BitmapFactory.decodeByteArray( image , 0 , image.length ) ) );
    else
      Log2.root.error( "could not load icon image" );
  }

  @Override
  public final void onFailure2( final byte[] ignored , final Throwable error )
  {
    Log2.root.errorWithException( error , "could not read icon image" );
  }

  public final TopicDetailsActivity activity;
}
