/*
 * Shows a search list in a RecyclerView, built from the view model's group list followed by a
 * description label and a header item, or from a single label when the view model reports no LAN.
 * Four LiveData observers, bound to the view's lifecycle, drive the screen: group and state
 * changes rebuild the list through updateItems, color changes re-run onTick, and inset changes pad
 * the list. ScrollListener records scroll state in scrollPos, which is written to and read from
 * the saved-instance bundle. onTick applies the list background and the action bar title; onResume
 * and ThemeObserver call it only while the main activity's current fragment is a FragmentSearch.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearch extends Fragment implements MyApp.StateHooks {

    MyRecyclerView recyclerView;
    MyRecyclerView.ItemAdapter adapter = null;
    /**
     * Starts at -1. When scrolling stops, ScrollListener sets -3 if the last item is fully visible
     * and -2 if it is not. It sets -4 while the list is moving. scrollToPosition does nothing
     * while the value is -4.
     */
    int scrollPos = -1;


    static FragmentSearch newInstance() {
        FragmentSearch fragment = new FragmentSearch();

        Bundle args = new Bundle();
        // The arguments bundle is empty; the fragment reads nothing from it.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the item, then records -3 if the target is the last item and -2 otherwise. With 10
     * items, index 9 gives -3 and index 4 gives -2. Exceptions are logged, not rethrown.
     */
    private void scrollToPosition(int index) {
        try {
            if (recyclerView == null || adapter == null || index < 0)
                return;

            if (scrollPos == -4)
                return;

            recyclerView.ensureVisible(index, true);
            scrollPos = (index >= adapter.getItemCount() - 1) ? -3 : -2;
        } catch (Exception e) {
            MyApp.logError("SttFrSearch", e);
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle != null) {
            // Reads back the index or sentinel that onSaveInstanceState wrote under the same key.
            scrollPos = bundle.getInt("SCROLL_POS");
        }

        // The adapter is created once for each fragment instance and attached to every new
        // RecyclerView in onCreateView, so the submitted list outlives view recreation.
        adapter = new MyRecyclerView.ItemAdapter();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false/*attachToRoot*/);

        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setListener(new ScrollListener());

        // With no item animator, list changes from submitList appear without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Only a non-negative value is treated as a position; the negative scroll-state values are
        // ignored here.
        if (scrollPos >= 0) {
            scrollToPosition(scrollPos);
        }

        final SttViewModel vm = SttViewModel.getInstance();

        if (null != vm) {
            // Observers use the view lifecycle owner, so they are dropped with the view and
            // registered again on the next onCreateView.
            vm.getRectLive().observe(getViewLifecycleOwner(), new RectObserver());
            vm.getColorLive().observe(getViewLifecycleOwner(), new FragmentSearch.ThemeObserver());
            vm.getStateLive().observe(getViewLifecycleOwner(), new ReloadObserver());
            vm.getGroupsLive().observe(getViewLifecycleOwner(), new ListObserver());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Calls onTick before super.onResume, and only while this fragment type is the main
        // activity's current fragment.
        ActivityMain main = ActivityMain.getInstance();

        if (null != main)
            if (main.getCurrentFragment() instanceof FragmentSearch)
                this.onTick();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("SCROLL_POS", scrollPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onTick() {
        try {
            final SttViewModel vm = SttViewModel.getInstance();
            ActivityMain main = (ActivityMain) getActivity();

            if (null != main && null != vm) {
                // vm.getColor2() is used as a color resource id and resolved through the
                // activity's resources.
                int bgColor = main.getResources().getColor(vm.getColor2());

                recyclerView.setBackground(
                        BackgroundTinter.createDrawable(main, bgColor));

                ActionBar actionbar = main.getSupportActionBar();

                if (null != actionbar) {
                    actionbar.setTitle(R.string.cap_search);
                    actionbar.setSubtitle(null);
                    actionbar.setHomeAsUpIndicator(null);

                    // The toolbar color is refreshed only when an action bar exists.
                    main.refreshToolbarColor(true);
                }
            }
        } catch (Exception e) {
            MyApp.logError("SttFrSearch", e);
        }
    }


    /**
     * A null tempList falls back to the current groups LiveData value. With LAN and 3 groups, 5
     * items are submitted: the 3 groups, the label and the header. Without LAN, exactly one label
     * item is submitted and the groups are ignored. Returns early when the fragment has no
     * ActivityMain or there is no view model.
     */
    void updateItems(List <Object> tempList) {
        final SttViewModel vm = SttViewModel.getInstance();
        ActivityMain main = (ActivityMain) getActivity();

        if (main == null || vm == null)
            return;

        ArrayList <Object> allItems = new ArrayList <Object>();

        if (vm.isLanAvailable()) {
            if (tempList == null) {
                // A null group value as well leaves only the label and the header.
                tempList = (List <Object>) vm.getGroupsLive().getValue();
            }

            if (tempList != null) {
                allItems.addAll(tempList);
            }

            String text = getResources().getString(R.string.txt_search_list_descr);
            allItems.add(new SttViewModel.LabelItem(-300, text));
            allItems.add(new SttViewModel.HeaderItem(-9999));
        }
        else {
            String text = getResources().getString(R.string.txt_search_no_lan);
            allItems.add(new SttViewModel.LabelItem(-400, text));
        }

        if (null != adapter) {
            if (null != recyclerView)
                recyclerView.setVerticalScrollBarEnabled(false);

            adapter.submitList(allItems);
        }
    }


    //region Observers

    class ListObserver implements Observer {
        @Override
        public void onChanged(Object list) {
            // The LiveData value is cast to a list. A null value reaches updateItems as null,
            // which then reads the LiveData value itself.
            onListChanged((List <Object>) list);
        }

        public void onListChanged(List <Object> result) {
            updateItems(result);
        }
    };


    class ReloadObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            // The Integer value is passed on but not used; any state change rebuilds the list from
            // the current group value.
            reloadList((Integer) value);
        }

        public void reloadList(Integer sessCount) {
            ActivityMain main = ActivityMain.getInstance();

            if (null != main) {
                updateItems(null); // force reload
            }
        }
    };


    class ThemeObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            // The theme value is not used; the change only triggers onTick while this fragment is
            // current.
            applyTheme((Integer) value);
        }

        public void applyTheme(Integer theme) {
            ActivityMain main = ActivityMain.getInstance();

            if (null != main)
                if (main.getCurrentFragment() instanceof FragmentSearch)
                    onTick();
        }
    };


    class RectObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            updatePadding((Rect) value);
        }

        /**
         * The padding is applied in a posted runnable. The runnable re-reads the latest rect from
         * the view model instead of the passed insets, so it uses the value current at run time.
         */
        public void updatePadding(final Rect insets) {
            final View rootView = recyclerView;

            if (null != rootView) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        final SttViewModel vm = SttViewModel.getInstance();
                        final AppCompatActivity activity = ActivityMain.getInstance();

                        if (null != vm && null != activity && null != recyclerView) {
                            Rect rect = (Rect) vm.getRectLive().getValue();
                            if (null == rect)
                                return;

                            int extraSpace = (int) activity.
                                    getResources().getDimension(R.dimen.listExtraVertSpace);

                            // Top padding is only the extra space, so rect.top is not applied.
                            // Bottom adds the inset to the extra space: with rect.bottom 48 and an
                            // extra space of 16, the top is 16 and the bottom is 64.
                            recyclerView.setPadding(
                                    rect.left,
                                    extraSpace,
                                    rect.right,
                                    rect.bottom + extraSpace);
                        }
                    }
                });
            }
        }
    };

    //endregion


    class ScrollListener extends MyRecyclerView.ScrollCallback {
        @Override
        void onTouchReleased() {
        }

        @Override
        void onScrollStateChanged(int newState) {
            if (null == recyclerView) {
                return;
            }

            // With 5 items the threshold is 4: a last fully visible position of 4 gives -3 and a
            // position of 2 gives -2. With zero items the threshold is -1.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollPos = (recyclerView.getLastCompletelyVisiblePosition() >=
                             adapter.getItemCount() - 1) ? -3 : -2;
            }
            else {
                // Any non-idle state (dragging or settling) marks the list as moving, which blocks
                // scrollToPosition.
                scrollPos = -4;
                recyclerView.setVerticalScrollBarEnabled(true);
            }
        }
    }
}
