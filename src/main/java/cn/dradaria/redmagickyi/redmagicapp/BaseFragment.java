/*
 * A no-UI base for paged fragments: it keeps the activity it is attached to and a contextHolder
 * slot for a subclass's view controller. The page hooks onPageChanged, onPageShown, onPageLoad,
 * onPageReady and onPagePause do nothing here, and back is not intercepted, so subclasses override
 * only the events they need.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    /**
     * Subclasses keep the controller for their current view here.
     */
    protected ContextHolder contextHolder;

    /**
     * Stays null until onAttach assigns it.
     */
    protected Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null, so this base class on its own shows no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity)
    {
        this.activity = activity;
        super.onAttach(activity);
    }

    public void onPageChanged(int pos) {}

    public void onPageShown() {}

    public void onPageLoad() {}

    public void onPageReady() {}

    public void onPagePause() {}

    /**
     * False means the host handles back normally.
     */
    public boolean isBackIntercepted() { return  false;}
}
