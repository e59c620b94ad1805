package player

/**
 * The fragment component that injects PlayerFragment.
 */
interface PlayerComponent : dagger.hilt.android.components.FragmentComponent
