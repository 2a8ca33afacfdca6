package com.valrera.android.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Sets the layout and builds the widgets in onCreate, that is on the first show, so a subclass
 * has finished its own constructor before initWidget runs.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // initWidget runs after the layout is set, so views can be found there. Like onCreate, it
        // runs once per dialog.
        initWidget();
    }

    protected abstract int getLayoutId();

    protected void initWidget() {
    }
}
