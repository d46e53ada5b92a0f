// Stand-in for the Kotlin Android Extensions' synthetic views of activity_waiting (that compiler
// plugin does not exist for Maven): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_waiting

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.galtarex.video.clarooh.R

val Activity.idphone: TextView get() = findViewById(R.id.idphone)
val Activity.btnpermission: Button get() = findViewById(R.id.btnpermission)
val Activity.btnacept: Button get() = findViewById(R.id.btnacept)
val Activity.videoLayout: View get() = findViewById(R.id.videoLayout)
