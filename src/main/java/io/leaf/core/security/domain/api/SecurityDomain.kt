/*
 * Turns a map of string parameters into a signature string; HashSecurityDomain is the
 * implementation appModule binds.
 */
package io.leaf.core.security.domain.api

interface SecurityDomain {
    fun sign(params: Map<String, String>): String
}
