/*
 * Runs the earnings screen: the header shows payment-account details, balance, total and invite
 * count, the list below shows Flows records page by page, and two dialogs set the payment account
 * or request a withdrawal. DoRefesh runs on resume, on swipe and after a successful withdrawal; it
 * reloads the first page and then calls getUser, which sends two independent requests, one for the
 * account and one for the totals. Paging uses the flag scheme of the other list: mIsLoadingMore
 * and mNoMoreItems gate LoadMoreFromApi, which appends from the current list size. The account
 * stored in mUser and the balance stored in mRemain come from getUser. The click handlers read
 * them later to choose which dialog opens and to cap the withdrawal amount.
 */
package io.almezo.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Flows;
import io.almezo.models.FlowsList;
import io.almezo.models.Result;
import io.almezo.models.User;
import io.almezo.personal.earning.FlowsListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PersonalEarningFragment extends BaseFragment
        implements View.OnClickListener, ItemClickListener {

    public static final String TAG = "PersonalEarningFragment";

    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private TextView mAlipayAccount;
    private TextView mName;
    private TextView mTotal;
    private TextView mMoney;
    private TextView mInvitedNum;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter receives this same instance, so the list is only changed here and then notified.
     */
    private ArrayList<Flows> mList;
    private FlowsListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private View mSetBtn;
    private View mInvitedBtn;
    private View mActionWithdraw;
    private View mEmptyLayout;

    /**
     * Null until the first successful account response. onClick treats null as no account set.
     */
    private User mUser;
    /**
     * The withdrawable balance from the last totals response. It is lowered locally after a
     * withdrawal. While it is still 0, before the totals arrive, any amount above 0 is rejected.
     */
    private double mRemain;


    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    @Override
    public String getTitle() {
        return "我的收入";
    }

    public static PersonalEarningFragment newInstance() {

        final PersonalEarningFragment fragment = new PersonalEarningFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_earning, container, false);

        bindViews(rootView);
        // Must follow bindViews, since the button fields are null until bound.
        attachListeners();

        InitView();

        return rootView;
    }

    private void bindViews(View rootView) {

        mAlipayAccount = (TextView) rootView.findViewById(R.id.alipay_account);
        mName = (TextView) rootView.findViewById(R.id.name_tv);
        mTotal = (TextView) rootView.findViewById(R.id.total_money_tv);
        mMoney = (TextView) rootView.findViewById(R.id.money_tv);
        mInvitedNum = (TextView) rootView.findViewById(R.id.invited_num);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.earning_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshLayout);
        mSetBtn = rootView.findViewById(R.id.action_set);
        mInvitedBtn = rootView.findViewById(R.id.invited_btn);
        mActionWithdraw = rootView.findViewById(R.id.action_withdraw);
        mEmptyLayout = rootView.findViewById(R.id.empty_data_layout);

    }

    private void attachListeners() {

        mSetBtn.setOnClickListener(this);
        mInvitedBtn.setOnClickListener(this);
        mActionWithdraw.setOnClickListener(this);
    }

    // Loads the Alipay account details and the earning totals
    private void getUser() {

        // The two requests are not ordered against each other. Each handler writes only its own
        // views and field.
        AlmezoVolleyClient.with(getContext()).getUserFull(new AlmezoApiHandler<User>() {

            @Override
            public void onSuccess(int statusCode, User response) {

                // A null response leaves mUser and the header as they were.
                if (response != null) {
                    mUser = response;

                    // Both fields must be non-null to show them and hide the set button. Otherwise
                    // the button shows and the text views keep earlier text.
                    if (mUser.alipayName != null && mUser.alipayAccount != null) {
                        mSetBtn.setVisibility(View.GONE);
                        mAlipayAccount.setText(mUser.alipayAccount);
                        mName.setText(mUser.alipayName);
                    } else {
                        mSetBtn.setVisibility(View.VISIBLE);
                    }
                }
            }

            // On failure mUser keeps its previous value, which may be null, so a withdraw click
            // then opens the account dialog.
            @Override
            public void onFailure(int statusCode, String response) {

            }
        });

        AlmezoVolleyClient.with(getContext()).getEarningCount(new AlmezoApiHandler<Result>() {

            @Override
            public void onSuccess(int statusCode, Result response) {

                // The doubles are shown by plain string concatenation with a unit suffix, so a
                // remain of 12.5 shows as 12.5 followed by the suffix.
                mRemain = response.remain;
                mMoney.setText(mRemain + "元");
                mTotal.setText(response.total + "元");
                mInvitedNum.setText(response.inviteCount+"人");
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void InitView() {

        // Needed for onCreateOptionsMenu to be called, which adds the description item.
        setHasOptionsMenu(true);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mAdapter = new FlowsListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Load the next page once the list is scrolled near its end
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                // Same trigger as the other list: the last two positions, or -1 when empty, start
                // a load unless one is pending or paging has ended.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                DoRefesh();
            }
        });

    }

    private void DoRefesh() {

        // Lets paging resume after an earlier short page.
        mNoMoreItems = false;
        mSwipeRefreshLayout.setRefreshing(true);

        AlmezoVolleyClient.with(this).getflowsList(0, new AlmezoApiHandler<FlowsList>() {

            @Override
            public void onSuccess(int statusCode, FlowsList response) {

                mSwipeRefreshLayout.setRefreshing(false);
                // Cleared before the branch, so both branches notify the adapter after the list
                // has changed.
                mList.clear();

                // An empty first page shows the empty-data layout in place of the rows.
                if (response.items.size() == 0) {

                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();

                } else {
                    mEmptyLayout.setVisibility(View.GONE);

                    // Fewer than 10 items on the first page stops further paging.
                    if (response.items.size() < 10) {
                        mNoMoreItems = true;
                    }
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

                // On failure the rows and the empty layout keep their previous state.
                mSwipeRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });

        // Called right after the list request is sent, not from its callback, so the header
        // updates even if the list request fails.
        getUser();

    }

    private void LoadMoreFromApi() {


        mIsLoadingMore = true;
        // The offset is the number of rows already loaded. It is compared in the callback to
        // discard a page that no longer fits.
        final int offset = mList.size();
        AlmezoVolleyClient.with(this).getflowsList(offset, new AlmezoApiHandler<FlowsList>() {

            @Override
            public void onSuccess(int statusCode, FlowsList response) {

                // Cleared before the early return so a discarded page does not block the next
                // load.
                mIsLoadingMore = false;
                int currentCount = mList.size();
                // A refresh running or done since the request replaces the list, so the page no
                // longer fits its offset.
                if (mSwipeRefreshLayout.isRefreshing() || currentCount != offset) return;

                // An empty page ends paging until the next refresh.
                if (response.items.size() == 0) {
                    mNoMoreItems = true;

                } else {
                    for (int i = 0; i < response.items.size(); i++) {
                        Flows flows = response.items.get(i);
                        mList.add(flows);
                        // With 10 rows, the first new item goes to position 10, the second to 11.
                        mAdapter.notifyItemInserted(i + currentCount);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {

                // mNoMoreItems is left false, so scrolling near the end retries.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each return to the screen reloads the list and the header.
        DoRefesh();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Each branch compares v with one stored view, so a click runs at most one action.
        if (v == mSetBtn) {
            SetAlipay();
        }

        if (v == mActionWithdraw) {
            // A withdrawal needs a loaded user with both account fields. Otherwise the account
            // dialog opens first.
            if (mUser == null || mUser.alipayAccount == null || mUser.alipayName == null) {
                SetAlipay();
            } else {
                DialogWithdraw();
            }

        }


        if (v == mInvitedBtn) {
            // The target screen is chosen by this action string, not by a class name.
            final Intent intent = new Intent("io.almezo.personal.invited");
            startIntent(intent);
        }
    }

    private void DialogWithdraw() {

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_action_withdraw);
        dialog.setCancelable(true);
        View cancel = dialog.findViewById(R.id.cancel_btn);
        final TextView hint = (TextView) dialog.findViewById(R.id.withdraw_hint);
        // The hint text is taken from AppState.UserWithdraw.
        hint.setText(AppState.UserWithdraw);
        View confirm = dialog.findViewById(R.id.confirm_btn);
        final EditText input = (EditText) dialog.findViewById(R.id.money_et);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                if (v.getId() == R.id.cancel_btn) {
                    dialog.dismiss();

                }

                if (v.getId() == R.id.confirm_btn) {
                    String numStr = input.getText().toString();
                    // An empty field shows a toast and leaves the dialog open without a request.
                    if (numStr == null || numStr.equals("")) {
                        Toast.makeText(getActivity(), "请输入提现金额", Toast.LENGTH_SHORT).show();
                    } else {

                        // With a balance of 50, entering 60 shows the limit toast and nothing is
                        // sent, while 30 is posted as the total of a Result.
                        final double num = Double.parseDouble(numStr);
                        final Result post = new Result();
                        post.total = num;
                        if (num > mRemain) {
                            Toast.makeText(getActivity(), "提现金额不能大于可提现金额", Toast.LENGTH_SHORT).show();
                        } else {
                            AlmezoVolleyClient.with(getContext()).actionWithdraw(post, new AlmezoApiHandler<Result>() {

                                @Override
                                public void onSuccess(int statusCode, Result response) {

                                    // Nothing to update once the user has left the screen.
                                    if (getActivity() == null) return;
                                    Toast.makeText(getActivity(), "申请提现成功", Toast.LENGTH_SHORT).show();
                                    // The local balance drops at once, e.g. 50 - 30 = 20, then
                                    // DoRefesh reloads the list and getUser overwrites mRemain
                                    // with the server value.
                                    mRemain = mRemain - num;
                                    mMoney.setText(mRemain+"元");
                                    dialog.dismiss();
                                    DoRefesh();
                                }

                                // On failure the dialog stays open and no message is shown.
                                @Override
                                public void onFailure(int statusCode, String response) {

                                }
                            });
                        }
                    }
                }
            }
        };

        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);

        dialog.show();
    }

    private void SetAlipay() {

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_account);
        dialog.setCancelable(true);
        View cancel = dialog.findViewById(R.id.cancel_btn);
        View confirm = dialog.findViewById(R.id.confirm_btn);
        final EditText alipayAccount = (EditText) dialog.findViewById(R.id.alipay_account_et);
        final EditText alipayName = (EditText) dialog.findViewById(R.id.alipay_name_et);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                if (v.getId() == R.id.cancel_btn) {
                    dialog.dismiss();

                }

                if (v.getId() == R.id.confirm_btn) {
                    final User post = new User();

                    final String alipayAccountStr = alipayAccount.getText().toString();
                    final String alipayNameStr = alipayName.getText().toString();

                    // The account is checked before the name. Each empty field gets its own toast
                    // and keeps the dialog open without sending anything.
                    if (alipayAccountStr == null || alipayAccountStr.length() <= 0) {
                        Toast.makeText(getActivity(), "请正确输入支付宝账号", Toast.LENGTH_SHORT).show();
                    } else {
                        post.alipayAccount = alipayAccountStr;
                        if (alipayNameStr == null || alipayNameStr.length() <= 0) {
                            Toast.makeText(getActivity(), "请正确输入支付宝姓名", Toast.LENGTH_SHORT).show();
                        } else {
                            post.alipayName = alipayNameStr;
                            AlmezoVolleyClient.with(getContext()).setAlipayAccount(post, new AlmezoApiHandler<User>() {

                                @Override
                                public void onSuccess(int statusCode, User response) {

                                    // Returns early when the fragment has no activity, before any
                                    // toast or view update.
                                    if (getActivity() == null) return;
                                    Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                                    mSetBtn.setVisibility(View.GONE);
                                    mAlipayAccount.setText(alipayAccountStr);
                                    mName.setText(alipayNameStr);
                                    // Updated only if mUser was loaded. When it is null, onClick
                                    // still finds no account until getUser succeeds.
                                    if (mUser != null) {
                                        mUser.alipayAccount = alipayAccountStr;
                                        mUser.alipayName = alipayNameStr;
                                    }
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {

                                }
                            });
                        }
                    }
                }
            }
        };

        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);

        dialog.show();
    }

    @Override
    public void onItemClick(View view, int position) {

    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // The description item added here is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_recharge_description, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Opens the rule page by action string, passing the page address and a title as extras.
        if (item.getItemId() == R.id.action_description) {
            final Intent intent = new Intent("io.almezo.personal.rule");
            intent.putExtra("url", "https://www.app.example/school/theruleofmoney.html");
            intent.putExtra("title", "说明");
            startIntent(intent);
        }

        // Other items, and this one too, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
