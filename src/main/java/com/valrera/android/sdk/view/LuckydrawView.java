/*
 * Shows a lucky-draw dialog with eight reward cells built from the SDK's reward config, plus a
 * ninth cell that starts the draw. Tapping that cell asks the SDK for a result while a highlight
 * steps from cell to cell in a self-rescheduling postDelayed loop. The loop speeds up while
 * idling; after more than three full rounds, once the result has arrived, it picks a matching cell
 * and slows down until the highlight lands there. Landing reveals the result panel, while an
 * unmatched result shows the server message and closes. When a WithdrawTipView is passed in, its
 * countdown drives the tip text, supplies the draw id and receives the result; otherwise the id
 * comes from LuckDrawServiceV3 and the account is refreshed on close.
 */
package com.valrera.android.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.android.LuckDrawCallback;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the countdown listener only when built with a WithdrawTipView, and
 * dismissLuckyDraw unregisters it again.
 */
public class LuckydrawView extends BaseInterView implements WithdrawTipView.CountDownListener {
    /**
     * Step delays in milliseconds: the highlight starts at 500 and drops by 100 per idle step down
     * to 100, so 500, 400, 300, 200, then 100. Once a target is set it climbs back by 100 per step
     * toward 500.
     */
    private static final int TRUN_MIN_INTERVAL = 100;
    private static final int TRUN_MAX_INTERVAL = 500;
    private static final int TRUN_CHANGE_INTERVAL = 100;
    /**
     * Returns to index 0 that must be exceeded before a result may be applied; with turnCount > 3
     * the earliest is the fourth return to 0, after 32 steps.
     */
    private static final int TRUN_IDLE_ROUND = 3;
    /**
     * IDLE spins with no destination; TARGET stops as soon as selectIndex equals turnTarget.
     */
    private static final int TURNMODE_IDLE = 0;
    private static final int TURNMODE_TARGET = 1;

    private WithdrawTipView withdrawTipView;

    private ViewGroup drawResultSpan;
    private TextView tvTip;

    private TextView tvRewardTip;
    private TextView tvNextRewardTip;
    private ImageView tvRewardOp;
    private TextView rewardText;

    private LinearLayout llLuckdrawSpan;
    /**
     * Holds the eight configured cells in config order (item0 to item3, then item5 to item8);
     * item4 is kept out of both arrays because its click starts the draw.
     */
    private LinearLayout[] rewardsViewArray;

    /**
     * The same eight views in stepping order item0, 1, 2, 5, 8, 7, 6, 3. Indexes in the spin loop
     * and in getDrawTargetIndex refer to this array, not to rewardsViewArray.
     */
    private LinearLayout []turnViewArray;
    private List<LuckDrawReward>rewardConfig;

    /**
     * Spin state, reset by startLuckyDraw: interval is the next delay in ms, selectIndex and
     * lastSelectIndex are positions in turnViewArray, turnCount counts returns to index 0, and
     * turnTarget only matters in TURNMODE_TARGET.
     */
    int interval = 0;
    int selectIndex = 0;
    int lastSelectIndex = 0;
    int turnCount = 0;
    int turnMode = TURNMODE_IDLE;
    int turnTarget = 0;

    /**
     * Builds and shows the view on the activity's UI thread. It does nothing if the activity is
     * null or finishing, and shows only the failure toast when the config is empty.
     */
    public static void showLuckyDraw(Activity activity, WithdrawTipView withdrawTipView) {
        if(activity!=null&&!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<LuckDrawReward> rewardConfig = checkLuckyDrawConfig(activity);
                    if (rewardConfig != null) {
                        LuckydrawView luckydrawView = new LuckydrawView(activity, rewardConfig, withdrawTipView);
                        luckydrawView.show();
                    }
                }
            });
        }
    }

    /**
     * Like the other overload, but uses the activity held by AdVideoHelper.mainActivity and passes
     * no WithdrawTipView. The draw id then comes from LuckDrawServiceV3, no countdown tip is
     * shown, and closing the result refreshes the account.
     */
    public static void showLuckyDraw() {
        if(AdVideoHelper.mainActivity!=null
        &&AdVideoHelper.mainActivity.get()!=null
        &&!AdVideoHelper.mainActivity.get().isFinishing()) {
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<LuckDrawReward> rewardConfig = checkLuckyDrawConfig(AdVideoHelper.mainActivity.get());
                    if (rewardConfig != null) {
                        LuckydrawView luckydrawView = new LuckydrawView(AdVideoHelper.mainActivity.get(), rewardConfig, null);
                        luckydrawView.show();
                    }
                }
            });
        }
    }

    /**
     * Returns the config only when it is non-null and non-empty; otherwise it queues a short toast
     * and returns null, which both callers treat as "do not show". Called from the UI thread,
     * runOnUiThread runs the toast right away.
     */
    public static List<LuckDrawReward> checkLuckyDrawConfig(Activity activity) {
            List<LuckDrawReward> luckDrawConfig = XSBusiSdk.getLuckDrawConfig();
            if(luckDrawConfig!=null&&!luckDrawConfig.isEmpty()) {
                return luckDrawConfig;
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SafeToast.show(ValreRaApplication.mApplication, "读取抽奖配置失败，请稍后重试。", Toast.LENGTH_SHORT);
                    }
                });
                return null;
            }
        }

    /**
     * rewardConfig must be non-null because initView reads its size; withdrawTipView may be null.
     */
    public LuckydrawView(Activity activity, List<LuckDrawReward> rewardConfig, WithdrawTipView withdrawTipView) {
        super(activity);
        this.rewardConfig = rewardConfig;
        this.withdrawTipView = withdrawTipView;
        initView();
    }

    private void initView() {
        rewardsViewArray = new LinearLayout[8];
        turnViewArray = new LinearLayout[8];
        LayoutInflater.from(getContext()).inflate(R.layout.xrnn_luckydraw_layout, this);
        // Taps on the container close the view only until a draw has started; see tryClose.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryClose();
            }
        });


        drawResultSpan = findViewById(R.id.drawResultSpan);
        tvRewardTip = findViewById(R.id.rewardTip);
        tvRewardTip.getPaint().setFakeBoldText(true);
        tvNextRewardTip = findViewById(R.id.nextRewardTip);
        tvNextRewardTip.getPaint().setFakeBoldText(true);
        tvRewardOp = findViewById(R.id.rewardOp);

        rewardText = findViewById(R.id.rewardText);
        rewardText.getPaint().setFakeBoldText(true);

        llLuckdrawSpan = findViewById(R.id.luckyDrawSpan);

        LinearLayout item0 = findViewById(R.id.luckyItem0);
        LinearLayout item1 = findViewById(R.id.luckyItem1);
        LinearLayout item2 = findViewById(R.id.luckyItem2);
        LinearLayout item3 = findViewById(R.id.luckyItem3);
        LinearLayout item4 = findViewById(R.id.luckyItem4);
        LinearLayout item5 = findViewById(R.id.luckyItem5);
        LinearLayout item6 = findViewById(R.id.luckyItem6);
        LinearLayout item7 = findViewById(R.id.luckyItem7);
        LinearLayout item8 = findViewById(R.id.luckyItem8);

        // Config index i maps to this slot, so config index 4 lands on item5, not item4.
        rewardsViewArray[0] = item0;
        rewardsViewArray[1] = item1;
        rewardsViewArray[2] = item2;
        rewardsViewArray[3] = item3;
        rewardsViewArray[4] = item5;
        rewardsViewArray[5] = item6;
        rewardsViewArray[6] = item7;
        rewardsViewArray[7] = item8;

        turnViewArray[0] = item0;
        turnViewArray[1] = item1;
        turnViewArray[2] = item2;
        turnViewArray[3] = item5;
        turnViewArray[4] = item8;
        turnViewArray[5] = item7;
        turnViewArray[6] = item6;
        turnViewArray[7] = item3;

        // Utils.isFastClick filters rapid repeat taps, and disabling item4 keeps a second draw
        // from starting over a running one.
        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isFastClick()) {
                    item4.setEnabled(false);
                    startLuckyDraw();
                }
            }
        });

        // Only indexes below rewardConfig.size() get a tag and content. With five entries, item6
        // to item8 stay empty and untagged; entries past the eighth are never shown.
        for(int i=0;i<rewardsViewArray.length;i++){
            if(i<rewardConfig.size()) {
                LuckDrawReward reward = rewardConfig.get(i);
                rewardsViewArray[i].setTag(reward);
                // Type 1 cells get the cash drawable and a fixed label. Type 2 cells get the
                // withdraw drawable, and their label shows "???" when rewardValue is "0",
                // otherwise the value between the fixed prefix and suffix.
                if(reward.rewardType==1) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setPadding(0, Utils.dip2px(getContext(), 2), 0, 0);
                    imageView.setImageResource(R.mipmap.xrnn_ic_luckydraw_item_cash);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    rewardsViewArray[i].addView(imageView,layoutParams);
                    TextView textView = new TextView(getContext());
                    textView.getPaint().setFakeBoldText(true);
                    textView.setText("现金礼包");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setTextColor(Color.parseColor("#E64858"));
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = Utils.dip2px(getContext(), 8);
                    rewardsViewArray[i].addView(textView,layoutParams);
                }else if(reward.rewardType==2){
                    ImageView imageView = new ImageView(getContext());
                    imageView.setPadding(0, Utils.dip2px(getContext(), 5), 0, 0);
                    imageView.setImageResource(R.mipmap.xrnn_ic_luckydraw_item_withdraw);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    rewardsViewArray[i].addView(imageView,layoutParams);
                    TextView textView = new TextView(getContext());
                    textView.getPaint().setFakeBoldText(true);
                    textView.setText("0".equals(reward.rewardValue)?"提现???元":"提现"+reward.rewardValue+"元");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setTextColor(Color.parseColor("#E64858"));
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = Utils.dip2px(getContext(), 5);
                    rewardsViewArray[i].addView(textView,layoutParams);
                }
            }
        }

        // tvTip is only looked up here. The countdown callbacks and onLuckyDrawSuccess touch it
        // only on paths where withdrawTipView is non-null.
        if(withdrawTipView!=null) {
            tvTip = findViewById(R.id.luckdrawTip);
            tvTip.setVisibility(VISIBLE);
            withdrawTipView.setCDListener(this);
        }
    }

    /**
     * Starts the draw request and the spin loop together; the loop does not wait for the request
     * but keeps spinning until drawResult is set.
     */
    private void startLuckyDraw() {
        interval = TRUN_MAX_INTERVAL;
        selectIndex = 0;
        lastSelectIndex = 0;
        turnCount = 0;
        turnMode = TURNMODE_IDLE;
        // Index 0 of both arrays is item0, so the first step (to index 1) clears this highlight
        // through lastSelectIndex.
        rewardsViewArray[0].setSelected(true);
        // Clearing drawResult keeps an earlier result from being applied. Setting
        // hasLuckyDrawStart stops container taps and countdown expiry from closing the view.
        drawResult = null;
        hasLuckyDrawStart = true;

        // Passes the tip's expiredTime when a WithdrawTipView exists; otherwise it passes the
        // LuckDrawServiceV3 draw id converted by Utils.getLongValue.
        XSBusiSdk.luckDraw(withdrawTipView != null ? withdrawTipView.getWithdrawTip().expiredTime : Utils.getLongValue(ServiceManager.getService(LuckDrawServiceV3.class).getLuckDrawId()), new LuckDrawCallback() {
            @Override
            public void onLuckDrawComplete(LuckDrawResult drawResult) {
                // Posting the assignment puts it on the same view queue the spin runnables use, so
                // the loop only ever sees drawResult change between steps.
                LuckydrawView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        LuckydrawView.this.drawResult = drawResult;
                    }
                });
            }
        });

        turnAndCheckResult();
    }




    //等待抽奖结果
    boolean hasLuckyDrawStart = false;
    /**
     * Null until the callback posts the result; showRewardTipView and onLuckyDrawRewardClose read
     * it only after the spin has landed.
     */
    LuckDrawResult drawResult;

    /**
     * Each run moves the highlight one cell and reschedules itself with the current interval. It
     * stops when it lands on the target or when the result cannot be matched.
     */
    private void turnAndCheckResult() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                selectIndex = (selectIndex + 1) % turnViewArray.length;
                turnViewArray[lastSelectIndex].setSelected(false);
                lastSelectIndex = selectIndex;
                turnViewArray[selectIndex].setSelected(true);
                // The target is tested before this step's round check, so a target chosen at index
                // 0 is reached only after one more round of eight steps.
                if(turnMode==TURNMODE_TARGET){
                    if(selectIndex==turnTarget) {
                        onLuckyDrawSuccess();
                        return;
                    }
                }

                // Rounds are counted, and the result is examined, only on returns to index 0. A
                // result that arrives mid-round waits for the next pass through 0.
                if(selectIndex==0){
                    turnCount++;
                    if(turnCount>TRUN_IDLE_ROUND&&drawResult!=null&&turnMode==TURNMODE_IDLE){
                        int drawTarget = getDrawTargetIndex(drawResult);
                        // A result with no matching cell ends the spin at once and closes with the
                        // server message.
                        if(drawTarget==-1){
                            onLuckyDrawFail(drawResult.msg);
                            return;
                        }else{
                            turnMode = TURNMODE_TARGET;
                            turnTarget = drawTarget;
                        }
                    }
                }

                // Traced: idle steps use 500, 400, 300, 200, then 100 ms. After a target is set
                // the delays go 200, 300, 400, 500 and stay at 500 until the highlight reaches
                // turnTarget.
                if(turnMode== TURNMODE_IDLE) {
                    if (interval > TRUN_MIN_INTERVAL) {
                        interval -= TRUN_CHANGE_INTERVAL;
                    }
                }else{
                    if (interval < TRUN_MAX_INTERVAL) {
                        interval += TRUN_CHANGE_INTERVAL;
                    }
                }

                turnAndCheckResult();
            }
        }, interval);
    }


    /**
     * Returns the turnViewArray index to stop on, or -1 when code is not "0", rewardType is
     * neither 1 nor 2, no config entry qualifies, or the chosen entry has no tagged cell.
     */
    private int getDrawTargetIndex(LuckDrawResult drawResult){
        if(drawResult.code.equals("0")){
            List<LuckDrawReward>targetRewards = new ArrayList<>();
            // A type 1 result may land on any type 1 entry; a type 2 result only on type 2 entries
            // whose rewardValue is "0", the cells labelled "???". The result's own value is shown
            // later and plays no part in matching.
            if(drawResult.rewardType==1){
                for(LuckDrawReward reward:rewardConfig){
                    if(reward.rewardType==1){
                        targetRewards.add(reward);
                    }
                }
            }else if(drawResult.rewardType==2){
                for(LuckDrawReward reward:rewardConfig){
                    if(reward.rewardType==2&& "0".equals(reward.rewardValue)){
                        targetRewards.add(reward);
                    }
                }
            }
            if(targetRewards.isEmpty()){
                return -1;
            }else{
                // Picks one qualifying entry uniformly at random, then finds its position by
                // comparing rewardId with each cell's tag. Duplicate rewardIds resolve to the
                // first position in stepping order, and an entry past the eighth has no tagged
                // cell, giving -1.
                LuckDrawReward targetReward = targetRewards.get(new Random().nextInt(targetRewards.size()));
                for(int i=0;i<turnViewArray.length;i++){
                    LuckDrawReward tag = (LuckDrawReward) turnViewArray[i].getTag();
                    if(tag!=null&&targetReward.rewardId==tag.rewardId){
                        return i;
                    }
                }
                return -1;
            }
        }else{
            return -1;
        }
    }

    /**
     * Waits 500 ms so the landed highlight stays visible before the spinner and tip are hidden and
     * the result panel takes their place.
     */
    private void onLuckyDrawSuccess(){
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(withdrawTipView!=null){
                    tvTip.setVisibility(GONE);
                }
                llLuckdrawSpan.setVisibility(GONE);
                LuckydrawView.this.showRewardTipView();
            }
        },500);
    }

    /**
     * Closes only before a draw starts; after that the view closes through the result button or
     * the failure path.
     */
    public void tryClose() {
        if(!hasLuckyDrawStart) {
            dismissLuckyDraw();
        }
    }

    /**
     * Mirrors tryClose: true only while no draw has started.
     */
    @Override
    protected boolean canDismiss() {
        return !hasLuckyDrawStart;
    }

    /**
     * The count is next-draw score minus current score, so 50 and 38 give 12.
     */
    private void showRewardTipView() {
        tvNextRewardTip.setText(Html.fromHtml("距离下次提现机会，还差<font color=#E21322>"+(XSBusiSdk.getNextDrawScore()-XSBusiSdk.getScore())+"</font>个红包"));

        // Both types show drawResult.rewardValue and differ only in button image, heading and
        // action. Other types never get here, because getDrawTargetIndex returns -1 for them.
        if(drawResult.rewardType==1){
            tvRewardTip.setText(Html.fromHtml("" + drawResult.rewardValue + "元"));
            tvRewardOp.setImageResource(R.mipmap.xrnn_ic_cash_dialog_btn);
            rewardText.setText("获得现金奖励");

            tvRewardOp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLuckyDrawRewardClose();
                }
            });
        }else if(drawResult.rewardType==2){
            tvRewardTip.setText(Html.fromHtml("" + drawResult.rewardValue + "元"));
            tvRewardOp.setImageResource(R.mipmap.xrnn_ic_withdraw_dialog_btn);
            rewardText.setText("获得提现机会");

            tvRewardOp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLuckyDrawRewardClose();
                    // Without a WithdrawTipView, the withdraw screen is opened right after
                    // closing.
                    if(withdrawTipView==null) {
                        XSBusiSdk.openWithdraw();
                    }
                }
            });
        }

        drawResultSpan.setVisibility(VISIBLE);
        showContentViewAnim(drawResultSpan);
    }

    /**
     * Dismisses first, which also unregisters the countdown listener, then hands the result to the
     * WithdrawTipView or, without one, refreshes the account.
     */
    private void onLuckyDrawRewardClose(){
        dismissLuckyDraw();
        if(withdrawTipView!=null) {
            withdrawTipView.onLuckyDrawSuccess(drawResult);
        }else{
            XSBusiSdk.refreshAccount();
        }
    }

    /**
     * The concatenation turns a null msg into the text "null" rather than failing; the toast and
     * dismissal run on the view's queue.
     */
    private void onLuckyDrawFail(String errorMsg){
        LuckydrawView.this.post(new Runnable() {
            @Override
            public void run() {
                SafeToast.show(ValreRaApplication.mApplication,""+errorMsg,Toast.LENGTH_SHORT);
                dismissLuckyDraw();
            }
        });
    }

    /**
     * Unregisters from the countdown before dismissing, so later ticks stop updating this view's
     * tip.
     */
    private void dismissLuckyDraw(){
        if(withdrawTipView!=null) {
            withdrawTipView.removeCDListener(this);
        }
        dismiss();
    }

    /**
     * Called only while registered, which happens only when withdrawTipView was given and tvTip
     * was assigned; cd goes into the red span as-is.
     */
    @Override
    public void onTick(String cd) {
        tvTip.setText(Html.fromHtml(
                "每次提现机会，均可随机抽取一次提现金额" +
                "<br/>" +
                "本次提现机会即将消失，剩余 <font color=#FF0000>" + cd + "</font>"
        ));
    }

    /**
     * Shows a zero countdown, but closes only if no draw has started, so a running spin is left to
     * finish.
     */
    @Override
    public void onFinish() {
        tvTip.setText(Html.fromHtml(
                "每次提现机会，均可随机抽取一次提现金额" +
                "<br/>" +
                "本次提现机会即将消失，剩余 <font color=#FF0000>00:00</font>"
        ));
        if(!hasLuckyDrawStart) {
            dismissLuckyDraw();
        }
    }
}
