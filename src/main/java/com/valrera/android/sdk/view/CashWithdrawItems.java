/*
 * Shows withdrawal amount options in rows of three and tracks one selected option by its id.
 * updateItems lays out rows from a cache of inflated three-slot layouts, binds each item into a
 * slot and then calls setSelected. setSelected marks the selected slot, or falls back to the first
 * claimable item when the current id is missing, and hands the chosen item to the ActionHandler
 * given at construction. Tapping an amount changes selectedId and reruns setSelected. Rows and
 * slots are reused across updates, so each slot's text, colours, badge, selection state and
 * listener are set again on every bind.
 */
package com.valrera.android.sdk.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.List;

public class CashWithdrawItems extends LinearLayout {

    /**
     * Row layouts keyed by row index (item index / 3). They are kept across updateItems calls, so
     * each row is inflated once and then reused.
     */
    private SparseArray<View> withdrawItemViewCache = new SparseArray<>();
    /**
     * Maps an item id to its slot's views (container, amount text, status icon). It is rebuilt on
     * each update and walked by setSelected; with duplicate ids only the last slot is kept.
     */
    private SparseArray<View[]> itemIdView = new SparseArray<>();
    /**
     * Id of the chosen item, where -1 means none. It starts at 0, so on the first update it only
     * matches an item whose id is 0; otherwise setSelected picks a fallback.
     */
    private int selectedId = 0;
    AnimatorSet animatorSet;
    private ActionHandler mHandler;

    public CashWithdrawItems(Context context,ActionHandler actionHandler) {
        super(context);
        this.mHandler = actionHandler;
        init();
    }

    public  void init(){
        setOrientation(VERTICAL);
    }

    private List<WithdrawItemV3> mWithdrawItems;
    public void updateItems(List<WithdrawItemV3> list) {

        // Null or empty input returns before anything is touched, so the previous rows and
        // selection stay on screen.
        if (list == null || list.isEmpty()) {
            return;
        }

        mWithdrawItems = list;
        // Cached rows must be detached here before they are added again below, because addView
        // throws for a view that already has a parent.
        this.removeAllViews();
        itemIdView.clear();

        int index = 0;
        for (final WithdrawItemV3 item : list) {
            ViewHolder holder;
            // Example: with 7 items, indices 0-2 fill row 0, indices 3-5 fill row 1, and index 6
            // lands in row 2, slot 0.
            if (withdrawItemViewCache.get(index / 3) == null) {
                View itemParent = LayoutInflater.from(getContext()).inflate(R.layout.xrnn_item_withdraw_layout, null);
                holder = new ViewHolder(itemParent);
                itemParent.setTag(holder);
                withdrawItemViewCache.put(index / 3, itemParent);
            } else {
                holder = (ViewHolder) withdrawItemViewCache.get(index / 3).getTag();
            }

            int itemIdx = index % 3;
            // A row is cleared and attached when its first slot is bound. Slots with no item stay
            // INVISIBLE and keep the row's spacing, such as slots 1 and 2 of row 2 when there are
            // 7 items.
            if (itemIdx == 0) {
                holder.clearView();
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = Utils.dip2px(getContext(), 4);
                addView(holder.itemView, layoutParams);
            }

            View itemView = holder.item[itemIdx][ViewHolder.INDEX_ITEMVIEW];
            TextView tvAmount1 = (TextView) holder.item[itemIdx][ViewHolder.INDEX_TVAMOUNT];
            ImageView tvStatus1 = (ImageView) holder.item[itemIdx][ViewHolder.INDEX_TVSTATUS];

            tvAmount1.setSelected(false);
            // Set on every bind, replacing any listener left from the item this slot held before.
            tvAmount1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScaleAnim(itemView);

                    //已领完官方活动的福利 不支持选中
                    if (item.type == 1 && item.residue == 0) {
                        SafeToast.show(getContext(), "已领取该福利", Toast.LENGTH_SHORT);
                    } else {
                        // When the id changes, setSelected already passes the item to the handler,
                        // so the next line passes the same item again.
                        if (item.id != selectedId) {
                            selectedId = item.id;
                            setSelected();
                        }
                        showItemTip(getSelectedItem());
                    }

                }
            });

            itemView.setVisibility(VISIBLE);
            itemIdView.put(item.id, holder.item[itemIdx]);

            // The real amount shows for 0.3 items, or once the success count reaches the SDK's
            // question-mark number; otherwise the amount is masked.
            if ("0.3".equals(item.balance) || XSBusiSdk.getQuestionMarkNum() <= XSBusiSdk.getSUCCCount()) {
                tvAmount1.setText(item.balance + "元");
            }else {
                tvAmount1.setText("???元");
            }

            // Only 0.3 items get a corner badge, and the badge image changes once residue reaches
            // 0.
            if ("0.3".equals(item.balance)){
                tvStatus1.setVisibility(VISIBLE);
                if (item.residue > 0) {
                    tvStatus1.setImageResource(R.mipmap.xrnn_ic_coner_withdraw_item);
                }else {
                    tvStatus1.setImageResource(R.mipmap.xrnn_ic_coner_withdraw_item_hasdraw);
                }
            }else {
                tvStatus1.setVisibility(GONE);
            }

            // Type 1 items with no residue get grey text and a spent background; all other items
            // use the selectable selectors.
            if (item.type == 1){
                if (item.residue > 0){
                    tvAmount1.setTextColor(getResources().getColorStateList(R.drawable.xrnn_withdraw_text2_selector));
                    tvAmount1.setBackgroundResource(R.drawable.xrnn_withdraw_btn1_selector);
                }else {
                    tvAmount1.setTextColor(Color.parseColor("#898989"));
                    tvAmount1.setBackgroundResource(R.mipmap.xrnn_ic_withdrawitem_hasdraw);
                }
            }else  {
                tvAmount1.setTextColor(getResources().getColorStateList(R.drawable.xrnn_withdraw_text2_selector));
                tvAmount1.setBackgroundResource(R.drawable.xrnn_withdraw_btn1_selector);
            }

            index++;
        }

        // Re-applies the selection to the new slots, which may move it to a fallback item.
        setSelected();
    }

    /**
     * Cancels any running pulse, so rapid taps restart it. The view scales from 1.1 back to 1 over
     * 200 ms.
     */
    private void showScaleAnim(View v) {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorx = ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1f);
        ObjectAnimator objectAnimatory = ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1f);
        objectAnimatorx.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimatory.setRepeatMode(ObjectAnimator.REVERSE);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(objectAnimatorx).with(objectAnimatory);
        animatorSet.start();
    }

    private void showItemTip(WithdrawItemV3 item) {
        // A null item returns without calling the handler, so the handler only ever receives
        // non-null items.
        if (item == null){
            return;
        }

        mHandler.showItemTip(item);
    }

    private void setSelected() {
        // Empty data clears the selection (id -1) and sends a null tip.
        if (itemIdView.size() == 0 || mWithdrawItems == null || mWithdrawItems.isEmpty()) {
            onNoItemSelected();
            return;
        }

        boolean handled = false;
        // First pass: only the slot whose id equals selectedId can be selected, and only if it is
        // not a spent type 1 item. getSelectedItem is non-null here because every key in
        // itemIdView comes from mWithdrawItems.
        for (int i = 0; i < itemIdView.size(); i++) {
            TextView tvAmount = (TextView) itemIdView.valueAt(i)[ViewHolder.INDEX_TVAMOUNT];
            if (itemIdView.keyAt(i) == selectedId) {

                WithdrawItemV3 item = getSelectedItem();
                if (item.type == 1 && item.residue == 0) {
                    tvAmount.setSelected(false);
                } else {
                    tvAmount.setSelected(true);
                    onItemSelected(item);
                    handled = true;
                }
            } else {
                tvAmount.setSelected(false);
            }
        }

        if (!handled) {
            //当前选中项没被选中,一般就是因为当前选中的ID不存在
            //跳过已领完的福利项，选中第一个可选的item
            for (WithdrawItemV3 item : mWithdrawItems) {
                if (item.type == 1 && item.residue == 0) {
                    continue;
                }
                View[] itemView = itemIdView.get(item.id);
                if (itemView != null) {
                    selectedId = item.id;
                    TextView tvAmount = (TextView) itemView[ViewHolder.INDEX_TVAMOUNT];
                    tvAmount.setSelected(true);
                    onItemSelected(item);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            // 没有可选中的项
            onNoItemSelected();
        }
    }

    private void onNoItemSelected() {
        selectedId = -1;
        showItemTip(null);
    }

    private void onItemSelected(WithdrawItemV3 item) {
        showItemTip(item);
    }

    /**
     * Linear search of the current list by selectedId. It returns the first match, or null when
     * selectedId is -1 or is not in the list.
     */
    public WithdrawItemV3 getSelectedItem() {
        if (mWithdrawItems == null || mWithdrawItems.isEmpty()) {
            return null;
        }

        for (WithdrawItemV3 item : mWithdrawItems) {
            if (item.id == this.selectedId) {
                return item;
            }
        }
        return null;
    }

    public interface ActionHandler {
        void showItemTip(WithdrawItemV3 item);
    }

    /**
     * Wraps one inflated row of three slots. item[slot][INDEX_*] gives a slot's container, amount
     * text or status icon, so updateItems can address slots by number.
     */
    class ViewHolder {
        public static final int INDEX_ITEMVIEW = 0;
        public static final int INDEX_TVAMOUNT = 1;
        public static final int INDEX_TVSTATUS = 2;

        public View[] item1;
        public View[] item2;
        public View[] item3;
        public TextView tvAmount1;
        public TextView tvAmount2;
        public TextView tvAmount3;
        public ImageView tvStatus1;
        public ImageView tvStatus2;
        public ImageView tvStatus3;
        public View itemView1;
        public View itemView2;
        public View itemView3;

        public View itemView;

        public View[] item[];

        public ViewHolder(View itemParent) {
            itemView = itemParent;
            itemView1 = itemParent.findViewById(R.id.item1);
            itemView2 = itemParent.findViewById(R.id.item2);
            itemView3 = itemParent.findViewById(R.id.item3);

            tvAmount1 = itemParent.findViewById(R.id.itemValue1);
            tvAmount1.getPaint().setFakeBoldText(true);
            tvAmount2 = itemParent.findViewById(R.id.itemValue2);
            tvAmount2.getPaint().setFakeBoldText(true);
            tvAmount3 = itemParent.findViewById(R.id.itemValue3);
            tvAmount3.getPaint().setFakeBoldText(true);

            tvStatus1 = itemParent.findViewById(R.id.itemStatus1);
            tvStatus2 = itemParent.findViewById(R.id.itemStatus2);
            tvStatus3 = itemParent.findViewById(R.id.itemStatus3);


            item1 = new View[]{itemView1, tvAmount1, tvStatus1};
            item2 = new View[]{itemView2, tvAmount2, tvStatus2};
            item3 = new View[]{itemView3, tvAmount3, tvStatus3};
            item = new View[][]{item1, item2, item3};

        }

        /**
         * Hides all three slots without removing them, so unused slots keep their space;
         * updateItems makes each bound slot visible again.
         */
        public void clearView() {
            itemView1.setVisibility(INVISIBLE);
            itemView2.setVisibility(INVISIBLE);
            itemView3.setVisibility(INVISIBLE);
        }
    }
}
