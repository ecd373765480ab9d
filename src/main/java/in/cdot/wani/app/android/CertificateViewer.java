/*
 * Shows the CertificateInfo received under the "Certificate" extra through data binding and
 * reports the user's choice to the caller: accept returns RESULT_OK, while decline and back return
 * RESULT_CANCELED, which AppConfig turns into certSelected.
 */
package in.cdot.wani.app.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import in.cdot.wani.app.android.databinding.CertificateBinding;
import in.cdot.wani.app.android.sangatech.R;

public class CertificateViewer extends AppCompatActivity {

    public void acceptAppCert(View view) {
        AppLog.logDebug("CertificateViewer", "Accept Certificate");
        setResult(RESULT_OK);
        finish();
    }

    public void declineAppCert(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so back counts as a
        // decline.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CertificateBinding certBinding = DataBindingUtil.setContentView(this, R.layout.activity_certificate);

        Intent intent = getIntent();
        CertificateInfo certData = (CertificateInfo) intent.getSerializableExtra("Certificate");

        certBinding.setCertificate(certData);

    }
}
