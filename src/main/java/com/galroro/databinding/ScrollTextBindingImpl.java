/*
 * Concrete scroll-text binding for one root view. mapBindings fills a two-slot array: the root
 * LinearLayout goes at index 0 and the ScrollTextView with id scroll_text at index 1. With no
 * variables or observables, the only state is the dirty flag. invalidateAll sets it under the
 * instance lock and requests a rebind, hasPendingBindings reports it, and executeBindings clears
 * it.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.galroro.R;
import com.views.ScrollTextView;

public class ScrollTextBindingImpl extends ScrollTextBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_text, 1);
    }
    /**
     * Held so its tag can be cleared after mapping; the root is not exposed to callers.
     */
    @NonNull
    private final LinearLayout rootLayout;
    private long mDirtyFlags = -1L;

    public ScrollTextBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ScrollTextBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ScrollTextView) bindings[1]);
        this.rootLayout = (LinearLayout) bindings[0];
        // Only the root is found by tag here and has its tag cleared; the ScrollTextView is found
        // by its id.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so none is set.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing the flag is the whole bind, since no view receives values.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
