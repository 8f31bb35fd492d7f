/*
 * Identifies a person by name and wa_id, with mutable availability, message status and a Long
 * timestamp.
 */
package com.pritadex.whatsapp

data class Person(
    val name: String, val wa_id: String,
    var available: Boolean = false,
    var message_status: MessageStatus = MessageStatus.NONE,
    var last: Long = 0
) {
    // Two persons are the same when name and wa_id match
    override fun equals(other: Any?): Boolean {
        // Only name and wa_id take part, so changing available or message_status leaves equality
        // unchanged.
        if (other == null || other !is Person)
            return false
        if (other.name != this.name || other.wa_id != this.wa_id)
            return false
        return true
    }

    /**
     * Matches equals, so hashes stay stable while a Person sits in Tree's attendant set.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + wa_id.hashCode()
}
