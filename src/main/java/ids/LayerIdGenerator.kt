package ids

import domain.model.LayerInfo

/**
 * Ids for new layers of a project: "l" and the number after the highest one the project's layers
 * already use in that form ("l1", "l2"...), so a new id never repeats an existing one.
 */
object LayerIdGenerator {
    fun generate(layers: List<LayerInfo>): String {
        // Ids not of the form "l" plus a number are ignored; with none, the result is "l1".
        val highest = layers
            .mapNotNull { if (it.id.startsWith("l")) it.id.substring(1).toIntOrNull() else null }
            .maxOrNull() ?: 0
        return "l${highest + 1}"
    }
}
