/*
 * Sets AlertDetailsActivity's background image from downloaded topic background bytes. Decoding
 * happens on the calling thread, and only setting the bitmap is posted to the UI thread. Null data
 * is ignored without a log entry, while a failure is logged.
 */
package app.ui.detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class TopicBackgroundCallback implements CompletionHandler<byte[]>
{
  public final AlertDetailsActivity activity;

  public TopicBackgroundCallback( final AlertDetailsActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final byte[] imageData )
  {
    Log2.root.debug( "loadTopicBackground: success: got topic background data" );
    // Null data leaves the current background unchanged and logs no error.
    if ( imageData != null )
    {
      final Bitmap image = BitmapFactory.decodeByteArray( imageData , 0 , imageData.length );
      activity.runOnUiThread( () -> activity.backgroundImage.setImageBitmap( image ) );
    }
  }

  @Override
  public final void onFailure2( final byte[] ignored , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "Could not load topic background" );
  }
}
