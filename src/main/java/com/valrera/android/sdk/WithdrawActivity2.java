/*
 * Runs a withdrawal screen with two kinds of tiers: cash tiers from one config and count-based
 * tiers from a second config, each shown in its own three-column grid. Both configs load in
 * sequence in updateWithdrawConfig, which then builds the grid lists, selects the first cash tier
 * and fills the tip and lucky-draw views. A tap in either grid goes to onAmountItem or onBallItem.
 * Each clears the other selection, so at most one of itemAmount and itemBall is set. It then
 * redraws the conditions panel and both highlights. The withdraw button checks the selected tier's
 * conditions before calling the SDK, and when binding is missing it routes through the login
 * overlay and tryBindWx, which retries the withdrawal. Overlays for records, success and login
 * share the back key handling in onKeyDown.
 */
package com.valrera.android.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valrera.android.sdk.adapter.WithdrawAmountAdapter;
import com.valrera.android.sdk.adapter.WithdrawBallAdapter;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.sdk.view.WithdrawTip;
import com.valrera.android.sdk.view.WithdrawTipView;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click target for both tier grids, and each callback maps the tapped position onto
 * a freshly filtered list that matches what initListData gave the adapters.
 */
public class WithdrawActivity2 extends BaseActivity implements WithdrawAmountAdapter.OnWithdrawAmountCallback, WithdrawBallAdapter.OnWithdrawBallCallback {

    /**
     * Selector values for updateConditions that pick which conditions panel is visible.
     */
    private static final int CONDITIONS_AMOUNT = 0;
    private static final int CONDITIONS_BALL = 1;

    /**
     * Cash tier config; null until the first load where both results are non-null, and replaced on
     * every later successful reload.
     */
    private WithdrawConfigBean withdrawConfig;
    /**
     * Count tier config; stored only when it and its xiGuaExplainV3 are both non-null.
     */
    private WithdrawConfigV6Bean withdrawConfigV6Bean;

    private WithdrawAmountAdapter withdrawAmountAdapter;
    private WithdrawBallAdapter withdrawBallAdapter;

    /**
     * The current selection; onAmountItem and onBallItem each null the other field, and the
     * withdraw button and tryBindWx dispatch on whichever one is set.
     */
    private WithdrawItemV3 itemAmount;
    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs itemBall;

    /**
     * Highlight positions within the filtered lists handed to the adapters; the grid that does not
     * hold the selection gets -1.
     */
    private int amountPosition;
    private int ballPosition;

    private TextView tvAmount;
    private TextView tvCount2048;

    private LinearLayout llAmountConditions;
    private LinearLayout llBallConditions;

    private TextView tvAmountCTitle;
    private TextView tvAmountCInfo;

    private TextView tvBallCTitle;
    private TextView tvBallCInfo;

    private TextView tvWithdrawInfo;

    private View withdrawRecordSpan;

    /**
     * Backing list for RecordAdapter; emptied when the records overlay opens and refilled only by
     * a successful, non-empty response.
     */
    private List<WithdrawRecord> curRecords = new ArrayList<>();
    private RecordAdapter recordAdapter;

    private View withdrawSucTip;

    private LinearLayout llLuckyDrawTip;
    private LinearLayout llLuckyDrawNowTip;
    private LinearLayout llLuckyWithdrawList;

    @Override
    protected int getLayoutResId() {
        return R.layout.xrnn_activity_withdraw2;
    }

    @Override
    protected void initView() {
        super.initView();

        llLuckyDrawTip = findViewById(R.id.luckyDrawTip);
        llLuckyDrawNowTip = findViewById(R.id.luckyDrawNowTip);
        llLuckyWithdrawList = findViewById(R.id.luckyWithdrawList);

        // With lucky draw disabled the three containers are hidden, although the later update
        // methods still add tip views into them.
        if (!XSBusiSdk.isLuckyDrawEnable()) {
            llLuckyDrawTip.setVisibility(View.GONE);
            llLuckyDrawNowTip.setVisibility(View.GONE);
            llLuckyWithdrawList.setVisibility(View.GONE);
        }

        RecyclerView rvAmountList = findViewById(R.id.rv_amount_list);
        // Vertical scrolling is switched off for this grid, so the grid itself never scrolls up or
        // down.
        rvAmountList.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        withdrawAmountAdapter = new WithdrawAmountAdapter(this, R.layout.xrnn_item_withdraw_new);
        rvAmountList.setAdapter(withdrawAmountAdapter);
        withdrawAmountAdapter.setOnWithdrawAmountCallback(this);

        RecyclerView rvBallList = findViewById(R.id.rv_ball_list);
        rvBallList.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        withdrawBallAdapter = new WithdrawBallAdapter(this, R.layout.xrnn_item_withdraw_new);
        rvBallList.setAdapter(withdrawBallAdapter);
        withdrawBallAdapter.setOnWithdrawBallCallback(this);

        tvAmount = findViewById(R.id.tv_amount);
        tvCount2048 = findViewById(R.id.tv_count_2048);

        llAmountConditions = findViewById(R.id.ll_amount_conditions);
        llBallConditions = findViewById(R.id.ll_ball_conditions);

        tvAmountCTitle = findViewById(R.id.tv_amount_condition_title);
        tvAmountCInfo = findViewById(R.id.tv_amount_condition_info);

        tvBallCTitle = findViewById(R.id.tv_ball_condition_title);
        tvBallCInfo = findViewById(R.id.tv_ball_condition_info);

        tvWithdrawInfo = findViewById(R.id.tv_withdraw_info);

        withdrawRecordSpan = findViewById(R.id.withdrawRecordSpan);
        ListView recordList = findViewById(R.id.recordList);
        recordAdapter = new RecordAdapter();
        recordList.setAdapter(recordAdapter);
        // The tapped position indexes curRecords directly because the adapter reads that same
        // list, and the record's info text is shown as a toast.
        recordList.setOnItemClickListener((parent, view, position, id) -> {
            showToast(curRecords.get(position).info);
        });

        findViewById(R.id.withdrawRecordClose).setOnClickListener(v -> dismissWithdrawRecord());
        findViewById(R.id.iv_record).setOnClickListener(v -> {
            showWithdrawRecord();
        });

        // The cash selection wins if set; with neither selection set the tap does nothing.
        findViewById(R.id.withdraw).setOnClickListener(view -> {
            if (itemAmount != null) {
                WithdrawActivity2.this.withdrawAmount(itemAmount);
            } else if (itemBall != null) {
                WithdrawActivity2.this.withdrawBall(itemBall);
            }
        });

        TextView userId = findViewById(R.id.userId);
        // The tdid is written only when non-empty, otherwise the layout's own text stays.
        if(!TextUtils.isEmpty(UnityNative.getTdid())){
            userId.setText(UnityNative.getTdid());
        }

        initWithdrawSucTipView();
        initWxLoginView();
    }

    @Override
    protected void initData() {
        // Balance and count are shown from the SDK's local values right away, and the loading
        // overlay stays until both config requests come back.
        tvAmount.setText(XSBusiSdk.getUserAmount() + "元");
        tvCount2048.setText(XSBusiSdk.get2048Count() + "");
        showLoading();
        updateWithdrawConfig();
    }

    //获取普通提现和2048提现信息
    private void updateWithdrawConfig() {
        // The count config is requested only inside the cash config callback, so the UI updates
        // once, after both results are in, on the UI thread and only while the activity is not
        // finishing. A null result keeps the earlier configs and grid lists and only shows a
        // failure toast.
        XSBusiSdk.getNewWithdrawConfig(withdrawConfigBean -> {
            XSBusiSdk.getBallWithdrawConfig(ballConfigBean -> {
                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        hideLoading();
                        if (withdrawConfigBean == null || ballConfigBean == null || ballConfigBean.xiGuaExplainV3 == null) {
                            showToast("获取提现配置失败");
                            return;
                        }
                        // Both fields must be assigned before initListData, which reads them and
                        // selects position 0 of the cash list.
                        withdrawConfig = withdrawConfigBean;
                        withdrawConfigV6Bean = ballConfigBean;
                        initListData();
                        updateWithdrawInfo(withdrawConfig);
                        updateLuckyDrawNowView();
                        updateWithDrawNowView();
                    });
                }
            });
        });
    }

    /**
     * Type 1 cash tiers are kept only while hasDelete is false and residue is above zero, while
     * every other type is always kept, and count tiers are kept only with residue above zero.
     * Example: cash configs [type 1 residue 0, type 2, type 1 residue 1] give a two-item list, so
     * grid position 0 is the type 2 tier.
     */
    private void initListData() {

        List<WithdrawItemV3> items = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.withdrawConfigs.size(); ++i) {
            if (withdrawConfig.withdrawConfigs.get(i).type == 1) {
                if (!XSBusiSdk.hasDelete() && withdrawConfig.withdrawConfigs.get(i).residue > 0) {
                    items.add(withdrawConfig.withdrawConfigs.get(i));
                }
            } else {
                items.add(withdrawConfig.withdrawConfigs.get(i));
            }
        }
        withdrawAmountAdapter.setData(items);

        List<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> ballItems = new ArrayList<>();
        for (int i = 0; i < withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.size(); ++i) {
            if (withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i).residue > 0) {
                ballItems.add(withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i));
            }
        }
        withdrawBallAdapter.setData(ballItems);

        // Selects the first cash tier by default; onAmountItem already draws the amount
        // conditions, so the next call draws them again with the same data.
        onAmountItem(0);
        updateConditions(CONDITIONS_AMOUNT);
    }

    /**
     * Requires itemAmount to be set for CONDITIONS_AMOUNT and itemBall for CONDITIONS_BALL, since
     * both branches read the selected tier at once; any other type value changes nothing.
     */
    private void updateConditions(int type) {
        if (type == CONDITIONS_AMOUNT) {
            llAmountConditions.setVisibility(View.VISIBLE);
            llBallConditions.setVisibility(View.GONE);
            tvAmountCTitle.setText(itemAmount.balance + "元提现说明：");
            tvAmountCInfo.setText("【提现条件】：" + itemAmount.tipBar1);
            // Progress lines appear only when the balance covers the tier, and only for the first
            // unmet condition, with login days checked before level. Example: balance 1.0, tier
            // 0.5, daysLogin 3 of 7 gives the days and today's count lines; with days met and
            // level 10 of 30 it gives the level line only.
            if (Utils.getFloatValue(itemAmount.balance) <= Utils.getFloatValue(XSBusiSdk.getCashAmount()) && withdrawConfig != null) {
                if (itemAmount.daysLogin < itemAmount.totalDdays) {
                    tvAmountCInfo.append("\n【已累计登录天数】：" + itemAmount.daysLogin + "天");
                    tvAmountCInfo.append("\n【今日合成南瓜数】：" + XSBusiSdk.getDaily2048Count() + "个");
                } else if (withdrawConfig.level < itemAmount.totalLevel) {
                    tvAmountCInfo.append("\n【当前等级】：" + withdrawConfig.level + "级");
                }
            }
        } else if (type == CONDITIONS_BALL) {
            llAmountConditions.setVisibility(View.GONE);
            llBallConditions.setVisibility(View.VISIBLE);
            tvBallCTitle.setText(itemBall.balance + "元提现说明：");
            tvBallCInfo.setText("【提现条件】：" + itemBall.tipBar1);
            // Refreshes the count label too, since the count may have moved since initData.
            int count2048 = XSBusiSdk.get2048Count();
            tvCount2048.setText(count2048 + "");
            // Until the count threshold is met only the current count line is added. Example:
            // spTotalGates 100 with a count of 40 adds the count 40 and nothing about days or
            // level.
            if (count2048 < itemBall.spTotalGates) {
                tvBallCInfo.append("\n" + "【当前数量】：" + XSBusiSdk.get2048Count() + "个");
            } else {
                // Without the count config the title and base text stay and no progress line is
                // added.
                if (withdrawConfigV6Bean == null || withdrawConfigV6Bean.xiGuaExplainV3 == null) return;
                if (itemBall.daysLogin < itemBall.totalDdays) {
                    tvBallCInfo.append("\n【已累计登录天数】：" + itemBall.daysLogin + "天");
                    tvBallCInfo.append("\n【今日合成南瓜数】：" + XSBusiSdk.getDaily2048Count() + "个");
                } else if (withdrawConfigV6Bean.xiGuaExplainV3.level < itemBall.totalLevel) {
                    tvBallCInfo.append("\n【当前等级】：" + withdrawConfigV6Bean.xiGuaExplainV3.level + "级");
                }
            }
        }
    }

    /**
     * Both grids are pushed their positions and redrawn, so the cell highlighted in the other grid
     * is cleared as well.
     */
    private void updateListData() {
        withdrawAmountAdapter.setCurrentPosition(amountPosition);
        withdrawAmountAdapter.notifyDataSetChanged();

        withdrawBallAdapter.setCurrentPosition(ballPosition);
        withdrawBallAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAmountItem(int pos) {

        List<WithdrawItemV3> items = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.withdrawConfigs.size(); ++i) {
            if (withdrawConfig.withdrawConfigs.get(i).type == 1) {
                if (!XSBusiSdk.hasDelete() && withdrawConfig.withdrawConfigs.get(i).residue > 0) {
                    items.add(withdrawConfig.withdrawConfigs.get(i));
                }
            } else {
                items.add(withdrawConfig.withdrawConfigs.get(i));
            }
        }

        itemAmount = items.get(pos);
        itemBall = null;
        amountPosition = pos;
        ballPosition = -1;

        updateConditions(CONDITIONS_AMOUNT);
        updateListData();
    }

    @Override
    public void onBallItem(int pos) {
        itemAmount = null;

        List<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> items = new ArrayList<>();
        for (int i = 0; i < withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.size(); ++i) {
            if (withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i).residue > 0) {
                items.add(withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i));
            }
        }
        itemBall = items.get(pos);
        amountPosition = -1;
        ballPosition = pos;

        updateConditions(CONDITIONS_BALL);
        updateListData();
    }

    /**
     * Joins tipBarList with newlines and drops the trailing one, so ["a","b"] becomes "a\nb"; a
     * null or empty list leaves the earlier text.
     */
    private void updateWithdrawInfo(WithdrawConfigBean config) {
        if (null == config.tipBarList || config.tipBarList.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String tipInfo : config.tipBarList) {
            sb.append(tipInfo);
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        tvWithdrawInfo.setText(sb.toString());
    }

    /**
     * Clears the container first so a reload does not stack views, then adds one tip per chance
     * entry, each entry parsed as a long expiry time with a fixed progress max of 600.
     */
    private void updateLuckyDrawNowView() {
        llLuckyDrawNowTip.removeAllViews();

        String chance[] = XSBusiSdk.getLuckyDrawChance();
        if (null == chance || chance.length <= 0) {
            return;
        }

        for (int i = 0; i < chance.length; ++i) {
            WithdrawTip tip = new WithdrawTip();
            tip.type = WithdrawTipView.TYPE_LUCKDRAWNOW;
            tip.expiredTime = Utils.getLongValue(chance[i]);
            tip.pbMax = 600;
            WithdrawTipView view = new WithdrawTipView(this, tip);
            view.addToContainer(llLuckyDrawNowTip);
        }
    }

    /**
     * Same pattern as updateLuckyDrawNowView, with each reward supplying both its expiry timestamp
     * and the value shown on the tip.
     */
    private void updateWithDrawNowView() {
        llLuckyWithdrawList.removeAllViews();

        List<LuckDrawReward> rewards = XSBusiSdk.getLuckyDrawRewards();
        if (null == rewards || rewards.isEmpty()) {
            return;
        }
        for (int i = 0; i < rewards.size(); ++i) {
            WithdrawTip tip = new WithdrawTip();
            tip.type = WithdrawTipView.TYPE_WITHDRAWNOW;
            tip.expiredTime = rewards.get(i).expireTimeStamp;
            tip.pbMax = 600;
            tip.value = rewards.get(i).rewardValue;
            WithdrawTipView view = new WithdrawTipView(this, tip);
            view.addToContainer(llLuckyWithdrawList);
        }
    }

    //普通提现
    private void withdrawAmount(WithdrawItemV3 item) {
        if (!XSBusiSdk.isWXBind()) {
            showWXLoginView(false);
            return;
        }
        if (null == item) {
            showToast("请选择您要提现的额度");
            return;
        }
        if (null == withdrawConfig) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }
        if (item.type == 1 && item.residue <= 0) {
            showToast("已经提现过了");
            return;
        }
        if ("0.3".equals(item.balance) && XSBusiSdk.getWithdrawMode() == 1 && XSBusiSdk.getWithdraw3Limit() > XSBusiSdk.getSUCCCount()) {
            showToast("领取" + XSBusiSdk.getWithdraw3Limit() + "个红包后可提现");
            return;
        }
        // Only type 2 tiers are compared against the cash balance here.
        if (item.type == 2 && Utils.getFloatValue(item.balance) > Utils.getFloatValue(XSBusiSdk.getCashAmount()) && withdrawConfig != null) {
            showToast("账户余额不足，观看视频领取红包可获得更多现金奖励");
            return;
        }
        if (item.daysLogin < item.totalDdays) {
            showToast("提现须满足登录天数条件");
            return;
        }
        if (withdrawConfig != null && withdrawConfig.level < item.totalLevel) {
            showToast("提现须满足用户等级条件");
            return;
        }
        showLoading();
        // The SDK result drives the UI: the balance label refreshes and the result message is
        // toasted whatever the code, before the code-specific handling.
        XSBusiSdk.withdraw(this, item.id, result -> {
            hideLoading();
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    tvAmount.setText(XSBusiSdk.getCashAmount() + "元");
                    showToast(result.msg);
                    // This branch returns before the refresh check, so no config reload follows
                    // it.
                    if (result.code.equals("1007")) {
                        //微信未认证
                        showWXLoginView(false);
                        return;
                    } else if (result.code.equals("0")) {
                        // On code "0" the success overlay shows the tier balance, and a tier equal
                        // to the first-withdraw price also logs withdraw_1 with the success count.
                        withdrawSucTip.setVisibility(View.VISIBLE);
                        TextView rewardText = findViewById(R.id.rewardText);
                        rewardText.setText(Html.fromHtml("恭喜成功提现<font color=#E41E0B>" + item.balance + "</font>元"));
                        if (item.balance.equals(XSBusiSdk.getFirstWithdrawPrice())) {
                            Map<String, Object> customDatas = new HashMap<>();
                            customDatas.put("redCount", XSBusiSdk.getSUCCCount());
                            String customData = new Gson().toJson(customDatas);
                            XSSdk.onEvent("withdraw_1", customData);
                        }
                    }
                    // A reload rebuilds both grids and resets the selection to the first cash
                    // tier.
                    if (result.refresh) {
                        updateWithdrawConfig();
                    }
                });
            }
        });
    }

    //2048提现
    private void withdrawBall(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item) {
        if (!XSBusiSdk.isWXBind()) {
            showWXLoginView(false);
            return;
        }
        if (null == item) {
            showToast("请选择您要提现的额度");
            return;
        }

        if (null == withdrawConfigV6Bean || null == withdrawConfigV6Bean.xiGuaExplainV3) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }

        if (item.residue <= 0) {
            showToast("已经提现过了");
            return;
        }

        if (item.spTotalGates > XSBusiSdk.get2048Count()) {
            showToast("南瓜数量不足，请继续合成");
            return;
        }

        if (item.daysLogin < item.totalDdays) {
            showToast("提现须满足登录天数条件");
            return;
        }

        if (withdrawConfigV6Bean.xiGuaExplainV3.level < item.totalLevel) {
            showToast("提现须满足用户等级条件");
            return;
        }

        showLoading();
        // A result here also refreshes the count label, since this kind of withdrawal is gated on
        // the count.
        XSBusiSdk.withdrawBall(item.id, result -> {
            hideLoading();
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    tvAmount.setText(XSBusiSdk.getCashAmount() + "元");
                    tvCount2048.setText(XSBusiSdk.get2048Count() + "");
                    showToast(result.msg);
                    if (result.code.equals("1007")) {
                        //微信未认证
                        showWXLoginView(false);
                        return;
                    } else if (result.code.equals("0")) {
                        // Every success logs withdraw_2 with the success count and tier balance,
                        // then tries the one-time report.
                        withdrawSucTip.setVisibility(View.VISIBLE);
                        TextView rewardText = findViewById(R.id.rewardText);
                        rewardText.setText(Html.fromHtml("恭喜成功提现<font color=#E41E0B>" + item.balance + "</font>元"));
                        Map<String, Object> customDatas = new HashMap<>();
                        customDatas.put("redCount", XSBusiSdk.getSUCCCount());
                        customDatas.put("withdrawPrice", item.balance);
                        String customData = new Gson().toJson(customDatas);
                        XSSdk.onEvent("withdraw_2", customData);

                        reportFirstMoreWithdrawInfo(item);

                    }
                    if (result.refresh) {
                        updateWithdrawConfig();
                    }
                });
            }
        });
    }

    /**
     * The stored flag is set before the event is sent, so only the first successful count
     * withdrawal reports. count2048 is the current count plus the tier threshold, e.g. 20 left and
     * a threshold of 100 report 120.
     */
    private void reportFirstMoreWithdrawInfo(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item) {
        boolean isFirst = DataCenter.getBoolean("isFirstMoreWithdraw", false);
        if (isFirst) return;
        DataCenter.putBoolean("isFirstMoreWithdraw", true);

        Map<String, Object> customDatas = new HashMap<>();
        customDatas.put("withdrawPrice", item.balance);
        customDatas.put("count2048", XSBusiSdk.get2048Count() + item.spTotalGates);
        customDatas.put("redCount", XSBusiSdk.getSUCCCount());
        customDatas.put("amount", XSBusiSdk.getUserAmount());
        String customData = new Gson().toJson(customDatas);
        XSSdk.onEvent("first_more_withdraw", customData);

    }

    /**
     * Without binding it starts a bind and calls itself again on success, so the balance check
     * then runs. A value above the balance shows the shortage toast, otherwise it shows a fixed
     * conditions toast and sends an event; no withdrawal request is made here.
     */
    public void onLuckyWithdraw(WithdrawTip tip) {
        if (!XSBusiSdk.isWXBind()) {
            XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
                @Override
                public void onWxBindSuccess() {
                    onLuckyWithdraw(tip);
                }

                @Override
                public void onWxBindError(String errorMsg) {
                    showToast("" + errorMsg);
                }
            });
        } else if (Utils.getFloatValue(tip.value) > Utils.getFloatValue(XSBusiSdk.getCashAmount())) {

            SafeToast.show(ValreRaApplication.mApplication, "账户余额不足\n观看视频领取红包可获得更多现金奖励。", Toast.LENGTH_SHORT);
        } else {
            SafeToast.show(ValreRaApplication.mApplication, "需完成累计登录，且等级达到30级即可提现", Toast.LENGTH_SHORT);

            UnityNative.OnEvent("LUKYWITHDRAW");
        }

    }

    /**
     * The success overlay's button closes the whole activity rather than just the overlay.
     */
    private void initWithdrawSucTipView() {
        withdrawSucTip = findViewById(R.id.witdrawResultSpan);
        findViewById(R.id.rewardOp).setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Login overlay views; wxLoginBtn's click listener is set anew on every showWXLoginView call.
     */
    private View wxLoginSpan;
    private CheckBox wxLoginCb;
    private View wxLoginBtn;

    private void initWxLoginView() {
        wxLoginSpan = findViewById(R.id.wxLoginSpan);
        TextView wxLoginText = findViewById(R.id.wxLoginText);
        wxLoginText.getPaint().setFakeBoldText(true);
        TextView wxLoginTipText = findViewById(R.id.wxLoginTipText);
        wxLoginTipText.getPaint().setFakeBoldText(true);

        findViewById(R.id.wxLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxLoginSpan.setVisibility(View.GONE);
            }
        });

        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);

        TextView wxLoginPrivacyText = findViewById(R.id.wxLoginPrivacyText);
        wxLoginPrivacyText.getPaint().setFakeBoldText(true);
        // Link movement makes the spans from getClickableSpan respond to taps.
        wxLoginPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        wxLoginPrivacyText.setText(getClickableSpan(wxLoginPrivacyText.getText().toString()));

    }

    /**
     * Span that draws its text in a fixed red without underline and forwards clicks to the wrapped
     * listener.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener mListener) {
            this.mListener = mListener;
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
     * Locates the two four-character phrases in content and wraps each in a Clickable that opens a
     * web page through ACTION_VIEW; each span is four characters long to match its phrase.
     */
    private SpannableString getClickableSpan(String content) {
        View.OnClickListener clickYS = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://web.example/legal/pprivacy.html")));
            }
        };
        View.OnClickListener clickYHXY = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://web.example/legal/pservice.html")));
            }
        };
        SpannableString spanableInfo = new SpannableString(content);
        int yinsi = content.indexOf("隐私政策");
        int yonhuxy = content.indexOf("用户协议");
        spanableInfo.setSpan(new Clickable(clickYS), yinsi, yinsi + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(clickYHXY), yonhuxy, yonhuxy + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * Some channels get the agreement box unchecked on every show, otherwise it keeps its last
     * state. The button listener is replaced each time so it captures the current jfGame and
     * proceeds only with the box checked.
     */
    private void showWXLoginView(boolean jfGame) {
        wxLoginSpan.setVisibility(View.VISIBLE);
        if (XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()) {
            wxLoginCb.setChecked(false);
        } else if ("EE_DEFAUL".equals(ChannelTools.getChannel())) {
            wxLoginCb.setChecked(false);
        }

        wxLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxLoginCb.isChecked()) {
                    wxLoginSpan.setVisibility(View.GONE);
                    tryBindWx(jfGame);
                } else {
                    SafeToast.show(WithdrawActivity2.this, "请勾选阅读隐私政策及用户协议后进行微信登录", Toast.LENGTH_SHORT);
                }
            }
        });
    }


    /**
     * On bind success it retries whichever withdrawal is selected, but only when jfGame is false,
     * which every call in this class passes.
     */
    private void tryBindWx(boolean jfGame) {
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                if (!jfGame) {
                    if (null != itemAmount) {
                        withdrawAmount(itemAmount);
                    } else if (null != itemBall) {
                        withdrawBall(itemBall);
                    }
                }
            }

            @Override
            public void onWxBindError(String errorMsg) {
                showToast("" + errorMsg);
            }
        });
    }

    /**
     * Only reward type 1 changes the balance label; other reward types leave the screen as it is.
     */
    public void onLuckyDrawSuccess(LuckDrawResult result) {
        if (result.rewardType == 1) {
            tvAmount.setText(XSBusiSdk.getUserAmount() + "元");
        }
    }

    /**
     * Reads curRecords directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class RecordAdapter extends BaseAdapter {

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
            // A row is inflated only when none is recycled, and its views are cached in a
            // ViewHolder stored as the row tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(WithdrawActivity2.this).inflate(R.layout.xrnn_item_withdrawrecord_layout, null);
                ViewHolder vh = new ViewHolder();
                vh.itemView = convertView.findViewById(R.id.container);
                vh.tvDate = convertView.findViewById(R.id.date);
                vh.tvAmount = convertView.findViewById(R.id.amount);
                vh.tvAmount.getPaint().setFakeBoldText(true);
                vh.tvInfo = convertView.findViewById(R.id.statusInfo);
                vh.vStatus = convertView.findViewById(R.id.status);
                convertView.setTag(vh);
            }
            WithdrawRecord record = curRecords.get(position);
            ((ViewHolder) convertView.getTag()).update(position, record);
            return convertView;
        }

        private class ViewHolder {

            public View itemView;

            public TextView tvDate;
            public TextView tvAmount;

            public View vStatus;
            public TextView tvInfo;

            /**
             * Every field is reset on each bind because rows are recycled. The last row gets a
             * 10dp bottom margin and every other row gets zero, so a recycled last row loses its
             * margin.
             */
            public void update(int position, WithdrawRecord record) {
                if (position == getCount() - 1) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemView.getLayoutParams();
                    params.bottomMargin = Utils.dip2px(WithdrawActivity2.this, 10);
                    itemView.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemView.getLayoutParams();
                    params.bottomMargin = 0;
                    itemView.setLayoutParams(params);
                }
                // The first space in the date becomes a line break, e.g. a date and time pair
                // shows on two lines.
                tvDate.setText(record.date.replace(" ", "\n"));
                tvAmount.setText("+" + record.amount + "元");
                vStatus.setVisibility(View.VISIBLE);
                // Text color is reset to green before the checks so a recycled failure row does
                // not stay red.
                tvAmount.setTextColor(Color.parseColor("#1EAC20"));
                // The status icon follows the first match in msg among success, failure and
                // review, in that order; with no match the icon is hidden.
                if (record.msg.contains("成功")) {
                    vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_success);
                } else if (record.msg.contains("失败")) {
                    tvAmount.setTextColor(Color.parseColor("#AC1E39"));
                    vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_failure);
                } else if (record.msg.contains("审核")) {
                    vStatus.setBackgroundResource(R.mipmap.xrnn_ic_withdraw_review);
                } else {
                    vStatus.setVisibility(View.GONE);
                }
                tvInfo.setText(record.info);
            }
        }

    }

    private void dismissWithdrawRecord() {
        withdrawRecordSpan.setVisibility(View.GONE);
    }

    /**
     * Clears the list and shows the overlay before the request so stale records never appear while
     * loading.
     */
    private void showWithdrawRecord() {
        curRecords.clear();
        recordAdapter.notifyDataSetChanged();
        withdrawRecordSpan.setVisibility(View.VISIBLE);
        showLoading();
        XSBusiSdk.getWithdrawRecord(0, new WithdrawRecordCallback() {
            @Override
            public void onWithdrawRecordResult(WithdrawRecordList result) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WithdrawActivity2.this.hideLoading();
                            onWithdrawResultGet(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Code "0" with no data leaves the list empty, as it was cleared when the overlay opened; any
     * other code toasts the server message.
     */
    private void onWithdrawResultGet(WithdrawRecordList result) {
        if ("0".equals(result.code)) {
            if (null == result.data || result.data.isEmpty()) {
                return;
            }
            curRecords.clear();
            curRecords.addAll(result.data);
            recordAdapter.notifyDataSetChanged();
        } else {
            showToast("" + result.msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes one overlay per press in the order records, success, login, and only with
        // none visible does it fall through to the default handling.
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

}
