/*
 * Maps layout resource ids and view tags to generated binding classes for the data binding
 * runtime, covering the single certificate layout. The static table turns a resource id into a
 * local constant. getDataBinder then checks the root view's tag before building
 * ActivityCertificateBinding, and getLayoutId does the reverse lookup from tag to resource id.
 */
package in.cdot.wani.app.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import in.cdot.wani.app.android.databinding.ActivityCertificateBinding;
import in.cdot.wani.app.android.sangatech.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_ACTIVITYCERTIFICATE = 1;

  /**
   * Keys are layout resource ids and values are the local constants. SparseIntArray.get returns 0
   * for an absent key, which is why the lookups below test for a value above 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_certificate, LAYOUT_ACTIVITYCERTIFICATE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Binding ids and layouts from the base adapters library are resolved by this dependency
    // mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCERTIFICATE: {
          // The tag must match this string exactly; a tagged view with any other tag throws
          // instead of returning null.
          if ("layout/activity_certificate_0".equals(tag)) {
            return new ActivityCertificateBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_certificate is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // For an array of root views, only the first view's tag is checked. A registered layout whose
    // first view is untagged throws, and every other path returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than the two listed.
    return localId == BR.certificate ? "certificate" : localId == BR._all ? "_all" : null;
  }

  @Override
  public int getLayoutId(String tag) {
    return "layout/activity_certificate_0".equals(tag) ? R.layout.activity_certificate : 0;
  }
}
