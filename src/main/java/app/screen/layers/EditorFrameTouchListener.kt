/*
 * Sends each touch event to the frame's handleTouch and returns true, so the event counts as
 * handled.
 */
package app.screen.layers

import android.view.MotionEvent
import android.view.View

class EditorFrameTouchListener(val frame : EditorFrame) : View.OnTouchListener
{
	override fun onTouch(view : View?, event : MotionEvent) : Boolean
	{
		frame.handleTouch(event)
		return true
	}
}
