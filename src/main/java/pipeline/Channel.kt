package pipeline

/**
 * What a stage offers the stage before it, besides the states it processes (formats, chunks).
 */
interface Channel
