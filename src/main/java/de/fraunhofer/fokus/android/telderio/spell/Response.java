package de.fraunhofer.fokus.android.telderio.spell;

import androidx.annotation.Keep;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import serialization.FieldName;

/**
 * Response message structure
 */
public class Response {
  @Keep
  @FieldName(name = "action")
  private String action = "send";
  @Keep
  @FieldName(name = "object")
  private String object = "feedback";
  @Keep
  @FieldName(name = "responder")
  private String responder;
  @Keep
  @FieldName(name = "recipient")
  private String recipient = "spell";
  @Keep
  @FieldName(name = "alert")
  private String alert;
  @Keep
  @FieldName(name = "incident")
  private String incident;
  @Keep
  @FieldName(name = "geohash")
  private String geohash;
  /**
   * Keys are "q1" to "q4". Values are 1-based answers, as ExtensionView.setResponse reads them.
   */
  @Keep
  @FieldName(name = "status")
  private Map<String, Integer> status;

  /**
   * The answers to the survey about an alert, none given yet. The responder is hashed as a report's
   * (Feedback.hashResponder) from a random id, so it names no one and stays the same for every send
   * of these answers.
   */
  public Response(String alert, String incident) {
    this.alert = alert;
    this.incident = incident;
    this.status = new HashMap<>();
    try {
      this.responder = Feedback.hashResponder(System.currentTimeMillis(), UUID.randomUUID().toString());
    } catch (NoSuchAlgorithmException ignored) {
    }
  }

  public final String getAlert() {
    return alert;
  }

  public final String getIncident() {
    return incident;
  }

  public final Map<String, Integer> getStatus() {
    return status;
  }

  public final void setGeohash(String geohash) {
    this.geohash = geohash;
  }

  @Override
  public final String toString() {
    return "Response{" + "action='" + action + '\'' + ", object='" + object + '\'' + ", responder='" + responder + '\'' + ", recipient='" + recipient + '\'' + ", alert='" + alert + '\'' + ", incident='" + incident + '\'' + ", geohash='" + geohash + '\'' + ", status=" + status + '}';
  }
}
