/*
 * Subclass that gives UseTipActivity its layout and views. Its onCreate registers the instance
 * with its own change notifier. Setting the content view then fills the four view fields from the
 * layout and calls showEditionBanner. UseTipActivity's own onCreate sets no layout, so this class
 * is what the screen runs as.
 */
package com.obbedor.wise.seller.activity.register;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UseTipActivity_ extends UseTipActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the listener
        // registration in init_ lands on this instance's notifier; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout notifies the listener, which binds the views; this happens after
        // super.onCreate has run.
        setContentView(R.layout.use_tip);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        professionalBanner = ((LinearLayout) hasViews.internalFindViewById(R.id.zhuanyeban));
        chainBanner = ((LinearLayout) hasViews.internalFindViewById(R.id.liansuoban));
        freeBanner = ((LinearLayout) hasViews.internalFindViewById(R.id.mianfeiban));
        titleBar = ((TitleBarView) hasViews.internalFindViewById(R.id.titleBar));
        // Called only after all four fields are assigned, since it reads each banner and the title
        // bar.
        showEditionBanner();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

}
