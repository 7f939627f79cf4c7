package pipeline

/**
 * One stage of a media pipeline: it takes states of [Input] and gives states of [Output]. Upstream
 * stages talk to it through its [channel]; [OutputChannel] is the channel of the stage after it.
 */
interface Stage<Input, InputChannel : Channel, Output, OutputChannel : Channel> {
    val channel: InputChannel

    fun process(state: State.Continue<Input>, isLast: Boolean): State<Output>
}
