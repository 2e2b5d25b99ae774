/*
 * Binds one tracking event into a timeline row, choosing the dot and the connector lines'
 * visibility from the row's place in the list.
 */
package io.almezo.order.logistics;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.models.Logistics;
import io.almezo.order.R;

public class OrderLogisticsViewHolder extends RecyclerView.ViewHolder
{
    private TextView mTime;
    private TextView mContent;
    private ImageView mPointRed;
    private ImageView mPoint;
    private View mTopLine;
    private View mBottomLine;

    public OrderLogisticsViewHolder(Context context, View itemView)
    {
        super(itemView);
        mContent = (TextView) itemView.findViewById(R.id.content_tv);
        mTime = (TextView) itemView.findViewById(R.id.time_tv);
        mTopLine = itemView.findViewById(R.id.top_line);
        mBottomLine = itemView.findViewById(R.id.bottom_line);
        mPointRed = (ImageView)itemView.findViewById(R.id.point_red);
        mPoint = (ImageView)itemView.findViewById(R.id.point);
    }

    public void Bind(Logistics logistics, Context context, boolean isFirst, boolean isLast)
    {
        // A null event leaves the row showing whatever its previous binding set.
        if (logistics != null)
        {
            mTime.setText(logistics.Upload_Time);
            mContent.setText(logistics.ProcessInfo);
            // Colours are reset to grey on every bind because holders are recycled; without this a
            // row reused from the first position would keep its orange text.
            mContent.setTextColor(Color.parseColor("#666666"));
            mTime.setTextColor(Color.parseColor("#666666"));
            // isFirst is tested before isLast, so a row flagged as both gets the first-row look.
            // The first row shows the red dot and hides its top line so the timeline starts at
            // that row; the last row drops its bottom line so the line ends there.
            if(isFirst){
                mContent.setTextColor(Color.parseColor("#ff8000"));
                mTime.setTextColor(Color.parseColor("#ff8000"));
                mPointRed.setVisibility(View.VISIBLE);
                mPoint.setVisibility(View.GONE);
                mTopLine.setVisibility(View.INVISIBLE);
                mBottomLine.setVisibility(View.VISIBLE);

            }else if(isLast){
                mPointRed.setVisibility(View.GONE);
                mPoint.setVisibility(View.VISIBLE);
                mTopLine.setVisibility(View.VISIBLE);
                mBottomLine.setVisibility(View.GONE);
            }else{
                mPointRed.setVisibility(View.GONE);
                mPoint.setVisibility(View.VISIBLE);
                mTopLine.setVisibility(View.VISIBLE);
                mBottomLine.setVisibility(View.VISIBLE);
            }
        }
    }
}
