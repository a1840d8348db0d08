/*
 * Supplies one new MediaFragment per entry of previewPaths to a view pager; previewPaths must be
 * assigned before the pager asks for a count or a page.
 */
package com.velnoto.vintage8mmvideocamera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MediaAdapter extends FragmentStatePagerAdapter {
	String[] previewPaths;
	
	public MediaAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		MediaFragment mf = new MediaFragment();
		// With 3 paths, only position 2 is marked last.
		mf.last = (pos == previewPaths.length-1);
		mf.previewPath = previewPaths[pos];
		return mf;
	}

	@Override
	public int getCount() {
		return previewPaths.length;
	}

}
