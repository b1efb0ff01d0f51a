package com.sybevia.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Pager adapter whose pages can be added, replaced, removed and disabled at runtime.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter{

	private final ArrayList<SherlockFragment> mFragments = 
		new ArrayList<SherlockFragment>();
	
	/**
	 * Indices into mFragments that are hidden from the pager. getCount subtracts their number from
	 * the list size.
	 */
	private final TreeSet<Integer> mDisabledPositions = new TreeSet<Integer>();
	
	public ScreenSlidePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop the page for fragments that were removed or disabled;
		// an enabled one's page is its index less the disabled indices before it.
		int pos = this.mFragments.indexOf(object);
		
		if (pos < 0 || this.mDisabledPositions.contains(pos)) {
			pos = POSITION_NONE;
		} else {
			pos -= this.mDisabledPositions.headSet(pos).size();
		}
		
		return pos;
	}
	
	public long getItemId(int position) {
		return this.getItem(position).hashCode();
	}
	
	public void addFragment(SherlockFragment fragment) {
		
		this.mFragments.add(fragment);
		this.notifyDataSetChanged();
	}
	
	public void addFragment(int position, SherlockFragment fragment) {
		
		// Only fragments inserted at a position are retained across configuration changes;
		// addFragment(fragment) does not set this.
		fragment.setRetainInstance(true);
		this.mFragments.add(position, fragment);
		
		// Shift the disabled positions from the insertion point onwards.
		if (this.mDisabledPositions.ceiling(position) != null) {
			TreeSet<Integer> disabledPositionsAux = new TreeSet<Integer>();
			boolean addOneFlag = false;

			// TreeSet iterates in ascending order, so every index from position onwards is shifted
			// by one. Example: {1,3,5} with an insert at 2 or 3 becomes {1,4,6}.
			for (Integer i : this.mDisabledPositions) {
				if (i >= position) {
					addOneFlag = true;
				}
				
				disabledPositionsAux.add(addOneFlag ? i+1 : i);
			}

			this.mDisabledPositions.clear();
			this.mDisabledPositions.addAll(disabledPositionsAux);
		}
		
		this.notifyDataSetChanged();
	}
	
	public void replaceFragment(int position, SherlockFragment fragment) {
		this.mFragments.set(position, fragment);
		this.notifyDataSetChanged();
	}

	public void removeFragment(int position) {
		this.mFragments.remove(position);
		// ArrayList.remove(int) removes by index, while the TreeSet call boxes position and
		// removes that value. The disabled indices after it move down by one.
		this.mDisabledPositions.remove(position);
		TreeSet<Integer> later = new TreeSet<Integer>(this.mDisabledPositions.tailSet(position));
		this.mDisabledPositions.removeAll(later);
		for (Integer i : later) {
			this.mDisabledPositions.add(i - 1);
		}
		this.notifyDataSetChanged();
	}

	public void removeAllFragments() {
		this.mFragments.clear();
		this.mDisabledPositions.clear();
		this.notifyDataSetChanged();
	}
	
	public void enableFragment(int position) {
		if (this.mDisabledPositions.contains(position)) {
			this.mDisabledPositions.remove(position);
			this.notifyDataSetChanged();
		}
	}
	
	public void disableFragment(int position) {
		// get throws IndexOutOfBoundsException past the end, and a null entry is never disabled.
		if (this.mFragments.get(position) != null) {
			this.mDisabledPositions.add(position);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return this.mFragments.size() - this.mDisabledPositions.size();
	}

	@Override
	public SherlockFragment getItem(int position) {
		SherlockFragment fragment = null;
		
		// Finds the list index of the page
		int posAux = -1;
		
		// Returns the position-th enabled fragment, or null if none remains.
		// Example: with {1} disabled, getItem(1) returns the fragment at index 2, getItem(2) the one at 3.
		for (int i = 0; i < this.mFragments.size(); i++) {
			if (!this.mDisabledPositions.contains(i) && position-- == 0) {
				posAux = i;
				break;
			}
		}
		
		if (posAux >= 0) {
			fragment = this.mFragments.get(posAux);
		}
		
		return fragment;
	}

	
	
}
