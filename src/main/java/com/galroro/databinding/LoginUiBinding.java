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
    @NonNull
    public final ViewStubProxy viewStub;

    @NonNull
    public final IVideoView videoView;

    /**
     * titleText is filled from the tvVersion argument and viewStub from viewLoginStbView; all
     * three are non-null, so the layout must contain each view.
     */
    protected LoginUiBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            TextView tvVersion, ViewStubProxy viewLoginStbView, IVideoView videoView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = tvVersion;
        this.viewStub = viewLoginStbView;
        this.videoView = videoView;
    }
}
