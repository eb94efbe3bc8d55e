/*
 * Signs a parameter map by hashing a canonical text of its entries.
 */
package io.leaf.core.security.impl

import io.leaf.core.security.domain.api.SecurityDomain
import java.security.MessageDigest

/** Lowercase hex SHA-256 of the entries sorted by key, joined as key=value with &. */
class HashSecurityDomain : SecurityDomain {
    override fun sign(params: Map<String, String>): String {
        // Sorting by key makes the result independent of map order: {b=2, a=1} becomes a=1&b=2;
        // %02x gives each byte two hex digits, 64 characters in all.
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
