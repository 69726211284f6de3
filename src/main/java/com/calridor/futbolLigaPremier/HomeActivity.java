package com.calridor.futbolLigaPremier;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a swipe on the help screen or on a league's match list and by the subscription
 * announcement; its content is not part of this code.
 */
public class HomeActivity extends AppCompatActivity {
}
