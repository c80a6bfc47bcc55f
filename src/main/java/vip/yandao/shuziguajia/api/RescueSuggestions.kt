/*
 * Holds rescue suggestions as a kotlinx.serialization data class, with every field defaulted so
 * JSON missing a key still decodes.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Settings maps keep raw JsonElement values, so any JSON value type decodes unchanged, while
 * delays must hold integers.
 */
@Serializable
data class RescueSuggestions(
    val videoSettings: Map<String, JsonElement> = emptyMap(),
    val audioSettings: Map<String, JsonElement> = emptyMap(),
    val delays: Map<String, Int> = emptyMap(),
    val compatMode: Boolean = false,
    val subtitleAction: String? = null
)
