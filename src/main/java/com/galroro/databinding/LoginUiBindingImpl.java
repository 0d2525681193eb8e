/*
 * Concrete login binding. mapBindings fills a three-slot array from the root views, and the
 * private constructor casts the slots into the base fields. The layout has no variables, so
 * binding work is only the dirty flag plus running the binding of whatever the view stub inflated.
 * The flag is one long guarded by the instance lock: invalidateAll sets it and requests a rebind,
 * and executeBindings takes it and clears it.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.galroro.R;
import com.utils.IVideoView;

public class LoginUiBindingImpl extends LoginUiBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The view with id login_ui_v is stored at index 2 of the array mapBindings fills, which
        // is where the private constructor reads the ViewStub.
        sViewsWithIds.put(R.id.login_ui_v, 2);
    }

    /**
     * Starts with all bits set; the constructor's invalidateAll then narrows it to 0x1, the only
     * flag this binding uses.
     */
    private long mDirtyFlags = -1L;

    public LoginUiBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View[] root) {
        // Three is the size of the bindings array: index 0 holds the video view, 1 the title and 2
        // the stub.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private LoginUiBindingImpl(DataBindingComponent bindingComponent, View[] root, Object[] bindings) {
        super(bindingComponent, root[0], 0, (TextView) bindings[1],
                new ViewStubProxy((ViewStub) bindings[2]), (IVideoView)bindings[0]);
        // The tags have served their lookup in mapBindings and are cleared once the views are
        // mapped.
        this.titleText.setTag(null);
        // Links the stub's later binding to this one, so executeBindings can reach it through
        // getBinding.
        this.viewStub.setContainingBinding(this);
        this.videoView.setTag(null);
        // Marks each root view as belonging to this binding.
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
            // Any nonzero flag, including the initial state, means a bind is still due.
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

    /**
     * No observable fields are tracked (local field count 0), so a change never causes a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flag is read and cleared together under the lock. An invalidateAll that races with
        // this bind therefore sets a fresh flag that survives for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // getBinding stays null until the stub has inflated a layout with a binding; only then is
        // that binding run in step with this one.
        if (this.viewStub.getBinding() != null) {
            executeBindingsOn(this.viewStub.getBinding());
        }
    }
}
