/*
 * Builds the binding object for a layout id. The single-view overload serves the scroll text and
 * exit prompt layouts, and the view-array overload serves the login screen. An id with no case
 * gives null.
 */
package android.databinding;

import android.view.View;

import com.galroro.R;
import com.galroro.databinding.ExitLayout1BindingImpl;
import com.galroro.databinding.LoginUiBindingImpl;
import com.galroro.databinding.ScrollTextBindingImpl;

/**
 * Maps each data-binding layout of the app to its binding class.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.scroll_text:
                return new ScrollTextBindingImpl(bindingComponent, view);
            case R.layout.exit_layout1:
                return new ExitLayout1BindingImpl(bindingComponent, view);
        }
        return null;
    }

    /**
     * The login layout has more than one root view, so its binding is built from the array of
     * those views instead of one root.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        switch (layoutId) {
            case R.layout.login_ui:
                return new LoginUiBindingImpl(bindingComponent, views);
        }
        return null;
    }
}
