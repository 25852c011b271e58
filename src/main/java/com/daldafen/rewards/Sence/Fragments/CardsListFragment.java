/*
 * Shows the user's cards in a carousel, with the shop name, points, currency rate and terms text
 * of the selected card below it. On a first start with no saved state, it clears the carousel,
 * hides the widgets, builds a fresh adapter, and then either asks the server for the cards or
 * shows the cached list. A successful response is stored in AppCacheManager and shown. A failed
 * request or a JSON parse error falls back to the cached list and shows a warning label. aCards is
 * the list the adapter reads: updateUI refills it in place, refreshes the adapter and calls
 * onShow. Taps on the carousel, the labels or a card open the merchant screen for the current
 * card.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Adapters.CardsListAdapter;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Widgets.CarouselPager;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsListFragment extends BaseFragment implements ViewPager.OnPageChangeListener, CarouselPager.CarouselListener, View.OnClickListener, CardFragment.CardFragmentListener
{
	private View parentView = null;
	private Display display;
	private Point p;

	// Layout fields
	private RelativeLayout rlMain = null;
	private TextView lblWarning = null;
	private TextView lblShopname = null;
	private TextView lblPoints = null;
	private TextView lblCurrency = null;
	private TextView lblDesc = null;
	private TextView lblNoCard = null;
	private CarouselPager cardsCarousel = null;
	CardsListAdapter cardsAdapter = null;

	// Data fields
	ArrayList<MCard> aCards = null;

	/**
	 * Set to true by showOfflineData before updateUI runs, and set back to false when a request
	 * starts, so updateUI knows whether to show lblWarning.
	 */
	private boolean bShowingCachedData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		parentView = inflater.inflate(R.layout.fragment_cardslist, container,
				false);

		super.onCreateView(inflater, container, savedInstanceState);

		return parentView;
	}

	@Override
	public void onSetupControls()
	{
		rlMain = (RelativeLayout) parentView.findViewById(R.id.rlMain);
		lblWarning = (TextView) parentView.findViewById(R.id.lblWarning);
		cardsCarousel = (CarouselPager) parentView.findViewById(R.id.carousel);
		lblShopname = (TextView) parentView.findViewById(R.id.lblShopName);
		lblPoints = (TextView) parentView.findViewById(R.id.lblPoints);
		lblCurrency = (TextView) parentView.findViewById(R.id.lblCurrency);
		lblDesc = (TextView) parentView.findViewById(R.id.lblDesc);
		lblNoCard = (TextView) parentView.findViewById(R.id.lblNoCard);

		lblDesc.setMovementMethod(new ScrollingMovementMethod());

		cardsCarousel.setListener(this);
		lblShopname.setOnClickListener(this);
		lblPoints.setOnClickListener(this);
		lblCurrency.setOnClickListener(this);

		// Responsive UI
		ResolutionSet._instance.iterateChild(rlMain);

		// initVariables also runs in onInitFragment, and each call replaces aCards and the adapter
		// with new objects.
		initVariables();
	}

	@Override
	public void onInitFragment(Bundle savedInstanceState)
	{
		// When the fragment is restored from saved state, nothing is cleared or reloaded here.
		if (savedInstanceState == null)
		{
			cardsCarousel.removeAllViews();

			hideUIWidgets();

			initVariables();

			if (Common.saveOnlineStatus(getActivity()))
			{
				CommManager.getCards(getActivity(), getCardsHandler);

				// Reset as soon as the request is sent, so a successful reply is shown without the
				// warning.
				bShowingCachedData = false;
			}
			else
			{
				showOfflineData();
			}
		}
	}

	private AsyncHttpResponseHandler getCardsHandler = new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(String content)
		{
			super.onSuccess(content);

			try
			{
				JSONObject jsonObj = new JSONObject(content);

				String status = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);

				// Any other STATUS shows MESSAGE in an alert, unless the fragment has left its
				// activity. CODE and TITLE are read and dropped, but a missing key still throws, and
				// the cached list is then shown.
				if (status.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
				{
					JSONArray jsonArray = jsonObj.getJSONArray(ComServiceParam.SVCP_RET_CARDLIST);

					ArrayList<MCard> cards = ModelHelper.getCardsList(jsonArray);

					// Caching the parsed list is what lets showOfflineData show it later without a
					// network connection.
					AppCacheManager.sharedInstance().putCardsList(cards);

					updateUI(cards);
				}
				else if (getActivity() != null)
				{
					jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
					jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
					String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);

					Common.showAlert(getActivity(),
							getActivity().getString(R.string.ERROR_ALERT_TITLE), sMsg);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				showOfflineData();
			}
		}

		@Override
		public void onFailure(Throwable error, String content)
		{
			super.onFailure(error, content);

			// Any network failure ends up showing the cached list with the warning label.
			showOfflineData();
		}
	};

	private void showOfflineData()
	{
		ArrayList<MCard> cards = AppCacheManager.sharedInstance().getCardsList();

		bShowingCachedData = true;

		updateUI(cards);
	}

	private void initVariables()
	{
		aCards = new ArrayList<MCard>();

		display = getActivity().getWindowManager().getDefaultDisplay();
		p = new Point();
		display.getSize(p);

		// Fake Data
		aCards.add(new MCard());
		aCards.add(new MCard());
		aCards.add(new MCard());

		// The adapter receives aCards itself, so updateUI has to change that same list rather than
		// assign a new one.
		cardsAdapter = new CardsListAdapter(getFragmentManager(), cardsCarousel, getActivity(), aCards, this);

		cardsCarousel.setDisplay(display);
		cardsCarousel.setAdapter(cardsAdapter);
		cardsCarousel.setOnPageChangeListener(this);
		cardsCarousel.setOffscreenPageLimit(3);

		// Negative page margin so the neighbouring cards show at the left and right.
		int margin = (int) (-p.x * 21.5f / 100);
		// For a 1080 px wide screen: -1080 * 21.5 / 100 = -232.2, and the int cast truncates this
		// to -232 px.
		cardsCarousel.setPageMargin(margin);
		cardsCarousel.update();

		cardsAdapter.refresh();

		cardsCarousel.setCurrentItem(3);
	}

	private void hideUIWidgets()
	{
		lblShopname.setVisibility(View.INVISIBLE);
		cardsCarousel.setVisibility(View.INVISIBLE);
		lblPoints.setVisibility(View.INVISIBLE);
		lblCurrency.setVisibility(View.INVISIBLE);
		lblDesc.setVisibility(View.INVISIBLE);
		lblNoCard.setVisibility(View.INVISIBLE);

		// GONE rather than INVISIBLE, so the warning takes no space until a cached list is shown.
		lblWarning.setVisibility(View.GONE);
	}

	private void showUIWidgets()
	{
		// The Handler binds to the calling thread's looper. After 500 ms it scrolls the carousel
		// to the first card with animation and reveals the widgets; lblNoCard and lblWarning are
		// left as they are.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				cardsCarousel.setCurrentItem(0, true);

				lblShopname.setVisibility(View.VISIBLE);
				cardsCarousel.setVisibility(View.VISIBLE);
				lblPoints.setVisibility(View.VISIBLE);
				lblCurrency.setVisibility(View.VISIBLE);
				lblDesc.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	private void updateUI(ArrayList<MCard> cards)
	{
		if (bShowingCachedData)
		{
			lblWarning.setVisibility(View.VISIBLE);
		}
		else
		{
			lblWarning.setVisibility(View.GONE);
		}

		// A null or empty list shows lblNoCard, leaves aCards as it was and skips onShow, so the
		// carousel and labels stay hidden.
		if (cards == null || cards.isEmpty())
		{
			lblNoCard.setVisibility(View.VISIBLE);

			return;
		}

		// Clearing and refilling in place keeps the list the adapter holds; for example, three
		// server cards replace the three initial entries.
		aCards.clear();

		for (MCard mCard : cards)
		{
			aCards.add(mCard);
		}

		cardsAdapter.refresh();
		
		onShow();
	}

	private void showCardInfoText(int iPage)
	{
		// Guards against page indexes past the end of aCards, for which nothing is shown.
		if (iPage < aCards.size())
		{
			MCard card = aCards.get(iPage);

			lblShopname.setText(card.business_name);
			lblPoints.setText(card.total_points + " " + getString(R.string.points));
			// A null currency leaves the label blank, "NOT SET" in any letter case shows a fixed
			// message, and any other value, such as "EUR", shows "1 point = 1 EUR" using the
			// localized point string.
			if (card.currency == null)
			{
				lblCurrency.setText("");
			}
			else if (card.currency.equalsIgnoreCase("NOT SET"))
			{
				lblCurrency.setText("Currency Not Set");
			}
			else
			{
				lblCurrency.setText("1 " + getString(R.string.point) + " = " + "1 " + card.currency);
			}
			if (card.tnc_value == null)
			{
				lblDesc.setText("");
			}
			else
			{
				lblDesc.setText(card.tnc_value);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int index)
	{
		// Each page selection prepares the carousel views next to the chosen index and updates the
		// labels for that card.
		cardsCarousel.getReadyWithNextTwoView(index);
		
		showCardInfoText(index);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onShow()
	{
		// Jumps to the last card right away, then showUIWidgets scrolls back to card 0 after 500
		// ms; the labels are set for card 0 beforehand, so they already match where the scroll
		// ends.
		if(aCards.size() != 0)
		{
			showCardInfoText(0);
			
			cardsCarousel.setCurrentItem(aCards.size() - 1);
			
			showUIWidgets();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Passes the card at the carousel's current index, together with FRAGMENT_CARDS, to
		// MainActivity.goToFragment.
		if (view == cardsCarousel || view == lblShopname || view == lblPoints || view == lblCurrency)
		{
			((MainActivity) getActivity()).goToFragment(MainActivity.FRAGMENT_MERCHANT, true, aCards.get(cardsCarousel.getCurrentItem()), MainActivity.FRAGMENT_CARDS);
		}
	}
	
	@Override
	public void onCardClick()
	{
		// A tap on a card page takes the same route as a tap on the carousel itself.
		onClick(cardsCarousel);
	}
}
