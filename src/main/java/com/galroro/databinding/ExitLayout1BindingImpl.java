/*
 * Binding for the exit prompt. mapBindings walks the root and fills a six-slot array. Slot 0 is
 * the root LinearLayout, and slots 1 to 5 are the text views placed by the id table below; the
 * constructor passes those views to the base class. The layout has no variables or observed
 * fields, so a binding pass only clears the dirty flag.
 */
package com.galroro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galroro.R;

public class ExitLayout1BindingImpl extends ExitLayout1Binding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 0 is the tagged root LinearLayout; the text views are found by id.
        sViewsWithIds.put(R.id.exit_version, 1);
        sViewsWithIds.put(R.id.exit_user_id, 2);
        sViewsWithIds.put(R.id.exit_day_tips, 3);
        sViewsWithIds.put(R.id.exit_confirm, 4);
        sViewsWithIds.put(R.id.exit_cancel, 5);
    }
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Starts with all bits set, so a binding is pending even before invalidateAll narrows the
     * flags to the single bit.
     */
    private long mDirtyFlags = -1L;

    public ExitLayout1BindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the slot count: the root plus the five ids in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private ExitLayout1BindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[1], (TextView) bindings[2],
                (TextView) bindings[3], (TextView) bindings[4], (TextView) bindings[5]);
        this.rootLayout = (LinearLayout) bindings[0];
        // The root's tag is cleared first, then setRootTag marks the root as belonging to this
        // binding.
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
        // Reading and zeroing the flags under the lock takes the pending work. With nothing to
        // apply, hasPendingBindings returns false afterwards.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
