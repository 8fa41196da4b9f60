/*
 * Appends each batch of group entries to the list it was given and passes the whole growing list,
 * not just the new batch, to success on every call.
 */
package domain.services

import callbacks.Callback1

class GroupsListCallback(
    private val resultList: MutableList<FacebookService.GroupEntry>,
    private val success: Callback1<List<FacebookService.GroupEntry>>
) : Callback1<List<FacebookService.GroupEntry>> {

    override fun invoke(list: List<FacebookService.GroupEntry>) {
        resultList.addAll(list)
        success(resultList)
    }
}
