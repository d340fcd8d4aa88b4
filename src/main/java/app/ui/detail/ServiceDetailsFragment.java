/*
 * Fragment that shows one service's icon, label, description and link. It inflates a layout and
 * copies its four string fields into the ServiceDetailsView found there.
 */
package app.ui.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.views.ServiceDetailsView;

/**
 * Holds the service fields. onCreateView copies them into the view when it is created, so they must be set
 * before that.
 */
public class ServiceDetailsFragment extends Fragment
{
  public String image;
  public String label;
  public String description;
  public String link;

  /**
   * This is null until onCreateView runs, and it stays null if the layout lacks the view.
   */
  public ServiceDetailsView detailsView;

  @Override
  public final View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
  {
    View rootView = inflater.inflate( R.layout.fragment_service_details , container , false );
    detailsView = (ServiceDetailsView) rootView.findViewById( R.id.service_details );
    // The guard lets a layout without the details view still inflate; in that case the fields are
    // not shown.
    if ( detailsView != null )
    {
      detailsView.iconName = image;
      detailsView.label = label;
      detailsView.description = description;
      detailsView.link = link;
      detailsView.updateViews();
    }
    return rootView;
  }
}
