package base;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

/**
 * Base of the screen presenters kept as ViewModels: a screen binds itself with its lifecycle,
 * the presenter follows that lifecycle (onCreate ... onDestroy) and reaches the screen through a
 * weak reference, which is null before binding and after the screen is destroyed.
 */
public abstract class BasePresenter<V extends BasePresenter.BaseView> extends ViewModel implements LifecycleEventObserver {

    /** What a presenter needs of its screen; a Fragment provides both. */
    public interface BaseView {
        Context getContext();

        FragmentActivity getActivity();
    }

    private WeakReference<V> viewRef;
    private boolean hidden;

    public void bind(V view, Lifecycle lifecycle) {
        viewRef = new WeakReference<>(view);
        lifecycle.addObserver(this);
    }

    /** The bound screen, or null. */
    protected V getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    protected boolean isHidden() {
        return hidden;
    }

    public void onHiddenChanged(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                onCreate(owner);
                break;
            case ON_START:
                onStart(owner);
                break;
            case ON_RESUME:
                onResume(owner);
                break;
            case ON_PAUSE:
                onPause(owner);
                break;
            case ON_STOP:
                onStop(owner);
                break;
            case ON_DESTROY:
                onDestroy(owner);
                owner.getLifecycle().removeObserver(this);
                viewRef = null;
                break;
            default:
                break;
        }
    }

    public void onCreate(LifecycleOwner owner) {
    }

    public void onStart(LifecycleOwner owner) {
    }

    public void onResume(LifecycleOwner owner) {
    }

    public void onPause(LifecycleOwner owner) {
    }

    public void onStop(LifecycleOwner owner) {
    }

    public void onDestroy(LifecycleOwner owner) {
    }

    @Override
    protected void onCleared() {
        viewRef = null;
    }
}
