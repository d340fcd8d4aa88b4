/*
 * Makes selected notifications audible for a few seconds and then puts the audio state back. It
 * also has static helpers that check notification settings and open the matching settings screen.
 * postNotification decides from the group alert behaviour, a stored preference, policy access and
 * the channel whether to change audio. It saves the ringer mode and interruption filter in
 * instance fields and forces the normal ringer mode. It then either schedules a restore of the
 * saved ringer state, or raises one stream to maximum and schedules resetAudio. The saved fields
 * use -1 for "nothing saved", and this class only touches them under the instance lock.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import app.log.Log2;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * A helper class which enables to temporarily change audio settings at notifications.
 * This allows us to contrast distinct notifications from the regular system
 * sounds. Even if the system is silent, the user may be informed acoustically
 * of received warnings.
 */
public final class NotificationRingerHelper {
    public final NotificationManagerCompat compat;
    public final NotificationManager notificationManager;
    public final AudioManager audioManager;
    /**
     * Filled lazily by getInstance; the constructor alone never assigns it.
     */
    public static NotificationRingerHelper instance;
    public final Context appContext;
    /**
     * Each value is -1 when nothing is saved. savedStreamVolume only means something while
     * adjustedStream is 0 or greater, which marks the stream whose volume was raised and is still
     * pending reset.
     */
    public int savedStreamVolume, savedRingerMode = -1, savedInterruptionFilter = -1, adjustedStream = -1;

    public NotificationRingerHelper(Context context) {
        // Holding the application context keeps this long-lived instance from retaining an
        // activity.
        appContext = context.getApplicationContext();
        compat = NotificationManagerCompat.from(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns a singleton instance of this helper
     *
     * @param context the application context
     * @return the singleton instance
     */
    public static synchronized NotificationRingerHelper getInstance(Context context) {
        // The lock ensures that concurrent first calls build a single instance; once the instance
        // exists, the context passed in later calls is ignored.
        return (instance == null) ? instance = new NotificationRingerHelper(context) : instance;
    }

    /**
     * Checks whether the notifications of the app and of the given channel are able to alert the user.
     *
     * @param context the context
     * @param channelId in case of Oreo or higher, provide the id of the own notification channel here
     * @return - an integer of individual error flags which have to be examined:
     * 1: notifications are disabled
     * 2: the importance of the app's notifications is low
     * 4: the group of the channel is blocked
     * 8: the channel is disabled
     * 0x10: the importance of the channel is low
     * 0x20: the channel does not vibrate
     */
    public static int checkRequirements(@NonNull Context context, @Nullable String channelId) {
        final NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        final boolean enabled = compat.areNotificationsEnabled();
        Log2.root.debug("checkNotificationRequirements: enabled (%s)", enabled);
        // Bits are ORed into errors step by step, so several problems can be reported at once.
        int errors = enabled ? 0 : 1;
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance;
        // Before N the app importance is IMPORTANCE_UNSPECIFIED, which is below IMPORTANCE_LOW, so
        // bit 2 is always set on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            importance = nm.getImportance();
        else
            importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
        Log2.root.debug("checkNotificationRequirements: importance (%s)", importance);
        // IMPORTANCE_LOW, IMPORTANCE_MIN and IMPORTANCE_NONE all count as too low here.
        if (importance <= NotificationManager.IMPORTANCE_LOW) {
            errors |= 2;
        }
        // The channel is looked up only for a non-null id on O and later; a null channel skips the
        // checks for bits 4, 8, 0x10 and 0x20.
        final NotificationChannel channel = null != channelId && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? nm.getNotificationChannel(channelId) : null;
        final boolean blocked;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
            final NotificationChannelGroup group;
            final String groupId = channel.getGroup();
            // From P the group is fetched directly by id; on O the list of groups is scanned for a
            // matching id instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                group = nm.getNotificationChannelGroup(groupId);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelGroup found = null;
                for (Object candidate : nm.getNotificationChannelGroups()) {
                    final NotificationChannelGroup channelGroup = (NotificationChannelGroup) candidate;
                    // A channel without a group has a null groupId, so equals never matches and
                    // group stays null.
                    if (channelGroup.getId().equals(groupId)) {
                        found = channelGroup;
                        break;
                    }
                }
                group = found;
            }
            else
                group = null;
            // isBlocked exists only from P, so on O a found group can never set bit 4.
            blocked = null != group && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && group.isBlocked();
        }
        else
            blocked = false;
        Log2.root.debug("checkNotificationRequirements: blocked (%s)", blocked);
        if (blocked) {
            errors |= 4;
        }
        // A channel importance of IMPORTANCE_NONE sets bit 8; LOW or MIN sets 0x10 instead. For
        // example, notifications enabled, default app importance, and a low-importance channel
        // that vibrates gives exactly 0x10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && null != channel) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importance = channel.getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE)
                    errors |= 8;
                else if (importance <= NotificationManager.IMPORTANCE_LOW)
                    errors |= 0x10;
                Log2.root.debug("checkNotificationRequirements: channel importance (%s)",
                        importance);
            }
        }
        if (null != channel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Bit 0x20 is independent of the importance bits and is set whenever vibration is off
            // for the channel.
            final boolean vibrates = channel.shouldVibrate();
            Log2.root.debug("checkNotificationRequirements: channel vibrates (%s)", vibrates);
            if (!vibrates)
                errors |= 0x20;
        }
        return errors;
    }

    /**
     * Creates a copy of the given notification channel.
     *
     * @param orgChannel the original channel
     * @return a copy of the given notification channel
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    public static NotificationChannel copyChannel(@NonNull final NotificationChannel orgChannel) {
        // The copy always gets the fixed warnings channel id, whatever the id of orgChannel; only
        // the name and importance come from the constructor, and the rest is copied by setters
        // below.
        final NotificationChannel channel = new NotificationChannel(
                "0:warnings:notification:channel:v2", orgChannel.getName(), orgChannel.getImportance());
        final int sdk_level = Build.VERSION.SDK_INT;
        if (sdk_level >= Build.VERSION_CODES.Q) {
            channel.setAllowBubbles(orgChannel.canBubble());
        }
        channel.setBypassDnd(orgChannel.canBypassDnd());
        channel.setShowBadge(orgChannel.canShowBadge());
        channel.enableLights(orgChannel.shouldShowLights());
        channel.setVibrationPattern(orgChannel.getVibrationPattern());
        channel.enableVibration(orgChannel.shouldVibrate());
        if (sdk_level >= Build.VERSION_CODES.R) {
            // On R every copy is treated as a conversation; from S only a channel that is a
            // conversation and not demoted keeps its parent and conversation ids.
            boolean isConversationChannel = sdk_level >= Build.VERSION_CODES.S
                    ? orgChannel.isConversation() && !orgChannel.isDemoted()
                    : true;
            if (isConversationChannel)
                channel.setConversationId(orgChannel.getParentChannelId(), orgChannel.getConversationId());
        }
        channel.setDescription(orgChannel.getDescription());
        channel.setGroup(orgChannel.getGroup());
        channel.setLightColor(orgChannel.getLightColor());
        channel.setLockscreenVisibility(orgChannel.getLockscreenVisibility());
        // Sound and audio attributes are copied together, so flags such as enforced audibility
        // carry over to the copy.
        channel.setSound(orgChannel.getSound(), orgChannel.getAudioAttributes());
        if (sdk_level >= Build.VERSION_CODES.TIRAMISU) {
            channel.setBlockable(orgChannel.isBlockable());
        }
        return channel;
    }

    /**
     * Opens the notification settings that fit the first set error flag.
     *
     * @param flags the error flags as returned by {@link #checkRequirements(Context, String)}
     * @param activity for showing the user interface
     */
    public static void openSettingsFor(int flags, @NonNull final AppCompatActivity activity) {
        // Bits are tested in the order 1, 4, 8, 0x10, 2, and only the first match opens a screen.
        // For example, flags 0x12 reach the 0x10 branch first. Only bit 8 targets the warnings
        // channel. Flags of 0 or only 0x20 open nothing.
        if ((flags & 1) != 0) {
            openNotificationSettings(activity, null);
        }
        else if ((flags & 4) != 0) {
            openNotificationSettings(activity,null);
        }
        else if ((flags & 8) != 0) {
            openNotificationSettings(activity, "0:warnings:notification:channel:v2");
        }
        else if ((flags & 0x10) != 0) {
            openNotificationSettings(activity, null);
        }
        else if ((flags & 2) != 0) {
            openNotificationSettings(activity, null);
        }
    }

    /**
     * Opens the notification settings of the app
     *
     * @param activity for showing the user interface
     * @param channel key of the channel
     */
    public static void openNotificationSettings(@NonNull final AppCompatActivity activity, @Nullable final String channel) {
        final String PACKAGE_NAME = activity.getPackageName();
        // From O the extras use the platform names for package and channel; older versions pass
        // the app package and uid under the keys app_package and app_uid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.provider.extra.APP_PACKAGE", PACKAGE_NAME);
            // Without a channel id the app-level notification screen opens instead of a single
            // channel's screen.
            if (channel != null)
                intent.putExtra("android.provider.extra.CHANNEL_ID", channel);
            activity.startActivity(intent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("app_package", PACKAGE_NAME).putExtra("app_uid", activity.getApplicationInfo().uid));
        }
        else {
            activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("app_package", PACKAGE_NAME).putExtra("app_uid", activity.getApplicationInfo().uid));
        }
    }

    /**
     * Gets the sound duration in milliseconds or -1 if unknown
     *
     * @param context for resolving the uri of the sound
     * @param sound the sound to play
     * @return duration in milliseconds or negative value if not possible
     */
    public static int getSoundDuration(@NonNull Context context, @NonNull Uri sound) {
        final MediaMetadataRetriever meta = new MediaMetadataRetriever();
        try {
            try {
                // The context-based source is tried first; on IllegalArgumentException the uri
                // string is used as a path with no headers.
                meta.setDataSource(context, sound);
            }
            catch (IllegalArgumentException e) {
                meta.setDataSource(sound.toString(), Collections.emptyMap());
            }
            // A missing duration makes parseInt throw, which the catch below turns into -1.
            return Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (Throwable tr) {
            Log2.root.warnWithException(tr, "could not get sound duration");
        }
        finally {
            try {
                // release runs on success and on failure alike; an IOException from it is only
                // logged and does not change the result.
                meta.release();
            }
            catch (IOException e) {
                Log2.root.warnThrowable(e);
            }
        }
        // Reached only when resolving or parsing failed.
        return -1;
    }

    /**
     * Can bypass dnd.
     *
     * @return true, if the warnings channel may bypass dnd or the check does not apply
     */
    public final boolean canBypassDnd() {
        // Below O there is no channel, and an absent channel also yields true.
        final NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? notificationManager.getNotificationChannel("0:warnings:notification:channel:v2") : null;
        if (null != channel) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String manufaturer = android.os.Build.MANUFACTURER;
                Log2.root.debug("manufacturer %s", manufaturer);
                // Xiaomi devices up to Q, matched exactly and case-sensitively, always report true
                // without consulting the channel; all other devices use the channel's own setting.
                return manufaturer.equals("Xiaomi") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                        ? true
                        : channel.canBypassDnd();
            }
        }
        return true;
    }

    /**
     * Post notification.
     *
     * @param id           the notification identifier
     * @param notification the created notification
     * @param quiet        skip adjusting the ringer
     */
    public final void postNotification(int id, @NonNull Notification notification,
                                 boolean quiet) {
        // When quiet is set or the device is below O, the audio is left as it is, but the
        // notification is still posted at the end.
        if (!quiet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = notification.getChannelId();
            Log2.root.debug("shouldSound: group alert behaviour %d, audio attr %s",
                    notification.getGroupAlertBehavior(), notification.audioAttributes);
            boolean sound;
            // GROUP_ALERT_ALL always sounds, CHILDREN only for non-summary notifications, and
            // SUMMARY only for the summary. For example, a group summary under
            // GROUP_ALERT_CHILDREN causes no audio change.
            switch (notification.getGroupAlertBehavior()) {
            case Notification.GROUP_ALERT_ALL:
                sound = true;
                break;
            case Notification.GROUP_ALERT_CHILDREN:
                sound = 0 == (notification.flags & Notification.FLAG_GROUP_SUMMARY);
                break;
            case Notification.GROUP_ALERT_SUMMARY:
                sound = 0 != (notification.flags & Notification.FLAG_GROUP_SUMMARY);
                break;
            default:
                sound = false;
            }
            if (sound) {
                // The critical_alerts preference defaults to false, so no audio is changed until
                // it is enabled; notification policy access is also required.
                final SharedPreferences settings = appContext.getSharedPreferences("notification:manager", Context.MODE_PRIVATE);
                final boolean prefCritical = settings.getBoolean("critical_alerts", false);
                final NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                boolean permitted = prefCritical && nm.isNotificationPolicyAccessGranted();
                if (permitted) {
                    final boolean canBypassDnd;
                    final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (null != channel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String manufaturer = Build.MANUFACTURER;
                        Log2.root.debug("manufacturer %s", manufaturer);
                        // Same rule as canBypassDnd, but the manufacturer is compared
                        // case-insensitively and the posted notification's own channel is used;
                        // with no channel the bypass counts as allowed.
                        canBypassDnd = manufaturer.equalsIgnoreCase("xiaomi")
                                && Build.VERSION.SDK_INT <= 29 ? true : channel.canBypassDnd();
                    }
                    else
                        canBypassDnd = true;
                    permitted = canBypassDnd;
                }
                // From here sound holds only if the preference, policy access and channel bypass
                // all hold.
                sound = permitted;
                if (sound) {
                    synchronized (this) {
                        // Saving only when nothing is saved keeps the pre-alert state across
                        // overlapping alerts, instead of the normal mode this method forces next.
                        if (savedRingerMode < 0)
                            savedRingerMode = audioManager.getRingerMode();
                        Log2.root.debug("adjustAudio: current ringer mode is %d", savedRingerMode);
                        if (savedInterruptionFilter < 0) {
                            savedInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                        }
                        Log2.root.debug("adjustAudio: current interruption filter is %d",
                                savedInterruptionFilter);
                        try {
                            // A SecurityException is logged and the method carries on with the
                            // rest of the adjustment.
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }
                        catch (SecurityException e) {
                            Log2.root.warnThrowable(e);
                        }
                        final boolean mustBypassDnd;
                        final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                        // Audio attributes with FLAG_AUDIBILITY_ENFORCED take the ringer-only
                        // path; all other channels take the stream-volume path.
                        if (channel != null && null != channel.getAudioAttributes()
                                && 0 != (channel.getAudioAttributes().getFlags() & AudioAttributes.FLAG_AUDIBILITY_ENFORCED)) {
                            mustBypassDnd = true;
                        }
                        else
                            mustBypassDnd = false;
                        if (mustBypassDnd) {
                            // If the ringer was already normal, nothing needs restoring and no
                            // timer is scheduled.
                            if (savedRingerMode != AudioManager.RINGER_MODE_NORMAL) {
                                // Local copies are used because the fields are cleared right after
                                // scheduling, before the timer fires.
                                final int interruptionFilter = savedInterruptionFilter;
                                Uri media = null;
                                final NotificationChannel c =
                                        notificationManager.getNotificationChannel(channelId);
                                if (null != c)
                                    media = c.getSound();
                                // The restore waits for the sound to finish: an unknown length
                                // waits 5000 ms, and anything shorter than 3000 ms waits 3000. For
                                // example, 1200 ms becomes 3000 and 8000 ms stays 8000.
                                int duration = null != media
                                        ? getSoundDuration(appContext, media) : -1;
                                // unknown duration: wait 5 seconds, at least 3 seconds in any case
                                if (duration < 0)
                                    duration = 5000;
                                // RingerRestorer is handed this helper and the saved ringer mode
                                // and filter, which are read before the fields are reset.
                                Observable.timer(duration >= 3000 ? duration : 3000, TimeUnit.MILLISECONDS)
                                        .subscribe(new LambdaObserver<>(
                                                new RingerRestorer(this, savedRingerMode, interruptionFilter),
                                                Log2.root::warnThrowable, Functions.EMPTY_ACTION, Functions.emptyConsumer()));
                            }
                            // The fields are cleared at once, so a later resetAudio or
                            // restoreRingerState does not apply these values again; the scheduled
                            // timer is left to do it.
                            savedRingerMode = -1;
                            savedInterruptionFilter = -1;
                        }
                        else if (adjustedStream < 0) {
                            // Runs only when no stream is currently raised; while one is raised, a
                            // new alert just forces the normal ringer mode and relies on the
                            // pending resetAudio.
                            final NotificationChannel channel2 = notificationManager.getNotificationChannel(channelId);
                            // The stream comes from the channel's audio attributes; without a
                            // channel or attributes, the voice call stream is used.
                            adjustedStream = null != channel2 && null != channel2.getAudioAttributes()
                                    ? channel2.getAudioAttributes().getVolumeControlStream()
                                    : AudioManager.STREAM_VOICE_CALL;
                            Log2.root.debug(
                                    "adjustAudio: stream: volume %d (stream %d)",
                                    audioManager.getStreamVolume(adjustedStream),
                                    adjustedStream);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                Log2.root.debug("stream: min volume %d", audioManager.getStreamMinVolume(adjustedStream));
                            Log2.root.debug("adjustAudio: stream: max volume %d", audioManager.getStreamMaxVolume(adjustedStream));
                            Log2.root.debug("adjustAudio: stream: ringer mode %d", audioManager.getRingerMode());
                            // The current volume is saved before it is raised to maximum; flag 0
                            // changes it without showing volume UI.
                            savedStreamVolume = audioManager.getStreamVolume(adjustedStream);
                            audioManager.setStreamVolume(adjustedStream,
                                    audioManager.getStreamMaxVolume(adjustedStream), 0);
                            Uri media = null;
                            final NotificationChannel c =
                                    notificationManager.getNotificationChannel(channelId);
                            if (null != c)
                                media = c.getSound();
                            int duration = null != media
                                    ? getSoundDuration(appContext, media) : -1;
                            // unknown duration: wait 5 seconds, at least 3 seconds in any case
                            if (duration < 0)
                                duration = 5000;
                            // After the delay, resetAudio puts back both the stream volume and the
                            // saved ringer state, which this path left in the fields.
                            Observable.timer(duration >= 3000 ? duration : 3000, TimeUnit.MILLISECONDS)
                                    .subscribe(new LambdaObserver<Long>(ignored -> resetAudio(),
                                            Log2.root::warnThrowable, Functions.EMPTY_ACTION, Functions.emptyConsumer()));
                        }
                    }
                }
            }
        }
        final NotificationManagerCompat compat = NotificationManagerCompat.from(appContext);
        final Bundle extras = notification.extras;
        // The side-channel extra chooses the compat notify over the platform one; both post with a
        // null tag.
        final boolean useSideChannel = null != extras
                && extras.getBoolean("android.support.useSideChannel");
        final NotificationManager nm = notificationManager;
        if (useSideChannel) {
            compat.notify(null, id, notification);
        } else {
            nm.notify(null, id, notification);
        }
    }

    /**
     * Restores the stream volume raised for an alert, then the ringer state.
     */
    public final void resetAudio() {
        synchronized (this) {
            Log2.Broadcast broadcast = Log2.root;
            broadcast.debug("resetAudio: stream: %d, volume: %d, ringerMode: %d, interruptionFilter %d",
                    adjustedStream, savedStreamVolume, savedRingerMode, savedInterruptionFilter);
            // A stream of -1 means no volume was raised, and only the ringer state is restored.
            int stream = adjustedStream;
            if (stream >= 0) {
                broadcast.debug("resetAudio: stream: volume %d, max volume: %d", audioManager.getStreamVolume(stream), audioManager.getStreamMaxVolume(adjustedStream));
                // The volume is put back only if it is still at maximum, so a volume the user
                // changed during the alert is kept.
                if (audioManager.getStreamVolume(adjustedStream) == audioManager.getStreamMaxVolume(adjustedStream)) {
                    broadcast.debug("resetAudio: resetting stream volume");
                    audioManager.setStreamVolume(adjustedStream, savedStreamVolume, 0);
                }
                // Cleared whether or not the volume was changed, so the next alert can raise a
                // stream again.
                adjustedStream = -1;
            }
            // Ringer mode and interruption filter are restored last and their saved values
            // cleared.
            restoreRingerState();
            broadcast.debug("resetAudio: stream: %d, ringerMode: %d", adjustedStream, savedRingerMode);
        }
    }

    /**
     * Restore ringer state that has been saved previously.
     */
    public final synchronized void restoreRingerState() {
        // Values of -1 pass through and restoreRinger ignores them, so a second call changes
        // nothing.
        restoreRinger(savedRingerMode, savedInterruptionFilter);
        // Clean up
        savedRingerMode = -1;
        savedInterruptionFilter = -1;
    }

    /**
     * Restores the ringer state as it was known before the alert was posted.
     *
     * @param prevRinger the previously saved ringer
     * @param prevInterruptionFilter the previously acknowledged or received interruption filter
     */
    public final synchronized void restoreRinger(int prevRinger, int prevInterruptionFilter) {
        // A negative mode means nothing was saved, so the ringer stays as it is.
        if (prevRinger >= 0) {
            Log2.root.debug("resetRinger: resetting ringer mode");
            // When the saved mode is silent, the ringer passes through normal before being set
            // back to silent.
            if (prevRinger == AudioManager.RINGER_MODE_SILENT)
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setRingerMode(prevRinger);
        }
        // Setting the interruption filter needs M or later; a value of -1 skips it.
        if (prevInterruptionFilter >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log2.root.debug("resetRinger: resetting interruption filter");
            notificationManager.setInterruptionFilter(prevInterruptionFilter);
        }
    }
}
