/*
 * Shows the details of one topic and opens its web link. onCreate reads the provider id, topic id
 * and token extras and looks up the views, keeping them in public fields. It then submits a
 * description, an icon and a background image task, each with a callback that receives this
 * activity. onDestroy closes the manager that runs them.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fetch.BackgroundImageTask;
import app.fetch.IconImageTask;
import app.fetch.OperationManager;
import app.fetch.TopicDescriptionTask;
import app.log.Log2;
import app.ui.detail.BackgroundImageCallback;
import app.ui.detail.IconImageCallback;
import app.ui.detail.TopicDetailsCallback;

import de.quadeza.telderio.R;

public final class TopicDetailsActivity extends AppCompatActivity implements View.OnClickListener {

	public ImageView backgroundImage;
	public View backgroundImageContainer;
	public ImageView icon;
	public TextView label;
	public TextView sublabel;
	public TextView description;
	public TextView webLink;
	public View placeHolder;

	public OperationManager requestManager;
	public String providerId;
	public String topicId;
	public String token;

	@Override
	public void onClick(View v) {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		String link = webLink.getText().toString();
		if (link.isEmpty()) {
			return;
		} else {
			if (!link.startsWith("http")) {
				link = "http://" + link;
			}
		}
		browserIntent.setData(Uri.parse(link));
		// Without an app that handles ACTION_VIEW for the URI, the exception is logged and the tap
		// has no visible effect.
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			Log2.root.warnWithException(e, "no activity found to handle web link");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_topic_details);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		providerId = getIntent().getStringExtra("providerid");
		topicId = getIntent().getStringExtra("topicid");
		token = getIntent().getStringExtra("token");

		// All views are looked up from the window's root view rather than from the activity
		// itself.
		View content = findViewById(android.R.id.content);
		View view = content.getRootView();
		placeHolder = view.findViewById(R.id.place_holder);
		backgroundImageContainer = view.findViewById(R.id.background_image_container);
		backgroundImage = view.findViewById(R.id.background_image);
		icon = view.findViewById(R.id.icon);
		label = view.findViewById(R.id.label);
		sublabel = view.findViewById(R.id.sublabel);
		description = view.findViewById(R.id.description);
		webLink = view.findViewById(R.id.web);
		webLink.setOnClickListener(this);

		// The manager has to exist before the three submissions below and is closed again in
		// onDestroy.
		requestManager = OperationManager.createAnonymous();

		{
			final TopicDescriptionTask task = TopicDescriptionTask.getInstance(this, topicId, providerId, token);
			requestManager.submitWithHandler(task, Long.MAX_VALUE, new TopicDetailsCallback(this));
		}
		{
			final IconImageTask task = IconImageTask.getInstance(getApplicationContext(), topicId, providerId, token);
			requestManager.submitWithHandler(task, Long.MAX_VALUE, new IconImageCallback(this));
		}
		{
			final BackgroundImageTask task = BackgroundImageTask.getInstance(getApplicationContext(), topicId, providerId, token);
			requestManager.submitWithHandler(task, Long.MAX_VALUE, new BackgroundImageCallback(this));
		}
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		requestManager.close();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {

		super.onResume();
	}
}
