package de.fraunhofer.fokus.android.telderio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.j_2;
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
        ActionBar.d, ViewPager.h_2, View.OnClickListener
{

    public ViewPager pager;
    public ServicePagerAdapter pagerAdapter;

    public PageIndicatorGridView pageIndicator;
    public PageIndicatorGridView.DotAdapter indicatorAdapter;
    public ImageView closeButton;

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
        actionBar.h();

        setContentView(R.layout.activity_service_details);

        pagerAdapter = new ServicePagerAdapter(e0());

        actionBar.w(false);
        actionBar.t(false);
        actionBar.A(false);
        actionBar.C();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Adds one action bar tab per pager page, with this activity assigned to each. o() then
        // moves the pager to tab.d().
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ActionBar.c_2 tab = actionBar.k();
            j_2.e_2 tabListener = tab.g();
            tabListener.a = this;
            actionBar.a(tabListener);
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
                // Tries the locale's folder first, e.g. a "de_DE" locale reads
                // "de/service_descriptions.json". On IOException it reads the root asset instead.
                Log2.root.debug("loadDescriptions: using locale : " + Locale.getDefault());
                // get the current localization as two letter locale - i.e. de, en, fr...
                json = ResourceUtil.readAssetAsString(this, Locale.getDefault().toString().substring(0, 2) + "/service_descriptions.json");
            }
            catch (IOException ioe)
            {
                Log2.root.debug("loadDescriptions: falling back to default langauge");
                json = ResourceUtil.readAssetAsString(this, "service_descriptions.json");
            }

            Log2.root.debug("read service descriptions: " + json);
            descriptions = new JSONArray(json);

        } catch (Exception e) {
            // Any failure, such as invalid JSON or a missing fallback asset, ends onCreate with an
            // unchecked exception, so descriptions is never null below.
            throw new RuntimeException(e);
        }

        // populate page adapters
        pagerAdapter.items = descriptions;
        pagerAdapter.notifyDataSetChanged();

        // populate attached grid
        int length = descriptions.length();
        // Clears the indicator before setDots so that no earlier dots remain. One dot per
        // description, e.g. 4 entries give 4 dots.
        indicatorAdapter.selection = 0;
        indicatorAdapter.current = null;
        indicatorAdapter.dots.clear();
        indicatorAdapter.notifyDataSetChanged();
        indicatorAdapter.setDots(0, length);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Highlights the first dot each time the activity resumes.
        pageIndicator.setSelection(0);
    }

    @Override
    public final void J() {
    }

    @Override
    public final void Y(float position, int offset, int offsetPixels) {
    }

    @Override
    public final void l() {
    }

    @Override
    public final void o(ActionBar.c_2 tab) {
        int pos = tab.d();
        pager.setCurrentItem(pos);
    }

    @Override
    public final void p(int position) {
    }

    @Override
    public final void u(int index) {
        // u(index) moves the indicator selection to the given index.
        this.pageIndicator.setSelection(index);
    }
}
