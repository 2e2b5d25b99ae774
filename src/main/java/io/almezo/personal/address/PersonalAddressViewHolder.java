/*
 * Holds one address row's views and reports clicks on four of them, the edit, delete and default
 * controls and the row container, to the ItemClickListener together with the row's position. Bind
 * fills the name, phone and address texts and switches the row between default-management mode and
 * selection mode.
 */
package io.almezo.personal.address;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Address;
import io.almezo.personal.R;

public class PersonalAddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public View IsDefault;
    public View ItemEdit;
    public TextView Delete;
    public View ItemAddress;
    public View mDefaultText;
    public TextView AddressName;
    public TextView AddressPhone;
    public TextView AddressFull;

    public TextView ItemDelete;
    public View mIsSelect;
    private ItemClickListener mItemClickListener;

    public PersonalAddressViewHolder(final View itemView, ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;
        IsDefault = itemView.findViewById(R.id.default_btn);
        ItemEdit = itemView.findViewById(R.id.edit_address);
        ItemAddress = itemView.findViewById(R.id.click_container);
        mDefaultText = itemView.findViewById(R.id.default_text);
        ItemDelete = (TextView) itemView.findViewById(R.id.delete_address);

        AddressName = (TextView) itemView.findViewById(R.id.name_text);
        AddressPhone = (TextView) itemView.findViewById(R.id.phone_text);
        AddressFull = (TextView) itemView.findViewById(R.id.address_text);

        mIsSelect = itemView.findViewById(R.id.is_select);
        ItemEdit.setOnClickListener(this);
        ItemDelete.setOnClickListener(this);
        IsDefault.setOnClickListener(this);
        ItemAddress.setOnClickListener(this);
    }

    /**
     * A null receiver or address shows a placeholder text; the telephone is set as given.
     */
    public void Bind(Address model, boolean defaultEnable, String selectID) {
        AddressName.setText(model.receiver != null ? model.receiver : "未填写");
        AddressPhone.setText(model.telephone);
        AddressFull.setText(model.address != null ? model.address : "未填写");
        // Default mode: the selection mark is hidden and the toggle is clickable, selected exactly
        // when the address is the default.
        if (defaultEnable) {
            mIsSelect.setVisibility(View.GONE);
            mDefaultText.setVisibility(View.VISIBLE);
            IsDefault.setClickable(true);
            if (model.isDefault) {
                IsDefault.setSelected(true);
            } else {
                IsDefault.setSelected(false);
            }
        } else {
            mIsSelect.setVisibility(View.VISIBLE);
            mDefaultText.setVisibility(View.GONE);
            IsDefault.setClickable(false);
            // In selection mode the chosen address is marked and its delete control disabled and
            // greyed, so it cannot be deleted here.
            if (model.apiID.equals(selectID)) {
                mIsSelect.setSelected(true);
                ItemDelete.setEnabled(false);
                ItemDelete.setTextColor(Color.parseColor("#999999"));
            }
            else {
                mIsSelect.setSelected(false);
                ItemDelete.setEnabled(true);
                ItemDelete.setTextColor(Color.parseColor("#fa8333"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set; the position passed lets the fragment fetch
        // the address with getItem.
        if (mItemClickListener != null) mItemClickListener.onItemClick(v, getPosition());
    }
}
