/*
 * Binds a list of Address objects to rows, giving each holder its item together with the
 * default-management flag and the currently selected address ID. Row clicks go through the holder
 * to the listener set here.
 */
package io.almezo.personal.address;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Address;
import io.almezo.personal.R;

import java.util.ArrayList;

public class PersonalAddressAdapter extends RecyclerView.Adapter<PersonalAddressViewHolder> {

    /**
     * Kept by reference, so the owner's edits to this list show after a notify call.
     */
    private ArrayList<Address> mData;
    private Context mContext;
    private ItemClickListener mItemClickListener;
    private String mSelectAddressID = "";
    private boolean mDefaultEnable;

    public PersonalAddressAdapter(final ArrayList<Address> data, Context context, boolean defaultEnable) {
        mContext = context;
        mData = data;
        mDefaultEnable = defaultEnable;
    }

    /**
     * Must be set before holders are created, since onCreateViewHolder hands the current listener
     * to each new holder and holders keep it.
     */
    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Position indexes straight into the data list; an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public Address getItem(int position) {
        return mData.get(position);
    }


    @Override
    public PersonalAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_address, parent, false);
        return new PersonalAddressViewHolder(view, mItemClickListener);
    }



    @Override
    public void onBindViewHolder(PersonalAddressViewHolder holder, int position) {
        Address model = mData.get(position);
        holder.Bind(model, mDefaultEnable, mSelectAddressID);
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Only stores the ID; the caller has to notify the adapter so rows redraw their selection
     * marks.
     */
    public void setSelectAddress(String addressID) {
        mSelectAddressID = addressID;
    }
}
