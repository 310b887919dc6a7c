package cz.dorvezo.softphone.chime

import android.graphics.*
import android.view.*
import android.widget.TextView
import org.junit.Test
import java.io.FileOutputStream

/** The app under Robolectric: the start opens the meeting screen; prints what it shows, saves target/meeting.png. */
class StartExample : MeetingTestBase() {
    private fun print(view: View) {
        if (view is TextView && view.isShown) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    @Test
    fun run() {
        start()
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/meeting.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
