package com.belratia.orbytllm

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.stubs.Stubs
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start command (README): does the host's part only. Starts the stand-in backends and
 * Firebase's provider, restores a moderation key saved earlier (-Dapp.key), plays FCM when asked (-Dapp.token, -Dapp.push), launches MainActivity with
 * an optional deep-link intent (-Dapp.action, -Dapp.extras=k=v,k=v), lets it settle (-Dapp.settleMs),
 * prints the texts on screen and writes a screenshot (-Dapp.shot, default app.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    private fun pairs(p: String?) = p.orEmpty().split(',').filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }

    // Frames follow the looper's clock, a frame at a time, so a spinner's endless animation can't
    // keep the looper busy for ever.
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(16) }
    }

    @Test
    fun launch() {
        Stubs.start()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.belratia.orbytllm.firebaseinitprovider")
        // a moderation key the user saved in an earlier session
        System.getProperty("app.key")?.let { ModerationApi.saveKey(ctx, it) }
        System.getProperty("app.token")?.let { Robolectric.setupService(OrbMessagingService::class.java).onNewToken(it) }
        System.getProperty("app.push")?.let { push ->
            val msg = RemoteMessage.Builder("orbyt@fcm").apply { pairs(push).forEach { (k, v) -> addData(k, v) } }.build()
            Robolectric.setupService(OrbMessagingService::class.java).onMessageReceived(msg)
            shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).allNotifications.forEach {
                println("notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
            }
        }
        ShadowChoreographer.setPaused(true)
        val intent = Intent(ctx, MainActivity::class.java)
        System.getProperty("app.action")?.let { intent.action = it }
        pairs(System.getProperty("app.extras")).forEach { (k, v) -> intent.putExtra(k, v) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle(System.getProperty("app.settleMs")?.toLong() ?: 6000)

        val decor = controller.get().window.decorView
        println("---- screen texts ----")
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun print(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
            n.children.forEach(::print)
        }
        compose(decor)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::print)
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val shot = File(System.getProperty("app.shot") ?: "app.png")
        shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${shot.absolutePath} ----")
        controller.pause().stop().destroy()
    }
}
