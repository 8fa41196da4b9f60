/*
 * Predicate that keeps every InputFilter except a LengthFilter.
 */
package framework.viewmodel.adapter.text

import android.text.InputFilter

internal val NotLengthFilter: (InputFilter) -> Boolean = { it !is InputFilter.LengthFilter }
