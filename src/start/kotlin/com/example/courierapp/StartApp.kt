package com.example.courierapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher would, under Robolectric, against the API stand-in: the activity of
 * the manifest's MAIN/LAUNCHER filter opens and its screen is written to target/screenshots/.
 * Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.phone=... -Dstart.password=... logs a courier in first, so the launcher goes on to Home.)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        System.getProperty("start.phone")?.let { logIn(it, System.getProperty("start.password", "")) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        waitFor("the first screen") { true }
        Thread.sleep(1500)
        val shown = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
            ?.let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() } ?: activity
        waitFor("its data") { true }
        Thread.sleep(1500)
        waitFor("its data") { true }
        println("Started ${shown.javaClass.simpleName}; screen: ${saveScreen(shown, shown.javaClass.simpleName)}")
    }
}

/** Draws the activity's window into target/screenshots/NAME.png (needs graphics mode NATIVE). */
fun saveScreen(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png")
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absoluteFile
}
