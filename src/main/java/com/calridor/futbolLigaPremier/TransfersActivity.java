package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that the match, help and subscription screens open; its content is not part of this
 * code.
 */
public class TransfersActivity extends AppCompatActivity {
}
