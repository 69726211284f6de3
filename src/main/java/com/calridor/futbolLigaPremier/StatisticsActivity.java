package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the match list of divisions 81 and 91; its content is not part of this code.
 */
public class StatisticsActivity extends AppCompatActivity {
}
