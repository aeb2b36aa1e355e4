package com.talromex.kuqi.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.kuqi.utils.TypefaceUtils;

/**
 * BaseFragment which must be extends by the other fragments.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Applies the locale font to the whole inflated tree. Subclasses that call super at the
        // end of their own onViewCreated get the font pass after their view setup.
        TypefaceUtils.applyFontByLocale(getActivity(), view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Show a toast with LENGTH_LONG duration.
     */
    protected void toast(int resId) {
        // Goes through the host activity, so call it only while the fragment is attached.
        ToastUtils.show(getActivity(), resId, Toast.LENGTH_LONG);
    }

}
