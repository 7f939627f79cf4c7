package pipeline

/**
 * A stage whose output is its input, changed on the way. It offers upstream the channel of the stage
 * after it, which whoever connects the stages sets.
 */
abstract class StateTransformer<T, C : Channel> : Stage<T, C, T, C> {
    override lateinit var channel: C
}
