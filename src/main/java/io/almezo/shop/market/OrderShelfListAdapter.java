/*
 * Shows shelf names as list rows. The row at SelectedItem gets a white background, coloured text
 * and a visible border, and every other row is greyed with its border hidden. Callers set
 * SelectedItem directly, and the list shows the change only after it redraws, for example after
 * notifyDataSetChanged.
 */
package io.almezo.shop.market;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.almezo.models.Shelf;
import io.almezo.shop.R;

import java.util.ArrayList;

public class OrderShelfListAdapter extends BaseAdapter
{
    private static final String TAG = "ShowShelfListAdapter";
    private Context mContext;
    ArrayList<Shelf> mArray;
    /**
     * -1 matches no position, so at first no row is highlighted.
     */
    public int SelectedItem = -1;
    public OrderShelfListAdapter(Context context, ArrayList<Shelf> array)
    {
        mContext = context;
        mArray = array;
    }

    @Override
    public int getCount()
    {
        return mArray.size();
    }

    @Override
    public Shelf getItem(int position)
    {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell shelves apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused: each call inflates and styles a new row.
        View row = inflater.inflate(R.layout.item_order_shelf, parent, false);
        SelectorItemViewHolder viewHolder = new SelectorItemViewHolder();
        viewHolder.all = row;
        viewHolder.text = (TextView) row.findViewById(R.id.text);
        viewHolder.border = row.findViewById(R.id.border);
        row.setTag(viewHolder);
        if(position == SelectedItem)
        {
            viewHolder.all.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.text.setTextColor(Color.parseColor("#e33030"));
            viewHolder.border.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.all.setBackgroundColor(Color.parseColor("#efeff4"));
            viewHolder.text.setTextColor(Color.parseColor("#aaaaaa"));
            // INVISIBLE keeps the border's space, unlike GONE, so the row layout does not shift
            // when the selection moves.
            viewHolder.border.setVisibility(View.INVISIBLE);
        }
        viewHolder.text.setText(getItem(position).name);

        return row;
    }

    static class SelectorItemViewHolder
    {
        View all;
        TextView text;
        View border;
    }
}
