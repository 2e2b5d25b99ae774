/*
 * Lets the user create a new delivery address or edit a stored one. The user types the receiver,
 * phone and detail text, sets a default flag, and picks province, city and area, then school, then
 * dorm from picker dialogs. Each lower level is loaded from the server only after the level above
 * is confirmed: a confirmed area calls getSchool and a confirmed school calls getDorm, and each
 * callback refills the parallel name and id lists that the next dialog reads. Every choice
 * collects in one shared Address, postAddress, which saveAddress checks against the visible fields
 * and then sends as an add when no id was given, or otherwise as an update of that id.
 */
package io.almezo.personal.address;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.HttpUtil;
import io.almezo.common.PickerView;
import io.almezo.data.DataStore;
import io.almezo.models.Address;
import io.almezo.models.Area;
import io.almezo.models.City;
import io.almezo.models.Dorm;
import io.almezo.models.DormList;
import io.almezo.models.Province;
import io.almezo.models.ProvinceList;
import io.almezo.models.School;
import io.almezo.models.SchoolList;
import io.almezo.personal.R;

import java.util.ArrayList;

/**
 * Fragment that is also the click listener for its own buttons and rows; onClick dispatches by
 * view id.
 */
public class PersonalAddressEditFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PersonalAddressEditFragment";

    private EditText user;
    private EditText phone;
    private EditText mDetailAddress;

    private TextView mAreaTv;
    private TextView mSchoolTv;
    private TextView mDormTv;

    private View mAreaBtn;
    private View mSchoolBtn;
    private View mDormBtn;
    private View mBtnConfirm;
    private View mUserNameLine;
    private View mPhoneLine;

    private ToggleButton mToggleButton;


    /**
     * Id of the address being edited, read from the "AddressID" argument; null selects the add
     * path in saveAddress.
     */
    private String mApiId;
    /**
     * Address that gathers every choice and is posted on save; it is created empty in onCreate and
     * replaced wholesale when a stored address loads.
     */
    private Address postAddress;
    /** Set once the address being edited has loaded; later resumes keep the unsaved edits. */
    private boolean mAddressLoaded;

    /**
     * Model objects as the server returned them, kept so a picker position can be mapped back to a
     * Province or City and its nested children.
     */
    private ArrayList<Object> mProvinceList = new ArrayList<>();
    private ArrayList<Object> mCityList = new ArrayList<>();
    private ArrayList<Area> mAreaList = new ArrayList<>();
    private ArrayList<School> mSchoolList = new ArrayList<>();

    /**
     * Display names, index-aligned with the id lists below and with the model lists above:
     * position i in each list describes the same entry.
     */
    private ArrayList<String> mProvinceNameList = new ArrayList<>();
    private ArrayList<String> mCityNameList = new ArrayList<>();
    private ArrayList<String> mAreaNameList = new ArrayList<>();
    private ArrayList<String> mSchoolNameList = new ArrayList<>();
    private ArrayList<String> mDormNameList = new ArrayList<>();

    /**
     * Server ids matching the name lists by position; each dialog reads the id at the picker's
     * selected index.
     */
    private ArrayList<String> mProvinceIDList = new ArrayList<>();
    private ArrayList<String> mCityIDList = new ArrayList<>();
    private ArrayList<String> mAreaIDList = new ArrayList<>();
    private ArrayList<String> mSchoolIDList = new ArrayList<>();
    private ArrayList<String> mDormIDList = new ArrayList<>();


    @Override
    public String getTitle() {
        // An empty or null id means a new address and gets the add title; any other id gets the
        // edit title.
        return TextUtils.isEmpty(mApiId) ? "新增收货地址" : "编辑收货地址";
    }

    /**
     * Sets an empty argument bundle so onCreate can call getArguments() without a null check; the
     * missing "AddressID" key then yields a null id and add mode.
     */
    public static PersonalAddressEditFragment newInstance() {
        PersonalAddressEditFragment fragment = new PersonalAddressEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the id under the same "AddressID" key that onCreate reads, which puts the fragment in
     * edit mode.
     */
    public static PersonalAddressEditFragment newInstance(String apiID) {
        PersonalAddressEditFragment fragment = new PersonalAddressEditFragment();
        Bundle args = new Bundle();
        args.putString("AddressID", apiID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiId = getArguments().getString("AddressID");
        // Starts from an empty address so the toggle listener and the dialogs always have an
        // object to write into, whether or not a stored address ever loads.
        postAddress = new Address();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal_address_edit, container, false);
        setHasOptionsMenu(true);
        BindView(rootView);
        BindListener();
        return rootView;
    }


    /**
     * Looks up every widget in the inflated layout; it must run before BindListener, which
     * attaches listeners to these fields.
     */
    private void BindView(View rootView) {
        user = (EditText) rootView.findViewById(R.id.user_et);
        phone = (EditText) rootView.findViewById(R.id.phone_et);
        mDetailAddress = (EditText) rootView.findViewById(R.id.detail_address_et);

        mAreaTv = (TextView) rootView.findViewById(R.id.area_tv);
        mSchoolTv = (TextView) rootView.findViewById(R.id.school_tv);
        mDormTv = (TextView) rootView.findViewById(R.id.dorm_tv);

        mAreaBtn = rootView.findViewById(R.id.area_btn);
        mSchoolBtn = rootView.findViewById(R.id.school_btn);
        mDormBtn = rootView.findViewById(R.id.dorm_btn);
        mBtnConfirm = rootView.findViewById(R.id.save_btn);
        mUserNameLine = rootView.findViewById(R.id.line_user);
        mPhoneLine = rootView.findViewById(R.id.line_phone);

        mToggleButton = (ToggleButton) rootView.findViewById(R.id.toggle_bt);
    }

    /**
     * The name and phone rows are clickable so that a tap anywhere on a row moves focus into its
     * text field.
     */
    private void BindListener() {
        mBtnConfirm.setOnClickListener(this);
        mSchoolBtn.setOnClickListener(this);
        mDormBtn.setOnClickListener(this);
        mAreaBtn.setOnClickListener(this);
        mUserNameLine.setOnClickListener(this);
        mPhoneLine.setOnClickListener(this);

        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the flag straight into the current postAddress; when a loaded address
                // replaces that object, the setChecked call in the load callback runs this again
                // against the new one.
                if (postAddress != null) {
                    if (isChecked) {
                        postAddress.isDefault = true;
                    } else {
                        postAddress.isDefault = false;
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back to this screen refetches provinces and, in edit
        // mode, loads the address until it has loaded once, so unsaved field edits stay.
        getData();
        super.onResume();
    }

    /**
     * Sends two independent requests: the province list, which the area dialog needs before it can
     * open, and, in edit mode, the address itself. Neither failure callback does anything, so
     * after an error the lists stay as they were and the dialogs keep showing their loading hint.
     */
    public void getData() {

        // Each province arrives with its cities and each city with its areas, so the area dialog
        // can fill all three columns without further requests.
        AlmezoVolleyClient.with(getContext()).getAllProvince(new AlmezoApiHandler<ProvinceList>() {
            @Override
            public void onSuccess(int statusCode, ProvinceList response) {
                if (response != null) {
                    // Clears before adding so that repeated resumes replace the lists rather than
                    // append duplicates; names and ids are rebuilt in the same loop to keep them
                    // index-aligned.
                    mProvinceList.clear();
                    mProvinceList.addAll(response.items);
                    mProvinceNameList.clear();
                    mProvinceIDList.clear();
                    for (Object o : mProvinceList) {
                        Province p = (Province) o;
                        mProvinceNameList.add(p.name);
                        mProvinceIDList.add(p.apiID);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
        if (!TextUtils.isEmpty(mApiId) && !mAddressLoaded) {
            AlmezoVolleyClient.with(getContext()).getAddressByID(mApiId, new AlmezoApiHandler<Address>() {
                @Override
                public void onSuccess(int statusCode, Address response) {
                    // An answer without a body leaves the form as it is.
                    if (response == null) return;
                    mAddressLoaded = true;
                    // The loaded address becomes the object saved later, so any picks made before
                    // it arrived are dropped.
                    postAddress = response;
                    // Runs after the assignment above so the toggle listener records the flag into
                    // the loaded address, not the discarded empty one.
                    mToggleButton.setChecked(response.isDefault);
                    // The id is passed separately as mApiId to updateAddress, so the object posted
                    // back carries no id of its own.
                    postAddress.apiID = null;

                    if (postAddress != null) {
                        // Starts loading the schools for the stored area so the school dialog has
                        // data without the user reselecting an area; the dorms for the stored
                        // school are loaded the same way below.
                        if (postAddress.area != null) {
                            getSchool(postAddress.area.apiID);
                        }
                        user.setText(postAddress.receiver);
                        phone.setText(postAddress.telephone);
                        mAreaTv.setText(postAddress.province.name + postAddress.city.name + postAddress.area.name);
                        // With no stored school or dorm the text view gets a placeholder, which is
                        // non-blank and so passes the blank checks in saveAddress.
                        if (postAddress.school != null) {
                            getDorm(postAddress.school.apiID);
                            mSchoolTv.setText(postAddress.school.name);
                        } else {
                            mSchoolTv.setText("暂无选择");
                        }
                        if (postAddress.dorm != null) {
                            mDormTv.setText(postAddress.dorm.name);
                        } else {
                            mDormTv.setText("暂无选择");
                        }
                        mDetailAddress.setText(postAddress.detail);
                    }

                }

                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }
    }

    /**
     * Opens a single-column dorm picker over mDormNameList; it refuses while no area is chosen and
     * shows a loading hint while the dorm list is still empty.
     */
    private void showDormDialog() {
        if (postAddress.area == null) {
            Toast.makeText(getContext(), "请先选择学校", Toast.LENGTH_SHORT).show();
        } else if (mDormNameList.size() == 0) {
            Toast.makeText(getContext(), "正在加载数据...", Toast.LENGTH_SHORT).show();
        } else {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_address_dorm);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);
            final PickerView dorm_pv = (PickerView) dialog.findViewById(R.id.dorm_pv);
            dorm_pv.setData(mDormNameList, mDormIDList);
            dorm_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int position) {
                }
            });


            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        // Takes the id and name at the picker position from the same lists the
                        // picker was given, so both describe the shown entry.
                        int s = dorm_pv.getCurrentSelected();
                        final String id = mDormIDList.get(s);
                        final String name = mDormNameList.get(s);
                        // An entry whose id is the text "null" clears the dorm instead of storing
                        // it, while its name is still shown in the text view.
                        if (!id.equals("null")) {
                            postAddress.dorm = new Dorm();
                            postAddress.dorm.name = name;
                            postAddress.dorm.apiID = id;
                        } else {
                            postAddress.dorm = null;
                        }
                        mDormTv.setText(name);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(listener);
            confirm.setOnClickListener(listener);

            dialog.show();
        }
    }

    /**
     * Works like the dorm dialog one level up: it needs a chosen area and a non-empty school list.
     */
    private void showSchoolDialog() {
        if (postAddress.area == null) {
            Toast.makeText(getContext(), "请先选择区域", Toast.LENGTH_SHORT).show();
        } else if (mSchoolNameList.size() == 0) {
            Toast.makeText(getContext(), "正在加载数据...", Toast.LENGTH_SHORT).show();
        } else {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_address_school);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);
            final PickerView school_pv = (PickerView) dialog.findViewById(R.id.school_pv);
            school_pv.setData(mSchoolNameList, mSchoolIDList);
            school_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int position) {
                }
            });


            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int s = school_pv.getCurrentSelected();
                        final String id = mSchoolIDList.get(s);
                        final String name = mSchoolNameList.get(s);
                        if (!id.equals("null")) {
                            postAddress.school = new School();
                            postAddress.school.name = name;
                            postAddress.school.apiID = id;
                        } else {
                            postAddress.school = null;
                        }
                        mSchoolTv.setText(name);
                        dialog.dismiss();
                        // Clearing the dorm text and disabling the dorm button until getDorm's
                        // callback re-enables it forces a dorm choice for the new school, because
                        // saveAddress rejects a blank dorm text.
                        mDormTv.setText("");
                        mDormBtn.setEnabled(false);
                        String schoolID = mSchoolIDList.get(s);
                        getDorm(schoolID);
                    }
                }
            };
            cancel.setOnClickListener(listener);
            confirm.setOnClickListener(listener);

            dialog.show();
        }
    }

    /**
     * Builds a three-column province, city and area picker. Only the province list must be loaded
     * first; the city and area columns are filled from objects nested in the chosen province and
     * city.
     */
    private void showAddressDialog() {
        if (mProvinceNameList.size() == 0) {
            Toast.makeText(getContext(), "正在加载数据，请稍后...", Toast.LENGTH_SHORT).show();
        } else {

            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_address_province);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);
            final PickerView province_pv = (PickerView) dialog.findViewById(R.id.province_pv);
            final PickerView city_pv = (PickerView) dialog.findViewById(R.id.city_pv);
            final PickerView area_pv = (PickerView) dialog.findViewById(R.id.area_pv);

            // Passes the model objects as well as names and ids; the meaning of the trailing 1 and
            // 2 lies inside PickerView.
            province_pv.setData(mProvinceList, mProvinceNameList, mProvinceIDList, 1);

            // Changing the province rebuilds the city column, then the area column from the city
            // at index size/2 of the new city list, e.g. index 1 when the province has three
            // cities.
            province_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int position) {

                    Province p = Province.class.cast(mProvinceList.get(position));
                    mCityList.clear();
                    mCityList.addAll(p.citys.items);
                    mCityNameList.clear();
                    mCityIDList.clear();
                    for (Object o : mCityList) {
                        City c = (City) o;
                        mCityNameList.add(c.name);
                        mCityIDList.add(c.apiID);
                    }

                    city_pv.setData(mCityList, mCityNameList, mCityIDList, 2);


                    City c = City.class.cast(mCityList.get((mCityList.size()) / 2));
                    mAreaList.clear();
                    mAreaList.addAll(c.areas.items);
                    mAreaNameList.clear();
                    mAreaIDList.clear();
                    for (Area area : mAreaList) {
                        mAreaNameList.add(area.name);
                        mAreaIDList.add(area.apiID);
                    }
                    area_pv.setData(mAreaNameList, mAreaIDList);
                }
            });

            // Before any selection, the city and area columns are pre-filled from middle entries:
            // with 5 provinces, 5/2 = 2 picks the third province, and its middle city supplies the
            // areas. A one-entry list gives index 0.
            Province p = Province.class.cast(mProvinceList.get((mProvinceList.size()) / 2));

            mCityList.clear();
            mCityList.addAll(p.citys.items);
            mCityNameList.clear();
            mCityIDList.clear();
            for (Object o : mCityList) {
                City c = (City) o;
                mCityNameList.add(c.name);
                mCityIDList.add(c.apiID);
            }

            city_pv.setData(mCityList, mCityNameList, mCityIDList, 2);

            // Changing the city rebuilds only the area column; the province and city lists stay as
            // they are.
            city_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int position) {
                    City c = City.class.cast(mCityList.get(position));
                    mAreaList.clear();
                    mAreaList.addAll(c.areas.items);
                    mAreaNameList.clear();
                    mAreaIDList.clear();
                    for (Area area : mAreaList) {
                        mAreaNameList.add(area.name);
                        mAreaIDList.add(area.apiID);
                    }
                    area_pv.setData(mAreaNameList, mAreaIDList);
                }
            });

            City c = City.class.cast(mCityList.get(mCityList.size() / 2));
            mAreaList.clear();
            mAreaList.addAll(c.areas.items);
            mAreaNameList.clear();
            mAreaIDList.clear();
            for (Area area : mAreaList) {
                mAreaNameList.add(area.name);
                mAreaIDList.add(area.apiID);
            }
            area_pv.setData(mAreaNameList, mAreaIDList);

            area_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int position) {
                    Toast.makeText(getContext(), "" + position, Toast.LENGTH_SHORT);
                }
            });
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        // Maps each picker position through the id list of its level; the select
                        // listeners above rebuilt those lists, so they match what the columns
                        // show.
                        int p = province_pv.getCurrentSelected();
                        int c = city_pv.getCurrentSelected();
                        int a = area_pv.getCurrentSelected();

                        // Only ids are set on the new Province, City and Area objects; the names
                        // go to mAreaTv alone. The school and dorm already in postAddress are left
                        // as they are.
                        postAddress.province = new Province();
                        postAddress.province.apiID = mProvinceIDList.get(p);
                        postAddress.city = new City();
                        postAddress.city.apiID = mCityIDList.get(c);
                        postAddress.area = new Area();
                        postAddress.area.apiID = mAreaIDList.get(a);

                        dialog.dismiss();
                        mAreaTv.setText(mProvinceNameList.get(p) + mCityNameList.get(c) + mAreaNameList.get(a));
                        // Clearing the school text and disabling the school button until getSchool
                        // answers forces a new school choice before saveAddress will pass. The
                        // dorm text is not touched here.
                        mSchoolTv.setText("");
                        mSchoolBtn.setEnabled(false);

                        String areaID = mAreaIDList.get(a);
                        getSchool(areaID);
                    }
                }
            };
            cancel.setOnClickListener(listener);
            confirm.setOnClickListener(listener);

            dialog.show();
        }

    }

    /**
     * Fetches the schools of an area and refills the school model, id and name lists together. The
     * school button is enabled again on any success, even with an empty body; after a failure it
     * stays as it was, disabled if an area was just confirmed.
     */
    private void getSchool(String areaID) {
        AlmezoVolleyClient.with(getActivity()).getSchoolsByAreaID(areaID, new AlmezoApiHandler<SchoolList>() {
            @Override
            public void onSuccess(int statusCode, SchoolList response) {
                if (response != null) {
                    mSchoolList.clear();
                    mSchoolList.addAll(response.items);
                    mSchoolIDList.clear();
                    mSchoolNameList.clear();
                    for (School s : mSchoolList) {
                        mSchoolIDList.add(s.apiID);
                        mSchoolNameList.add(s.name);
                    }
                }
                mSchoolBtn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Same pattern for the dorms of a school, except that only ids and names are kept, since the
     * dorm dialog reads nothing else.
     */
    private void getDorm(String schoolID) {
        AlmezoVolleyClient.with(getActivity()).getDormsBySchoolID(schoolID, new AlmezoApiHandler<DormList>() {
            @Override
            public void onSuccess(int statusCode, DormList response) {
                if (response != null) {
                    mDormIDList.clear();
                    mDormNameList.clear();
                    for (Dorm s : response.items) {
                        mDormIDList.add(s.apiID);
                        mDormNameList.add(s.name);
                    }
                }
                mDormBtn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * The checks are separate ifs rather than else-ifs; each one compares the clicked view's id
     * with a known button or row.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.area_btn) {
            showAddressDialog();
        }
        if (v.getId() == R.id.school_btn) {
            showSchoolDialog();
        }

        if (v.getId() == R.id.dorm_btn) {
            showDormDialog();
        }
        if (v.getId() == mUserNameLine.getId()) {
            user.requestFocus();
        }

        if (v.getId() == mPhoneLine.getId()) {
            phone.requestFocus();
        }

        if (v.getId() == R.id.save_btn) {
            saveAddress();
        }
    }

    /**
     * Validates in a fixed order and shows a hint only for the first failing field; only when all
     * pass are the typed texts copied into postAddress and sent. Area, school and dorm are checked
     * through their text views, not through postAddress.
     */
    private void saveAddress() {
        if (user.getText().toString().trim().equals("")) {
            if (getContext() != null)
                Toast.makeText(getContext(), "请输入收货人", Toast.LENGTH_SHORT).show();
        } else if (phone.getText().toString().trim().equals("") || phone.getText().length() != 11) {
            if (getContext() != null)
                Toast.makeText(getContext(), "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
        } else if (mAreaTv.getText().toString().trim().equals("")) {
            if (getContext() != null)
                Toast.makeText(getContext(), "请选择区域", Toast.LENGTH_SHORT).show();
        } else if (mSchoolTv.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), "请选择学校", Toast.LENGTH_SHORT).show();
        } else if (mDormTv.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), "请选择宿舍楼", Toast.LENGTH_SHORT).show();
        } else if (mDetailAddress.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), "请填写详细地址", Toast.LENGTH_SHORT).show();
        } else {
            postAddress.receiver = user.getText().toString();
            postAddress.telephone = phone.getText().toString();
            postAddress.detail = mDetailAddress.getText().toString();
            // A null id posts a new address; any other id updates the address stored under it.
            if (mApiId == null) {
                AlmezoVolleyClient.with(this).addAddress(postAddress, new AlmezoApiHandler<Address>() {
                    @Override
                    public void onSuccess(int statusCode, Address response) {
                        // Saves the address returned by the server to local storage before leaving
                        // the screen.
                        DataStore.from(getActivity()).StoreAddress(response);
                        // Pops this fragment so the user returns to the previous screen, unless
                        // the user has already left it.
                        if (getActivity() == null) return;
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        if (getActivity() != null) {
                            // With no answer at all (e.g. a timeout) the text is null.
                            HttpUtil.showFailureHint(getActivity(), String.valueOf(response));
                        }
                    }
                });
            } else {
                // Sends the edited object under mApiId, then stores the result and leaves the
                // screen in the same way as after an add.
                AlmezoVolleyClient.with(this).updateAddress(mApiId, postAddress, new AlmezoApiHandler<Address>() {
                    @Override
                    public void onSuccess(int statusCode, Address response) {
                        DataStore.from(getActivity()).StoreAddress(response);
                        if (getActivity() == null) return;
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        if (getActivity() != null) {
                            // With no answer at all (e.g. a timeout) the text is null.
                            HttpUtil.showFailureHint(getActivity(), String.valueOf(response));
                        }
                    }
                });
            }

        }
    }

    /**
     * Hides the keyboard each time the fragment pauses, including when a save pops it off the
     * stack.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideImm();
    }

    /**
     * Clears focus from the fields, then asks the input method to hide the keyboard for each of
     * their window tokens.
     */
    private void hideImm() {

        user.clearFocus();
        mAreaTv.clearFocus();
        phone.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(user.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mAreaTv.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
    }

}
