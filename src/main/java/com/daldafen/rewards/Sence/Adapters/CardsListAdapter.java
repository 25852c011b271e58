package com.daldafen.rewards.Sence.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.daldafen.rewards.Sence.Fragments.CardFragment;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Widgets.CarouselPager;

import java.util.ArrayList;

/**
 * One CardFragment page per card of the given list. The list is kept, not copied: after the
 * caller changes it, refresh rebuilds the pages.
 */
public class CardsListAdapter extends FragmentStatePagerAdapter {
	private final CarouselPager carousel;
	private final Context ctx;
	private final ArrayList<MCard> aCards;
	private final CardFragment.CardFragmentListener listener;

	public CardsListAdapter(FragmentManager fm, CarouselPager carousel, Context context, ArrayList<MCard> cards,
			CardFragment.CardFragmentListener listener) {
		super(fm);
		this.carousel = carousel;
		this.ctx = context;
		this.aCards = cards;
		this.listener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		CardFragment fragment = CardFragment.newInstance(ctx, aCards.get(position));
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public int getCount() {
		return aCards.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is rebuilt on refresh, since any card may have changed.
		return POSITION_NONE;
	}

	public void refresh() {
		notifyDataSetChanged();
		carousel.update();
	}
}
