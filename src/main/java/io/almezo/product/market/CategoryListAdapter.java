/*
 * Adapter for the category list that draws each category name and highlights the row at
 * SelectedItem. CategoryFragment owns the list it reads and sets SelectedItem itself before
 * calling notifyDataSetChanged.
 */
package io.almezo.product.market;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.almezo.models.Category;
import io.almezo.search.R;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {
    private static final String TAG = "CategoryListAdapter";

    private Context mContext;
    /**
     * Shared with CategoryFragment, which changes it in place.
     */
    ArrayList<Category> mArray;
    /**
     * Position of the highlighted row; -1 highlights none, which is the case until the fragment
     * sets it.
     */
    public int SelectedItem = -1;

    public CategoryListAdapter(Context context, ArrayList<Category> categories) {
        mContext = context;
        mArray = categories;

    }


    public int getCount() {
        return mArray.size();
    }

    public Category getItem(int i) {
        return mArray.get(i);
    }

    public long getItemId(int i) {
        // Every row reports id 0; the fragment's click handler uses only the position.
        return 0;
    }

    // create a new View for each item referenced by the Adapter
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater layoutInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewRow = layoutInflater.inflate(R.layout.item_category, parent,false);
        SelectorItemViewHolder viewHolder = new SelectorItemViewHolder();
        viewHolder.all = viewRow;
        viewHolder.text = (TextView)viewRow.findViewById(R.id.text);
        viewHolder.border = viewRow.findViewById(R.id.border);

        viewRow.setTag(viewHolder);
        if(position == SelectedItem){
            viewHolder.text.setBackgroundResource(R.drawable.bg_order_category);
            viewHolder.text.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.border.setVisibility(View.GONE);
        }else{
            viewHolder.text.setBackgroundColor(Color.parseColor("#efeff4"));
            viewHolder.text.setTextColor(Color.parseColor("#333333"));
            viewHolder.border.setVisibility(View.GONE);
        }
        viewHolder.text.setText(getItem(position).name);
        return viewRow;
    }

    /**
     * Holds the row's views; it is stored as the row's tag.
     */
    static class SelectorItemViewHolder {
        View all;
        TextView text;
        View border;
    }

}
