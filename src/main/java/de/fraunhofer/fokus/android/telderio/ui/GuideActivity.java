/*
 * Shows an opening page and then, once the user asks for more, a pager of guide pages built from a
 * JSON asset chosen by the device language. onCreate wires the pager, one action bar tab per
 * adapter page and a dot indicator. It then loads the descriptions array and hands that array to
 * both the pager adapter and the indicator. Page changes and tab selection keep the pager and the
 * indicator in step.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.alert.ResourceUtil;
import app.ui.detail.GuidePagerAdapter;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

public class GuideActivity extends AppCompatActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    /**
     * Created before the descriptions are read, and receives them through its items field later in
     * onCreate.
     */
    public GuidePagerAdapter pagerAdapter;

    public PageIndicatorGridView pageIndicator;
    public PageIndicatorGridView.DotAdapter pageIndicatorAdapter;

    public ViewPager viewPager;
    public JSONArray descriptions;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Stays hidden behind the opening page until onMoreButtonClicked removes that page.
        viewPager.setVisibility(View.INVISIBLE);

        // One action bar tab is added per adapter page. Selecting a tab moves the pager in onTabSelected.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            final ActionBar.Tab tab = actionBar.newTab();
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        pageIndicator = findViewById(R.id.page_indicator_row);
        pageIndicatorAdapter = pageIndicator.new DotAdapter();
        pageIndicator.setAdapter(pageIndicatorAdapter);

        final TextView appVersion = findViewById(R.id.app_version);
        appVersion.setText(getString(R.string.guide_version, ResourceUtil.getVersionName(this)));

        Drawable titleImage = null;
        try {
            // When the resource lookup throws NotFoundException, titleImage stays null and the
            // styled text title below is used instead.
            int titleImageResourceId = ResourceUtil.getImageResourceId(this, "app_title_image");
            titleImage = getResources().getDrawable(titleImageResourceId);
        }
        catch (Resources.NotFoundException ignore) {
        }
        if (titleImage != null) {
            ((ImageView) findViewById(R.id.title_image)).setImageDrawable(titleImage);
        }
        else {
            final TextView titleName = findViewById(R.id.telderio);
            final String part1 = getResources().getString(R.string.app_label_prefix);
            final String part2 = getResources().getString(R.string.app_label_suffix);
            final SpannableString s = new SpannableString(part1 + part2);
            // The prefix gets the kat30 style over [0, part1.length) and the suffix gets warn30
            // from there to the end, so the two parts of the label look different.
            s.setSpan(new TextAppearanceSpan(this, R.style.kat30), 0, part1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new TextAppearanceSpan(this, R.style.warn30), part1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleName.setText(s, TextView.BufferType.SPANNABLE);
        }

        try {
            String descriptionsContent;
            try {
                Object[] args = { Locale.getDefault() };
                Log2.root.debug("loadDescriptions: using locale : %s", args);
                // Takes the first two characters of the locale string, so "de_DE" reads
                // "de/guide_descriptions.json". An IOException falls back to the root asset.
                String locale = Locale.getDefault().toString().substring(0, 2);
                descriptionsContent = ResourceUtil.readAssetAsString(this, locale + "/guide_descriptions.json");
            }
            catch (final IOException e) {
                Object[] args = {};
                Log2.root.debug("falling back to default language", args);
                descriptionsContent = ResourceUtil.readAssetAsString(this, "guide_descriptions.json");
            }

            Object[] args = { descriptionsContent };
            Log2.root.debug("read guide descriptions: %s", args);

            descriptions = new JSONArray(descriptionsContent);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        pagerAdapter.items = descriptions;
        pagerAdapter.notifyDataSetChanged();

        final int dotsCount = descriptions.length();
        // Clears the indicator's selection and existing dots before adding dots for the
        // description count, so the dots match the pages in the array.
        pageIndicator.selectedPosition = 0;
        pageIndicator.selectedDot = null;
        pageIndicatorAdapter.dotValues.clear();
        pageIndicatorAdapter.dotCount = 0;
        pageIndicatorAdapter.dots = new View[0];
        pageIndicatorAdapter.notifyDataSetChanged();
        pageIndicatorAdapter.addDots(0, dotsCount);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.guide, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_close) {
            // Close behaves exactly like the back key.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPageScrollStateChanged(final int i) {
    }

    @Override
    public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resets the indicator to the first dot on every resume.
        pageIndicator.setSelection(0);
    }

    public void onMoreButtonClicked(View view) {
        Object[] objArr = new Object[0];
        Log2.root.debug("onMoreButtonClicked", objArr);

        View openingPage = findViewById(R.id.opening_page);
        ViewGroup contentView = (ViewGroup) openingPage.getParent();
        // Detaches the opening page from its parent for good, then shows the pager in its place.
        contentView.removeView(openingPage);

        viewPager.setVisibility(View.VISIBLE);
    }

    public void onBackButtonClicked(View view) {
        Object[] objArr = new Object[0];
        Log2.root.debug("onBackButtonClicked", objArr);
        this.finish();
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageSelected(int pos) {
        // Moves the dot indicator first, then sends a focus event to a contents view in the pager
        // so accessibility services announce the page; nothing is sent when no such view exists.
        this.pageIndicator.setSelection(pos);
        View contents = viewPager.findViewById(R.id.contents);

        if (contents != null) {
            contents.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    @Override
    public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }
}
