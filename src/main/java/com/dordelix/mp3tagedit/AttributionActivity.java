/*
 * Shows a static attributions screen whose content comes entirely from the activity_attribution
 * layout.
 */
package com.dordelix.mp3tagedit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AttributionActivity extends AppCompatActivity
{
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attribution);
    }
}
