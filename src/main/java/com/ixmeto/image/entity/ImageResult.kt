package com.ixmeto.image.entity

/** A shot or picked medium as the page gets it: its media id, MIME type, file and thumbnail. */
data class ImageResult(val id: Long, val mimeType: String?, val path: String?, val thumbPath: String?)
