/*
 * Base binding for the exit prompt layout. It holds the five text views that the subclass finds
 * and hands the component, root and local field count to ViewDataBinding. Each field is final and
 * set once in the constructor.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

/**
 * 退出提示框的视图绑定
 */
public abstract class ExitLayout1Binding extends ViewDataBinding {
    @NonNull
    public final TextView versionView;
    @NonNull
    public final TextView userIdView;
    @NonNull
    public final TextView dayTipsView;
    @NonNull
    public final TextView confirmView;
    /**
     * exitView is the view with id exit_cancel, as the subclass's id table maps it.
     */
    @NonNull
    public final TextView exitView;

    protected ExitLayout1Binding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            TextView versionView, TextView userIdView, TextView dayTipsView, TextView confirmView, TextView exitView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.versionView = versionView;
        this.userIdView = userIdView;
        this.dayTipsView = dayTipsView;
        this.confirmView = confirmView;
        this.exitView = exitView;
    }
}
