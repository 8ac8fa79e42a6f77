/*
 * A base fragment that holds the hosting Activity in activityReference from attach until detach,
 * so subclasses can reach their host through it.
 */
package com.syvinor.shake.presentation;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.syvinor.shake.internal.utils.ActivityReference;

@SuppressWarnings("deprecation")
public class BaseFragment extends Fragment {

    protected final ActivityReference activityReference = new ActivityReference();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityReference.set(activity);
    }

    /**
     * Stores the context only when it is an Activity; any other context leaves the reference as it
     * was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activityReference.set((Activity) context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityReference.clear();
    }

}
