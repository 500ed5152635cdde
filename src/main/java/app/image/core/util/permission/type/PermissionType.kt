/*
 * Each subclass fixes the permissions sent in one request. For example, StoragePermission asks for
 * both read and write storage in one dialog.
 */
package app.image.core.util.permission.type

import android.Manifest

/** Runtime permissions that are asked for together. */
abstract class PermissionType(vararg val permissions: String)

class CameraPermission : PermissionType(Manifest.permission.CAMERA)

class StoragePermission : PermissionType(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
