/*
 * Binds the withdrawal configs of a config bean into selectable rows, each showing a balance in
 * yuan and a count taken from spTotalGates, with the row at currentPosition drawn selected. Taps
 * are passed by position to an optional callback, and the owner picks the new selection through
 * setCurrentPosition.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;

public class WithdrawBallAdapter extends BaseAdapter<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> {

    private int currentPosition;

    private OnWithdrawBallCallback callback;

    public WithdrawBallAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    protected void bindData(BaseViewHolder holder, WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs data, int position) {
        TextView tv_amount = holder.getTextView(R.id.tv_amount);
        tv_amount.setText( data.balance + "元");

        TextView tv_tip = holder.getTextView(R.id.tv_tip);
        tv_tip.setText( data.spTotalGates + "个");

        tv_amount.setBackgroundResource(currentPosition == position ? R.mipmap.xrnn_ic_nw_select : R.mipmap.xrnn_ic_nw_unselect);
        tv_tip.setBackgroundResource(R.mipmap.xrnn_ic_nw_tip);
        // The position is captured at bind time, so a tap reports the index the row had when it
        // was last bound; nothing happens if no callback is set.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onBallItem(position);
            }
        });
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setOnWithdrawBallCallback(OnWithdrawBallCallback callback) {
        this.callback = callback;
    }

    public interface OnWithdrawBallCallback {
        void onBallItem(int position);
    }
}
