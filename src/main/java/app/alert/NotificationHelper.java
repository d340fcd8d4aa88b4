/*
 * Turns a push payload into a visible alert and registers the notification channels those alerts
 * are posted to. For a test alert, showNotification first sends a synchronous local broadcast. If
 * a receiver marks it processed, the device only vibrates and plays the alarm sound, and nothing
 * is posted. Otherwise it picks the warnings or information channel from the payload's critical
 * level and sound, builds the alert and a group summary, and hands both to
 * NotificationRingerHelper. The channel ids it picks must match the ones
 * createNotificationChannels creates, and notificationCounter gives each alert its own id.
 */
package app.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import app.log.Log2;
import app.notification.NotificationRingerHelper;
import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.gcm.GCMPayload;
import de.fraunhofer.fokus.android.telderio.gcm.Gcm;
import de.fraunhofer.fokus.android.telderio.gcm.Kwrn;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances serve only as MediaPlayer completion listeners that release the player; everything
 * else is static.
 */
public final class NotificationHelper implements MediaPlayer.OnCompletionListener {

    /**
     * Shared across calls: getAndAdd hands out 0, 1, 2 and so on, so each alert gets a distinct
     * notification id and PendingIntent request code. That keeps FLAG_UPDATE_CURRENT from
     * overwriting the extras of an earlier alert's intent.
     */
    public static final AtomicInteger notificationCounter = new AtomicInteger(0);
    /**
     * Alternating off and on times in milliseconds: a 0 ms delay, 300 ms vibration, 50 ms pause,
     * 100 ms vibration, and so on. It is used for the test-alert vibration, the builder and the
     * warnings channel.
     */
    public static final long[] vibrationPattern = new long[] {
            0, 300, 50, 100, 50,
            300, 50, 100, 50, 300,
            50, 300
    };
    /**
     * Activity opened by tapping an alert. If not set beforehand, it is resolved on first need as
     * the package name plus ".MainActivity" and then reused.
     */
    public static Class<?> mainActivityClass = null;

    /**
     * payload.gcm must be non-null, since gcm.alert and gcm.critical are read unconditionally.
     */
    public static void showNotification(final Context context, final GCMPayload payload) {
        String alertText;
        Gcm gcm = payload.gcm;
        alertText = gcm.alert;

        final long[] pattern = vibrationPattern;

        // Test alerts show a fixed resource text instead of the pushed one, and are first offered
        // to in-app receivers.
        if (payload.kwrn != null && payload.kwrn.test) {
            // use resource alert message instead pushed test alerts
            alertText = context.getString(R.string.kwrn_test_alert);
            {
                // broadcast test message for all running instances.
                Intent dialogIntent = new Intent();
                dialogIntent.setAction("NotificationGenerator.TESTALERT_RECEIVED");
                // Receivers must read the subscription id under exactly this key.
                dialogIntent.putExtra("subcription:id", payload.kwrn.sub);
                boolean processed;
                {
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                    // sendBroadcastSync runs each matching receiver before returning and hands
                    // them this same Intent object, so a receiver that puts "processed" = true is
                    // seen on the next line. With no receiver the flag stays false and a normal
                    // notification follows.
                    broadcaster.sendBroadcastSync(dialogIntent);
                    processed = dialogIntent.getBooleanExtra("processed", false);
                }
                // get ringer state
                if (processed) {
                    Log2.root.debug("no need send a real notification");
                    // Vibrator.vibrate throws SecurityException without the VIBRATE permission;
                    // the catch still lets the method return without posting.
                    try {
                        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int ringerMode = manager.getRingerMode();

                        boolean vibrator = ringerMode != AudioManager.RINGER_MODE_SILENT;

                        // only vibrate in vibrate and ring mode
                        if (vibrator) {
                            Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                            if (vibrate != null && vibrate.hasVibrator()) {
                                // Repeat index -1 plays the pattern once.
                                vibrate.vibrate(pattern, -1);
                            }
                        }
                        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                            // The sound plays only in normal ringer mode. create returns null when
                            // the resource can't be prepared, and then nothing plays.
                            final MediaPlayer player = MediaPlayer.create(context, R.raw.alarm);
                            if (player != null) {
                                // A fresh instance is the listener; its onCompletion releases the
                                // player once playback ends.
                                player.setOnCompletionListener(new NotificationHelper());
                                player.start();
                            }
                        }
                    } catch (SecurityException e) {
                        // ignore
                    }

                    Log2.root.debug("generateNotification: returning after sync broadcast");
                    return;
                }
            }
        }
        // determine channel
        boolean critical = gcm.critical > 0;
        final String notificationChannelId;
        // The warnings channel is used only when a sound is given and the alert is critical or the
        // raw sound equals "alarm". The check runs before the extension is stripped, so critical 0
        // with sound "alarm.mp3" lands in the information channel, as does critical 1 with no
        // sound.
        if (gcm != null && gcm.sound != null && (gcm.critical > 0 || "alarm".equals(gcm.sound))) {
            // put alarm notifications to warning channel
            notificationChannelId = "0:warnings:notification:channel:v2";
        } else {
            // put report notification to information channel
            notificationChannelId = "1:information:notification:channel";
        }

        String notificationGroupId2 = "additional:notification:group";
        int summaryNotificationId = 1001;
        // Both channel ids chosen above match, so alerts go to the essential group with summary id
        // 1000.
        if (notificationChannelId.equals("1:information:notification:channel")
            || notificationChannelId.equals("0:warnings:notification:channel:v2")) {
            // group informational messages
            notificationGroupId2 = "essential:notification:group";
            summaryNotificationId = 1000;
        }
        final String notificationGroupId = notificationGroupId2;

        // tablet and phone notifications
        final NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);

        pushNotificationBuilder.setSmallIcon(R.drawable.ic_notification);
        pushNotificationBuilder.setTicker(context.getString(R.string.app_name));
        pushNotificationBuilder.setWhen(System.currentTimeMillis());
        pushNotificationBuilder.setContentTitle(context.getString(R.string.gcm_content_title));
        pushNotificationBuilder.setContentText(alertText);
        pushNotificationBuilder.setOngoing(false);
        pushNotificationBuilder.setAutoCancel(true);
        // Removed automatically after 3 days, that is 259,200,000 ms.
        pushNotificationBuilder.setTimeoutAfter(TimeUnit.DAYS.toMillis(3));
        // Same condition as the channel choice: warnings get maximum priority, everything else
        // high.
        pushNotificationBuilder.setPriority((gcm != null && gcm.sound != null && (gcm.critical > 0 || "alarm".equals(gcm.sound))) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH);

        // A payload without a sound (null or empty) skips the sound and vibration settings below.
        String soundFile = gcm.sound;
        Log2.root.debug("setSound( %s )", soundFile);

        if (soundFile != null && !soundFile.isEmpty()) {
            // strip the file extension to get the resource name
            int extensionIndex = soundFile.indexOf(".");
            if (extensionIndex >= 0) {
                soundFile = soundFile.substring(0, extensionIndex);
            }
            // "default", and so also "default.wav", uses the system default sound instead of a
            // bundled one.
            if ("default".equals(soundFile)) {
                pushNotificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                // The package name is cached in a shared static, so later calls skip the lookup.
                if (ResourceUtil.appPackageName == null) {
                    ResourceUtil.appPackageName = context.getApplicationInfo().packageName;
                }
                // getResourceId returns 0 for an unknown raw name, which gives a URI ending in
                // "/0".
                pushNotificationBuilder.setSound(Uri.parse("android.resource://"
                        + ResourceUtil.appPackageName
                        + "/"
                        + ResourceUtil.getResourceId(context, "raw", soundFile)));
            }
            try {
                AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = manager.getRingerMode();

                // Unlike the test path, both modes are named explicitly; silent mode gets no
                // vibration pattern.
                boolean vibrator = (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                                || (ringerMode == AudioManager.RINGER_MODE_NORMAL);

                // only vibrate in vibrate and ring mode
                if (vibrator) {
                    pushNotificationBuilder.setVibrate(pattern);
                }
            } catch (SecurityException e) {
                // ignored
            }
        }

        // describe notification text
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.gcm_content_title));
        // The expanded view shows the full alert text, which the collapsed single line may
        // truncate.
        bigTextStyle.bigText(alertText);
        pushNotificationBuilder.setStyle(bigTextStyle);

        // build intent
        //check class to delete pending intent
        if (mainActivityClass == null)
        {
            try {
                // A missing MainActivity becomes a RuntimeException, so showNotification fails
                // before anything is posted.
                mainActivityClass = Class.forName(context.getPackageName() + ".MainActivity");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("ClassToNotify not found", e);
            }
        }
        final Class main = mainActivityClass;

        Intent fullScreenIntent = new Intent(context, main);
        // The action lets the activity tell a tapped alert from other launches.
        fullScreenIntent.setAction("NotificationGenerator.NOTIFICATION");
        // use specific launchmode standard+clear top during manifest definition
        final int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP;

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is brought forward and
        // receives the intent through onNewIntent instead of a new instance being stacked.
        fullScreenIntent.setFlags(flags);
        // The payload travels as its toString form, so the activity has to parse that string back.
        fullScreenIntent.putExtra("GCMPayload", payload.toString());

        final int notificationId = notificationCounter.getAndAdd(1);
        // FLAG_ONE_SHOT lets the intent fire once, and FLAG_UPDATE_CURRENT refreshes the extras of
        // a matching existing PendingIntent. FLAG_IMMUTABLE exists only from API 23, hence the
        // version check.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                context, notificationId, fullScreenIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0x0));

        pushNotificationBuilder.setContentIntent(fullScreenPendingIntent);
        pushNotificationBuilder.setGroup(notificationGroupId);
        // Only the individual alerts sound or vibrate; the group summary stays silent.
        pushNotificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        //add summary notification
        final String notificationGroupSummaryText = context.getString(notificationGroupId.equals("essential:notification:group")?
                R.string.notification_essential_summary :
                R.string.notification_additional_summary);

        // The summary uses the same channel and group key as the alert, so the system bundles them
        // together.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
        // describe notification summary text
        builder.setContentTitle(notificationGroupSummaryText);
        builder.setSmallIcon(R.drawable.ic_notification);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(notificationGroupSummaryText);
        inboxStyle.setSummaryText(notificationGroupSummaryText);
        builder.setStyle(inboxStyle);
        // group notifications
        builder.setGroup(notificationGroupId);
        builder.setGroupSummary(true);
        // Before Android N the summary is what appears for the group, so it needs its own body
        // text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentText(notificationGroupSummaryText);
        }

        final Notification summaryNotification = builder.build();
        final int summaryId = summaryNotificationId;
        final boolean quiet = !critical;

        // The alert is posted first and then the summary. The summary always passes quiet true,
        // while the alert passes false only when critical.
        NotificationRingerHelper.getInstance(context).postNotification(notificationId, pushNotificationBuilder.build(), quiet);
        if (summaryNotification != null) {
            NotificationRingerHelper.getInstance(context).postNotification(summaryId, summaryNotification, true);
        }

        Log2.root.debug("generateNotification: returning after submitting notification operation");
    }

    /**
     * Setup Notification Channels
     */
    public static boolean createNotificationChannels(final Context context) {
        // Since android Oreo notification channel is needed.
        // Check if notification channel exists and if not create one
        boolean migrated = false;

        // Channels exist only from Android O; on older releases nothing is created and false is
        // returned. True is returned only when the old warnings channel was found and migrated,
        // and in that call the groups and the three channels below are not created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // some names changes and migration should be only performed once
            String oldSoundChannelId = "0:warnings:notification:channel";
            // The id without ":v2" is the earlier warnings channel; finding it selects the
            // migration branch.
            NotificationChannel oldSoundChannel = manager.getNotificationChannel(oldSoundChannelId);
            if (oldSoundChannel != null) {
                Log2.root.debug("registerNotificationChannels: migrating alarm channel having sound %s", oldSoundChannel.getSound());
                // we already have an old channel - check if the sound is still the default channel
                Log2.root.debug("registerNotificationChannels: new settings %d", NotificationRingerHelper.checkRequirements(context, oldSoundChannel.getId()));
                final NotificationChannel toBeDeletedChannel = oldSoundChannel;

                // A channel's sound can't be changed by the app once the channel is created. So a
                // copy is made, possibly given a new sound, and created after the old channel is
                // deleted.
                NotificationChannel migratedSoundChannel = NotificationRingerHelper.copyChannel(toBeDeletedChannel);

                boolean hasUserSound;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    hasUserSound = toBeDeletedChannel.hasUserSetSound();
                } else {
                    hasUserSound = true;
                    Uri soundUri = oldSoundChannel.getSound();
                    if (soundUri != null) {
                        if (soundUri.toString().startsWith("android.resource://" + context.getPackageName())) {
                            hasUserSound = false;
                        }
                    }
                }

                if (!hasUserSound) {
                    // we reset ringtone to undownloadable custom resource.
                    AudioAttributes old = toBeDeletedChannel.getAudioAttributes();
                    // The copy gets the bundled alarm sound, addressed by resource name, and
                    // reuses the old channel's audio attributes.
                    migratedSoundChannel.setSound(Uri.parse("android.resource://"
                            + context.getApplicationContext().getPackageName()
                            + "/raw/alarm"), old);
                }

                // delete old channel
                String channelId = toBeDeletedChannel.getId();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.deleteNotificationChannel(channelId);
                }

                // recreate the previous channel with new settings
                manager.createNotificationChannel(migratedSoundChannel);

                migrated = true;
            } else {
                // create channel groups
                NotificationChannelGroup essentialChannelGroup = new NotificationChannelGroup("0:essential:notification:channel:group",
                        context.getString(R.string.essential_channel_group_name));
                NotificationChannelGroup additionalChannelGroup = new NotificationChannelGroup("1:additional:notification:channel:group",
                        context.getString(R.string.additional_channel_group_name));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannelGroup(essentialChannelGroup);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannelGroup(additionalChannelGroup);
                }

                //// enable unique settings for all notifications in channel
                final String warningsId = "0:warnings:notification:channel:v2";
                final CharSequence warningsName = context.getString(R.string.warnings_channel_name);
                final String warningsDescription = context.getString(R.string.warnings_channel_description);
                final int warningsImportance = NotificationManager.IMPORTANCE_HIGH;
                // show a notification dot in launcher by default
                final boolean warningsBadge = true;
                // allow breaking through DND settings
                final boolean warningsBypassDnd = true;
                // show complete warning notification on lockscreen
                final int warningsLockscreenVisibility = Notification.VISIBILITY_PUBLIC;

                NotificationChannel warnings = new NotificationChannel(warningsId, warningsName, warningsImportance);
                warnings.setShowBadge(warningsBadge);
                warnings.setBypassDnd(warningsBypassDnd);
                warnings.setLockscreenVisibility(warningsLockscreenVisibility);
                warnings.setDescription(warningsDescription);
                // configure LED lights for this channel
                warnings.enableLights(true);
                warnings.setLightColor(context.getColor(R.color.colorAccent));
                warnings.enableVibration(true);
                // Same pattern as the test-alert vibration and the builder, so all paths vibrate
                // alike.
                warnings.setVibrationPattern(vibrationPattern);
                warnings.setGroup(essentialChannelGroup.getId());
                // The sound is addressed by raw resource name, and FLAG_AUDIBILITY_ENFORCED asks
                // the system to keep it audible.
                warnings.setSound(Uri.parse("android.resource://"
                        + context.getApplicationContext().getPackageName()
                        + "/raw/alarm"),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .build());

                Log2.root.debug("setupNotificationChannel: creating channel %s", warnings);
                manager.createNotificationChannel(warnings);

                // Must equal the information id chosen in showNotification. No sound is set, so
                // this channel keeps the default notification sound.
                final String escalatedId = "1:information:notification:channel";
                final CharSequence escalatedName = context.getString(R.string.information_channel_name);
                final String escalatedDescription = context.getString(R.string.information_channel_description);
                final int escalatedImportance = NotificationManager.IMPORTANCE_HIGH;
                // show a notification dot in launcher by default
                final boolean escalatedBadge = true;
                // don't allow breaking through DND settings
                final boolean escalatedBypassDnd = false;
                // show complete notification on lockscreen
                final int escalatedLockscreenVisibility = Notification.VISIBILITY_PUBLIC;

                NotificationChannel escalated = new NotificationChannel(escalatedId, escalatedName, escalatedImportance);
                escalated.setShowBadge(escalatedBadge);
                escalated.setBypassDnd(escalatedBypassDnd);
                escalated.setLockscreenVisibility(escalatedLockscreenVisibility);
                escalated.setDescription(escalatedDescription);
                // configure LED lights for this channel
                escalated.enableLights(true);
                escalated.setLightColor(context.getColor(R.color.colorPrimary));
                escalated.enableVibration(true);
                escalated.setGroup(essentialChannelGroup.getId());

                Log2.root.debug("setupNotificationChannel: creating channel %s", escalated);
                manager.createNotificationChannel(escalated);

                // Default importance makes a sound but no heads-up popup, and the channel goes in
                // the additional group.
                final String gaId = "0:guardian:angel:notification:channel";
                final CharSequence gaName = context.getString(R.string.ga_channel_name);
                final String gaDescription = context.getString(R.string.ga_channel_description);
                final int gaImportance = NotificationManager.IMPORTANCE_DEFAULT;
                // don't show a notification dot in launcher per default
                final boolean gaBadge = false;
                // don't allow breaking through DND settings
                final boolean gaBypassDnd = false;
                // show guardian angel notifications on lockscreen
                final int gaLockscreenVisibility = Notification.VISIBILITY_PUBLIC;

                NotificationChannel guardianAngel = new NotificationChannel(gaId, gaName, gaImportance);
                guardianAngel.setShowBadge(gaBadge);
                guardianAngel.setBypassDnd(gaBypassDnd);
                guardianAngel.setLockscreenVisibility(gaLockscreenVisibility);
                guardianAngel.setDescription(gaDescription);
                // don't configure LED lights for this channel
                guardianAngel.enableLights(false);
                guardianAngel.setGroup(additionalChannelGroup.getId());

                Log2.root.debug("setupNotificationChannel: creating channel %s", guardianAngel);
                manager.createNotificationChannel(guardianAngel);
            }
        }

        return migrated;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Frees the player's native resources once the alarm sound has finished.
        mediaPlayer.release();
    }

}
