package tracks

/**
 * The track a stage works on.
 */
enum class MediaTrack { VIDEO, AUDIO }
