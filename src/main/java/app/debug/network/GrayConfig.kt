/*
 * Carries the gray config text whose non-empty value turns debug mode on.
 */
package app.debug.network

class GrayConfig {
    val content: String? = null

}
