package com.ixmeto.hanzoscanplugin.core

import java.io.Serializable

/**
 * What a scan screen offers: a torch button, an album button, and which codes it reads (barcodes,
 * QR codes; both or neither: every format).
 */
class ScanOptions(
    val isFlashLight: Boolean,
    val isPhotoAlbum: Boolean,
    val isBarcode: Boolean,
    val isQrCode: Boolean
) : Serializable
