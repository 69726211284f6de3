package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the help screen and by the match details' back arrow; its content is not part
 * of this code.
 */
public class MatchesMultiLeague extends AppCompatActivity {
}
