package androidx.databinding;

/**
 * Stands in for the top-level mapper the data binding compiler generates; DataBindingUtil
 * instantiates it and the runtime library does not ship it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new in.cdot.wani.app.android.DataBinderMapperImpl());
    }
}
