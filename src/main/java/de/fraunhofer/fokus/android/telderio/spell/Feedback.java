/*
 * Models one spell report whose annotated fields are serialized under their FieldName names, while
 * the id, timestamp and note are transient. The responder is derived from the id and timestamp
 * together, so setting either one recomputes it from both. The setters can therefore run in either
 * order, and the responder always matches the latest pair.
 */
package de.fraunhofer.fokus.android.telderio.spell;

import android.util.Base64;

import androidx.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import serialization.FieldName;

/**
 * Spell feedback message structure
 */
public class Feedback {
  @Keep
  @FieldName(name = "action")
  private String action = "report";
  @Keep
  @FieldName(name = "object")
  private String object = "event";
  @Keep
  @FieldName(name = "responder")
  private String responder;
  @Keep
  @FieldName(name = "recipient")
  private String recipient = "spell";
  @Keep
  @FieldName(name = "geohash")
  private String geohash;

  public transient String feedbackId;
  public transient long timestamp;
  public transient String note;

  /**
   * Hashes "id:timestamp" as UTF-8 with the SHA256 digest and Base64-encodes the 32 digest bytes
   * without line breaks; for example, id "a" and timestamp 5 hash the text "a:5". A null id gives
   * a null responder.
   */
  public static String hashResponder(long timestamp, String feedbackId) throws NoSuchAlgorithmException {
    if (null == feedbackId) {
      return null;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA256");
    byte[] hashValue = digest.digest((feedbackId + ":" + timestamp).getBytes(StandardCharsets.UTF_8));
    return new String(Base64.encode(Arrays.copyOf(hashValue, 32), Base64.NO_WRAP));
  }

  public final void setFeedbackId(String feedbackId) {
    this.feedbackId = feedbackId;
    String hashValue = null;
    try {
      // If the digest is unavailable, the exception is swallowed and the responder becomes null;
      // setTimestamp does the same.
      hashValue = Feedback.hashResponder(timestamp, feedbackId);
    } catch (NoSuchAlgorithmException ignored) {
    }
    this.responder = hashValue;
  }

  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    String hashValue = null;
    try {
      hashValue = Feedback.hashResponder(timestamp, this.feedbackId);
    } catch (NoSuchAlgorithmException ignored) {
    }
    this.responder = hashValue;
  }

  @Override
  public final String toString() {
    return "Feedback{" + "action='" + action + '\'' + ", object='" + object + '\'' + ", responder='" + responder + '\'' + ", recipient='" + recipient + '\'' + ", geohash='" + geohash + '\'' + '}';
  }

  public final void setGeohash(String geohash) {
    this.geohash = geohash;
  }
}
