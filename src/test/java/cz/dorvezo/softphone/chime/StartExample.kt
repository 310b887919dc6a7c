/*
 * A runnable example on the shared base rather than a check: it asserts nothing and writes to
 * stdout and a file.
 */
package cz.dorvezo.softphone.chime

import android.graphics.*
import android.view.*
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import java.io.FileOutputStream

/** Starts the app; prints what the meeting screen shows and saves it as target/meeting.png. */
class StartExample : MeetingTestBase() {
    private fun print(view: View) {
        // Walks depth-first, so texts print in child order; only shown TextViews are printed,
        // buttons included.
        if (view is TextView && view.isShown) println(view.text)
        (view as? ViewGroup)?.children?.forEach(::print)
    }

    @Test
    fun run() {
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        FileOutputStream("target/meeting.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
