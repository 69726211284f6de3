package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the match list of division 24; its content is not part of this code.
 */
public class TransfersActivity extends AppCompatActivity {
}
