/*
 * Toggles a devMode preference when the view is clicked rapidly, keeping recent click times in the
 * supplied list. Once the list reaches five entries, the oldest is dropped and the remaining four
 * must span under 1000 ms. For example, clicks at 0, 900, 1000, 1100 and 1200 leave 900 to 1200, a
 * 300 ms span, so the mode flips and the list is cleared.
 */
package utils

import android.content.Context
import android.view.View
import android.widget.Toast
import java.util.LinkedList

class DevModeClickListener(
    private val developerClicks: LinkedList<Long>,
    private val view: View,
    private val devModeLogger: (Boolean) -> Unit,
    private val employeeFlagSetter: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        developerClicks.add(System.currentTimeMillis())
        if (developerClicks.size >= 5) {
            developerClicks.remove()
            if (developerClicks.last - developerClicks.first < 1000) {
                developerClicks.clear()

                val preferences = view.context.getSharedPreferences(view.context.packageName + "_preferences", Context.MODE_PRIVATE)
                if (preferences.getBoolean("devMode", false)) {

                    preferences.edit().putBoolean("devMode", false).apply()

                    devModeLogger(false)

                    Toast.makeText(view.context, "Debug mode disabled!", Toast.LENGTH_SHORT).show()
                } else {
                    preferences.edit().putBoolean("devMode", true).apply()

                    devModeLogger(true)

                    Toast.makeText(view.context, "Debug mode enabled!", Toast.LENGTH_SHORT).show()

                    // Turning debug mode on also sets recngoEmployee, but only if it is not
                    // already set; turning debug mode off leaves that flag as it is.
                    if (!preferences.getBoolean("recngoEmployee", false)) {
                        preferences.edit().putBoolean("recngoEmployee", true).apply()

                        employeeFlagSetter()
                    }
                }
            }
        }
    }
}
