/*
 * Binds withdrawal amount options into selectable rows, each showing the item's balance with a
 * yuan suffix. The row at currentPosition gets the selected background and the others the
 * unselected one. Taps are reported by position through an optional callback; the adapter never
 * changes the selection itself, so the owner sets it with setCurrentPosition.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

public class WithdrawAmountAdapter extends BaseAdapter<WithdrawItemV3> {

    /**
     * Defaults to 0, so the first row is drawn selected until another index is set.
     */
    private int currentPosition;
    private OnWithdrawAmountCallback callback;

    public WithdrawAmountAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    protected void bindData(BaseViewHolder holder, WithdrawItemV3 data, int position) {
        TextView amount = holder.getTextView(R.id.tv_amount);
        amount.setText(data.balance + "元");

        TextView tip = holder.getTextView(R.id.tv_tip);
        // Type 1 items show the tip badge; other types hide it with INVISIBLE, which keeps its
        // space so rows stay aligned.
        if (data.type == 1) {
            tip.setVisibility(View.VISIBLE);
            tip.setBackgroundResource(R.mipmap.xrnn_ic_nw_tip);
            amount.setBackgroundResource(currentPosition == position ? R.mipmap.xrnn_ic_nw_select : R.mipmap.xrnn_ic_nw_unselect);
        } else {
            tip.setVisibility(View.INVISIBLE);
            amount.setBackgroundResource(currentPosition == position ? R.mipmap.xrnn_ic_nw_select : R.mipmap.xrnn_ic_nw_unselect);
        }

        holder.itemView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAmountItem(position);
            }
        });
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setOnWithdrawAmountCallback(OnWithdrawAmountCallback callback) {
        this.callback = callback;
    }

    public interface OnWithdrawAmountCallback {
        void onAmountItem(int position);
    }
}
