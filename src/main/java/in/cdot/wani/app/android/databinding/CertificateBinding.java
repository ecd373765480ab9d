package in.cdot.wani.app.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import in.cdot.wani.app.android.CertificateInfo;

/**
 * Binding of layout activity_certificate, written in the shape the data binding compiler
 * generates; its one variable is the certificate shown.
 */
public abstract class CertificateBinding extends ViewDataBinding {

    protected CertificateInfo mCertificate;

    protected CertificateBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public abstract void setCertificate(CertificateInfo certificate);
}
