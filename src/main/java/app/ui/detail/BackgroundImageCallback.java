/*
 * Shows a downloaded topic background image on TopicDetailsActivity. On success with bytes, it
 * decodes them into a bitmap and, on the UI thread, shows the image container and hides the
 * placeholder. Null bytes and failures are only logged.
 */
package app.ui.detail;

import android.graphics.BitmapFactory;
import android.view.View;

import de.fraunhofer.fokus.android.telderio.ui.TopicDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class BackgroundImageCallback implements CompletionHandler<byte[]>
{

  public BackgroundImageCallback( final TopicDetailsActivity activity )
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final byte[] image )
  {
    Log2.root.debug( "updateBackgroundImage: received background image" );
    // A null result counts as a load failure and leaves the placeholder visible.
    if ( image != null )
      activity.runOnUiThread( () -> {
        activity.backgroundImage.setImageBitmap( BitmapFactory.decodeByteArray( image , 0 , image.length ) );
        activity.backgroundImageContainer.setVisibility( View.VISIBLE );
        activity.placeHolder.setVisibility( View.GONE );
      } );
    else
      Log2.root.error( "could not load background image" );
  }

  @Override
  public final void onFailure2( final byte[] ignored , final Throwable error )
  {
    Log2.root.errorWithException( error , "could not read background image" );
  }

  public final TopicDetailsActivity activity;
}
