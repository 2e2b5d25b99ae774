/*
 * Lists the user's addresses and lets them add, edit, delete, choose one or make one the default.
 * The list is reloaded from the API on every resume, each address is written to DataStore, and the
 * rows come from PersonalAddressAdapter, which holds the same mList. The "DefaultEnable" argument
 * picks between managing the default address and choosing an address, whose ID is kept at index 0
 * of the "list" argument. Adding and editing are handed to the host through mListener with
 * ADD_ADDRESS or EDIT_ADDRESS and an Intent.
 */
package io.almezo.personal.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.models.Address;
import io.almezo.models.AddressList;
import io.almezo.personal.R;

import java.util.ArrayList;

public class PersonalAddressFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {
    public static final String TAG = "PersonalAddressFragment";
    public static final String ADD_ADDRESS = "PersonalAddAddress";
    public static final String EDIT_ADDRESS = "PersonalEditAddress";


    private ArrayList<Address> mList;
    private PersonalAddressAdapter mAdapter;
    private View mAddAction;
    private View mAddLoadLayout;
    private ImageView mAddLoadImg;
    private RecyclerView mRecyclerView;
    /**
     * Selection list from the "list" argument; index 0 holds the chosen address ID. When null, row
     * taps select nothing.
     */
    private ArrayList<String> mMylist;
    /**
     * True shows the default toggles, false shows the selection marks instead.
     */
    private boolean mDefaultEnable;

    @Override
    public String getTitle() {
        return "管理收货地址";
    }

    public PersonalAddressFragment() {
    }

    public static PersonalAddressFragment newInstance(final ArrayList<String> list, boolean defaultEnable) {
        PersonalAddressFragment fragment = new PersonalAddressFragment();
        Bundle args = new Bundle();
        args.putSerializable("list",list);
        args.putBoolean("DefaultEnable", defaultEnable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMylist = getArguments().getStringArrayList("list");
        }
        mDefaultEnable = getArguments().getBoolean("DefaultEnable");
        // List and adapter are made only once per fragment instance, so a later onCreate on the
        // same instance keeps them.
        if (mList == null) {
            mList = new ArrayList<>();
            mAdapter = new PersonalAddressAdapter(mList, getActivity(), mDefaultEnable);
            if (mMylist != null && mMylist.size() > 0) {
                // Marks the address passed in as already chosen.
                mAdapter.setSelectAddress(mMylist.get(0));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_personal_address_list, container, false);
        setHasOptionsMenu(false);
        mAddAction = rootView.findViewById(R.id.add_btn);
        mAddAction.setOnClickListener(this);
        mAddLoadLayout = rootView.findViewById(R.id.add_img_layout);
        mAddLoadImg = (ImageView) rootView.findViewById(R.id.add_load_img);
        // Loads the progress drawable shown while the address list is fetched.
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.address_list);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        // Set before any row is laid out, so each holder receives this fragment as its listener.
        mAdapter.setItemClickListener(this);

        return rootView;
    }

    private void LoadFromApi() {
        // The progress layout stays visible until either callback hides it.
        mAddLoadLayout.setVisibility(View.VISIBLE);
        AlmezoVolleyClient.with(this).getUserAddresses(new AlmezoApiHandler<AddressList>() {
            @Override
            public void onSuccess(int statusCode, final AddressList response) {
                mAddLoadLayout.setVisibility(View.GONE);
                // The server result replaces the whole list, and each address is also stored in
                // DataStore.
                mList.clear();
                for (Address address : response.items) {
                    DataStore.from(getActivity()).StoreAddress(address);
                    mList.add(address);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mAddLoadLayout.setVisibility(View.GONE);
                // The callback may arrive after the fragment has left its activity; the toast is
                // shown only while a context exists.
                if (getContext() != null)
                    Toast.makeText(getActivity(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        // Reloading on every resume shows the result of the add and edit screens when the user
        // comes back.
        LoadFromApi();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the add button has this listener, so every click here starts adding; the Intent
        // carries no extras.
        Intent intent = new Intent();
        mListener.onFragmentInteraction(ADD_ADDRESS, intent);
    }

    @Override
    public void onItemClick(View view, final int position) {
        final Address address = mAdapter.getItem(position);
        // The ID of the clicked child view picks the action for the row at position.
        if (view.getId() == R.id.edit_address) {
            Intent intent = new Intent();
            intent.putExtra("AddressID", address.apiID);
            mListener.onFragmentInteraction(EDIT_ADDRESS, intent);
        }

        if (view.getId() == R.id.delete_address) {
            // Asks for confirmation in a titleless dialog before deleting; both buttons share one
            // listener.
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete);
            dialog.setCancelable(true);
            final View confirm = dialog.findViewById(R.id.btn_confirm);
            final View cancel = dialog.findViewById(R.id.btn_cancel);
            final View.OnClickListener listener  = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == confirm.getId()) {
                        // The row is removed locally only after the server confirms. It is looked
                        // up again by ID then, since a reload or another delete may have moved it.
                        AlmezoVolleyClient.with(PersonalAddressFragment.this).deleteAddress(address.apiID, new AlmezoApiHandler<Address>() {
                            @Override
                            public void onSuccess(int statusCode, final Address response) {
                                DataStore.from(getActivity()).DeleteAddress(address);
                                for (int i = 0; i < mList.size(); i++) {
                                    if (address.apiID.equals(mList.get(i).apiID)) {
                                        mList.remove(i);
                                        mAdapter.notifyItemRemoved(i);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                        // The dialog closes as soon as the request is sent; if it fails, the row
                        // stays in the list.
                        dialog.dismiss();
                    }
                    if (v.getId() == cancel.getId()) {
                        dialog.dismiss();
                    }
                }
            };
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            dialog.show();

        }

        if (view.getId() == R.id.click_container) {
            // Without a selection list there is nothing to record, so the tap is ignored.
            if (mMylist == null) return;
            mMylist.clear();
            // Clearing first leaves exactly one ID in the list, at index 0.
            mMylist.add(0, address.apiID);
            mAdapter.setSelectAddress(address.apiID);
            mAdapter.notifyDataSetChanged();
            // Returns to the previous screen once the choice is recorded.
            getFragmentManager().popBackStack();
        }

        if (view.getId() == R.id.default_btn) {
            final Address address1 = mList.get(position);

            // Tapping the address that is already the default sends no request.
            if (!address1.isDefault) {
                AlmezoVolleyClient.with(this).setDefaultAddress(address1.apiID, new AlmezoApiHandler<Address>() {
                    @Override
                    public void onSuccess(int statusCode, Address response) {
                        // Clearing every other flag keeps at most one address marked default; the
                        // full redraw updates all toggles.
                        for (Address address : mList) {
                            if (address.isDefault) {
                                address.isDefault = false;
                            }
                        }
                        address1.isDefault = true;
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        if (getContext() != null)
                            Toast.makeText(getActivity(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }


        }
    }
}
