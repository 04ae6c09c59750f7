package com.dordelix.mp3tagedit;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordelix.mp3tagedit.rearchitectured.Preferences;
import com.dordelix.mp3tagedit.view.ExpandableCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTest {

    static Button buttonLabelled(View root, String label) {
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = buttonLabelled(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void answerConsent(AboutActivity activity, int button) {
        buttonLabelled(activity.getWindow().getDecorView(), "Advertising consent").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void privacyPageConsentAndOpenSourceNotices() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.privacyPolicyWebView);
        View spinner = activity.findViewById(R.id.webViewLoadingProgressBar);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url.endsWith("privacy_policy_mp3tageditor.txt"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        answerConsent(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Preferences.getInstance(activity).getAdConsent());
        answerConsent(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Preferences.getInstance(activity).getAdConsent());

        buttonLabelled(activity.getWindow().getDecorView(), "Open source licences").performClick();
        AttributionActivity notices = Robolectric.buildActivity(AttributionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup cards = (ViewGroup) ((ViewGroup) notices.findViewById(android.R.id.content)).getChildAt(0);
        ExpandableCardView card = (ExpandableCardView) ((ViewGroup) cards.getChildAt(0)).getChildAt(0);
        assertEquals("GNU Lesser General Public License 2.1", ((TextView) card.findViewById(R.id.expandableCardOverlineTextview)).getText().toString());
        assertEquals("jaudiotagger", ((TextView) card.findViewById(R.id.expandableCardHeadlineTextview)).getText().toString());
        TextView body = card.findViewById(R.id.expandableCardBodyTextview);
        assertTrue(body.getText().toString().startsWith("Reads and writes the audio tags."));
        assertEquals(1, body.getMaxLines());
        Button more = card.findViewById(R.id.expandableCardButton);
        more.performClick();
        assertEquals("Less", more.getText().toString());
        assertTrue(body.getMaxLines() > 1);
        more.performClick();
        assertEquals("More", more.getText().toString());
        assertEquals(1, body.getMaxLines());
    }
}
