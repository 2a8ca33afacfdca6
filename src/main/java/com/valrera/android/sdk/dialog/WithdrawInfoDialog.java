/*
 * Dialog that shows the user's avatar and name as reported by XSSdk, and closes when the confirm
 * image is tapped.
 */
package com.valrera.android.sdk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSSdk;

public class WithdrawInfoDialog extends BaseDialog {

    private final Context context;

    public WithdrawInfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.xrnn_dialog_withdraw_info;
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        ImageView ivUserIcon = findViewById(R.id.iv_user_icon);
        // If the icon fails to load, Glide falls back to the launcher icon.
        Glide.with(context).load(XSSdk.getUserIcon()).error(R.mipmap.ic_launcher).into(ivUserIcon);

        TextView tvUserName = findViewById(R.id.tv_user_name);
        // A null or empty name falls back to a fixed placeholder label.
        String userName = !TextUtils.isEmpty(XSSdk.getUserName()) ? XSSdk.getUserName() : "账户名称";
        tvUserName.setText(userName);

        findViewById(R.id.iv_confirm).setOnClickListener(v -> dismiss());

    }

}
