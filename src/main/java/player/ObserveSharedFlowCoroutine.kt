/*
 * Forwards each value of the view model's sharedFlow to a FlowEmitter.
 */
package player

internal suspend fun observeSharedFlowCoroutine(fragment: PlayerFragment) {
    fragment.viewModel.sharedFlow.collect(FlowEmitter(fragment, 1))
}
