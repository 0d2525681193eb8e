/*
 * Declares the base binding for the login layout. It exposes the title TextView, a ViewStubProxy
 * and an IVideoView as public final fields. A subclass sets these once through the constructor,
 * which also hands the root view and local field count to ViewDataBinding.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.utils.IVideoView;

/**
 * 登录页面的视图绑定
 */

public abstract class LoginUiBinding extends ViewDataBinding{
    @NonNull
    public final TextView titleText;
    /**
     * Wraps the layout's ViewStub so that the view it inflates later, and that view's binding, can
     * be reached through the proxy.
     */
    @NonNull
    public final ViewStubProxy viewStub;

    @NonNull
    public final IVideoView videoView;

    /**
     * All three views are non-null, so the layout must contain each view.
     */
    protected LoginUiBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            TextView titleText, ViewStubProxy viewStub, IVideoView videoView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.viewStub = viewStub;
        this.videoView = videoView;
    }
}
