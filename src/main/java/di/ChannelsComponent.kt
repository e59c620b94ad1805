package di

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent
import player.PlayerComponent

/**
 * The fragment component that Hilt's FragmentComponentManager builds for PlayerFragment and
 * ChannelsFragment; impl holds its bindings.
 */
class ChannelsComponent(@JvmField val impl: ChannelsComponentImpl) : PlayerComponent, player.FragmentComponent {
    /**
     * Its bindings don't depend on the fragment, so every fragment of the activity gets the same ones.
     */
    class Builder(private val impl: ChannelsComponentImpl) : FragmentComponentBuilder {
        override fun fragment(fragment: Fragment): FragmentComponentBuilder = this

        override fun build(): ChannelsComponent = ChannelsComponent(impl)
    }
}

/**
 * The activity side: hands FragmentComponentManager the builder of the fragments' component.
 */
class ActivityComponent(activity: ComponentActivity) : GeneratedComponent, FragmentComponentManager.FragmentComponentBuilderEntryPoint {
    val impl = ChannelsComponentImpl(activity)

    override fun fragmentComponentBuilder(): FragmentComponentBuilder = ChannelsComponent.Builder(impl)
}

/**
 * The application side: no @DisableFragmentGetContextFix flag is bound.
 */
class ApplicationComponent : GeneratedComponent, FragmentGetContextFix.FragmentGetContextFixEntryPoint {
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()
}
