// Stand-in for the Amazon Chime SDK (no registry serves it): media devices.
package com.amazonaws.services.chime.sdk.meetings.device

/**
 * Lacks the SDK's AUDIO_BLUETOOTH type.
 */
enum class MediaDeviceType { AUDIO_HANDSET, AUDIO_BUILTIN_SPEAKER, AUDIO_WIRED_HEADSET, VIDEO_FRONT_CAMERA, VIDEO_BACK_CAMERA }

data class MediaDevice(val label: String, val type: MediaDeviceType)
