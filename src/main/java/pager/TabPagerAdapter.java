/*
 * Supplies the two pages of a ViewPager for the Fireposition screen. instantiateItem inflates the
 * page layout through the host activity, attaches it to the container and then has the host fill
 * it. The inflated View itself is the key object the pager keeps. destroyItem and isViewFromObject
 * work on that same View by identity.
 */
package pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import caltaro.anote.Fireposition;
import trbw.note152.R;

/**
 * The two tabs of Fireposition: page 0 the fire positions (built by MakeContentFPs), page 1 the
 * focus points (built by MakeContentFocusPoints). The pages are inflated with the host activity
 * so they get its theme.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int count;
    private final Fireposition host;

    public TabPagerAdapter(Context context, int count, Fireposition host) {
        this.context = context;
        this.count = count;
        this.host = host;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the focus-points title, so a count above 2 would repeat
        // that tab.
        return context.getString(position == 0 ? R.string.FP_1 : R.string.FocusPoints);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflating from host rather than the stored context gives the pages the activity theme.
        LayoutInflater inflater = LayoutInflater.from(host);
        View view;
        if (position == 0) {
            view = inflater.inflate(R.layout.fp_page, container, false);
            // The adapter attaches the page itself; the pager only stores the returned object, so
            // skipping addView would leave the page invisible.
            container.addView(view);
            host.MakeContentFPs(view);
        } else {
            view = inflater.inflate(R.layout.focus_page, container, false);
            container.addView(view);
            host.MakeContentFocusPoints(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the View returned by instantiateItem, so the cast always holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity is enough because the page View is its own key.
        return view == object;
    }
}
