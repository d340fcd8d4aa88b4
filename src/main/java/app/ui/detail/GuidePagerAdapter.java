/*
 * Turns a JSON array of guide entries into one GuideFragment page per entry. Each entry needs the
 * string fields image, title, subtitle and description, and it may hold an action object with a
 * string label and id. The values are copied into the fragment's fields, which its onCreateView
 * applies later.
 */
package app.ui.detail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.log.Log2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuidePagerAdapter extends FragmentPagerAdapter
{
  /**
   * Set this before the pager queries it; null counts as zero pages.
   */
  public JSONArray items;

  public GuidePagerAdapter( final FragmentManager fragmentManager )
  {
    super( fragmentManager );
  }

  @Override
  public final int getCount()
  {
    return items != null ? items.length() : 0;
  }

  @Override
  public final Fragment getItem( final int position )
  {
    GuideFragment fragment = new GuideFragment();
    try {
      JSONObject item = items.getJSONObject( position );
      // get throws for a missing key and the cast throws for a value that is not a string; either
      // way the error ends up in the RuntimeException below.
      String
          image = (String) item.get( "image" ),
          title = (String) item.get( "title" ),
          subtitle = (String) item.get( "subtitle" ),
          description = (String) item.get( "description" );
      // These stay null when the entry has no action object.
      String actionLabel = null , actionId = null;
      final JSONObject action = item.optJSONObject( "action" );
      if ( action != null ) {
        actionLabel = (String) action.get( "label" );
        actionId = (String) action.get( "id" );
        Log2.root.debug( "got action with id and label: " + actionId + ", " + actionLabel );
      }

      fragment.image = image;
      fragment.title = title;
      fragment.subtitle = subtitle;
      fragment.text = description;
      fragment.actionLabel = actionLabel;
      fragment.actionId = actionId;
      // No effect on a fragment created just above; onCreateView applies the fields once its view exists.
      fragment.updateViews();
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
    return fragment;
  }
}
