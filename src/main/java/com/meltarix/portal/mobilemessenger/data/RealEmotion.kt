/*
 * Mutable record of an emotion asset: its id and version, image URLs, local preview file, colours
 * and opacity.
 */
package com.meltarix.portal.mobilemessenger.data

data class RealEmotion(

    var id: Long? = null,
    var realEmotionId: String? = null,
    var version: Int = -1,
    var previewUrl: String? = null,
    var bgUrl: String? = null,
    var fgUrl: String? = null,
    var textColor: String? = null,
    var shadowColor: String? = null,
    var fgOpacity: Float = 0f,
    var previewFile: String? = null,
    var backgroundColor: String? = null

    ) {

    /**
     * Sets only the id; version stays -1 and fgOpacity stays 0.
     */
    constructor(l: Long) : this(id = l)

}
