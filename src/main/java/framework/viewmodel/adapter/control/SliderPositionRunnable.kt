/*
 * Retries thumb placement for a saved fraction once it runs from the slider's queue.
 */
package framework.viewmodel.adapter.control

class SliderPositionRunnable(private val owner: SliderAdapter, private val position: Float): Runnable {
    override fun run() {
        owner.updateThumbPosition(position)
    }
}
