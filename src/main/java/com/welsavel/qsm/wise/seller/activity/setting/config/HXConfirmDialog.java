/*
 * Shows a dialog anchored to the bottom of the screen and as wide as it, with three toggle rows
 * plus cancel and confirm buttons. The first toggle gates the other two: rows 2 and 3 react only
 * while it is on, and turning it off clears them as well. onClick keeps the three booleans and
 * their icon backgrounds in step. Callers attach the confirm action through
 * setOnClickConfirmListener and read the chosen state through the isOpenConfig getters.
 */
package com.welsavel.qsm.wise.seller.activity.setting.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.R;

public class HXConfirmDialog extends Dialog implements View.OnClickListener{
    private ImageView configIcon1, configIcon2, configIcon3;
    /**
     * All three flags start false. openConfig2 and openConfig3 can become true only while
     * openConfig1 is true.
     */
    private boolean openConfig1 = false, openConfig2 = false, openConfig3 = false;

    public HXConfirmDialog(@NonNull Context context) {
        super(context, R.style.BottomPopupWindowDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_hx_confirm, null);
        setContentView(view);

        // 设置宽度为屏宽, 靠近屏幕底部
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The context is cast to Activity, so constructing the dialog with a non-Activity context
        // throws ClassCastException.
        lp.width = AndroidUtil.getScreenWidth((Activity) context);
        window.setAttributes(lp);

        configIcon1= view.findViewById(R.id.iv_config_1);
        configIcon2= view.findViewById(R.id.iv_config_2);
        configIcon3= view.findViewById(R.id.iv_config_3);

        // The three rows and the cancel button are routed to onClick. The confirm button is left
        // to the caller, so the dialog does not dismiss itself on confirm unless the caller's
        // listener does.
        this.findViewById(R.id.ll_config_1).setOnClickListener(this);
        this.findViewById(R.id.ll_config_2).setOnClickListener(this);
        this.findViewById(R.id.ll_config_3).setOnClickListener(this);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    public void setOnClickConfirmListener(View.OnClickListener listener) {
        this.findViewById(R.id.btn_confirm).setOnClickListener(listener);
    }

    public boolean isOpenConfig1() {
        return openConfig1;
    }

    public boolean isOpenConfig2() {
        return openConfig2;
    }

    public boolean isOpenConfig3() {
        return openConfig3;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_config_1:
                // Turning row 1 off resets all three icons to class_uncheck and clears rows 2 and
                // 3. For example, turning 1 on, then 2 on, then 1 off leaves all three flags
                // false.
                if (openConfig1) {
                    configIcon1.setBackground(getContext().getResources().getDrawable(R.drawable.class_uncheck));
                    configIcon2.setBackground(getContext().getResources().getDrawable(R.drawable.class_uncheck));
                    openConfig2 = false;
                    configIcon3.setBackground(getContext().getResources().getDrawable(R.drawable.class_uncheck));
                    openConfig3 = false;
                } else {
                    // Turning row 1 on marks it with wxbind_accout and shows rows 2 and 3 as
                    // all_blue_hollow_round. Their flags are already false at this point, because
                    // they start false and are cleared whenever row 1 turns off.
                    configIcon1.setBackground(getContext().getResources().getDrawable(R.drawable.wxbind_accout));
                    configIcon2.setBackground(getContext().getResources().getDrawable(R.drawable.all_blue_hollow_round));
                    configIcon3.setBackground(getContext().getResources().getDrawable(R.drawable.all_blue_hollow_round));
                }
                // The flag is flipped after the branch, so the branch above reads the state from
                // before this tap.
                openConfig1 = !openConfig1;
                break;
            case R.id.ll_config_2:
                // Taps on row 2 while row 1 is off are ignored, leaving its flag and icon
                // unchanged.
                if (openConfig1) {
                    if (openConfig2) {
                        configIcon2.setBackground(getContext().getResources().getDrawable(R.drawable.all_blue_hollow_round));
                    } else {
                        configIcon2.setBackground(getContext().getResources().getDrawable(R.drawable.wxbind_accout));
                    }
                    openConfig2 = !openConfig2;
                }
                break;
            case R.id.ll_config_3:
                // Row 3 follows the same gated toggle as row 2.
                if (openConfig1) {
                    if (openConfig3) {
                        configIcon3.setBackground(getContext().getResources().getDrawable(R.drawable.all_blue_hollow_round));
                    } else {
                        configIcon3.setBackground(getContext().getResources().getDrawable(R.drawable.wxbind_accout));
                    }
                    openConfig3 = !openConfig3;
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
