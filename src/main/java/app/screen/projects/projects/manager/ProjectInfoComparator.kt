/*
 * Sorts ProjectInfo by lastAired in descending order, because the two values are passed to
 * compareValues swapped.
 */
package app.screen.projects.projects.manager

import domain.model.ProjectInfo

import java.util.Comparator

class ProjectInfoComparator<T> : Comparator<ProjectInfo> {
    override fun compare(o1: ProjectInfo, o2: ProjectInfo): Int {
        return compareValues(o2.lastAired, o1.lastAired)
    }

}
