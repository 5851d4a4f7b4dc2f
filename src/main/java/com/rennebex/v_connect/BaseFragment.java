package com.rennebex.v_connect;

import androidx.fragment.app.Fragment;

/**
 * A screen in MainActivity's container: add shows another screen on top of this one, pop and
 * popTo go back through the back stack.
 */
public class BaseFragment extends Fragment {

    public void add(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .hide(this)
                .add(R.id.container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    public void pop() {
        getFragmentManager().popBackStack();
    }

    // back to the newest screen of the given class
    public void popTo(Class<?> fragmentClass) {
        getFragmentManager().popBackStack(fragmentClass.getName(), 0);
    }
}
