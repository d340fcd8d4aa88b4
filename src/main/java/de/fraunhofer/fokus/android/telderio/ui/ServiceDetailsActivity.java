/*
 * Shows a full-screen pager of service description pages, with a dot indicator kept in step with
 * the current page and a close button that finishes the activity. onCreate reads a JSON array from
 * assets, preferring a folder named after the first two characters of the default locale, and
 * hands that array to the pager adapter and the indicator's dot count. The action bar is hidden
 * but still gets one tab per page; selecting a tab moves the pager, and changing the page moves
 * the indicator.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.alert.ResourceUtil;
import app.log.Log2;
import app.ui.detail.ServicePagerAdapter;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A page view detailing the TELDERIO service.
 */
public class ServiceDetailsActivity extends AppCompatActivity implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener, View.OnClickListener
{

    public ViewPager pager;
    public ServicePagerAdapter pagerAdapter;

    public PageIndicatorGridView pageIndicator;
    public PageIndicatorGridView.DotAdapter indicatorAdapter;
    public ImageView closeButton;

    /**
     * Loaded once in onCreate; the pager adapter's items refer to this same array.
     */
    public JSONArray descriptions;


    @Override
    public void onClick(View v) {
        Log2.root.verbose("onClick: " + v);

        if (v == closeButton)
        {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The theme must supply an action bar, since it is used without a null check; it is hidden
        // before the content view is set.
        actionBar.hide();

        setContentView(R.layout.activity_service_details);

        pagerAdapter = new ServicePagerAdapter(getSupportFragmentManager());

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Adds one action bar tab per pager page, with this activity assigned to each.
        // onTabSelected() then moves the pager to tab.getPosition().
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        pageIndicator = (PageIndicatorGridView) findViewById(R.id.page_indicator_row);
        indicatorAdapter = pageIndicator.new DotAdapter();
        pageIndicator.setAdapter(indicatorAdapter);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        // read the service_details into json
        try {
            String json;

            try {
                // For example a default locale of en_US gives the path
                // "en/service_descriptions.json".
                Log2.root.debug("loadDescriptions: using locale : " + Locale.getDefault());
                // get the current localization as two letter locale - i.e. de, en, fr...
                json = ResourceUtil.readAssetAsString(this, Locale.getDefault().toString().substring(0, 2) + "/service_descriptions.json");
            }
            catch (IOException ioe)
            {
                // Only an IOException from the localized read leads here; any other failure goes
                // to the outer catch.
                Log2.root.debug("loadDescriptions: falling back to default langauge");
                json = ResourceUtil.readAssetAsString(this, "service_descriptions.json");
            }

            Log2.root.debug("read service descriptions: " + json);
            descriptions = new JSONArray(json);

        } catch (Exception e) {
            // Any failure to read or parse, including a failed fallback read, ends onCreate with a
            // RuntimeException.
            throw new RuntimeException(e);
        }

        // populate page adapters
        pagerAdapter.items = descriptions;
        // The pager is notified only after its items are set, so its pages come from the loaded
        // array.
        pagerAdapter.notifyDataSetChanged();

        // populate attached grid
        int length = descriptions.length();
        // Clears the indicator before addDots so that no earlier dots remain. One dot per
        // description, e.g. 4 entries give 4 dots.
        pageIndicator.selectedPosition = 0;
        pageIndicator.selectedDot = null;
        indicatorAdapter.dotValues.clear();
        indicatorAdapter.dotCount = 0;
        indicatorAdapter.dots = new View[0];
        indicatorAdapter.notifyDataSetChanged();
        indicatorAdapter.addDots(0, length);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Every resume puts the indicator back on the first dot.
        pageIndicator.setSelection(0);
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab's index is used directly as the page index, matching the loop in onCreate that
        // adds one tab per page.
        int pos = tab.getPosition();
        pager.setCurrentItem(pos);
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageSelected(int index) {
        // onPageSelected(index) moves the indicator selection to the given index.
        this.pageIndicator.setSelection(index);
    }
}
