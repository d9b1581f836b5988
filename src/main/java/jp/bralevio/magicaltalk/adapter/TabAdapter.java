/*
 * Serves a fixed list of tab fragments to a pager: timeline, discover, talk and profile, in that
 * order, created once in the constructor. getItem returns the same stored instance for a position
 * instead of building a new fragment. Page titles come from each fragment's getTitle. add and
 * addAll append after the built-in tabs, which raises getCount.
 */
package jp.bralevio.magicaltalk.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.ArrayList;

import jp.bralevio.magicaltalk.activity.ProfileSettingActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.fragment.DiscoverTabFragment;
import jp.bralevio.magicaltalk.fragment.ProfileTabFragment;
import jp.bralevio.magicaltalk.fragment.TabFragment;
import jp.bralevio.magicaltalk.fragment.TalkTabFragment;
import jp.bralevio.magicaltalk.fragment.TimelineTabFragment;

public class TabAdapter extends FragmentPagerAdapter {
	
	private ArrayList<TabFragment> mList = new ArrayList<TabFragment>();
	private SessionStore mStore;
	private ProfileSettingActivity.ProfileSettingFragment mSettingFragment;
	
	public TabAdapter(Context context, FragmentManager fm) {
		super(fm);
		mStore = new SessionStore(context);
		add(new TimelineTabFragment());
		add(new DiscoverTabFragment());
		add(new TalkTabFragment());
		add(new ProfileTabFragment());
	}
	
	@Override
	public TabFragment getItem(int i) {
		// Positions outside 0 to getCount() - 1 throw IndexOutOfBoundsException from the list.
		return mList.get(i);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return getItem(position).getTitle();
	}
	
	/**
	 * Appends to the end, so the positions of existing tabs stay the same.
	 */
	public void add(TabFragment fragment) {
		mList.add(fragment);
	}
	
	public void addAll(ArrayList<TabFragment> addList) {
		mList.addAll(addList);
	}
}
