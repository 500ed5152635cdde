/*
 * Gson target for the version reply, whose config carries the gray content.
 */
package app.debug.network

/**
 *Description: VersionResponse
 */
class VersionResponse {
    var config: GrayConfig? = null
        private set
}
