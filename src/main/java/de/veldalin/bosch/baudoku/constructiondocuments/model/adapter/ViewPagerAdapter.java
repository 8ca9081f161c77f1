/*
 * Pages image paths as ImageFragment pages and holds at most five paths. Adding past the limit
 * drops the last path, deletes its file and reuses that page's fragment for the new path. The
 * fragments map links each shown path to its fragment; getItem and instantiateItem fill it, and
 * insertItem and removeItem read it. Because getItemPosition returns POSITION_NONE, every
 * notifyDataSetChanged makes the pager rebind all pages.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.view.ImageFragment;
import de.veldalin.bosch.baudoku.measuringcamera.util.DirectoryHelper;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private static final int MAX_COUNT = 5;

    private List<String> items;
    private Map<String, Fragment> fragments;
    private final FragmentManager fm;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
        items = new ArrayList<>();
        fragments = new HashMap<>(MAX_COUNT);
    }

    /**
     * Pages nested in a fragment use that fragment's child manager.
     */
    public ViewPagerAdapter(Fragment fragment) {
        super(fragment.getChildFragmentManager());
        fm = fragment.getChildFragmentManager();
        items = new ArrayList<>();
        fragments = new HashMap<>(MAX_COUNT);
    }

    @Override
    public Fragment getItem(int position) {
        String imagePath = items.get(position);
        Fragment fragment = ImageFragment.newInstance(imagePath);
        // The fragment is remembered by path so a later replace or remove can find it.
        fragments.put(imagePath, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void addItems(ArrayList<String> items) {
        for (String item : items) {
            insertItem(item);
        }

        notifyDataSetChanged();
    }

    public List<String> addItem(String item) {
        insertItem(item);
        notifyDataSetChanged();
        return items;
    }

    private void insertItem(String item) {
        // Example: with paths a to e, adding f removes e at index 4, deletes e's file and appends
        // f, which leaves a to d followed by f at the same index.
        if (items.size() >= MAX_COUNT) {
            String path = items.remove(MAX_COUNT - 1);
            items.add(item);

            DirectoryHelper.deleteFile(path);

            Fragment fragment = fragments.remove(path);
            if (fragment == null) {

                try {
                    // using reflections if the fragment is not found
                    Field field = fm.getClass().getDeclaredField("mActive");
                    field.setAccessible(true);

                    // The fifth active fragment is taken as the one at index 4, and its photo is
                    // set directly from the new file.
                    fragment = ((ArrayList<Fragment>) field.get(fm)).get(MAX_COUNT - 1);
                    ((ImageView) fragment.getView().findViewById(R.id.photo)).setImageBitmap(ImageHelper.decodeBitmap(item));

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // Without a fragment, instantiateItem gives the slot its new path on the refresh that
            // follows (notifyDataSetChanged).
            if (fragment != null) {
                ((ImageFragment) fragment).setPath(item);
                fragments.put(item, fragment);
            }

        } else {
            items.add(item);
        }
    }

    public void removeItem(int position) {
        String path = items.remove(position);
        Fragment fragment = fragments.remove(path);
        // Detach and remove run in one transaction before the refresh.
        fm.beginTransaction().detach(fragment).remove(fragment).commit();
        notifyDataSetChanged();
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every page as changed, so each page is
        // rebuilt or rebound on refresh.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return an existing fragment for this position that still shows an
        // older path; the argument check below catches that case.
        Fragment f = (Fragment) super.instantiateItem(container, position);

        String imagePath = items.get(position);

        if (imagePath != null && !f.getArguments().getString("path").equals(imagePath)) {
            ((ImageFragment) f).setPath(imagePath);
        }
        // Also a fragment the manager restored after recreation, so removeItem finds it.
        fragments.put(imagePath, f);
        return f;
    }

    public void clear() {
        // Only the path list is emptied; the fragment map and the pager are left as they are.
        items.clear();
    }
}
