/*
 * One server entry; it is Serializable so ServerListActivity can return it in an Intent.
 */
package com.galmeto.blaze.model

import java.io.Serializable

data class VpnServer(
    val remarks: String,
    val countryCode: String?,
    val address: String,
    val port: Int
) : Serializable
