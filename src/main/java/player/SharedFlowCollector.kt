/*
 * Collects the view model's account flow into the fragment's user name until cancelled.
 */
package player

suspend fun PlayerFragment.collectSharedFlow() {
    getViewModel().accountFlow.collect(FlowEmitter(this@collectSharedFlow, 0))
}
