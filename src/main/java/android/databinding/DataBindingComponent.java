package android.databinding;

/**
 * The app's layouts use no binding adapters, so the component has no members.
 */
public interface DataBindingComponent {
}
