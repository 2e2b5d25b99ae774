/*
 * Feeds tracking events into timeline rows and tells each row whether it is first, last or in
 * between.
 */
package io.almezo.order.logistics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.models.Logistics;
import io.almezo.order.R;

import java.util.ArrayList;

public class OrderLogiticsListAdapter extends RecyclerView.Adapter<OrderLogisticsViewHolder>
{
    private ArrayList<Logistics> mList;
    private Context context;

    public OrderLogiticsListAdapter(Context context, ArrayList<Logistics> OrderList)
    {
        this.context = context;
        // Keeps the caller's list itself, so changes the fragment makes to it appear after a
        // notify call.
        mList = OrderList;
    }

    @Override
    public OrderLogisticsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_logistics, parent, false);
        return new OrderLogisticsViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(OrderLogisticsViewHolder holder, int position)
    {
        Logistics logistics = mList.get(position);
        if (logistics != null)
        {
            // Position 0 is tested first, so a one-event list styles its only row as first; with
            // three events, positions 0, 1 and 2 bind as first, middle and last.
            if(position ==0){
                holder.Bind(logistics, context, true, false);
            }else if(position == (getItemCount() -1)){
                holder.Bind(logistics, context, false, true);
            }else {
                holder.Bind(logistics, context, false, false);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }
}
