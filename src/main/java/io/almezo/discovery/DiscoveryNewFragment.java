/*
 * Runs the discovery home screen: a looping ad banner, two activity banners, a category grid and a
 * tabbed pager with a recommend page plus one product page per tag, all loaded for the market held
 * in AppState.MarketID. When no market ID is stored, a location fix goes to getGeocode, then
 * getMarketListByCity, which saves the first market of the city and calls getData again. getData
 * starts independent requests whose callbacks fill the shared lists (mAds, mCategories, mTags) and
 * refresh their adapters in whatever order they return. The pause time saved in shared preferences
 * lets onResume reload after thirty minutes away or when the market ID has changed.
 */
package io.almezo.discovery;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.common.TabWidth;
import io.almezo.common.redpacket.NewRedPacketDialog;
import io.almezo.data.DataStore;
import io.almezo.discovery.ad.DiscoveryAdPager;
import io.almezo.discovery.category.DiscoveryCategoryAdapter;
import io.almezo.discovery.pagerfragment.ProductFragment;
import io.almezo.discovery.pagerfragment.RecommendFragment;
import io.almezo.models.Ad;
import io.almezo.models.AdList;
import io.almezo.models.Category;
import io.almezo.models.CategoryList;
import io.almezo.models.City;
import io.almezo.models.Market;
import io.almezo.models.MarketList;
import io.almezo.models.Product;
import io.almezo.models.RedPacketList;
import io.almezo.models.SysSet;
import io.almezo.models.Tag;
import io.almezo.models.TagList;
import io.almezo.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click target for its own views, for the ad pager and category adapter item clicks,
 * and as the listener for location updates. The ACTION_ strings are intent actions handed to
 * startIntent, and the ARG_ strings are the extra keys read by whatever handles them.
 */
public class DiscoveryNewFragment extends BaseFragment implements View.OnClickListener, ItemClickListener, AMapLocationListener {
    public static final String TAG = DiscoveryNewFragment.class.getSimpleName();

    public static final String NAMESPACE = "io.almezo.discovery";

    /**
     * Each action is the package namespace plus a suffix, e.g. ACTION_AD is
     * "io.almezo.discovery.ad".
     */
    public static final String ACTION_AD = NAMESPACE + ".ad";
    public static final String ACTION_ANIMATION = NAMESPACE + ".animation";
    public static final String ACTION_ACTIVITY_AD = NAMESPACE + ".activityAd";
    public static final String ACTION_LOGIN = NAMESPACE + ".login";
    public static final String ACTION_PRODUCT = NAMESPACE + ".product";
    public static final String ACTION_SECTION_MORE = NAMESPACE + ".sectionMore";
    public static final String ACTION_MORE = NAMESPACE + ".more";
    public static final String ACTION_SHOPPE_MORE = NAMESPACE + ".shoppeMore";
    public static final String ACTION_SEARCH = NAMESPACE + ".search";
    public static final String ACTION_CATEGORY_ALL = NAMESPACE + ".categoryAll";
    public static final String ACTION_SELECT_CITY_MARKET = NAMESPACE + ".selectCityAmdMarket";
    public static final String ACTION_SELECT_MATKET = NAMESPACE + ".selectMarket";
    public static final String ACTION_SHOP = NAMESPACE + ".shop";
    public static final String ACTION_UPDATE_BASKET = NAMESPACE + ".updateBasket";
    public static final String ACTION_JIESUAN = NAMESPACE + ".jiesuan";
    public static final String ACTION_HELP = NAMESPACE + ".help";
    public static final String ACTION_MY_REDPACKET = NAMESPACE + ".myRedpacket";

    /**
     * Extra keys placed on outgoing intents; onItemClick uses ARG_TITLE, ARG_CHANNEL_ID and
     * ARG_PLACE for category pages, and onProductClick uses ARG_PRODUCT_ID.
     */
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ARG_CHANNEL_ID = "ChannelID";
    public static final String ARG_KEYWORD = "Keyword";
    public static final String ARG_SECTION_ID = "SectionID";
    public static final String ARG_IS_BAG = "IsBag";
    public static final String ARG_TITLE = "Title";
    public static final String ARG_PLACE = "Place";

    /**
     * Request code for the city and market picker, matched in onActivityResult before the screen
     * reloads.
     */
    private static final int RC_SELECT_CITY_MARKERT = 18;

    private View mSearchField;
    private View mRefreshBtn;
    private View mMarketSelectButton;
    private View mMessageButton;
    private RecyclerView mCategoryList;
    private View mAdView;
    private DiscoveryAdPager mAdPager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DiscoveryCategoryAdapter mCategoryAdapter;
    private ArrayList<Category> mCategories = new ArrayList<>();
    private ArrayList<Ad> mAds = new ArrayList<>();
    private ArrayList<Ad> mActivityAds = new ArrayList<>();
    private LinearLayout mAdTipLayout;
    private Timer mTimer;
    private TimerTask mTask;
    private int index = 0;
    private View mTopBarBg;
    private TextView mCityName;
    private ImageView mCityNameIcon;
    private NestedScrollView mScrollView;
    private View mToTopBtn;
    private ImageView mMessageIv;
    private ImageView mCategoryListBackground;
    private LocationManagerProxy mAMapLocManager;
    private View mNoNetworkLayout;
    private View mNewMessageRed;
    private ImageView mMainActivity1;
    private ImageView mMainActivity2;
    private NewRedPacketDialog dialog;
    private RelativeLayout mRl;
    private View mTab2;
    private PathMeasure mPathMeasure;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private ProductFragmentAdapter mProductFragmentAdapter;
    private ArrayList<Tag> mTags = new ArrayList<>();
    private ProductFragment[] mProductFragments;
    private RecommendFragment mRecommendFragment;
    private String mCategoryPicture = "";

    /**
     * Reused x and y buffer that PathMeasure.getPosTan fills on every frame of the add-to-cart
     * animation.
     */
    private float[] mCurrentPosition = new float[2];
    private static final int MESSAGE_CODE_SHOW_RED = 108;
    /**
     * Index of the selected product pager page; 0 is the recommend page and n maps to tag n-1, so
     * getTags knows which page to reload.
     */
    private int mProductPagePosition = 0;
    /**
     * Screen height in pixels, read once in onCreateView.
     */
    private int mHeight;

    /**
     * Runs on the main thread, so the banner timer, which fires on a background thread, posts here
     * instead of touching the pager itself. Messages with a positive what carry a command; a plain
     * new Message has what 0 and means a timer tick.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MESSAGE_CODE_SHOW_RED (108) shows the unread-message marker only if it is currently
            // gone.
            if (msg.what > 0) {
                switch (msg.what) {
                    case MESSAGE_CODE_SHOW_RED:
                        if (mNewMessageRed.getVisibility() == View.GONE) {
                            mNewMessageRed.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            } else {
                // Timer tick: advance the ad banner
                mAdPager.setCurrentItem(index);
            }
        }
    };

    /**
     * Creates the fragment with an empty argument bundle; it reads no arguments.
     */
    public static DiscoveryNewFragment newInstance() {
        DiscoveryNewFragment fragment = new DiscoveryNewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean shouldShowTabBar() {
        return true;
    }


    @Override
    public boolean shouldShowToolbar() {
        return false;
    }


    /**
     * Runs before onCreateView, so the category adapter it builds is ready when setupViews
     * attaches it to the grid. It also saves the current time as the pause time, so the first
     * onResume sees a gap near zero and skips the thirty-minute reload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPermission();

        // Same preferences file ("QM") that setCityName, getGeocode and getMarketListByCity read
        // and write.
        sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        Long now = new Date().getTime();
        editor = sp.edit();
        editor.putLong(AppState.ON_PAUSE_TIME, now);
        editor.commit();

        mCategoryAdapter = new DiscoveryCategoryAdapter(getContext(), mCategories);

        // The stored market ID only decides whether to look up the location first; getData itself
        // checks AppState.MarketID, and with that null it falls back to geocoding zero
        // coordinates.
        String marketID = sp.getString("MarketID", null);
        if (marketID == null) {
            if (mAMapLocManager == null)
                mAMapLocManager = LocationManagerProxy.getInstance(getActivity());
            // Asks for updates every 2000 ms with a zero minimum distance; onLocationChanged
            // removes the listener after the first usable result.
            mAMapLocManager.requestLocationData("lbs", 2000, 0, this);
        } else {
            getData();
        }
    }

    /**
     * Opens product detail by its API ID; a null product does nothing.
     */
    private void onProductClick(Product p) {
        if (p != null) {
            Intent intent = new Intent(ACTION_PRODUCT);
            intent.putExtra(ARG_PRODUCT_ID, p.apiID);
            startIntent(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discovery_new, container, false);

        // getHeight on the default display is the older platform call, which returns the height in
        // pixels.
        mHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        bindViews(rootView);
        attachEventListeners();
        getSysSet();

        return rootView;
    }

    /**
     * Loads system settings, sizes the category background image and copies the settings into
     * AppState fields that other screens read. Failures are ignored, so those fields keep their
     * earlier values.
     */
    private void getSysSet() {
        AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                if (response != null) {
                    ViewGroup.LayoutParams params = mCategoryListBackground.getLayoutParams();
                    int width = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
                    // Background is full screen width at a 5:2 ratio, e.g. a 1080 px wide screen
                    // gives 1080 * 2 / 5 = 432 px.
                    int height = width * 2 / 5;
                    params.height = height;
                    params.width = width;
                    mCategoryListBackground.setLayoutParams(params);

                    if (response.backgroundPicture != null)
                        Glide.with(getContext()).load(response.backgroundPicture + AppState.PICTURE_BIG).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mCategoryListBackground);
                    AppState.ServicePhone = response.serverTelephone;
                    AppState.InviteTitle = response.inviteTitle;
                    AppState.UserWithdraw = response.userWithdraw;
                    // The service string is comma separated, e.g. "a,b,c" becomes three entries.
                    AppState.ProductServiceStr = response.service.split(",");
                    AppState.RechargePrompt = response.rechargePrompt;
                    AppState.InvitePicture = response.invitePicture;
                    AppState.QR_NAME = response.qrName;
                    AppState.INVITE_NAME = response.inviteName;

                    // The last category is the entry that getCategoryList appends without an ID,
                    // so its picture is set here when the categories arrived first.
                    if (mCategories.size() != 0) {
                        mCategories.get(mCategories.size() - 1).picture = response.categoryPicture;
                        mCategoryAdapter.notifyDataSetChanged();
                    }

                    // Kept for the case where the categories arrive later; getCategoryList gives
                    // this picture to the appended entry.
                    mCategoryPicture = response.categoryPicture;
                    AppState.COMPOSE_NUM = response.composeNum;
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Looks up every view from the inflated layout, then calls setupViews, which needs these
     * fields to be set.
     */
    private void bindViews(View rootView) {
        mSearchField = rootView.findViewById(R.id.search_bar);
        mRefreshBtn = rootView.findViewById(R.id.action_refresh);
        mNoNetworkLayout = rootView.findViewById(R.id.no_network_layout);
        mMarketSelectButton = rootView.findViewById(R.id.select_market_btn);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mMessageButton = rootView.findViewById(R.id.message_btn);
        mMessageIv = (ImageView) rootView.findViewById(R.id.message_iv);
        mCategoryList = (RecyclerView) rootView.findViewById(R.id.category_list);
        mAdView = rootView.findViewById(R.id.banner);
        mAdPager = (DiscoveryAdPager) rootView.findViewById(R.id.ad_pager);
        mAdTipLayout = (LinearLayout) rootView.findViewById(R.id.ad_pager_tip);
        mTopBarBg = rootView.findViewById(R.id.top_bar_bg);
        mScrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        mCityName = (TextView) rootView.findViewById(R.id.city_name_tv);
        mCityNameIcon = (ImageView) rootView.findViewById(R.id.city_name_icon);
        mTab2 = rootView.findViewById(R.id.tab_2);
        mToTopBtn = rootView.findViewById(R.id.to_top_btn);
        mCategoryListBackground = (ImageView) rootView.findViewById(R.id.category_list_background);
        mNewMessageRed = rootView.findViewById(R.id.message_unread_layout);
        mRl = (RelativeLayout) rootView.findViewById(R.id.rl);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mMainActivity1 = (ImageView) rootView.findViewById(R.id.main_activity_1);
        mMainActivity2 = (ImageView) rootView.findViewById(R.id.main_activity_2);

        // Stops the grid taking focus in touch mode, which can otherwise make the enclosing scroll
        // view jump to the grid.
        mCategoryList.setFocusableInTouchMode(false);
        mCategoryList.requestFocus();

        setupViews();
    }

    /**
     * Restarts the banner from index 0 but creates the timer and task only once, so repeated calls
     * from showAdvertise never schedule a second task. The total argument is not read.
     */
    private void initTimer(int total) {
        index = 0;

        // A daemon timer does not keep the process alive; onDestroy cancels it.
        if (mTimer == null) mTimer = new Timer(true);
        if (mTask == null) {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    index++;
                    Message msg = new Message();
                    mHandler.sendMessage(msg);
                }
            };

            // First tick after 5 s and then every 8 s. Each tick raises index and sends a what-0
            // message, which the handler turns into setCurrentItem(index).
            mTimer.schedule(mTask, 5000, 8000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Wires the category grid and the tag pager to the lists that the network callbacks fill
     * later, and ties the top bar look and pull-to-refresh to how far the app bar has collapsed.
     */
    private void setupViews() {
        mCategoryList.setAdapter(mCategoryAdapter);
        // Five columns; the category list always ends with the appended "all" entry.
        mCategoryList.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mCategoryList.setHasFixedSize(true);
        mCategoryList.setNestedScrollingEnabled(false);

        // The adapter holds the same mTags list, so getTags only needs to refill it and call
        // notifyDataSetChanged.
        mProductFragmentAdapter = new ProductFragmentAdapter(getChildFragmentManager(), mTags);
        mViewPager.setAdapter(mProductFragmentAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Remembered so a tag reload can refresh the page the user is on.
            @Override
            public void onPageSelected(int position) {
                mProductPagePosition = position;
            }
        });

        // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // setImageTintList exists only from API 21, so older devices keep the default
                // colours and a fixed top bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Once collapsed by 10 px or more, the text, icons and search field switch to
                    // dark styling on a light bar.
                    if (verticalOffset <= -10) {
                        mCityName.setTextColor(Color.BLACK);
                        mCityNameIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                        mMessageIv.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                        mSearchField.setBackground(getResources().getDrawable(R.drawable.bg_discovery_search_bar_black));
                    } else {
                        mCityName.setTextColor(Color.WHITE);
                        mCityNameIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                        mMessageIv.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                        mSearchField.setBackground(getResources().getDrawable(R.drawable.bg_discovery_search_bar));
                    }

                    // Fade in the top bar background as the app bar collapses
                    float alpha = -verticalOffset * 1.0f / 160;
                    // Caps the alpha at 1, e.g. an offset of -80 gives 0.5 and a background alpha
                    // of 127, and any offset of -160 or below gives 255.
                    if (alpha > 1) alpha = 1;

                    int mAlpha = (int) (alpha * 255);
                    mTopBarBg.setBackgroundColor(Color.WHITE);
                    mTopBarBg.getBackground().mutate().setAlpha(mAlpha);
                }

                // Pull-to-refresh works only while the bar is fully expanded, so a downward swipe
                // first expands the bar rather than starting a refresh.
                if (verticalOffset >= 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // Fills the city label from stored preferences right away, before any network result comes
        // in.
        setCityName();
    }

    /**
     * Builds the banner from mAds, which getAds has already wrapped with one copy at each end, so
     * there are two more pages than real ads.
     */
    private void showAdvertise() {
        float density = getResources().getDisplayMetrics().density;
        // The 64 dp value becomes pixels, e.g. 192 px at a density of 3.
        int h = (int) (64 * density);
        mAdPager.setAspectRatio(16, 5, h);

        ArrayList<String> urls = new ArrayList<>();

        for (Ad item : mAds) {
            urls.add(item.picture + AppState.PICTURE_BIG);
        }

        // With no ads, mAds is empty and the banner area is hidden; the timer is never started.
        if (urls.size() == 0) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            mAdPager.setUrls(urls);

            // Resets index to 0; the next tick raises it to 1, which is the first real page.
            initTimer(urls.size());

            // Page 0 is the copy of the last ad, so the banner opens on page 1, the first real ad.
            mAdPager.setCurrentItem(1);
            mAdPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Example: for ads A, B, C the pages are C, A, B, C, A, so the count is 5 and
                    // the real pages are 1 to 3 (lastReal = 3).
                    int lastReal = mAdPager.getAdapter().getCount() - 2;

                    // Copies at 0 and lastReal + 1 leave the dots alone; onPageScrollStateChanged
                    // moves off them once scrolling stops.
                    if (position > 0 && position <= lastReal) {
                        index = position;
                        int length = mAdTipLayout.getChildCount();

                        for (int i = 0; i < length; i++) {
                            ImageView view = (ImageView) mAdTipLayout.getChildAt(i);
                            view.setImageResource(R.drawable.ad_tip_normal);
                        }
                        // Page p maps to dot p - 1, e.g. page 2 lights dot 1 of 3.
                        int selectedIndex = (position - 1) % length;
                        ImageView view = (ImageView) mAdTipLayout.getChildAt(selectedIndex);
                        view.setImageResource(R.drawable.ad_tip_selected);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When idle on a wrap-around copy, jump to the matching real page
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        int curr = mAdPager.getCurrentItem();
                        int lastReal = mAdPager.getAdapter().getCount() - 2;

                        // Resting on page 0 (copy of the last ad) jumps without animation to the
                        // real last page; resting past lastReal (copy of the first) jumps to page
                        // 1. Setting index as well makes the next timer tick continue from the
                        // real page.
                        if (curr == 0) {
                            index = lastReal;
                            mAdPager.setCurrentItem(lastReal, false);
                        } else if (curr > lastReal) {
                            index = 1;
                            mAdPager.setCurrentItem(1, false);
                        }
                    }
                }
            });

            mAdTipLayout.removeAllViews();

            // Makes one dot per real ad, skipping the two wrap copies, e.g. five URLs give three
            // dots.
            for (int i = 1; i < urls.size() - 1; i++) {
                ImageView view = new ImageView(getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setClickable(false);
                view.setFocusableInTouchMode(false);
                view.setFocusable(false);
                view.setImageResource(R.drawable.ad_tip_normal);
                view.setPadding(4, 0, 4, 0);
                mAdTipLayout.addView(view);
            }

            // The first dot starts selected to match page 1.
            if (mAdTipLayout.getChildAt(0) != null) {
                ImageView view = (ImageView) mAdTipLayout.getChildAt(0);
                view.setImageResource(R.drawable.ad_tip_selected);
            }
        }
    }

    /**
     * The refresh gesture and the refresh button both check the network and reload everything
     * through getData.
     */
    private void attachEventListeners() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkNetworkState();
                getData();
            }
        });

        mSearchField.setOnClickListener(this);
        mRefreshBtn.setOnClickListener(this);
        mMarketSelectButton.setOnClickListener(this);
        mMessageButton.setOnClickListener(this);
        mAdPager.setItemClickListener(this);
        mCategoryAdapter.setItemClickListener(this);
        mToTopBtn.setOnClickListener(this);
        mMainActivity1.setOnClickListener(this);
        mMainActivity2.setOnClickListener(this);
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Once permission is granted, location updates start with the same settings as in
                // onCreate.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mAMapLocManager = LocationManagerProxy.getInstance(getActivity());
                    mAMapLocManager.requestLocationData(
                            "lbs", 2000, 0, this);
                } else {
                    // If still not granted, the permission is requested again through the activity
                    // with the same code.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                return;
            }
        }
    }

    /**
     * Shows the no-network layout when there is no active network or it is not available; when
     * offline it also stops the refresh spinner, since no request will finish it.
     */
    private void checkNetworkState() {
        boolean available = false;
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        if (manager.getActiveNetworkInfo() != null) {
            available = manager.getActiveNetworkInfo().isAvailable();
        }
        if (available) {
            if (mNoNetworkLayout.getVisibility() == View.VISIBLE) {
                mNoNetworkLayout.setVisibility(View.GONE);
            }
        } else {
            if (mNoNetworkLayout.getVisibility() == View.GONE) {
                mNoNetworkLayout.setVisibility(View.VISIBLE);
            }

            // Without this, a pull-to-refresh while offline would leave the spinner running.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches new red packets and shows the dialog only when the response has at least one item
     * and the dialog is not already showing.
     */
    private void showNewRedPacket() {
        AlmezoVolleyClient.with(this).getNewRedPacketList(new AlmezoApiHandler<RedPacketList>() {
            @Override
            public void onSuccess(int statusCode, RedPacketList response) {
                ArrayList list = new ArrayList<>();
                if (response.items.size() > 0) {
                    list.addAll(response.items);
                    // The dialog is created once and then reused on later resumes.
                    if (dialog == null)
                        dialog = new NewRedPacketDialog(getContext(), list, DiscoveryNewFragment.this);
                    if (!dialog.isShowing())
                        dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    /**
     * Reloads in three cases: on the first resume with a known market, when the market has changed
     * since the last load, or after thirty minutes away.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Hidden fragments (e.g. another bottom tab is showing) do not pop up the red packet
        // dialog.
        if (!isHidden()) {
            showNewRedPacket();
        }
        Log.e("Dis Url", AppState.BASE_URL);
        checkNetworkState();
        MobclickAgent.onResume(getActivity());

        // OldMarketID is the market the screen last loaded for; a null AppState.MarketID skips
        // this block and leaves the location chain to start the load.
        if (AppState.MarketID != null) {
            // First time a market is known: record it, load and return, skipping the pause-time
            // check and setCityName.
            if (AppState.OldMarketID == null) {
                AppState.OldMarketID = AppState.MarketID;
                getData();
                return;
            } else {
                // A different market, e.g. picked on another screen, forces a reload; it is
                // recorded only after getData has been started.
                if (!AppState.MarketID.equals(AppState.OldMarketID)) {
                    getData();
                    AppState.OldMarketID = AppState.MarketID;
                }
            }
        }

        // Reload when the fragment was paused for 30 minutes or longer
        Long old = sp.getLong(AppState.ON_PAUSE_TIME, new Date().getTime());
        Long now = new Date().getTime();
        // 1800000 ms is 30 minutes. A missing key defaults to now, so the gap is about zero and no
        // reload happens. After a reload the timestamp is reset, so the next check counts from
        // this point.
        if ((now - old) >= 1800000) {
            getData();
            editor.putLong(AppState.ON_PAUSE_TIME, now);
            editor.commit();
        }

        setCityName();
    }

    /**
     * Stops location updates and releases the location manager so no fixes come in while paused,
     * and saves the time that onResume compares against.
     */
    @Override
    public void onPause() {
        if (mAMapLocManager != null) {
            mAMapLocManager.removeUpdates(this);
            mAMapLocManager.destroy();
        }
        editor.putLong(AppState.ON_PAUSE_TIME, new Date().getTime());
        editor.commit();
        MobclickAgent.onPause(getActivity());
        // Nulled so onCreate or a permission grant creates a fresh instance rather than reusing a
        // destroyed one.
        mAMapLocManager = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The banner timer would go on ticking into this fragment's handler after it is gone.
        if (mTimer != null) mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Without a market, geocoding zero coordinates leads through getMarketListByCity, which calls
     * getData again once a market is saved. With a market, the user (only when logged in), ads,
     * categories, settings and tags load in parallel.
     */
    private void getData() {
        if (AppState.MarketID == null) {
            // Zero coordinates go to the geocode service as they are; if it returns no city ID,
            // the chain stops and nothing loads.
            getGeocode("0", "0");
        } else {
            if (AppState.IsLoggedIn) getUser();
            getAds();
            getCategoryList();
            getSysSet();
            getTags();
        }
    }

    /**
     * Replaces the category list with the server items for the current market (the call passes 0
     * and 9) and appends one entry with no API ID, which onItemClick treats as the link to all
     * categories.
     */
    private void getCategoryList() {
        AlmezoVolleyClient.with(this).getCategories(AppState.MarketID, 0, 9, new AlmezoApiHandler<CategoryList>() {
            @Override
            public void onSuccess(int statusCode, CategoryList response) {
                if (response != null) {
                    mCategories.clear();
                    mCategories.addAll(response.items);

                    // Uses the picture from the last getSysSet response; if the settings have not
                    // arrived yet, the empty default is used until getSysSet sets it.
                    Category category = new Category();
                    category.name = "全部分类";
                    category.picture = mCategoryPicture;
                    mCategories.add(category);

                    mCategoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Replaces the tags and rebuilds the pager around them, then asks the page on screen to
     * reload.
     */
    private void getTags() {
        AlmezoVolleyClient.with(this).getTags(AppState.MarketID, new AlmezoApiHandler<TagList>() {
            @Override
            public void onSuccess(int statusCode, TagList response) {
                if (response != null) {
                    mTags.clear();
                    mTags.addAll(response.items);

                    // A new array of empty slots, one per tag; getItem fills a slot when its page
                    // is created. Because the references differ from the old fragments,
                    // getItemPosition reports the old tag pages as gone.
                    mProductFragments = new ProductFragment[mTags.size()];

                    // Makes the pager call getCount (tags + 1) and getItemPosition again, so tag
                    // pages are rebuilt while the recommend page stays.
                    mProductFragmentAdapter.notifyDataSetChanged();

                    // Tab 0 is the recommend page and gets its own layout in place of a text
                    // title.
                    TabLayout.Tab tab = tabLayout.getTabAt(0);
                    tab.setCustomView(R.layout.item_tab_recommend);

                    // Posted so the indicator is adjusted after the tab layout has measured the
                    // new tabs.
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            TabWidth tabWidth = new TabWidth();
                            tabWidth.setIndicator(tabLayout, 10, 10);
                        }
                    });

                    // Position 0 reloads the recommend page; any other position reloads its tag
                    // fragment at index position - 1, if that slot has one.
                    switch (mProductPagePosition) {
                        case 0:
                            if (mRecommendFragment != null) {
                                mRecommendFragment.getData(true);
                            }
                            break;

                        default:
                            // Page 0 is the recommend tab, so tag pages are offset by one
                            if (mProductFragments[mProductPagePosition - 1] != null) {
                                mProductFragments[mProductPagePosition - 1].getData(true);
                            }
                            break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Stores the full user both in AppState and through DataStore; failures leave the earlier user
     * in place.
     */
    private void getUser() {
        AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User response) {
                AppState.User = response;
                DataStore.from(DiscoveryNewFragment.this).StoreUser(response);

            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Ad type "1" fills the looping banner and type "2" fills the two activity banners; each
     * request handles its own result.
     */
    private void getAds() {
        AlmezoVolleyClient.with(this).getAdsByType(AppState.MarketID, "1", new AlmezoApiHandler<AdList>() {
            @Override
            public void onSuccess(int statusCode, AdList response) {
                mAds.clear();

                // Surround the ads with the last and first one so the banner can loop
                if (response.items.size() > 0) {
                    mAds.add(response.items.get(response.items.size() - 1));
                }

                for (Ad item : response.items) {
                    mAds.add(item);
                }

                if (response.items.size() > 0) {
                    mAds.add(response.items.get(0));
                }

                // showAdvertise runs even for an empty list, which hides the banner.
                showAdvertise();
                // The banner request is the one that ends the pull-to-refresh spinner, on success
                // or failure.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // The activity ad list is replaced on each load; both banners are hidden first, so a
        // location missing from the response stays hidden.
        AlmezoVolleyClient.with(this).getAdsByType(AppState.MarketID, "2", new AlmezoApiHandler<AdList>() {
            @Override
            public void onSuccess(int statusCode, AdList response) {
                mActivityAds.clear();
                mMainActivity1.setVisibility(View.GONE);
                mMainActivity2.setVisibility(View.GONE);
                for (Ad item : response.items) {
                    mActivityAds.add(item);

                    // Location 1 and 2 pick the banner; other locations are kept in mActivityAds
                    // but not shown.
                    switch (item.location)

                    {
                        case 1:
                            ViewGroup.LayoutParams params = mMainActivity1.getLayoutParams();
                            int width1 = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
                            // Full width at 16:5, e.g. 1080 px wide gives 1080 * 5 / 16 = 337 px
                            // high.
                            int height1 = width1 * 5 / 16;
                            params.height = height1;
                            params.width = width1;
                            mMainActivity1.setLayoutParams(params);
                            mMainActivity1.setVisibility(View.VISIBLE);
                            Glide.with(getContext()).load(item.picture + AppState.PICTURE_MID).diskCacheStrategy(DiskCacheStrategy.ALL).into(mMainActivity1);
                            break;
                        case 2:
                            ViewGroup.LayoutParams params2 = mMainActivity2.getLayoutParams();
                            int width2 = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
                            int height2 = width2 * 5 / 16;
                            params2.height = height2;
                            params2.width = width2;
                            mMainActivity2.setLayoutParams(params2);
                            mMainActivity2.setVisibility(View.VISIBLE);
                            Glide.with(getContext()).load(item.picture + AppState.PICTURE_MID).diskCacheStrategy(DiskCacheStrategy.ALL).into(mMainActivity2);
                            break;

                    }

                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Opens the first activity ad whose location equals the given slot (1 or 2), sending its type
     * and URL. The analytics event is logged even when no ad matches.
     */
    private void activityAdClick(int position) {
        MobclickAgent.onEvent(getActivity(), "hdy");
        for (Ad ad : mActivityAds) {
            if (ad.location == position) {
                Intent intent = new Intent(ACTION_ACTIVITY_AD);
                intent.putExtra("AdType", ad.adType);
                intent.putExtra("AdUrl", ad.url);
                startIntent(intent);
                break;
            }
        }
    }

    /**
     * Expands the app bar at once, without animation; public so other classes can call it.
     */
    public void appBarExpand() {
        appBarLayout.setExpanded(true, false);
    }


    /**
     * Flies a round 78 x 78 px marker from the clicked view to the basket tab along a curved path
     * in mRl, then fires ACTION_ANIMATION and removes the marker. The product argument is not
     * read.
     */
    public void addCart(View iv, Product product) {
        final RoundedImageView goods = new RoundedImageView(getActivity());
        goods.setCornerRadius(1000);

        Glide.with(getContext()).load(R.drawable.ic_add_recommend).skipMemoryCache(false).into(goods);

        // Adding the view with zero offset puts it at mRl's top-left corner, so the translations
        // set later act as absolute positions inside mRl.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(78, 78);
        mRl.addView(goods, params);
        int[] parentLocation = new int[2];
        mRl.getLocationInWindow(parentLocation);

        int[] startLoc = new int[2];
        iv.getLocationInWindow(startLoc);

        int[] endLoc = new int[2];
        mTab2.getLocationInWindow(endLoc);

        // Window coordinates minus mRl's own window position give positions relative to mRl, and
        // the half-size terms put the marker's centre on each view's centre.
        float startX = startLoc[0] - parentLocation[0] + iv.getWidth() / 2 - params.width / 2;
        float startY = startLoc[1] - parentLocation[1] + iv.getHeight() / 2 - params.height / 2;

        float toX = endLoc[0] - parentLocation[0] + mTab2.getWidth() / 2 - params.width / 2;
        float toY = endLoc[1] - parentLocation[1] + mTab2.getHeight() / 2 - params.height / 2;

        // Arc from the clicked view to the basket tab
        Path path = new Path();
        path.moveTo(startX, startY);
        // The control point sits midway in x and 600 px above the start, which bends the path
        // upward before it drops onto the tab.
        path.quadTo((startX + toX) * 1.0f / 2, startY - 600, toX, toY);
        Log.e("animation", (startX + toX) * 1.0f / 2 + "," + startY / 2.0f + "," + toX + "," + toY);

        mPathMeasure = new PathMeasure(path, false);

        // Animates the distance along the path from 0 to its full length over 800 ms at a constant
        // speed.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, mPathMeasure.getLength());
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new LinearInterpolator());
        // Each frame converts the distance travelled into an x, y point on the path and moves the
        // marker there.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                mPathMeasure.getPosTan(value, mCurrentPosition, null);
                goods.setTranslationX(mCurrentPosition[0]);
                goods.setTranslationY(mCurrentPosition[1]);
            }
        });

        valueAnimator.start();
        // Adding the listener after start still works, because the end callback comes on a later
        // frame.
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator unused) {
            }

            @Override
            public void onAnimationEnd(Animator unused) {
                // Fired only when the animation ends, so whatever handles this action runs once
                // the marker reaches the tab.
                Intent intent = new Intent(ACTION_ANIMATION);
                startIntent(intent);
                mRl.removeView(goods);
            }

            @Override
            public void onAnimationCancel(Animator unused) {
            }

            @Override
            public void onAnimationRepeat(Animator unused) {
            }
        });
    }

    /**
     * Compares view IDs, so each control needs a distinct ID; the search field is compared by
     * reference instead.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == mMarketSelectButton.getId()) {
            Intent intent = new Intent(ACTION_SELECT_CITY_MARKET);
            startIntentForResult(intent, RC_SELECT_CITY_MARKERT);
        }

        if (view.getId() == mRefreshBtn.getId()) {
            checkNetworkState();
            getData();
        }

        if (view.getId() == mMainActivity1.getId()) {
            activityAdClick(1);
        }

        if (view.getId() == mMainActivity2.getId()) {
            activityAdClick(2);
        }

        if (view.getId() == mToTopBtn.getId()) {
            mScrollView.fullScroll(View.FOCUS_UP);

            appBarLayout.setExpanded(true, true);
        }

        // Searching opens a separate screen through ACTION_SEARCH.
        if (view == mSearchField) {
            Intent intent = new Intent(ACTION_SEARCH);
            startIntent(intent);
        }

        if (view.getId() == mMessageButton.getId()) {
            Intent intent = new Intent(ACTION_HELP);
            startIntent(intent);
        }
    }

    /**
     * Shows the stored city name, or a fixed placeholder when none has been saved yet.
     */
    public void setCityName() {
        String s = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE).getString("CityName", null);
        if (s != null) {
            mCityName.setText(s);
        } else {
            mCityName.setText("未选");
        }
    }

    /**
     * A successful return from the city and market picker refreshes the city label and reloads the
     * data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "requestCode：" + requestCode + "  resultCode:" + resultCode);
        if (requestCode == RC_SELECT_CITY_MARKERT && resultCode == Activity.RESULT_OK) {
            Log.e("onActivityResult", "DiscoveryF");
            setCityName();
            getData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks whatever handles ACTION_UPDATE_BASKET to refresh the basket on the tab bar.
     */
    public void updateTabbar() {
        Intent intent = new Intent(ACTION_UPDATE_BASKET);
        startIntent(intent);
    }

    /**
     * Handles both the banner pager and the category grid, told apart by the clicked view's ID.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (view.getId() == R.id.ad_pager) {
            // The position indexes mAds, which includes the two wrap copies; positions outside the
            // list are ignored.
            if (position < mAds.size()) {
                Ad ad = mAds.get(position);

                MobclickAgent.onEvent(getActivity(), "ggy");

                Intent intent = new Intent(ACTION_ACTIVITY_AD);
                intent.putExtra("AdType", ad.adType);
                intent.putExtra("AdUrl", ad.url);
                startIntent(intent);
            }
        }

        // Positions index mCategories, whose last entry is the appended one with no ID.
        if (view.getId() == R.id.category_item) {
            Category c = mCategories.get(position);

            // The appended "all categories" entry has no id
            if (c.apiId == null) {
                MobclickAgent.onEvent(getActivity(), "pzfl");

                Intent intent = new Intent(ACTION_CATEGORY_ALL);
                startIntent(intent);
            } else {

                MobclickAgent.onEvent(getContext(), "sgfl");

                Intent intent = new Intent(ACTION_MORE);
                intent.putExtra(ARG_TITLE, c.name);
                intent.putExtra(ARG_CHANNEL_ID, c.apiId);
                intent.putExtra(ARG_PLACE, "");
                startIntent(intent);
            }
        }
    }

    /**
     * Uses the first usable fix to geocode and then removes the listener. A fix with a
     * non-positive latitude or longitude returns early and keeps listening; a null fix or one with
     * a nonzero error code geocodes zero coordinates.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Log.e("onLocationChanged", "Changed");
        if (aMapLocation != null) {
            Log.i(TAG, "AMap Loc: " + aMapLocation + "," + aMapLocation.getAddress());
        }

        // An error code of 0 means the fix succeeded.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            // Leaving before removeUpdates keeps the listener active for the next fix.
            if (aMapLocation.getLatitude() <= 0 || aMapLocation.getLongitude() <= 0) {
                return;
            }
            Log.i(TAG, "Location: " + aMapLocation);
            String lat = aMapLocation.getLatitude() + "";
            String lng = aMapLocation.getLongitude() + "";

            getGeocode(lat, lng);
        } else {
            // Falls back to zero coordinates so the geocode lookup still runs.
            getGeocode("0", "0");
        }

        // Stops after this fix so the geocode and market chain runs once.
        mAMapLocManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Looks up the city for the coordinates, stores its name and ID, then loads its markets. A
     * response without an API ID ends the chain.
     */
    private void getGeocode(final String lat, final String lng) {
        if (lat != null && lng != null) {
            AlmezoVolleyClient.with(this).getGeocode(lat, lng, new AlmezoApiHandler<City>() {
                @Override
                public void onSuccess(int statusCode, City response) {
                    // Writes the city to AppState and preferences before the market lookup, so
                    // setCityName shows it on later resumes.
                    if (response.apiID != null) {
                        mCityName.setText(response.name);
                        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        AppState.CityID = response.apiID;
                        editor.putString("CityName", response.name);
                        editor.putString("CityID", response.apiID);
                        editor.commit();
                        // The next step chooses the market and then triggers getData.
                        getMarketListByCity(response.apiID);
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }
    }

    /**
     * Picks the first market of the city and saves it to AppState and preferences before getData,
     * which then sees a non-null market and loads the screen. An empty list stops the chain.
     */
    private void getMarketListByCity(String cityID) {
        AlmezoVolleyClient.with(getContext()).getMarketListByCity(cityID, new AlmezoApiHandler<MarketList>() {
            @Override
            public void onSuccess(int statusCode, MarketList response) {
                if (response.items.size() > 0) {
                    // Only the first market is used; the user can change it later through the
                    // picker.
                    Market market = response.items.get(0);
                    AppState.MarketID = market.apiID;
                    SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("MarketID", market.apiID);
                    editor.commit();
                    getData();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }


    /**
     * Page 0 is the recommend fragment and page n is the product fragment for tag n-1. Fragments
     * are cached in the outer fields, so the same instance comes back until getTags replaces the
     * tag array.
     */
    class ProductFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Tag> mData;

        public ProductFragmentAdapter(FragmentManager fm, List<Tag> data) {
            super(fm);
            mData = data;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // Creates fragments lazily: the recommend page once, and each tag page the first time
            // its slot is requested.
            switch (position) {
                case 0:
                    if (mRecommendFragment == null) {
                        mRecommendFragment = RecommendFragment.newInstance();
                    }
                    fragment = mRecommendFragment;
                    break;

                default:
                    // mProductFragments is sized to mTags, so position - 1 is within range
                    // whenever position is below getCount.
                    if (mProductFragments[position - 1] == null) {
                        mProductFragments[position - 1] = ProductFragment.newInstance(mData.get(position - 1).apiId);
                    }
                    fragment = mProductFragments[position - 1];
                    break;
            }

            return fragment;
        }


        /**
         * Tag pages are rebuilt each time the tags are reloaded (another market, or a refresh), as
         * getTags rebuilds mProductFragments; the recommend page stays and reloads itself.
         */
        @Override
        public int getItemPosition(Object object) {
            return object == mRecommendFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 uses the default title (tab 0 gets a custom view instead); tag pages use the
            // tag name, with a bounds check against a shrunken list.
            return position > 0 && mData.size() > position - 1 ? mData.get(position - 1).name : super.getPageTitle(position);
        }

        /**
         * One page per tag plus the recommend page, e.g. 4 tags give 5 pages.
         */
        @Override
        public int getCount() {
            return mData.size() + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("viewpagers", "instantiateItem" + position);
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e("viewpagers", "destroyItem" + position);
            super.destroyItem(container, position, object);
        }
    }
}
