/*
 * Shows the about screen: a privacy policy loaded into a WebView, with a progress bar that is
 * hidden once loading ends, plus buttons for ad consent and open-source attributions. The consent
 * button opens a yes/no dialog; either answer is saved through Preferences and followed by a toast
 * asking for an app restart.
 */
package com.dordelix.mp3tagedit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dordelix.mp3tagedit.rearchitectured.Preferences;

public class AboutActivity extends AppCompatActivity {

    /**
     * The two buttons differ only in the boolean they save, and each handler dismisses the dialog
     * after saving.
     */
    private void showAdmobConsentDialog() {
        new AlertDialog.Builder(this)
            .setMessage("Google can use your Advertising ID to target advertisements to you based on your browsing habits and demographic info. They can share this data with third-party partners.\nDo you consent to personalized advertisements?")
            .setTitle("Advertising consent")
            .setPositiveButton("Yes", (dialogInterface, i) -> {
                saveAdConsent(true);
                Toast.makeText(this, "Restart app to apply changes.", Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
            })
            .setNegativeButton("No", (dialogInterface, i) -> {
                saveAdConsent(false);
                Toast.makeText(this, "Restart app to apply changes.", Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
            })
            .create()
            .show();
    }

    /**
     * Public and taking a View, the signature Android's XML onClick attribute expects;
     * onOpenSourceButtonClicked follows the same form.
     */
    public void onConsentButtonClicked(View v) {
        this.showAdmobConsentDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Final so that the anonymous WebViewClient below can capture it.
        final ProgressBar pb = findViewById(R.id.webViewLoadingProgressBar);

        WebView webView = findViewById(R.id.privacyPolicyWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs when the page load completes, so the bar is visible only while loading.
                pb.setVisibility(View.INVISIBLE);
            }
        });
        webView.loadUrl("http://policies.example/mobileprivacypolicies/privacy_policy_mp3tageditor.txt");
    }

    public void onOpenSourceButtonClicked(View v) {
        startActivity(new Intent(this, AttributionActivity.class));
    }

    public void saveAdConsent(boolean consent) {
        Preferences.getInstance(this).setAdConsent(consent);
    }
}
