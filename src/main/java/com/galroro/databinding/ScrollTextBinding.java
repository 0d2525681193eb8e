/*
 * Base binding for a layout whose single exposed view is a ScrollTextView, set once through the
 * constructor together with the root view.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;

import com.views.ScrollTextView;

public abstract class ScrollTextBinding extends ViewDataBinding {

    @NonNull
    public final ScrollTextView scrollText;
    protected ScrollTextBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ScrollTextView scrollText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.scrollText = scrollText;
    }
}
