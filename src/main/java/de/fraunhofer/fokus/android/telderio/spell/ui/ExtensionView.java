/*
 * Shows the survey for one alert and keeps its answers in the given Response's status map. Answer
 * buttons and the q3 radio group turn a press into a 1-based answer; answer stores it, and
 * setResponse redraws the button colors, the q3 check and whether q3 and q4 are shown. send checks
 * the positioning preference, locates the device, sets the geohash and posts the response through
 * the provider's content client. onFinishInflate must run first, because it finds the views, tags
 * the buttons and binds the listeners. response and providerId must be set before any answer or
 * send.
 */
package de.fraunhofer.fokus.android.telderio.spell.ui;

import app.util.config.ClickHandler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;

import app.feedback.FeedbackPresenter;
import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.spell.Response;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import service.ContentClient;
import service.ContentServiceFactory;
import service.ResponseStore;

import de.quadeza.telderio.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SPELL survey view controller
 */
public class ExtensionView
        extends FrameLayout
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

  public ViewGroup surveyLayout;
  public TextView surveyConstraint;
  public Button sendButton;

  public Button q1YesButton;
  public Button q1SomewhatButton;
  public Button q1NoButton;
  public Button q2YesButton;
  public Button q2NoButton;
  public RadioGroup q3Group;
  public ViewGroup q4Layout;
  public Button q4YesButton;
  public Button q4NoButton;

  public static final int DEFAULT_INDEX = 0;
  public List<Button> q1Buttons;
  public List<Button> q2Buttons;
  public List<Button> q4Buttons;

  public ViewGroup q3Layout;

  /**
   * The answers about the alert shown, which the spell plugin hands over (SpellPlugin.start).
   */
  public Response response;
  /**
   * The provider of that alert, whose content service takes the answers.
   */
  public String providerId;

  public ExtensionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static void bindClickListeners(List<Button> buttons, View.OnClickListener listener) {
    for (Button button : buttons) {
      button.setOnClickListener(listener);
    }
  }

  /**
   * Code 1 picks the location constraint text and code 2 the event-code one; the text is shown in
   * surveyConstraint.
   */
  public void setConstraint(int code) {
    int constraintResId;
    switch (code) {
      default:
        constraintResId = -1;
        break;
      case 1:
        constraintResId = R.string.spell_survey_constraint_location;
        break;
      case 2:
        constraintResId = R.string.spell_survey_constraint_eventcode;
        break;
    }
    this.surveyConstraint.setText(constraintResId);
  }

  /**
   * Answers are 1-based and a button's list index is the answer minus 1, so q1=2 highlights the
   * second q1 button. A missing answer passes -1, which matches no button, so every button gets
   * the primary color.
   */
  public void setResponse(Map<String, Integer> status) {
    // update button colors
    Integer q1 = status.get("q1");
    this.updateButtonColors(null != q1 ? q1 - 1 : -1, this.q1Buttons);
    Integer q2 = status.get("q2");
    this.updateButtonColors(null != q2 ? q2 - 1 : -1, this.q2Buttons);
    Integer q3 = status.get("q3");
    int q3Checked = -1;
    if (null != q3) {
      int q3value = q3.intValue();
      if (q3value == 1) {
        q3Checked = R.id.q3_none;
      } else if (q3value == 2) {
        q3Checked = R.id.q3_minor;
      } else if (q3value == 3) {
        q3Checked = R.id.q3_moderate;
      } else if (q3value == 4) {
        q3Checked = R.id.q3_severe;
      }
    }
    // check(-1) clears the group when q3 is missing or outside 1-4. A change of the checked id
    // fires onCheckedChanged, which stores the same value and comes back here once; on that second
    // pass, RadioGroup ignores an id that is already checked.
    this.q3Group.check(q3Checked);
    Integer q4 = status.get("q4");
    this.updateButtonColors(null != q4 ? q4 - 1 : -1, this.q4Buttons);
    // q3 and q4 follow a q1 answered yes or somewhat
    int following = null != q1 && q1 < 3 ? VISIBLE : GONE;
    this.q3Layout.setVisibility(following);
    this.q4Layout.setVisibility(following);
  }

  /**
   * Keeps an answer (1-based) and shows what follows from it. A q1 answered no takes q3 and q4
   * away, with their answers.
   */
  public final void answer(String question, int value) {
    // getStatus returns the response's own map, so this put changes what send will post.
    Map<String, Integer> status = this.response.getStatus();
    status.put(question, value);
    // Removing the follow-up answers here means a later send carries no q3 or q4 after q1 becomes
    // 3.
    if ("q1".equals(question) && value == 3) {
      status.remove("q3");
      status.remove("q4");
    }
    this.setResponse(status);
  }

  /**
   * Sends the answers with the geohash of the current position to the alert's response path of its
   * provider (FeedbackService). While the user has not allowed positioning in the plugin's details,
   * it only says that the survey needs it. The button waits until they are sent; answers sent again
   * keep their responder.
   */
  public final void send() {
    final Context context = this.getContext();
    // Until the preference is true, no location is requested and nothing is sent; only constraint
    // text 1 is shown.
    if (!ResponseStore.getInstance(context).preferences.getBoolean("positioning_allowed", false)) {
      this.setConstraint(1);
      this.surveyConstraint.setVisibility(VISIBLE);
      return;
    }
    this.surveyConstraint.setVisibility(GONE);
    // The button stays disabled until doFinally re-enables it on the main thread, after either
    // success or error. This keeps a second tap from starting a parallel send.
    this.sendButton.setEnabled(false);
    FeedbackPresenter.locate(context)
        .flatMapCompletable(geohash -> Completable.defer(() -> {
          this.response.setGeohash(geohash);
          ContentClient client = ContentServiceFactory.getInstance(context).create(this.providerId);
          // A null client, meaning the provider has no known content URL, becomes an error instead
          // of a post.
          return client != null
              ? client.service.postResponse(this.response.getIncident(), this.response.getAlert(), this.response)
              : Completable.error(new IllegalArgumentException("content url of " + this.providerId + " is not known"));
        }).subscribeOn(Schedulers.io()))
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(() -> this.sendButton.setEnabled(true))
        .subscribe(() -> Toast.makeText(context, R.string.spell_survey_sent, Toast.LENGTH_SHORT).show(),
            error -> Log2.root.warnWithException(error, "survey not sent"));
  }

  /**
   * Gives the button at index answer the accent color and every other button the primary color; an
   * answer of -1 or one past the list leaves all of them primary.
   */
  public final void updateButtonColors(int answer, List<Button> buttons) {
    int idx = 0, size = buttons.size();
    while(idx < size) {
      @ColorRes int color = idx == answer ? R.color.colorAccent : R.color.colorPrimary;
      buttons.get(idx).setTextColor(this.getResources().getColor(color));
      idx++;
    }
}

  @Override
  public final void onClick(View view) {
    // implements button click listener
    String question = (String)view.getTag(R.id.tag_question);
    Log2.root.debug("onClick: button belongs to question %s", question);
    List<Button> buttons = null;
    // Only answer buttons carry the tag set in onFinishInflate; q3 has no buttons and is answered
    // through onCheckedChanged.
    switch (question) {
      case "q1":
        buttons = this.q1Buttons;
        break;
      case "q2":
        buttons = this.q2Buttons;
        break;
      case "q4":
        buttons = this.q4Buttons;
    }
    // indexOf follows the list order built in onFinishInflate, so the third q1 button gives index
    // 2 and the answer 3.
    int result = null != buttons ? buttons.indexOf(view) : -1;
    if (result >= 0) {
      // the answer is kept 1-based
      this.answer(question, result + 1);
    }
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    // implements q3 radiogroup checked listener
    int q3 = -1;
    // Mirrors the mapping in setResponse. Any other id, such as -1 when the group is cleared,
    // leaves q3 at -1, so nothing is stored.
    if (checkedId == R.id.q3_none) {
      q3 = 1;
    } else if (checkedId == R.id.q3_minor) {
      q3 = 2;
    } else if (checkedId == R.id.q3_moderate) {
      q3 = 3;
    } else if (checkedId == R.id.q3_severe) {
      q3 = 4;
    }
    if (q3 > 0) {
      // an answer to q3 is kept like the others
      this.answer("q3", q3);
    }
  }

  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();

    this.surveyLayout = this.findViewById(R.id.survey_layout);
    this.surveyConstraint = this.findViewById(R.id.survey_constraint);

    // The answer buttons are looked up inside surveyLayout, and q3 and q4 inside their own
    // layouts, so the layout must nest them that way.
    this.q1YesButton = this.surveyLayout.findViewById(R.id.q1_yes);
    this.q1SomewhatButton = this.surveyLayout.findViewById(R.id.q1_somewhat);
    this.q1NoButton = this.surveyLayout.findViewById(R.id.q1_no);

    this.q2YesButton = this.surveyLayout.findViewById(R.id.q2_yes);
    this.q2NoButton = this.surveyLayout.findViewById(R.id.q2_no);

    ViewGroup q3Layout = this.surveyLayout.findViewById(R.id.q3_layout);
    this.q3Group = q3Layout.findViewById(R.id.q3_group);
    this.q3Layout = q3Layout;

    this.q4Layout = this.surveyLayout.findViewById(R.id.q4_layout);
    this.q4YesButton = this.q4Layout.findViewById(R.id.q4_yes);
    this.q4NoButton = this.q4Layout.findViewById(R.id.q4_no);

    this.sendButton = this.findViewById(R.id.survey_send);

    // These tags are what onClick reads to tell which question a pressed button answers.
    this.q1YesButton.setTag(R.id.tag_question, "q1");
    this.q1SomewhatButton.setTag(R.id.tag_question, "q1");
    this.q1NoButton.setTag(R.id.tag_question, "q1");

    this.q2YesButton.setTag(R.id.tag_question, "q2");
    this.q2NoButton.setTag(R.id.tag_question, "q2");

    this.q4YesButton.setTag(R.id.tag_question, "q4");
    this.q4NoButton.setTag(R.id.tag_question, "q4");

    // bundle buttons groups by question
    this.q1Buttons = Arrays.asList(this.q1YesButton, this.q1SomewhatButton, this.q1NoButton);
    this.q2Buttons = Arrays.asList(this.q2YesButton, this.q2NoButton);
    this.q4Buttons = Arrays.asList(this.q4YesButton, this.q4NoButton);

    // One listener serves all three lists; the tag, not the listener, tells the questions apart.
    bindClickListeners(this.q1Buttons, this);
    bindClickListeners(this.q2Buttons, this);
    bindClickListeners(this.q4Buttons, this);

    this.q3Group.setOnCheckedChangeListener(this);

    // The send button gets a ClickHandler with this view and 1, not this view's onClick, which
    // only handles tagged answer buttons.
    this.sendButton.setOnClickListener(new ClickHandler(this, 1));
  }
}
