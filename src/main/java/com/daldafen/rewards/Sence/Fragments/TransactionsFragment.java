/*
 * Lists one business's transactions from the last 30 days, in three tabs for completed, processing
 * and rejected entries. Each tab button sets typeFilter, highlights itself and calls refresh,
 * which empties the list and requests all three arrays again. On success, transactionsHandler
 * stores the arrays and updateListView turns the one picked by typeFilter into rows.
 * setBusinessNameAndId must run before onInitFragment, because the name goes to the adapter there
 * and the id goes into every request. Vertical swipes on the list also switch MainActivity in and
 * out of full screen.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Adapters.TransactionsListAdapter;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.MTransaction;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends BaseFragment {

	/**
	 * Sent with every request as the number of days to fetch.
	 */
	public final static int GET_TRANSACTIONS_DEFAULT_DAYS = 30;
	
	/**
	 * These three arrays are replaced together by each successful response and read only by
	 * updateListView.
	 */
	JSONArray completedTransactionList = null;
	JSONArray pendingTransactionList = null;
	JSONArray cancelledTransactionList = null;
	
	private View parentView = null;
	
	private ListView lvTransactions = null;
	private TextView lblNoTransaction = null;
	private Button btnCompleted = null;
	private Button btnProcessing = null;
	private Button btnRejected = null;
	
	/**
	 * 0 selects completed (points), 1 processing (pending), and any other value rejected
	 * (cancelled); the value is also passed to ModelHelper.getTransactionList.
	 */
	private int typeFilter = 0;
	
	private String business_name = null;
	/**
	 * Stays 0 until setBusinessNameAndId is called, and is sent as-is with each request.
	 */
	private long business_id = 0;
	
	private ArrayList<MTransaction> aTransactions = null;
	private TransactionsListAdapter	adapter = null;

	//==========================================================
	
	private AsyncHttpResponseHandler transactionsHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
	
			try {
				JSONObject jsonObj = new JSONObject(content);
				
				if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
				{
					completedTransactionList = jsonObj.getJSONArray(ComServiceParam.SVCP_POINTS);
					pendingTransactionList = jsonObj.getJSONArray(ComServiceParam.SVCP_PENDING_POINTS);
					cancelledTransactionList = jsonObj.getJSONArray(ComServiceParam.SVCP_CANCELLED_POINTS);
					
					// Redraws using whichever tab is selected when the response arrives.
					updateListView();
				}
				else if (getActivity() != null)
				{
					jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
					jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
					String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
					
					// The alert uses the app's own error title with the server's message.
					Common.showAlert(getActivity(), getActivity().getString(R.string.ERROR_ALERT_TITLE), sMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// Nothing to show once the fragment has left its activity.
			if (getActivity() == null) return;

			Common.showAlert(getActivity(), getActivity().getString(R.string.ERROR_ALERT_TITLE), 
					getActivity().getString(R.string.RADAR_ERR_CONNECT_ABORT_MSG));
		}
	};

	//==========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_transactions, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Needed for the framework to call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	    
		return parentView;
	}

	@Override
	public void onSetupControls() {
		lvTransactions = (ListView) parentView.findViewById(R.id.lvTransactions);
		lblNoTransaction = (TextView) parentView.findViewById(R.id.lblNoTransaction);
		ResolutionSet._instance.iterateChild(parentView);
		
		btnCompleted = (Button)parentView.findViewById(R.id.btnCompleted);
		btnProcessing = (Button)parentView.findViewById(R.id.btnProcessing);
		btnRejected = (Button)parentView.findViewById(R.id.btnRejected);
		
		// Highlights the completed tab at startup to match typeFilter's initial 0.
		btnCompleted.setBackground(getResources().getDrawable(R.drawable.selected_topbar));
		
		btnCompleted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeFilter = 0;
				
				btnProcessing.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				btnRejected.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				btnCompleted.setBackground(getResources().getDrawable(R.drawable.selected_topbar));
				
				// Switching tabs fetches again from the server instead of reusing the stored
				// arrays.
				refresh();
			}
		});
		
		btnProcessing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeFilter = 1;
				
				btnProcessing.setBackground(getResources().getDrawable(R.drawable.selected_topbar));
				btnRejected.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				btnCompleted.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				
				refresh();
			}
		});
		
		btnRejected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeFilter = 2;
				
				btnProcessing.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				btnCompleted.setBackground(getResources().getDrawable(R.drawable.light_topbar));
				btnRejected.setBackground(getResources().getDrawable(R.drawable.selected_topbar));
				
				refresh();
			}
		});
		
		// This list is shared with the adapter, so it is only cleared and refilled in place and
		// never reassigned; notifyDataSetChanged then redraws it.
		aTransactions = new ArrayList<MTransaction>();
		
		adapter = new TransactionsListAdapter(getActivity(), aTransactions);
		lvTransactions.setAdapter(adapter);
		
		lvTransactions.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each scroll state change installs a new touch listener in place of the previous
				// one. It compares the Y position at finger-down with the Y position at finger-up.
				view.setOnTouchListener(new View.OnTouchListener() {
				    private float mInitialY;
				    private float mLastY;
				    MainActivity mainActivity = (MainActivity) getActivity();

				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        switch(event.getAction()) {
				            case MotionEvent.ACTION_DOWN:
				                mInitialY = event.getY();
				                break;
				            case MotionEvent.ACTION_UP:
				                mLastY = event.getY();
				                
				                // Example: down at 500 and up at 300 means the finger moved up, so
				                // enterFullScreen; up at 700 would call exitFullScreen, and an
				                // equal Y does neither.
				                if (mLastY > mInitialY) {
				                    mainActivity.exitFullScreen();
				                }
				                else if (mLastY < mInitialY) {
				                    mainActivity.enterFullScreen();
				                }
				                // Resetting to 0 lets the next MOVE record a start point when the
				                // listener was installed mid-gesture and missed the DOWN event.
				                mInitialY = 0F;
				                break;
				            case MotionEvent.ACTION_MOVE:
				                if (mInitialY == 0F)
				                    mInitialY = event.getY();
				                break;
				        }
				        // Returning false leaves the touch to the list, so scrolling still works.
				        return false;
				    }
				});
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}

	@Override
	public void onInitFragment(Bundle savedInstanceState) {
		// Runs only on a fresh start; the adapter gets the business name before the first fetch.
		if (savedInstanceState == null) {
			hideUIWidgets();
			
			adapter.setBusinessName(business_name);

			refresh();
		}
	}
	
	/*
    =============================================================================
    *
    *	Actionbar event handler
    *
    =============================================================================
    */
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.transactions_actions, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /*
    =============================================================================
    *
    *	This method gets transaction data and update listview
    *
    =============================================================================
    */
    
    public void refresh() {
    	// Clearing first removes the previous tab's rows while the new request is in flight.
    	aTransactions.clear();
		adapter.notifyDataSetChanged();
    	
    	CommManager.transactions(getActivity(), business_id, GET_TRANSACTIONS_DEFAULT_DAYS, transactionsHandler);
    }
    
    private void updateListView() {
    	ArrayList<MTransaction> array;
    	
    	if (typeFilter == 0)
    		array = ModelHelper.getTransactionList(completedTransactionList, typeFilter);
    	else if (typeFilter == 1)
    		array = ModelHelper.getTransactionList(pendingTransactionList, typeFilter);		
    	else
    		array = ModelHelper.getTransactionList(cancelledTransactionList, typeFilter);
    	
		aTransactions.clear();
    	
    	// Exactly one of the empty-state label and the list is shown.
    	lblNoTransaction.setVisibility(array.size() == 0 ? View.VISIBLE : View.GONE);
    	lvTransactions.setVisibility(array.size() == 0 ? View.GONE : View.VISIBLE);

    	for (int i=0; i<array.size(); i++)
    		aTransactions.add(array.get(i));
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Must be called before the fragment initializes, because both values are read during
     * onInitFragment.
     */
    public void setBusinessNameAndId(String name, long id) {
    	business_name = name;
    	business_id = id;
    }
	
	/**
	 * Both views stay hidden until the first response decides which one to show.
	 */
	private void hideUIWidgets() {
		lblNoTransaction.setVisibility(View.GONE);
		lvTransactions.setVisibility(View.GONE);
	}
}
