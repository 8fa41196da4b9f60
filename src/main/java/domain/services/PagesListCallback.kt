/*
 * Appends each batch of page entries to the list it was given and passes the whole growing list,
 * not just the new batch, to success on every call.
 */
package domain.services

import callbacks.Callback1

class PagesListCallback(
    private val resultList: MutableList<FacebookService.PageEntry>,
    private val success: Callback1<List<FacebookService.PageEntry>>
) : Callback1<List<FacebookService.PageEntry>> {

    override fun invoke(list: List<FacebookService.PageEntry>) {
        resultList.addAll(list)
        success(resultList)
    }
}
