/*
 * Shows the cash-withdrawal screen: the user picks an amount tier, the screen checks it against
 * the account, and then a withdrawal is requested through XSBusiSdk. On entry a loading indicator
 * is shown and the withdraw config is fetched; its callback fills the tier grid, the tip text, the
 * level label and two lists of timed tip views on the UI thread. The withdraw button runs
 * withdraw(). A user who is not WX-bound is sent through the bind panel first, and may see the
 * info dialog before the request is retried. Three overlays (record list, success tip, bind panel)
 * share the back-key handling, and the record list reads curRecords, which RecordAdapter shares.
 */
package com.valrera.android.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valrera.android.sdk.dialog.WithdrawInfoDialog;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.sdk.view.CashWithdrawItems;
import com.valrera.android.sdk.view.WithdrawTip;
import com.valrera.android.sdk.view.WithdrawTipView;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the withdrawal flow. Several SDK callbacks re-enter withdraw() with the same item, so a
 * user can return to it after binding or after dismissing a dialog.
 */
public class WithdrawActivity extends BaseActivity {
    /**
     * Created lazily on the main looper in tryBindWx; onDestroy clears its pending callbacks so
     * the delayed post-bind step never runs after the screen is gone.
     */
    private Handler handler;
    // The withdraw info dialog is shown at most once per process
    private static int WITHDRAW_POP_SHOW = 0;
    private TextView tvCashValue;
    private LinearLayout llLuckyDrawNowTip;
    private LinearLayout llLuckyWithdrawList;
    private LinearLayout llLuckyDrawTip;

    private CashWithdrawItems redItemsView;
    private LinearLayout llConditionSpan;
    private TextView tvWithdrawConditionTitle;
    private TextView tvWithdrawConditionInfo;
    private TextView tvWithdrawTipInfo;
    private View withdrawRecordSpan;
    private ListView lvRecords;
    private RecordAdapter recordAdapter;
    /**
     * Backing list shared by RecordAdapter and the record click listener. It is refilled in place
     * with clear/addAll, so the adapter keeps reading the same instance.
     */
    private List<WithdrawRecord> curRecords = new ArrayList<>();
    private CheckBox wxLoginCb;
    private View wxLoginSpan;
    private View wxLoginBtn;
    private View withdrawSucTip;
    /**
     * Stays null until the first successful config fetch. While it is null, withdraw() refuses
     * with a toast and showRedItemTip leaves out the login-day and level progress lines.
     */
    private WithdrawConfigBean withdrawConfig;
    private View withdrawRecordClose;
    private TextView tvLevel;

    @Override
    protected int getLayoutResId() {
        return R.layout.xrnn_activity_layout_withdraw;
    }

    @Override
    protected void initData() {
        // The loader stays up until the config callback hides it.
        showLoading();
        updateWithdrawConfig();
        // Passing a null item only shows the info dialog: no withdrawal follows its dismissal, and
        // nothing is shown if the user is not yet bound.
        if (XSBusiSdk.wInfoPop()) {
            showWithdrawInfoPop(null);
        }
    }

    /**
     * Called on entry and again after a withdrawal result that asks for a refresh, so each call
     * fully rebuilds the config-driven views.
     */
    private void updateWithdrawConfig (){
        XSBusiSdk.getNewWithdrawConfig(new WithdrawConfigCallback() {
            @Override
            public void onWithdrawConfigGet(final WithdrawConfigBean config) {
                // The fetch can finish after the user has left; returning here keeps the callback
                // from touching views of a finishing or destroyed activity.
                if (WithdrawActivity.this.isFinishing() || WithdrawActivity.this.isDestroyed()) {
                    return;
                }
                // The callback thread is not assumed to be the main thread, so every view update
                // is posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // A null config means the fetch failed; only a toast is shown, and the
                        // previous config and tier items stay on screen.
                        if (config != null) {
                            withdrawConfig = config;
                            redItemsView.updateItems(config.withdrawConfigs);
                            updateWithdrawInfo(config);
                            tvLevel.setText("等级：" + withdrawConfig.level);
                            // Both list builders clear their containers first, so repeated
                            // refreshes replace the tip views instead of adding duplicates.
                            updateLuckyDrawNowView();
                            updateWithDrawNowView();
                        } else {
                            showToast("获取提现配置失败");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initView() {
        // The config callback writes to redItemsView, tvLevel and the tip containers, so these
        // fields must be bound here before that callback fires.
        super.initView();
        tvCashValue = findViewById(R.id.cashValue);
        tvCashValue.getPaint().setFakeBoldText(true);
        // The balance is read from the SDK when the screen opens. It is read again after each
        // withdrawal result and after a lucky draw with rewardType 1.
        tvCashValue.setText(XSBusiSdk.getCashAmount() + "元");

        llLuckyDrawTip = findViewById(R.id.luckyDrawTip);
        llLuckyDrawNowTip = findViewById(R.id.luckyDrawNowTip);
        llLuckyWithdrawList = findViewById(R.id.luckyWithdrawList);

        this.tvLevel = this.findViewById(R.id.tv_level);
        TextView userId = this.findViewById(R.id.userId);
        // When the id is empty, the view keeps whatever text the layout gave it.
        if (!TextUtils.isEmpty(UnityNative.getTdid()))
            userId.setText(UnityNative.getTdid());
        TextView withdrawRecord = findViewById(R.id.withdrawRecord);
        withdrawRecord.getPaint().setFakeBoldText(true);
        withdrawRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWithdrawRecord();
            }
        });
        FrameLayout itemsContainer = findViewById(R.id.withdrawItemsContainer);
        // The tier grid is built in code and added to the container; taps on a tier come back
        // through showItemTip to showRedItemTip.
        redItemsView = new CashWithdrawItems(this, new CashWithdrawItems.ActionHandler() {
            @Override
            public void showItemTip(WithdrawItemV3 item) {
                showRedItemTip(item);
            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        itemsContainer.addView(redItemsView, layoutParams);
        findViewById(R.id.withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItem may return null when nothing is chosen; withdraw() turns that
                // into a toast once the user is bound.
                withdraw(redItemsView.getSelectedItem());
            }
        });


        llConditionSpan = findViewById(R.id.conditionSpan);
        tvWithdrawConditionTitle = findViewById(R.id.withdrawCondtionTitle);
        tvWithdrawConditionTitle.getPaint().setFakeBoldText(true);
        tvWithdrawConditionInfo = findViewById(R.id.withdrawCondtionInfo);
        tvWithdrawConditionInfo.getPaint().setFakeBoldText(true);
        tvWithdrawTipInfo = findViewById(R.id.withdrawTipInfo);
        tvWithdrawTipInfo.getPaint().setFakeBoldText(true);

        withdrawRecordSpan = findViewById(R.id.withdrawRecordSpan);
        lvRecords = findViewById(R.id.recordList);
        recordAdapter = new RecordAdapter();
        lvRecords.setAdapter(recordAdapter);
        lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //detail info
                showToast(curRecords.get(position).info);
            }
        });
        withdrawRecordClose = findViewById(R.id.withdrawRecordClose);
        withdrawRecordClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithdrawRecord();
            }
        });
        // Both overlays are bound here so withdraw(), showWXLoginView and onKeyDown can toggle
        // them later.
        initWithdrawSucTipView();
        initWxLoginView();
    }

    /**
     * Checks run in a fixed order, and the first one that fails shows its toast and stops: bind
     * state, a selected item, a loaded config, balance, login days, level. An unbound user gets
     * the bind panel with this item, and tryBindWx calls back into withdraw() after binding
     * succeeds.
     */
    private void withdraw(final WithdrawItemV3 itemV3) {
        if (!XSBusiSdk.isWXBind()) {
            showWXLoginView(itemV3);
        } else {
            if (itemV3 == null) {
                showToast("请选择您要提现的额度");
                return;
            }
            if (withdrawConfig == null) {
                showToast("读取提现配置失败，请稍后重试");
                return;
            }
            // Both amounts are strings parsed to floats. For example, a tier of "5" against a cash
            // amount of "3.2" gives 5 > 3.2 and shows the insufficient-balance toast.
            if (Utils.getFloatValue(itemV3.balance) > Utils.getFloatValue(XSBusiSdk.getCashAmount())
                    && withdrawConfig != null) {
                showToast("账户余额不足");
                return;
            }
            // Each tier carries its own progress and target. With daysLogin 3 and totalDdays 7,
            // the request is refused.
            if (itemV3.daysLogin < itemV3.totalDdays) {
                showToast("提现须满足登录天数条件");
                return;
            }
            if (withdrawConfig.level < itemV3.totalLevel) {
                showToast("提现须满足用户等级条件");
                return;
            }
            // The loader covers the SDK request and is hidden as soon as the result callback
            // starts.
            showLoading();
            XSBusiSdk.withdraw(WithdrawActivity.this, itemV3.id, new WithdrawCallback() {
                @Override
                public void onWithdrawResult(final WithdrawResult result) {
                    hideLoading();
                    // Only isFinishing is checked before posting the result to the UI thread.
                    if (!WithdrawActivity.this.isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The balance is refreshed whatever the result code, since any
                                // outcome may have changed it.
                                tvCashValue.setText(XSBusiSdk.getCashAmount() + "元");
                                showToast(result.msg);
                                // Code "1007" reopens the bind panel for the same item and
                                // returns, which also skips the refresh below.
                                if (result.code.equals("1007")) {
                                    //show Login View
                                    showWXLoginView(itemV3);
                                    return;
                                } else if (result.code.equals("0")) {
                                    // Code "0" shows the success overlay. Html.fromHtml renders
                                    // the tier amount in red inside the message.
                                    withdrawSucTip.setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.rewardText)).setText(
                                            Html.fromHtml("恭喜成功提现<font color=#E41E0B>" + itemV3.balance + "</font>元"));
                                    /**
                                     * 提现成功
                                     */
                                    if (itemV3.balance.equals(XSBusiSdk.getFirstWithdrawPrice())) {
                                        // The event fires only when the tier string exactly equals
                                        // the first-withdraw price string, so "1" and "1.0" do not
                                        // match. Its parameter is a JSON object with the single
                                        // key redCount, built by Gson.
                                        java.util.HashMap hashMap = new java.util.HashMap();
                                        hashMap.put("redCount", XSBusiSdk.getSUCCCount());
                                        String param = new Gson().toJson(hashMap);
                                        XSSdk.onEvent("withdraw_1", param);
                                    }
                                }
                                // 刷新界面
                                if (result.refresh) {
                                    // The config is refetched only when the server sets refresh,
                                    // which redraws tiers, tips and level.
                                    updateWithdrawConfig();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The success overlay's button closes the screen; the finish override then asks the SDK to
     * refresh the account.
     */
    private void initWithdrawSucTipView() {
        withdrawSucTip = findViewById(R.id.witdrawResultSpan);
        findViewById(R.id.rewardOp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The bind panel's close button only hides it; showWXLoginView attaches the login button's
     * listener, because that listener depends on the pending item.
     */
    private void initWxLoginView() {
        wxLoginSpan = findViewById(R.id.wxLoginSpan);
        ((TextView) findViewById(R.id.wxLoginText)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.wxLoginTipText)).getPaint().setFakeBoldText(true);
        findViewById(R.id.wxLoginClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wxLoginSpan.setVisibility(View.GONE);
            }
        });
        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);
        TextView privacyText = findViewById(R.id.wxLoginPrivacyText);
        privacyText.getPaint().setFakeBoldText(true);
        // A LinkMovementMethod is needed for the ClickableSpans set below to receive taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setText(getClickableSpan(privacyText.getText().toString()));
    }

    /**
     * Each span starts at the first occurrence of its phrase and covers len characters, which is
     * the length of each four-character phrase. The string is expected to contain both phrases,
     * since indexOf's result goes straight to setSpan.
     */
    private SpannableString getClickableSpan(String string) {
        View.OnClickListener privacyOnClick = v -> {
            // ACTION_VIEW hands the page to whatever app handles web URLs; the same applies to the
            // terms listener below.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://gameweb.example/app/pprivacy.html")));
        };
        View.OnClickListener serviceOnClick = v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://gameweb.example/app/pservice.html")));
        };

        SpannableString spanableInfo = new SpannableString(string);
        int index_left = string.indexOf("隐私政策");
        int index_right = string.indexOf("用户协议");
        int len = 4;
        spanableInfo.setSpan(new Clickable(privacyOnClick), index_left, index_left + len, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(serviceOnClick), index_right, index_right + len, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * Adapts a plain click listener to a text span and restyles the linked words in red with no
     * underline.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FF3020"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * The checkbox is forced unchecked for a cooperation channel without attribution data, or for
     * the named channel; otherwise it keeps its current state. The button listener is replaced on
     * every call, so it always acts on the latest item.
     */
    private void showWXLoginView(final WithdrawItemV3 itemV3) {
        wxLoginSpan.setVisibility(View.VISIBLE);
        if (XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr())
            wxLoginCb.setChecked(false);
        else if ("EE_DEFAUL".equals(ChannelTools.getChannel()))
            wxLoginCb.setChecked(false);
        wxLoginBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel closes and binding starts only with the checkbox ticked;
                        // otherwise a toast asks the user to accept the terms.
                        if (wxLoginCb.isChecked()) {
                            wxLoginSpan.setVisibility(View.GONE);
                            tryBindWx(itemV3);
                        } else {
                            SafeToast.show(WithdrawActivity.this, "请勾选阅读隐私政策及用户协议后进行微信登录", Toast.LENGTH_SHORT);
                        }
                    }
                }
        );
    }

    /**
     * After a successful bind, when the info popup is enabled, it waits 500 ms on the main looper.
     * An empty user icon then leads straight to withdraw(); otherwise the info popup is shown and
     * withdraws after it closes. With the popup disabled, it withdraws at once.
     */
    private void tryBindWx(final WithdrawItemV3 itemV3) {
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                if (XSBusiSdk.wInfoPop()) {
                    if (handler == null) {
                        handler = new Handler(getMainLooper());
                    }
                    handler.postDelayed(
                            () -> {
                                if (TextUtils.isEmpty(XSSdk.getUserIcon())) {
                                    withdraw(itemV3);
                                } else {
                                    showWithdrawInfoPop(itemV3);
                                }
                            },
                            500
                    );
                } else {
                    withdraw(itemV3);
                }
            }

            @Override
            public void onWxBindError(String msg) {
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of passing null to showToast.
                showToast("" + msg);
            }
        });
    }

    /**
     * When the user is not bound this returns without withdrawing, even with a non-null item.
     */
    public void showWithdrawInfoPop(final WithdrawItemV3 item) {
        if (!XSBusiSdk.isWXBind()) {
            return;
        }
        // The flag is static, and nothing in this class resets it. Once it is set to 1, later
        // instances of this screen skip the dialog for the rest of the process and go straight on
        // with the withdrawal.
        if (WITHDRAW_POP_SHOW == 0) {
            WITHDRAW_POP_SHOW = 1;
            WithdrawInfoDialog withdrawInfoDialog = new WithdrawInfoDialog(WithdrawActivity.this);
            withdrawInfoDialog.show();
            // The listener is attached after show(). Closing the dialog by any means continues the
            // withdrawal when an item was given.
            withdrawInfoDialog.setOnDismissListener(dialogInterface -> {
                if (item != null) {
                    withdraw(item);
                }
            });
        } else if (item != null) {
            withdraw(item);
        }
    }

    /**
     * A null item hides the condition panel. For a tier whose type is not 1, if the required
     * red-packet count is above the success count, a lock message is shown instead, for example
     * "need 10, collected 4". Otherwise the tier's own text is shown.
     */
    private void showRedItemTip(final WithdrawItemV3 item) {
        if (item == null) {
            llConditionSpan.setVisibility(View.GONE);
            return;
        }
        llConditionSpan.setVisibility(View.VISIBLE);
        if (item.type!=1 && XSBusiSdk.getQuestionMarkNum() > XSBusiSdk.getSUCCCount()) {
            tvWithdrawConditionTitle.setText("???元提现说明：");
            tvWithdrawConditionInfo.setText("累计领取" + XSBusiSdk.getQuestionMarkNum()  + "个红包即可解锁");
            tvWithdrawConditionInfo.append("\n【当前领取】：" + XSBusiSdk.getSUCCCount() + "个");
            return;
        }
        tvWithdrawConditionTitle.setText(item.balance + "元提现说明：");
        // Concatenating with an empty string makes a null tipBar1 show as "null".
        tvWithdrawConditionInfo.setText("" + item.tipBar1);
        // The "0.3" tier replaces the tier text with a balance-only message; the progress lines
        // below may still be appended.
        if ("0.3".equals(item.balance)) {
            tvWithdrawConditionInfo.setText("余额满足即可提现");
        }
        // Progress lines appear only when the tier is affordable and a config is loaded. The
        // login-day line takes priority over the level line.
        if (Utils.getFloatValue(item.balance) <= Utils.getFloatValue(XSBusiSdk.getCashAmount())
                && withdrawConfig != null) {
            if (item.daysLogin < item.totalDdays) {
                tvWithdrawConditionInfo.append("\n【已累计登录天数】：" + item.daysLogin + "天");
                tvWithdrawConditionInfo.append("\n【今日领取红包数】：" + XSBusiSdk.getDailySUCCount() + "个");
            } else if (withdrawConfig.level < item.totalLevel){
                tvWithdrawConditionInfo.append("\n【当前等级】：" + withdrawConfig.level + "级");
            }
        }
    }

    /**
     * Joins the tips with newlines and drops the trailing one, so ["a","b"] becomes "a\nb". A null
     * or empty list leaves the existing text unchanged.
     */
    private void updateWithdrawInfo(final WithdrawConfigBean config) {
        if (config.tipBarList != null && config.tipBarList.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String tip : config.tipBarList) {
                sb.append(tip);
                sb.append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            tvWithdrawTipInfo.setText(sb.toString());
        }
    }

    /**
     * Public entry point for lucky-draw results; only rewardType 1 changes the shown balance.
     */
    public void onLuckyDrawSuccess(LuckDrawResult result) {
        if (result.rewardType == 1) {
            tvCashValue.setText(XSBusiSdk.getCashAmount() + "元");
        }
    }

    /**
     * Adds one countdown tip per chance string, parsing each string as a long expiry time, with a
     * progress maximum of 600.
     */
    private void updateLuckyDrawNowView() {
        llLuckyDrawNowTip.removeAllViews();
        String[] luckyDrawChance = XSBusiSdk.getLuckyDrawChance();
        if (luckyDrawChance != null && luckyDrawChance.length > 0) {
            for (int i = 0; i < luckyDrawChance.length; i++) {
                WithdrawTip withdrawTip = new WithdrawTip();
                withdrawTip.type = WithdrawTipView.TYPE_LUCKDRAWNOW;
                withdrawTip.expiredTime = Utils.getLongValue(luckyDrawChance[i]);
                withdrawTip.pbMax = 600;
                WithdrawTipView withdrawTipView = new WithdrawTipView(this, withdrawTip);
                withdrawTipView.addToContainer(llLuckyDrawNowTip);
            }
        }
    }

    /**
     * Adds one tip per pending lucky-draw reward, carrying its expiry and value, with the same
     * progress maximum of 600.
     */
    private void updateWithDrawNowView() {
        llLuckyWithdrawList.removeAllViews();
        List<LuckDrawReward> rewards = XSBusiSdk.getLuckyDrawRewards();
        if (rewards != null && !rewards.isEmpty()) {
            for (int i = 0; i < rewards.size(); i++) {
                WithdrawTip withdrawTip = new WithdrawTip();
                withdrawTip.type = WithdrawTipView.TYPE_WITHDRAWNOW;
                withdrawTip.expiredTime = rewards.get(i).expireTimeStamp;
                withdrawTip.pbMax = 600;
                withdrawTip.value = rewards.get(i).rewardValue;
                WithdrawTipView withdrawTipView = new WithdrawTipView(this, withdrawTip);
                withdrawTipView.addToContainer(llLuckyWithdrawList);
            }
        }
    }

    /**
     * An unbound user is sent to bind and then this method runs again with the same tip. Otherwise
     * only toasts are shown, through the application context: insufficient balance when the value
     * exceeds cash, else the condition text plus a tracking event. No withdrawal request is made
     * here.
     */
    public void onLuckyWithdraw(final WithdrawTip withdrawTip) {
        if (!XSBusiSdk.isWXBind()) {
            XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
                @Override
                public void onWxBindSuccess() {
                    onLuckyWithdraw(withdrawTip);
                }

                @Override
                public void onWxBindError(String msg) {
                    showToast("" + msg);
                }
            });
        } else if (Utils.getFloatValue(withdrawTip.value) > Utils.getFloatValue(XSBusiSdk.getCashAmount())) {
            SafeToast.show(ValreRaApplication.mApplication,
                    "账户余额不足\n观看视频领取红包可获得更多现金奖励。", Toast.LENGTH_SHORT);
        } else {
            SafeToast.show(ValreRaApplication.mApplication,
                    "需完成累计登录，且等级达到35级即可提现", Toast.LENGTH_SHORT);
            UnityNative.OnEvent("LUKYWITHDRAW");
        }

    }

    @Override
    public void finish() {
        // Every way of closing the screen, including the success button, goes through here and
        // asks the SDK to refresh the account after super.finish().
        super.finish();
        XSBusiSdk.refreshAccount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the topmost overlay first, in this priority: record list, success tip, bind
        // panel. Only when none is visible does it fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (withdrawRecordSpan.getVisibility() == View.VISIBLE) {
                dismissWithdrawRecord();
                return true;
            }
            if (withdrawSucTip.getVisibility() == View.VISIBLE) {
                withdrawSucTip.setVisibility(View.GONE);
                return true;
            }
            if (wxLoginSpan.getVisibility() == View.VISIBLE) {
                wxLoginSpan.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dismissWithdrawRecord() {
        withdrawRecordSpan.setVisibility(View.GONE);
    }

    /**
     * The old records are cleared and redrawn before the request, so stale rows never show while
     * the new list loads. The panel stays visible until it is closed.
     */
    private void showWithdrawRecord() {
        curRecords.clear();
        recordAdapter.notifyDataSetChanged();
        withdrawRecordSpan.setVisibility(View.VISIBLE);
        showLoading();
        XSBusiSdk.getWithdrawRecord(0, new WithdrawRecordCallback() {
            @Override
            public void onWithdrawRecordResult(final WithdrawRecordList result) {
                // Only isFinishing is checked before the result is handed to the UI thread.
                if (!WithdrawActivity.this.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            onWithdrawResultGet(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * A "0" code with no data leaves the list empty, because showWithdrawRecord already cleared
     * it. Any other code toasts the server message.
     */
    private void onWithdrawResultGet(WithdrawRecordList result) {
        if ("0".equals(result.code)) {
            if (result.data == null || result.data.isEmpty()) {
                return;
            }
            curRecords.clear();
            curRecords.addAll(result.data);
            recordAdapter.notifyDataSetChanged();
        } else {
            showToast("" + result.msg);
        }
    }

    /**
     * Reads curRecords directly, so callers must call notifyDataSetChanged after changing that
     * list.
     */
    private class RecordAdapter extends BaseAdapter {
        private class ViewHolder {
            public View itemView;
            public TextView tvDate;
            public TextView tvAmount;
            public View vStatus;
            public TextView tvInfo;
        }

        @Override
        public int getCount() {
            return curRecords.size();
        }

        @Override
        public WithdrawRecord getItem(int position) {
            return curRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled; a new row is inflated only when convertView is null, and its
            // ViewHolder is stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(WithdrawActivity.this).inflate(R.layout.xrnn_item_withdrawrecord_layout, null);
                holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.container);
                holder.tvDate = convertView.findViewById(R.id.date);
                holder.tvAmount = convertView.findViewById(R.id.amount);
                holder.tvAmount.getPaint().setFakeBoldText(true);
                holder.tvInfo = convertView.findViewById(R.id.statusInfo);
                holder.vStatus = convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            }
            WithdrawRecord record = curRecords.get(position);
            holder = (ViewHolder) convertView.getTag();
            // Only the last row gets a 10dp bottom margin. Other rows reset it to 0, because a
            // recycled row may still carry the margin it had as the last row.
            if (position == getCount() - 1) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.bottomMargin = Utils.dip2px(WithdrawActivity.this, 10);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                holder.itemView.setLayoutParams(layoutParams);
            }
            // Every space in the date becomes a line break, so the text wraps onto separate lines.
            holder.tvDate.setText(record.date.replace(" ", "\n"));
            holder.tvAmount.setText("+" + record.amount + "元");
            holder.vStatus.setVisibility(View.VISIBLE);
            // The icon visibility and green colour are reset for every row because a recycled row
            // may be red or hidden. The status is then picked by substring in msg: success,
            // failure (which also turns the amount red), under review; anything else hides the
            // icon.
            holder.tvAmount.setTextColor(Color.parseColor("#1EAC20"));
            if (record.msg.contains("成功")) {
                holder.vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_success);
            } else if (record.msg.contains("失败")) {
                holder.tvAmount.setTextColor(Color.parseColor("#AC1E39"));
                holder.vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_failure);
            } else if (record.msg.contains("审核")) {
                holder.vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_review);
            } else {
                holder.vStatus.setVisibility(View.GONE);
            }
            holder.tvInfo.setText(record.info);
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Signals the bridge to refresh the home screen with an empty JSON payload, then drops any
        // delayed post-bind step still queued on the handler.
        BridgeHelper.getBridge().XSSdkCallback("refresh_home", "{}");
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
