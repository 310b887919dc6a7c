// Stand-in for the Amazon Chime SDK (no registry serves it): an RGBA frame buffer.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.buffer

import java.nio.ByteBuffer

/**
 * Has no retain or release, unlike the SDK.
 */
class VideoFrameRGBABuffer(
    val width: Int,
    val height: Int,
    val data: ByteBuffer,
    val stride: Int,
    val releaseCallback: Runnable
)
