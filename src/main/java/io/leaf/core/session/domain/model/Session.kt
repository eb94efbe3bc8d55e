/*
 * The caller identity sent with requests; App fills uhash with the stored checksum and both ids
 * with the vendor id.
 */
package io.leaf.core.session.domain.model

data class Session(val uhash: String, val identifierForVendor: String, val userId: String)
