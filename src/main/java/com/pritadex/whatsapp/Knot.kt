/*
 * Immutable Tree entry; Tree.resetTree fills its fields from four CSV columns.
 */
package com.pritadex.whatsapp

data class Knot(
    val last: String?,
    val entry: String?,
    val function: String?,
    val template: String
)
