package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the match list; its content is not part of this code.
 */
public class TablaGeneralActivity extends AppCompatActivity {
}
