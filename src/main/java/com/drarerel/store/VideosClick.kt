/*
 * Wraps onVideos as a no-argument callback that forwards each call to it.
 */
package com.drarerel.store

internal class VideosClick(private val onVideos: () -> Unit) : () -> Unit {
    override fun invoke() = onVideos()
}
