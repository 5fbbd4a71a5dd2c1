/*
 * Shows a four-slide ViewPager2 with page indicators, next and back buttons, and create and join
 * buttons inside the slides, over a gradient background. Each slide is a stub root with a
 * ViewStub. The adapter inflates the current slide when its holder is created, and
 * inflateAllSlides inflates the rest in a posted pass after onCreateView and on each hidden-state
 * change. stubViews and indicatorViews are filled per slide in onCreateView, used by the adapter,
 * insets and indicator code, and cleared in onDestroyView. When the channel list becomes non-empty
 * while this screen is current, MainNavObserver navigates to "Main" unless vm.forceStartScreen is
 * set.
 */
package com.sysaren.android.app.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import java.util.ArrayList;
import java.util.List;

public class FragmentStart extends Fragment
        implements Toolbar.OnMenuItemClickListener, View.OnClickListener, MyApp.StateHooks {

    View rootView = null;
    View framePanel = null;
    ViewPager2 pager = null;
    Toolbar toolbar;

    /**
     * The adapter and page callback live as long as the fragment and are reattached to each new
     * pager. The callback is unregistered in onDestroyView.
     */
    final SlidePagerAdapter pagerAdapter = new SlidePagerAdapter();
    final PageChangeCallback pageListener = new PageChangeCallback();

    /**
     * The length sets the pager item count and the number of stub and indicator slots.
     * indicatorIds must have at least as many entries, because onCreateView indexes it with the
     * same counter.
     */
    final int[] slideLayouts = new int[] {
            R.layout.start_slide1,
            R.layout.start_slide2,
            R.layout.start_slide3,
            R.layout.start_slide4,
    };

    final int[] indicatorIds = new int[] {
            R.id.ind1,
            R.id.ind2,
            R.id.ind3,
            R.id.ind4,
    };

    /**
     * One slot per slide, filled with null in onCreateView. stubViews slots are set when the pager
     * creates that slide's holder. Both lists are emptied in onDestroyView.
     */
    final ArrayList <View> stubViews = new ArrayList <View>();
    final ArrayList <View> indicatorViews = new ArrayList <View>();

    static FragmentStart newInstance() {
        return new FragmentStart();
    }

    
    /**
     * A null rect falls back to the view model's current value. The same padding goes on the frame
     * panel and on every stub root already created; slots still null are skipped. Nothing is
     * padded until framePanel exists.
     */
    void applyInsets(Rect rect) {
        final SttViewModel vm = SttViewModel.getInstance();

        if (null == vm)
            return;

        if (null == rect)
            rect = (Rect) vm.getRectLive().getValue();

        if (null != framePanel && null != rect) {
            framePanel.setPadding(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom);

            for (int s = 0; s < stubViews.size(); ++s) {
                View item = stubViews.get(s);

                if (null != item) {
                    item.setPadding(
                        rect.left,
                        rect.top,
                        rect.right,
                        rect.bottom);
                }
            }
        }
    }


    //region Pager
    
    public class SlidePagerAdapter extends RecyclerView.Adapter {

        public class SlideViewHolder extends RecyclerView.ViewHolder {

            public SlideViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public int getItemCount() {
            return slideLayouts.length;
        }

        /**
         * Each position has its own view type, so onCreateViewHolder receives the slide index as
         * viewType, and a holder made for one slide is never bound to another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rootView = inflater.inflate(R.layout.start_stub, parent, false);

            // The slot must already exist: set on a list not yet filled by onCreateView would
            // throw IndexOutOfBoundsException.
            stubViews.set(viewType, rootView);

            if (null != rootView) {
                final ViewStub viewStub = rootView.findViewById(R.id.stub);

                if (null != viewStub) {
                    // Setting the layout here lets inflateSlide later inflate the right slide
                    // without knowing its index.
                    viewStub.setLayoutResource(slideLayouts[viewType]);
                }
            }

            // Only the visible page is inflated at once; the others wait for inflateAllSlides.
            if (viewType == pager.getCurrentItem())
                inflateSlide(viewType);

            // A holder created after the last inset change still gets the current padding.
            applyInsets(null);

            return new SlideViewHolder(rootView);
        }

        /**
         * Slide content is fixed when the holder is created, so binding has nothing to do.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            updateIndicators();
            super.onPageSelected(position);
        }
    }

    /**
     * Colors the first child of the indicator group for the current page and dims the rest.
     * Disables next on the last page and back on the first. With 4 indicators and page 3, next is
     * disabled (3 < 3 is false) and back stays enabled. Needs rootView whenever pager is set;
     * onDestroyView clears both together.
     */
    void updateIndicators() {
        if (null == pager)
            return;

        final int currIndex = pager.getCurrentItem();

        for (int i = 0; i < indicatorViews.size(); ++i) {
            ViewGroup group = (ViewGroup) indicatorViews.get(i);

            if (null == group)
                continue;

            View indicator = group.getChildAt(0);

            if (null == indicator)
                continue;

            int resId = (i == currIndex)
                    ? R.color.colorTitleTextPrimary : R.color.colorOverlayStroke;
            indicator.setBackgroundResource(resId);
        }

        ImageButton button = rootView.findViewById(R.id.btn_next);

        if (null != button)
            button.setEnabled(currIndex < indicatorViews.size() - 1);

        button = rootView.findViewById(R.id.btn_back);

        if (null != button)
            button.setEnabled(currIndex > 0);
    }

    //endregion


    //region Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_start, container, false);

        framePanel = rootView.findViewById(R.id.frame1);

        // Each pass adds one null stub slot and one indicator entry, possibly null, so both lists
        // hold one entry per slide at matching indexes. The tag stores the page index that onClick
        // reads.
        for (int i = 0; i < slideLayouts.length; ++i) {
            stubViews.add(null);
            ViewGroup group = rootView.findViewById(indicatorIds[i]);

            if (null != group) {
                group.setTag(Integer.valueOf(i));
                group.setOnClickListener(this);
                group.setVisibility(View.VISIBLE);
            }

            indicatorViews.add(group);
        }

        // Runs before the pager exists; onTick touches only the activity's action bar and toolbar
        // color.
        onTick();

        rootView.setBackground(createBackground());

        pager = rootView.findViewById(R.id.pager);

        if (null != pager) {
            // A limit of 10 exceeds the four slides, so every page is kept laid out once created.
            pager.setOffscreenPageLimit(10);
            pager.setAdapter(pagerAdapter);
            pager.registerOnPageChangeCallback(pageListener);
        }

        ActivityMain main = ActivityMain.getInstance();

        toolbar = rootView.findViewById(R.id.toolbar);

        // The start menu and its listener are attached only when the main activity has a menu.
        if (null != toolbar && null != main && null != main.mainMenu) {
            toolbar.inflateMenu(R.menu.menu_start);
            toolbar.setOnMenuItemClickListener(this);

            ActivityMain.attachToolbarCallbacks(toolbar);
        }

        ImageButton button = rootView.findViewById(R.id.btn_next);

        if (null != button) {
            button.setOnClickListener(this);
            TooltipCompat.setTooltipText(button, getResources().getString(R.string.tip_next_slide));
        }

        button = rootView.findViewById(R.id.btn_back);

        if (null != button) {
            button.setOnClickListener(this);
            TooltipCompat.setTooltipText(button, getResources().getString(R.string.tip_prev_slide));
        }

        final SttViewModel vm = SttViewModel.getInstance();

        if (null != vm) {
            vm.getRectLive().observe(getViewLifecycleOwner(), new InsetsObserver());
            vm.getChannelsLive().observe(getViewLifecycleOwner(), new MainNavObserver());
        }

        // Sets the starting indicator and button state, for example back disabled on page 0.
        updateIndicators();

        TextView textView = rootView.findViewById(R.id.link_eula);
        ActivityMain.applyLinkColor(textView, R.color.colorTextSecondary);

        textView = rootView.findViewById(R.id.link_policy);
        ActivityMain.applyLinkColor(textView, R.color.colorTextSecondary);

        // Posted, so it runs after the pager's first layout has had a chance to create holders.
        inflateAllSlides();

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean x) {
        // Safe to repeat: an inflated ViewStub is replaced in the hierarchy, so inflateSlide no
        // longer finds it and skips that slide.
        inflateAllSlides();
        super.onHiddenChanged(x);
    }
    
    @Override
    public void onDestroyView() {
        // Restores the home-as-up indicator on the activity's action bar as this view goes away.
        AppCompatActivity activity = ActivityMain.getInstance();

        if (null != activity) {
            ActionBar actionbar = activity.getSupportActionBar();

            if (null != actionbar)
                actionbar.setDisplayHomeAsUpEnabled(true);
        }

        if (null != pager)
            pager.unregisterOnPageChangeCallback(pageListener);

        super.onDestroyView();

        // Clearing the lists lets the next onCreateView refill them from empty. Otherwise add
        // would append past the slide count and the indexes would no longer match the slides.
        rootView = null;
        pager = null;
        toolbar = null;

        indicatorViews.clear();
        stubViews.clear();
    }

    //endregion


    //region Observers

    class InsetsObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            onInsetsChanged((Rect) value);
        }

        public void onInsetsChanged(Rect rect) {
            applyInsets(rect);
        }
    }


    class MainNavObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            openMainWhenReady((List <Object>) value);
        }

        /**
         * Navigates away only for a non-empty list, only while this fragment is current, and only
         * when forceStartScreen is off.
         */
        public void openMainWhenReady(List <Object> list) {
            if (list == null || list.isEmpty())
                return;

            final ActivityMain main = ActivityMain.getInstance();
            final SttViewModel vm = SttViewModel.getInstance();

            if (null == main || null == vm)
                return;

            // Only open Main if Start is visible
            if (main.getCurrentFragment() instanceof FragmentStart) {
                // forceStartScreen holds this screen even when sessions exist.
                if (!vm.forceStartScreen)
                    main.navigateTo("Main");
            }
        }
    }

    //endregion


    //region Overrides

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The fragment's own option handling gets the item first; the activity gets it only if
        // that returns false.
        ActivityMain main = ActivityMain.getInstance();

        return onOptionsItemSelected(menuItem) ||
               (main != null && main.onOptionsItemSelected(menuItem));
    }


    @Override
    public boolean isReady() {
        // Always false.
        return false;
    }


    @Override
    public void onTick() {
        ActivityMain main = ActivityMain.getInstance();

        if (null != main) {
            ActionBar actionbar = main.getSupportActionBar();

            if (null != actionbar)
                actionbar.setDisplayHomeAsUpEnabled(true);

            // The toolbar uses the primary color on this screen.
            int bgColor = main.getResources().getColor(R.color.colorPrimary);
            main.setToolbarColor(true, bgColor);
        }
    }


    /**
     * A two-color gradient from top left to bottom right, with square corners and dithering.
     */
    public Drawable createBackground() {
        int[] colors = new int[] {
                getResources().getColor(R.color.colorStartBg1),
                getResources().getColor(R.color.colorStartBg2),
        };

        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TL_BR;
        GradientDrawable gradient = new GradientDrawable(orientation, colors);
        gradient.setCornerRadius(0f);
        gradient.setDither(true);

        return gradient;
    }


    /**
     * Create and join are passed to the activity with zero extra arguments. Indicators jump to the
     * page in their tag. Next and back step one page; updateIndicators disables them at the ends.
     * Exceptions are logged.
     */
    @Override
    public void onClick(View item) {
        ActivityMain main = ActivityMain.getInstance();

        if (null == main)
            return;

        try {
            int id = item.getId();

            if (id == R.id.btn_create || id == R.id.btn_join) {
                main.handleMenuAction(id, 0, 0);
            }
            else if (id == R.id.ind1 || id == R.id.ind2 ||
                     id == R.id.ind3 || id == R.id.ind4) {
                // The tag was set in onCreateView; a group without a tag has no effect.
                Integer page = (Integer) item.getTag();

                if (null != page) {
                    pager.setCurrentItem(page, true);
                }
            }
            else if (id == R.id.btn_next) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
            else if (id == R.id.btn_back) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        } catch (Exception e) {
            MyApp.logError("SttFrStart", e);
        }
    }


    /**
     * The index must be below stubViews.size(). A null slot means the pager has not yet created
     * that slide's holder, and the slide is skipped. Create and join listeners are attached only
     * if the inflated layout contains those buttons.
     */
    void inflateSlide(int index) {
        View rootView = stubViews.get(index);

        if (null != rootView) {
            final ViewStub viewStub = rootView.findViewById(R.id.stub);

            if (null != viewStub) {
                viewStub.inflate();

                Button createButton = rootView.findViewById(R.id.btn_create);
                if (null != createButton) {
                    createButton.setOnClickListener(this);
                }

                Button joinButton = rootView.findViewById(R.id.btn_join);
                if (null != joinButton) {
                    joinButton.setOnClickListener(this);
                }
            }
        }
    }


    /**
     * Runs only if a view exists when it is called. If the view is destroyed before the runnable
     * runs, the cleared list makes the loop empty.
     */
    void inflateAllSlides() {
        if (null == rootView) {
            return;
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < stubViews.size(); ++i) {
                        inflateSlide(i);
                    }
                } catch (Exception e) {
                    MyApp.logError("SttFrStart", e);
                }
            }
        });
    }


    void openOverflowMenu() {
        if (null != toolbar) {
            toolbar.showOverflowMenu();
        }
    }

    //endregion
}
