package domain.model

import java.io.Serializable

class SessionData : Serializable {
    var sessionToken: String? = null
    var userEmail: String? = null
    var stripeId: String? = null

    // Read names used by DI.initialize when it moves a cached session into the preferences; no
    // backing field, so the stored JSON keeps the field names above.
    val token: String? get() = sessionToken
    val email: String? get() = userEmail

    /**
     * Prints the token and email in plain text, so any log of this object carries them.
     */
    override fun toString(): String {
        return "SessionData(sessionToken=$sessionToken, userEmail=$userEmail, stripeId=$stripeId)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionData) return false

        if (sessionToken != other.sessionToken) return false
        if (userEmail != other.userEmail) return false
        if (stripeId != other.stripeId) return false

        return true
    }

    /**
     * Uses the same three fields as equals, with null hashing to 0, so equal sessions hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = sessionToken?.hashCode() ?: 0
        result = 31 * result + (userEmail?.hashCode() ?: 0)
        result = 31 * result + (stripeId?.hashCode() ?: 0)
        return result
    }


}
