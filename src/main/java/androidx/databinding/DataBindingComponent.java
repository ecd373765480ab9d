package androidx.databinding;

/**
 * Stands in for the interface the data binding compiler generates (the runtime library does not
 * ship it); this app declares no binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
