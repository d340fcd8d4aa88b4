/*
 * Builds one ServiceDetailsFragment page per entry of a JSON array of services. It reads the
 * string fields image, label, description and link from each entry into the fragment. Any JSON
 * error while reading an entry is rethrown as a RuntimeException.
 */
package app.ui.detail;

import androidx.fragment.app.Fragment;

import de.fraunhofer.fokus.android.telderio.ui.views.ServiceDetailsView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServicePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
{
  /**
   * A null array yields zero pages.
   */
  public JSONArray items;

  public ServicePagerAdapter( final androidx.fragment.app.FragmentManager fragmentManager )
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
    ServiceDetailsFragment fragment = new ServiceDetailsFragment();
    try {
      // getString throws for a missing key, so every one of these keys must be present.
      JSONObject item = items.getJSONObject( position );
      String
          image = item.getString( "image" ),
          label = item.getString( "label" ),
          description = item.getString( "description" ),
          link = item.getString( "link" );
      // An entry must also carry a color key, or this call throws.
      item.getString( "color" );
      fragment.image = image;
      fragment.label = label;
      fragment.description = description;
      fragment.link = link;
      // For a fragment created just above this is still null; onCreateView applies the fields once the view
      // exists.
      final ServiceDetailsView detailsView = fragment.detailsView;
      if ( detailsView != null )
      {
        detailsView.iconName = image;
        detailsView.label = label;
        detailsView.description = description;
        detailsView.link = link;
        detailsView.updateViews();
      }
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
    return fragment;
  }
}
