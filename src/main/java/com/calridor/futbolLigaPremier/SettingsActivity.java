package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by the settings buttons of the match, details, help and subscription screens; its content
 * is not part of this code.
 */
public class SettingsActivity extends AppCompatActivity {
}
