package de.fraunhofer.fokus.android.telderio.spell;

import androidx.annotation.Keep;

import java.util.Map;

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

  @Override
  public final String toString() {
    return "Response{" + "action='" + action + '\'' + ", object='" + object + '\'' + ", responder='" + responder + '\'' + ", recipient='" + recipient + '\'' + ", alert='" + alert + '\'' + ", incident='" + incident + '\'' + ", geohash='" + geohash + '\'' + ", status=" + status + '}';
  }
}
