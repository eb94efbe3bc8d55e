// The host launcher: starts the server stand-in, runs the app under Robolectric, prints its screen and
// saves target/screen.png. Run as `mvn -q test -Dtest=AppHost`.
package io.leaf.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.leaf.core.infrastructure.container.ContainerActivity
import io.whats.seen.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs the main looper, and lets the app's threads work, until condition holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

fun ContainerActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun ContainerActivity.shows(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        val server = SubscriptionServer().start()
        try {
            val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
            idleUntil { activity.text(R.id.subscription_validity).isNotEmpty() }
            println("Subscription: " + activity.text(R.id.subscription_validity))
            if (activity.shows(R.id.profiles_amount)) println(activity.text(R.id.profiles_amount))
            val buttons = listOf(R.id.back, R.id.details, R.id.buy, R.id.watch_ad, R.id.restore, R.id.dev)
            println("Buttons: " + buttons.filter { activity.shows(it) }.joinToString { activity.text(it) })
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
            stopKoin()
        }
    }
}
