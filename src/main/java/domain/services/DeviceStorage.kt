package domain.services

/**
 * Free space for recordings on this device.
 */
interface DeviceStorage {
    /** Free bytes on the volume that holds videos. */
    fun getFreeSpace2(): Long

    /** The recording time freeSpace leaves, as text ("1 hour 5 mins"). */
    fun formatRemainingTime(freeSpace: Long, width: Int, height: Int): String

    // The names some callers use for the members above.

    fun availableSpace(): Long = getFreeSpace2()
    fun remainingTime(freeSpace: Long, width: Int, height: Int): String = formatRemainingTime(freeSpace, width, height)
}
