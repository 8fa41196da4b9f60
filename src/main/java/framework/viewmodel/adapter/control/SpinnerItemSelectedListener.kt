package framework.viewmodel.adapter.control

import android.view.View
import android.widget.AdapterView

class SpinnerItemSelectedListener<T>(private val spinnerAdapter: SpinnerAdapter<T, *>)
    : AdapterView.OnItemSelectedListener
{
    // The first callback comes from the spinner's initial layout; it restores the current selection instead.
    private var ignoreFirst = true

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The item is only used after the first callback; the first one restores the stored
        // selection instead.
        val item = spinnerAdapter.maybeDefault(position)
        if (ignoreFirst) {
            // Cleared first: setSelection may call back at once, which then counts as a selection.
            ignoreFirst = false
            spinnerAdapter.spinner.setSelection(
                spinnerAdapter.indexMap[spinnerAdapter.value] ?: throw IllegalArgumentException()
            )
        }
        else spinnerAdapter.notifySelected(item)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Observers get the default only if it differs from the current selection.
        spinnerAdapter.notifySelected(spinnerAdapter.defaultValue)
    }
}
