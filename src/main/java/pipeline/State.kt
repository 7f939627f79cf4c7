package pipeline

/**
 * What passes between stages: a value to go on with, or the last value of the stream.
 */
sealed class State<out T> {
    open class Continue<out T>(val value: T) : State<T>()

    /** The end of the stream; it still carries a value, so a stage handles it like any other. */
    class Done<out T>(value: T) : Continue<T>(value)
}
