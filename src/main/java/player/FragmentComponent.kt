package player

/**
 * The fragment component that injects ChannelsFragment.
 */
interface FragmentComponent : dagger.hilt.android.components.FragmentComponent
