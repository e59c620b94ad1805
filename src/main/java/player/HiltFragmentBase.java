/*
 * Hilt base for a fragment that receives ChannelsFragment dependencies. It wraps the host context,
 * builds a FragmentComponentManager lazily, and on first attach copies shared preferences and a
 * view model from the component into the concrete ChannelsFragment. Both onAttach overloads run
 * ensureContext before inject, so the wrapper exists when injection reads the component. inject
 * casts this to ChannelsFragment, so any other subclass fails that cast.
 */
package player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

import di.ChannelsComponent;
import di.ChannelsComponentImpl;

public abstract class HiltFragmentBase extends Fragment implements GeneratedComponentManager<Object> {
    public FragmentContextWrapper contextWrapper;
    /**
     * Stores the result of the Hilt flag check. getContext uses it to keep returning the wrapper
     * after the fragment's own context becomes null.
     */
    public boolean contextCreated;
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    /**
     * The wrapper is made only once, and later calls keep the first wrapper even if the base
     * context changes.
     */
    public final void ensureContext() {
        if (this.contextWrapper == null) {
            this.contextWrapper = (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextCreated = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the volatile field together with componentLock makes concurrent
        // first callers share one FragmentComponentManager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public final Context getContext() {
        // Returns null only when the fragment has no context and the flag was not set. Otherwise
        // it returns the Hilt wrapper, not the raw host context.
        if (super.getContext() == null && !this.contextCreated) {
            return null;
        }
        ensureContext();
        return this.contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public final void inject() {
        // The injected flag makes injection run once, even though both onAttach overloads call it.
        if (!this.injected) {
            this.injected = true;
            FragmentComponent fragmentComponent = (FragmentComponent) generatedComponent();
            ChannelsFragment channelsFragment = (ChannelsFragment) this;
            ChannelsComponent channelsComponent = (ChannelsComponent) fragmentComponent;
            ChannelsComponentImpl channelsComponentImpl = channelsComponent.impl;
            channelsFragment.sharedPreferences = channelsComponentImpl.sharedPreferencesProvider.get();
            channelsFragment.viewModel = ChannelsComponentImpl.provideViewModel(channelsComponentImpl);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContext();
        inject();
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater onGetLayoutInflater = super.onGetLayoutInflater(bundle);
        // The cloned inflater uses a wrapper tied to this fragment, so inflated views get the
        // fragment-scoped context.
        return onGetLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(onGetLayoutInflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentContextWrapper fragmentContextWrapper = this.contextWrapper;
        // Rejects a reattach to an activity other than the one the existing wrapper was built
        // from.
        Preconditions.checkState(fragmentContextWrapper == null || FragmentComponentManager.findActivity(fragmentContextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContext();
        inject();
    }
}
