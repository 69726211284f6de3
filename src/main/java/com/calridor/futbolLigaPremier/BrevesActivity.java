package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the help screen; its content is not part of this code.
 */
public class BrevesActivity extends AppCompatActivity {
}
