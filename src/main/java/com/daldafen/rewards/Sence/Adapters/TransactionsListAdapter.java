/*
 * Binds a list of transactions to rows, showing a business name shared by every row, the creation
 * time and the points gained, used and the resulting total. getView looks up each label on every
 * bind and formats the date with a fresh formatter per row. setBusinessName must be called before
 * the list is drawn, or the name label stays empty.
 */
package com.daldafen.rewards.Sence.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Model.MTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransactionsListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context = null;
    private ArrayList<MTransaction> data = null;
    private LayoutInflater inflater = null;
    /**
     * One name for all rows, set from outside; null until setBusinessName is called.
     */
    private String business_name = null;

    public TransactionsListAdapter(Context context, ArrayList<MTransaction> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Positions past the end of the list yield no view instead of throwing.
        if( position >= data.size() )
            return null;

        View vi = convertView;
        // Rows are recycled, but with no holder the five labels are looked up again on every call.
        if(vi == null) {
            vi = inflater.inflate(R.layout.cell_transactions_item, null);
            ResolutionSet._instance.iterateChild(vi.findViewById(R.id.rlParent));
        }

        TextView lblBusinessName = (TextView)vi.findViewById(R.id.lblBusinessName);
        TextView lblCreateTime = (TextView)vi.findViewById(R.id.lblCreateTime);
        TextView lblGetPoints = (TextView)vi.findViewById(R.id.lblGetPoints);
        TextView lblUsedPoints = (TextView)vi.findViewById(R.id.lblUsedPoints);
        TextView lblTotalPoints = (TextView)vi.findViewById(R.id.lblTotalPoints);

        MTransaction transaction = data.get(position);
        lblBusinessName.setText(business_name);

        // Built per row with the default locale and time zone, to minute precision; a null date
        // shows an empty label.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date createDt = transaction.createDate;
        if( null != createDt )
            lblCreateTime.setText(simpleDateFormat.format(createDt));
        else
            lblCreateTime.setText("");
        // Gained points get a plus sign and used points a minus sign, so po 50 and pi 20 show as
        // "+50" and "-20"; the total is shown as is.
        lblGetPoints.setText("+" + transaction.po);
        lblUsedPoints.setText("-" + transaction.pi);
        lblTotalPoints.setText(String.valueOf(transaction.total));

        return vi;
    }

    @Override
    public void onClick(View view) {

    }

    public void setBusinessName(String business_name) {
        this.business_name = business_name;
    }
}
