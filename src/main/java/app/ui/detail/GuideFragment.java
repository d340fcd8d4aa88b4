package app.ui.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.views.GuideView;

/**
 * Field values can be set before the view exists; onCreateView pushes them once guideView is bound.
 */
public class GuideFragment extends Fragment
{
  public String image;
  public String title;
  public String subtitle;
  public String text;
  public String actionLabel;
  public String actionId;
  public GuideView guideView;

  @Override
  public final View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
  {
    View rootView = inflater.inflate( R.layout.fragment_guide , container , false );
    guideView = (GuideView) rootView.findViewById( R.id.guide_view );
    updateViews();
    return rootView;
  }

  /**
   * Does nothing until onCreateView has bound guideView, so calling it early is harmless and values are
   * applied later.
   */
  public final void updateViews()
  {
    if ( guideView != null )
    {
      guideView.iconName = image;
      guideView.title = title;
      guideView.subtitle = subtitle;
      // The view's description comes from the field named text.
      guideView.description = text;
      guideView.actionLabel = actionLabel;
      guideView.actionTarget = actionId;
      guideView.refreshViews();
    }
  }
}
