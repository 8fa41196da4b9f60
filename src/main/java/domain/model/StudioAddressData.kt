/*
 * Studio device address; only port is mutable and may be null.
 */
package domain.model

import java.io.Serializable

data class StudioAddressData(
    val ip: String,
    val deviceId: String,
    var port: Int?
): Serializable
