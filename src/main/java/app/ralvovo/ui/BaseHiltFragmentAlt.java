package app.ralvovo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

import base.ReferralTabCallback;
import rewards.ReferralRDFragment;

/**
 * Hilt base for a fragment. It wraps the context, caches one component manager and injects on
 * attach. Injection casts this to ReferralRDFragment, so any other subclass fails at that cast.
 */
public abstract class BaseHiltFragmentAlt extends ReferralTabCallback implements GeneratedComponentManagerHolder {
  private ContextWrapper contextWrapper;
  private boolean contextFixDisabled;
  private volatile FragmentComponentManager componentManagerInstance;
  private final Object componentManagerLock = new Object();
  private boolean injected = false;

  /**
   * Lazily wraps the fragment's context for Hilt and reads whether the getContext() fix is disabled.
   */
  private void ensureContextWrapper() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final FragmentComponentManager componentManager() {
    // Double-checked locking. The volatile field lets other threads see the instance created
    // inside the lock, so only one manager is ever built.
    if (componentManagerInstance == null) {
      synchronized (componentManagerLock) {
        if (componentManagerInstance == null) {
          componentManagerInstance = createComponentManager();
        }
      }
    }
    return componentManagerInstance;
  }

  /**
   * Creates the component manager. This method can be overridden to return a different component manager if necessary.
   *
   * <p>Call {@link #componentManager()} to get the component manager that is cached into this fragment.
   */
  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  /** Injects this fragment's dependencies at most once. */
  protected void injectOnce() {
    if (!injected) {
      // The flag is set before injecting, so a second call during the same attach does nothing.
      injected = true;
      ((ReferralTabFragmentInjector) generatedComponent()).injectReferralTabFragment(UnsafeCasts.<ReferralRDFragment>unsafeCast(this));
    }
  }

  // Generated component methods

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  // Overridden Fragment methods

  @Override
  public Context getContext() {
    // After detach, null is returned unless the fix is disabled. If it is disabled, the wrapper
    // from the first attach keeps being returned.
    if (super.getContext() == null && !contextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // View models get Hilt's factory, which is built around the fragment's default factory.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public void onAttach(Context context) {
    // super.onAttach runs first, so super.getContext() is set before the wrapper is built from it.
    super.onAttach(context);
    ensureContextWrapper();
    injectOnce();
  }

  /** Clones the inflater so that views are inflated with the Hilt context wrapper. */
  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
    return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper contextWrapper = this.contextWrapper;
    // Fails when an existing context wrapper belongs to an activity other than this one.
    Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should"
          + " not be retained.");
    // Both attach overloads reach this point during one attach. The wrapper and injection guards
    // keep the repeat harmless.
    ensureContextWrapper();
    injectOnce();
  }
}
