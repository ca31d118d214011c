/*
 * Turns Firebase Cloud Messaging pushes into system notifications. onMessageReceived reads the
 * data field "type" and hands moderation, code and support pushes to their own builders; all
 * others become a chat reply or, for "agent", an agent-turn notice. Every path takes title and
 * body from the notification payload, then the data map, then fixed text. It creates its channel
 * before posting and sets a tap intent that opens MainActivity, and the section builders also copy
 * the data map onto that intent.
 */
package com.belratia.orbytllm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OrbMessagingService : FirebaseMessagingService() {

    /**
     * The system keys user settings by channel id, so a changed id creates a new channel; group
     * keys bundle one kind of notification together.
     */
    companion object {
        private const val CHANNEL_CHAT = "orbyt_chat"
        private const val CHANNEL_AGENT = "orbyt_agent"
        private const val GROUP_AGENT = "orbyt_agent_group"

        private const val CHANNEL_MODERATION = "orbyt_moderation"
        private const val GROUP_MODERATION = "orbyt_moderation_group"
        private const val CHANNEL_CODE = "orbyt_code"
        private const val GROUP_CODE = "orbyt_code_group"
        private const val CHANNEL_SUPPORT = "orbyt_support"
        private const val GROUP_SUPPORT = "orbyt_support_group"
    }

    /**
     * Called when Firebase issues or rotates the registration token; the token goes to Fcm.update
     * with this service as context.
     */
    override fun onNewToken(token: String) {
        Fcm.update(this, token)
    }

    /**
     * The type checks run before the mute check, so moderation, code and support pushes are never
     * muted by source; a missing or unknown type falls through to the chat path.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] == "moderation") {
            showModeration(message)
            return
        }
        if (message.data["type"] == "code") {
            showCode(message)
            return
        }
        if (message.data["type"] == "support") {
            showSupport(message)
            return
        }

        val isAgent = message.data["type"] == "agent"
        // Per-source mute: agent pushes from a muted source are dropped here.
        if (isAgent && NotifyPrefs.isMuted(this, message.data["source"])) return
        val title = message.notification?.title
            ?: message.data["title"]
            ?: if (isAgent) "Agent" else "OrbytLLM"
        // Chat pushes may carry their text under "reply"; that key is read only here, after the
        // notification body and "body".
        val body = message.notification?.body
            ?: message.data["body"]
            ?: message.data["reply"]
            ?: if (isAgent) "Turn complete" else "New reply"

        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val channelId = if (isAgent) CHANNEL_AGENT else CHANNEL_CHAT
        // Creating a channel that already exists leaves its user settings alone, so doing it on
        // each push just makes sure it exists before notify.
        mgr.createNotificationChannel(
            NotificationChannel(
                channelId,
                if (isAgent) "Agent turns" else "Chat replies",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 and an intent without extras mean all chat and agent notifications share
        // one PendingIntent that brings MainActivity forward.
        val pending = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_nav_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
        // Only agent notices are grouped; chat replies stand alone.
        if (isAgent) builder.setGroup(GROUP_AGENT)

        // The id is milliseconds modulo 100 000, so 123456789 ms gives 56789; ids repeat every 100
        // seconds, and posting a still-shown id replaces that notification.
        mgr.notify((System.currentTimeMillis() % 100_000).toInt(), builder.build())
    }

    /**
     * Posts a moderation update whose tap opens the moderation section with the push data as
     * extras.
     */
    private fun showModeration(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Moderation"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "New moderation update"

        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MODERATION,
                "Moderation",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        // The id doubles as the request code: intents differing only in extras would otherwise
        // share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite an earlier
        // notification's extras.
        val id = (System.currentTimeMillis() % 100_000).toInt()
        // The whole data payload rides along on the tap intent so
        // MainActivity can read it as extras.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_OPEN_SECTION, "moderation")
        // Data entries are added after open_section, so a data key named open_section replaces it.
        for ((k, v) in message.data) intent.putExtra(k, v)
        val pending = PendingIntent.getActivity(
            this, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif = NotificationCompat.Builder(this, CHANNEL_MODERATION)
            .setSmallIcon(R.drawable.ic_nav_moderation)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup(GROUP_MODERATION)
            .build()

        mgr.notify(id, notif)
    }

    /**
     * Same flow as showModeration for code-approval pushes, with its own channel, group and
     * section.
     */
    private fun showCode(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Qwen Code"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "New update"

        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CODE,
                "Code approvals",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        val id = (System.currentTimeMillis() % 100_000).toInt()
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_OPEN_SECTION, "code")
        for ((k, v) in message.data) intent.putExtra(k, v)
        val pending = PendingIntent.getActivity(
            this, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif = NotificationCompat.Builder(this, CHANNEL_CODE)
            .setSmallIcon(R.drawable.ic_nav_code)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup(GROUP_CODE)
            .build()

        mgr.notify(id, notif)
    }

    /**
     * Same flow for support email pushes; unlike the moderation and code notices it expands to
     * show the full body.
     */
    private fun showSupport(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Support email"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "New support email"

        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SUPPORT,
                "Support email",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        val id = (System.currentTimeMillis() % 100_000).toInt()
        // Deep-link the tap straight into the Support page, with the data
        // payload copied onto the intent as extras.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_OPEN_SECTION, "support")
        for ((k, v) in message.data) intent.putExtra(k, v)
        val pending = PendingIntent.getActivity(
            this, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif = NotificationCompat.Builder(this, CHANNEL_SUPPORT)
            .setSmallIcon(R.drawable.ic_mail)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup(GROUP_SUPPORT)
            .build()

        mgr.notify(id, notif)
    }
}
