package com.rennebex.v_connect;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

/**
 * A screen in MainActivity's container: add shows another screen on top of this one, pop and
 * popTo go back through the back stack.
 */
public class BaseFragment extends Fragment {

    /**
     * The back stack entry is named after the added fragment's class, which is the name popTo
     * looks for.
     */
    public void add(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .hide(this)
                // paused while covered, so its onResume runs again when the screen on top is popped
                .setMaxLifecycle(this, Lifecycle.State.STARTED)
                .add(R.id.container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    public void pop() {
        getFragmentManager().popBackStack();
    }

    // back to the newest screen of the given class
    public void popTo(Class<?> fragmentClass) {
        // Flag 0 keeps the named entry and pops only the ones added after it; with no entry of
        // that name nothing is popped.
        getFragmentManager().popBackStack(fragmentClass.getName(), 0);
    }

    /**
     * For a worker thread that ends after its screen may be gone (the phone turned, the screen
     * left): runs the action on the UI thread while the screen is attached, otherwise nothing.
     */
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
    }
}
