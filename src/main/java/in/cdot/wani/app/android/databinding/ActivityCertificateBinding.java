package in.cdot.wani.app.android.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import in.cdot.wani.app.android.BR;
import in.cdot.wani.app.android.CertificateInfo;
import in.cdot.wani.app.android.sangatech.R;

/**
 * Hand-written equivalent of the generated implementation for activity_certificate. Dirty flag
 * 0x1 is the certificate variable, 0x2 a full invalidation.
 */
public class ActivityCertificateBinding extends CertificateBinding {

    /** Text view ids in CertificateInfo's constructor order. */
    private static final int[] VIEW_IDS = {R.id.cert_type, R.id.cert_version,
            R.id.owner_email, R.id.owner_cn, R.id.owner_ou, R.id.owner_org,
            R.id.owner_location, R.id.owner_state, R.id.owner_country,
            R.id.issuer_email, R.id.issuer_cn, R.id.issuer_ou, R.id.issuer_org,
            R.id.issuer_location, R.id.issuer_state, R.id.issuer_country,
            R.id.valid_from, R.id.valid_to, R.id.serial_number, R.id.sig_algorithm};

    private final TextView[] textViews = new TextView[VIEW_IDS.length];
    private long mDirtyFlags = -1;

    public ActivityCertificateBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        for (int i = 0; i < VIEW_IDS.length; i++) {
            textViews[i] = root.findViewById(VIEW_IDS[i]);
        }
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.certificate) {
            return false;
        }
        setCertificate((CertificateInfo) variable);
        return true;
    }

    @Override
    public void setCertificate(CertificateInfo certificate) {
        mCertificate = certificate;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.certificate);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x3L) == 0) {
            return;
        }
        CertificateInfo c = mCertificate;
        // A null certificate clears every field.
        String[] texts = c == null ? new String[VIEW_IDS.length] : new String[]{c.getType(),
                c.getVersion(), c.getOwnerEmail(), c.getOwnerCn(), c.getOwnerOu(), c.getOwnerOrg(),
                c.getOwnerLocation(), c.getOwnerState(), c.getOwnerCountry(), c.getIssuerEmail(),
                c.getIssuerCn(), c.getIssuerOu(), c.getIssuerOrg(), c.getIssuerLocation(),
                c.getIssuerState(), c.getIssuerCountry(), c.getValidFrom(), c.getValidTo(),
                c.getSerialNumber(), c.getSigAlgorithm()};
        for (int i = 0; i < VIEW_IDS.length; i++) {
            textViews[i].setText(texts[i]);
        }
    }
}
