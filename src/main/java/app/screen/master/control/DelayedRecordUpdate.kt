/*
 * Runnable passing the captured time plus 1000 to the presenter's elapsed-time update.
 */
package app.screen.master.control

class DelayedRecordUpdate(private val presenter: RecordControlPresenter, private val time: Long) : Runnable {
    override fun run() {
        presenter.updateElapsedTime(time + 1000)
    }

}
