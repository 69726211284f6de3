/*
 * Shows the subscription offers as a scrolling list of cards and starts purchases through a
 * SubscriptionManager that is created with the activity and reports back through the
 * BillingListener methods. onCreate applies the theme and sets up the toolbar and drawer, and
 * onResume reattaches the manager, reconnects it and rebuilds the list. onStop releases the
 * billing client. The billing callbacks drive the rest: the first successful connection loads
 * subscription info, and change events rebuild the list on the UI thread. Completed purchases go
 * to enableCategory, and a newly enabled category rebuilds the list and menu and then starts a
 * database update in the background. buildSubscriptionList reads the manager's JSON options and
 * gives each card one of three button states: pending, active or available to buy.
 */
package com.calridor.futbolLigaPremier;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import billing.BillingListener;

import org.json.JSONObject;

/**
 * Serves as the screen, the drawer menu listener and the billing callback target, so the manager's
 * events arrive directly on this instance.
 */
public class SubscriptionsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingListener {

    /**
     * Holds the activity itself so lambdas and method references can inflate views and show toasts
     * without qualifying this.
     */
    private final Context context = this;
    /**
     * Created once per activity instance and passed the activity. onStop releases its client and
     * onResume reconnects it, so the manager outlives each connection.
     */
    private final SubscriptionManager billingManager = new SubscriptionManager(this);
    /**
     * Starts true and is cleared only after a connected callback has loaded the subscription info.
     * Nothing here sets it back, so the load runs once per activity instance even though every
     * onResume reconnects.
     */
    private boolean awaitingConnection = true;

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any theme it sets is already in place when the layout
        // inflates.
        AppUtils.applyTheme(this);

        setContentView(R.layout.activity_default);

        // The callback is registered before connecting so that the connection result can reach
        // onSubscriptionsConnected. onResume repeats both calls, so a fresh start connects twice,
        // and awaitingConnection stops the second success from loading again.
        billingManager.setCallback(this);
        billingManager.connectBillingClient();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // All three toolbar colours come from the shared AppUtils.colorTheme, so they follow the
        // current theme rather than fixed resources.
        toolbar.setBackgroundResource(AppUtils.getToolbarBackground(this, AppUtils.colorTheme));
        setTitle(getResources().getString(R.string.app_name));
        toolbar.setTitleTextColor(AppUtils.getToolbarTextColor(this, AppUtils.colorTheme));
        toolbar.setSubtitleTextColor(AppUtils.getToolbarTextColor(this, AppUtils.colorTheme));
        toolbar.setSubtitle(getResources().getString(R.string.nav_subscriptions));

        // The same view is cleared and refilled by buildSubscriptionList. Only its background is
        // set here.
        ConstraintLayout dynamicContent = findViewById(R.id.content_section);
        dynamicContent.setBackgroundResource(R.drawable.bg_subscriptions);

        // navigation drawer
        Button settingsBtn = findViewById(R.id.nav_button_settings);
        settingsBtn.setOnClickListener(this::openSettings);

        Button updateDatabaseBtn = findViewById(R.id.nav_button_update_db);
        updateDatabaseBtn.setOnClickListener(this::updateDatabase);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // syncState after adding the listener makes the toolbar's drawer icon match whether the
        // drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.drawer_menu_nav_view);
        AppUtils.setupNavigationMenu(this, navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The subscriptions entry is hidden because this screen is already open. The null check
        // covers a menu that has no such item.
        MenuItem subscriptionsItem = navigationView.getMenu().findItem(R.id.nav_subscriptions);
        if (subscriptionsItem != null) {
            subscriptionsItem.setVisible(false);
        }

        // The shared default layout has a threads area and an ad border that this screen does not
        // use, so both are removed from layout with GONE.
        View threadsContainer = findViewById(R.id.theads_layout);
        threadsContainer.setVisibility(View.GONE);

        View adBorderElement = findViewById(R.id.ad_bottomBorder);
        adBorderElement.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        billingManager.attachActivity(this);
        billingManager.setCallback(this);
        billingManager.connectBillingClient();

        buildSubscriptionList();
    }

    @Override
    public void onStop() {
        // The client is released before super.onStop so the manager stops working while the
        // activity is still in a valid state.
        billingManager.releaseBillingClient();

        super.onStop();
    }

    /**
     * Called when the subscriptions connection is established
     */
    @Override
    public void onSubscriptionsConnected(boolean connected) {
        // A connected value of false changes nothing, and the flag stays true so a later
        // successful connection still loads. The flag is cleared only after loadSubscriptionsInfo
        // returns. If that call throws, the error is logged, the flag stays true and the next
        // connection retries. checkExistingSubs runs after the flag is cleared, so if it throws,
        // the load is not repeated.
        try {
            // only run on the first connection
            if (awaitingConnection && connected) {
                billingManager.loadSubscriptionsInfo();

                awaitingConnection = false;
                billingManager.checkExistingSubs();
            }
        }
        catch(Exception err) {
            Log.e("subscriptionsConnected", err.toString());
        }
    }

    /**
     * Called after a subscription is completed
     */
    @Override
    public void onSubscriptionCompleted(String category, long expireTimestamp) {

        try {
            // The work is posted to the main thread so the category is enabled there whatever
            // thread delivered the callback. Errors are logged rather than thrown back into the
            // billing code.
            runOnUiThread(() -> completeSubscription(category, expireTimestamp));
        }
        catch(Exception err) {
            Log.e("subscriptionCompleted", err.toString());
        }
    }

    /**
     * Build out subscriptions into the content section layout
     */
    void buildSubscriptionList() {
        // Each call empties content_section and rebuilds every card, so repeated calls replace the
        // list rather than add to it. The order is no_ads, then the four leagues other than the
        // current one, then super_fan, then the cancellation text. Each card has its own try
        // block, so a missing key or value in its JSON entry only drops that card.
        JSONObject subOptions = billingManager.getSubscriptionOptions();
        ViewGroup dynamicContent = (ConstraintLayout) findViewById(R.id.content_section);
        // This also removes any child views the layout placed in content_section, which leaves
        // only the views built below.
        dynamicContent.removeAllViews();

        // One vertical column fills the section and holds every card. setPadding takes pixels, so
        // the padding is 15 px on every side.
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollLayout.setPadding(15,15, 15, 15);
        dynamicContent.addView(scrollLayout);

        // A single params object is given to every card and the footer title. It stretches each
        // one to full width with 20 px of margin above and below.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linearParams.setMargins(0, 20, 0,20);

        // No Ads
        if (subOptions.has("no_ads")) {
            try {
                JSONObject noAds = subOptions.getJSONObject("no_ads");
                // The card is available when subscription "0" is not current, or when it is
                // current and isLeagueAdSupported is true. For example, current=true with
                // adSupported=false gives noAdsEnabled=false, so the card shows as active.
                // Current=false gives true whatever the second check would say, because the second
                // check is then skipped.
                boolean activeNoAds = billingManager.isLeagueSubscriptionCurrent("0", false);
                boolean noAdsEnabled = !activeNoAds || billingManager.isLeagueAdSupported("0", false);
                // regular-price is required and a missing key drops the card. Currency is
                // optional, and an empty value hides the currency label in the available state.
                String price = noAds.getString("regular-price");
                String currency = "";
                if (noAds.has("currency"))
                    currency = noAds.getString("currency");

                // The card is inflated against the content section so its layout attributes
                // resolve, but it is not attached. Its params are then replaced with linearParams
                // because it is added to the LinearLayout column.
                View noAdsTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_individual, dynamicContent, false);
                noAdsTemplate.setLayoutParams(linearParams);

                ImageView templateImg = noAdsTemplate.findViewById(R.id.subscription_img);
                templateImg.setImageResource(R.drawable.subscription_no_ads);

                TextView templateTitle = noAdsTemplate.findViewById(R.id.subscription_title);
                templateTitle.setText(R.string.subscription_NoAds);

                TextView templateDetails = noAdsTemplate.findViewById(R.id.subscription_details);
                templateDetails.setText(R.string.subscription_NoAds_details);

                LinearLayout templateBtn = noAdsTemplate.findViewById(R.id.subscribe_btn);
                TextView templateBtnPrice = noAdsTemplate.findViewById(R.id.subscribe_btn_price);
                // Pending is checked before active, so a pending purchase shows as pending even if
                // the subscription is also current. A missing pending key counts as not pending.
                if (noAds.has("pending") && noAds.getBoolean("pending")) {
                    // active pending sub
                    templateBtnPrice.setText(R.string.pending);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    // A pending card gets a toast instead of a purchase action, so a second
                    // purchase cannot start from this button while the first is in progress.
                    templateBtn.setOnClickListener(this::showNoAdsPending);
                    View monthlyElement = noAdsTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = noAdsTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else if (!noAdsEnabled) {
                    // active subscription
                    templateBtnPrice.setText(R.string.active);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    View monthlyElement = noAdsTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = noAdsTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    // available subscription
                    templateBtnPrice.setText(price);
                    // Only the available state opens the billing flow, with the same key used to
                    // read this card's options.
                    templateBtn.setOnClickListener(this::purchaseNoAds);
                    if (currency.isEmpty()) {
                        View currencyElement = noAdsTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                    else {
                        TextView currencyElement = noAdsTemplate.findViewById(R.id.subscription_currency);
                        // The currency goes through the priceCurrency format resource rather than
                        // being shown as raw text.
                        currencyElement.setText(getString(R.string.priceCurrency, currency));
                    }
                }

                // add NoAds to the subscription list
                scrollLayout.addView(noAdsTemplate);
            } catch (Exception nae) {
                Log.e("Failed to get no_ads", nae.toString());
            }
        }

        // English
        if (AppUtils.currentLeagueId != 1001) {
            try {
                JSONObject englishLeagueSub = subOptions.getJSONObject("english_soccer");
                boolean activeEnglishSub = billingManager.isLeagueSubscriptionCurrent("1", false);
                boolean englishAdEnabled = !activeEnglishSub || billingManager.isLeagueAdSupported("1", false);
                String price = englishLeagueSub.getString("regular-price");
                String currency = "";
                if (englishLeagueSub.has("currency"))
                    currency = englishLeagueSub.getString("currency");

                View englishLeagueTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_individual, dynamicContent, false);
                englishLeagueTemplate.setLayoutParams(linearParams);

                ImageView templateImg = englishLeagueTemplate.findViewById(R.id.subscription_img);
                templateImg.setImageResource(R.drawable.league_english_football);

                TextView templateTitle = englishLeagueTemplate.findViewById(R.id.subscription_title);
                // The title comes from the same league name lookup used elsewhere, rather than
                // from a subscription string resource.
                templateTitle.setText(AppUtils.getLeagueName(1001));

                TextView templateDetails = englishLeagueTemplate.findViewById(R.id.subscription_details);
                templateDetails.setText(R.string.subscription_englishfut_details);

                LinearLayout templateBtn = englishLeagueTemplate.findViewById(R.id.subscribe_btn);
                TextView templateBtnPrice = englishLeagueTemplate.findViewById(R.id.subscribe_btn_price);
                if (englishLeagueSub.has("pending") && englishLeagueSub.getBoolean("pending")) {
                    // active pending sub
                    templateBtnPrice.setText(R.string.pending);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    // As with no_ads, a pending entry takes priority over an active subscription
                    // and only shows a toast.
                    templateBtn.setOnClickListener(this::showEnglishSoccerPending);
                    View monthlyElement = englishLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = englishLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else if (!englishAdEnabled) {
                    // active subscription
                    templateBtnPrice.setText(R.string.active);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    View monthlyElement = englishLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = englishLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    // available subscription
                    templateBtnPrice.setText(price);
                    // The available state is the only one that starts billing, with the
                    // english_soccer key.
                    templateBtn.setOnClickListener(this::purchaseEnglishSoccer);
                    if (currency.isEmpty()) {
                        View currencyElement = englishLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                    else {
                        TextView currencyElement = englishLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setText(getString(R.string.priceCurrency, currency));
                    }
                }

                // add english league to the subscription list
                scrollLayout.addView(englishLeagueTemplate);
            } catch(Exception eae) {
                Log.e("Failed to get no_ads", eae.toString());
            }
        }

        // Spanish
        if (AppUtils.currentLeagueId != 1003) {
            try {
                JSONObject spanishLeagueSub = subOptions.getJSONObject("spanish_soccer");
                boolean activeSpanishSub = billingManager.isLeagueSubscriptionCurrent("3", false);
                boolean spanishAdEnabled = !activeSpanishSub || billingManager.isLeagueAdSupported("3", false);
                String price = spanishLeagueSub.getString("regular-price");
                String currency = "";
                if (spanishLeagueSub.has("currency"))
                    currency = spanishLeagueSub.getString("currency");

                View spanishLeagueTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_individual, dynamicContent, false);
                spanishLeagueTemplate.setLayoutParams(linearParams);

                ImageView templateImg = spanishLeagueTemplate.findViewById(R.id.subscription_img);
                templateImg.setImageResource(R.drawable.league_spanish_football);

                TextView templateTitle = spanishLeagueTemplate.findViewById(R.id.subscription_title);
                templateTitle.setText(AppUtils.getLeagueName(1003));

                TextView templateDetails = spanishLeagueTemplate.findViewById(R.id.subscription_details);
                templateDetails.setText(R.string.subscription_spanishfut_details);

                LinearLayout templateBtn = spanishLeagueTemplate.findViewById(R.id.subscribe_btn);
                TextView templateBtnPrice = spanishLeagueTemplate.findViewById(R.id.subscribe_btn_price);
                if (spanishLeagueSub.has("pending") && spanishLeagueSub.getBoolean("pending")) {
                    // active pending sub
                    templateBtnPrice.setText(R.string.pending);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    // A pending Spanish purchase shows the shared pending toast instead of
                    // starting billing again.
                    templateBtn.setOnClickListener(this::showSpanishSoccerPending);
                    View monthlyElement = spanishLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = spanishLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else if (!spanishAdEnabled) {
                    // active subscription
                    templateBtnPrice.setText(R.string.active);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    View monthlyElement = spanishLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = spanishLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    // available subscription
                    templateBtnPrice.setText(price);
                    // Tapping starts billing for spanish_soccer, the same key this card's options
                    // were read from.
                    templateBtn.setOnClickListener(this::purchaseSpanishSoccer);
                    if (currency.isEmpty()) {
                        View currencyElement = spanishLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                    else {
                        TextView currencyElement = spanishLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setText(getString(R.string.priceCurrency, currency));
                    }
                }

                // add spanish league to the subscription list
                scrollLayout.addView(spanishLeagueTemplate);
            } catch(Exception eae) {
                Log.e("Failed to get no_ads", eae.toString());
            }
        }

        // Mexican
        if (AppUtils.currentLeagueId != 1002) {
            try {
                JSONObject mexicanLeagueSub = subOptions.getJSONObject("mexican_soccer");
                boolean activeMexicanSub = billingManager.isLeagueSubscriptionCurrent("2", false);
                boolean mexicanAdEnabled = !activeMexicanSub || billingManager.isLeagueAdSupported("2", false);
                String price = mexicanLeagueSub.getString("regular-price");
                String currency = "";
                if (mexicanLeagueSub.has("currency"))
                    currency = mexicanLeagueSub.getString("currency");

                View mexicanLeagueTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_individual, dynamicContent, false);
                mexicanLeagueTemplate.setLayoutParams(linearParams);

                ImageView templateImg = mexicanLeagueTemplate.findViewById(R.id.subscription_img);
                templateImg.setImageResource(R.drawable.league_mexican_football);

                TextView templateTitle = mexicanLeagueTemplate.findViewById(R.id.subscription_title);
                templateTitle.setText(AppUtils.getLeagueName(1002));

                TextView templateDetails = mexicanLeagueTemplate.findViewById(R.id.subscription_details);
                templateDetails.setText(R.string.subscription_mexicanfut_details);

                LinearLayout templateBtn = mexicanLeagueTemplate.findViewById(R.id.subscribe_btn);
                TextView templateBtnPrice = mexicanLeagueTemplate.findViewById(R.id.subscribe_btn_price);
                if (mexicanLeagueSub.has("pending") && mexicanLeagueSub.getBoolean("pending")) {
                    // active pending sub
                    templateBtnPrice.setText(R.string.pending);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    // A pending Mexican purchase shows the pending toast and starts no billing.
                    templateBtn.setOnClickListener(this::showMexicanSoccerPending);
                    View monthlyElement = mexicanLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = mexicanLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else if (!mexicanAdEnabled) {
                    // active subscription
                    templateBtnPrice.setText(R.string.active);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    View monthlyElement = mexicanLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = mexicanLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    // available subscription
                    templateBtnPrice.setText(price);
                    // Tapping starts billing for mexican_soccer.
                    templateBtn.setOnClickListener(this::purchaseMexicanSoccer);
                    if (currency.isEmpty()) {
                        View currencyElement = mexicanLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                    else {
                        TextView currencyElement = mexicanLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setText(getString(R.string.priceCurrency, currency));
                    }
                }

                // add mexican league to the subscription list
                scrollLayout.addView(mexicanLeagueTemplate);
            } catch(Exception eae) {
                Log.e("Failed to get no_ads", eae.toString());
            }
        }

        // USA
        if (AppUtils.currentLeagueId != 1004) {
            try {
                JSONObject usaLeagueSub = subOptions.getJSONObject("usa_soccer");
                boolean activeusaSub = billingManager.isLeagueSubscriptionCurrent("4", false);
                boolean usaAdEnabled = !activeusaSub || billingManager.isLeagueAdSupported("4", false);
                String price = usaLeagueSub.getString("regular-price");
                String currency = "";
                if (usaLeagueSub.has("currency"))
                    currency = usaLeagueSub.getString("currency");

                View usaLeagueTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_individual, dynamicContent, false);
                usaLeagueTemplate.setLayoutParams(linearParams);

                ImageView templateImg = usaLeagueTemplate.findViewById(R.id.subscription_img);
                templateImg.setImageResource(R.drawable.league_usa_football);

                TextView templateTitle = usaLeagueTemplate.findViewById(R.id.subscription_title);
                templateTitle.setText(AppUtils.getLeagueName(1004));

                TextView templateDetails = usaLeagueTemplate.findViewById(R.id.subscription_details);
                templateDetails.setText(R.string.subscription_usafut_details);

                LinearLayout templateBtn = usaLeagueTemplate.findViewById(R.id.subscribe_btn);
                TextView templateBtnPrice = usaLeagueTemplate.findViewById(R.id.subscribe_btn_price);
                if (usaLeagueSub.has("pending") && usaLeagueSub.getBoolean("pending")) {
                    // active pending sub
                    templateBtnPrice.setText(R.string.pending);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    // A pending USA purchase shows the pending toast and starts no billing.
                    templateBtn.setOnClickListener(this::showUsaSoccerPending);
                    View monthlyElement = usaLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = usaLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else if (!usaAdEnabled) {
                    // active subscription
                    templateBtnPrice.setText(R.string.active);
                    templateBtn.setBackgroundResource(R.drawable.gray_rect);
                    View monthlyElement = usaLeagueTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                    monthlyElement.setVisibility(View.GONE);
                    View currencyElement = usaLeagueTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    // available subscription
                    templateBtnPrice.setText(price);
                    // Tapping starts billing for usa_soccer.
                    templateBtn.setOnClickListener(this::purchaseUsaSoccer);
                    if (currency.isEmpty()) {
                        View currencyElement = usaLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                    else {
                        TextView currencyElement = usaLeagueTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setText(getString(R.string.priceCurrency, currency));
                    }
                }

                // add usa to the subscription list
                scrollLayout.addView(usaLeagueTemplate);
            } catch(Exception eae) {
                Log.e("Failed to get no_ads", eae.toString());
            }
        }

        // SuperFan
        try {
            // This card is always attempted, whatever the current league. It uses subscription
            // "99", the options key super_fan and the separate pro template, which lists the
            // leagues it covers.
            JSONObject superFanSub = subOptions.getJSONObject("super_fan");
            boolean activeSuperFanSub = billingManager.isLeagueSubscriptionCurrent("99", false);
            boolean superFanAdEnabled = !activeSuperFanSub || billingManager.isLeagueAdSupported("99", false);
            String price = superFanSub.getString("regular-price");
            String currency = "";
            if (superFanSub.has("currency"))
                currency = superFanSub.getString("currency");

            // The pro template is inflated in the same way as the other cards, without attaching,
            // and it takes the shared linear params.
            View superFanTemplate = LayoutInflater.from(context).inflate(R.layout.template_subscription_pro, dynamicContent, false);
            superFanTemplate.setLayoutParams(linearParams);

            // hide the current league
            switch(AppUtils.currentLeagueCode) {
                case "1":
                    superFanTemplate.findViewById(R.id.subscription_english_img).setVisibility(View.GONE);
                    View selectedEnglishTitle = superFanTemplate.findViewById(R.id.subscription_english_title);
                    selectedEnglishTitle.setVisibility(View.GONE);
                    break;
                case "3":
                    superFanTemplate.findViewById(R.id.subscription_spanish_img).setVisibility(View.GONE);
                    View selectedSpanishTitle = superFanTemplate.findViewById(R.id.subscription_spanish_title);
                    selectedSpanishTitle.setVisibility(View.GONE);
                    break;
                case "2":
                    superFanTemplate.findViewById(R.id.subscription_mexican_img).setVisibility(View.GONE);
                    View selectedMexicanTitle = superFanTemplate.findViewById(R.id.subscription_mexcian_title);
                    selectedMexicanTitle.setVisibility(View.GONE);
                    break;
                case "4":
                    superFanTemplate.findViewById(R.id.subscription_usa_img).setVisibility(View.GONE);
                    View selectedUsaTitle = superFanTemplate.findViewById(R.id.subscription_usa_title);
                    selectedUsaTitle.setVisibility(View.GONE);
                    break;
            }

            LinearLayout templateBtn = superFanTemplate.findViewById(R.id.subscribe_btn);
            TextView templateBtnPrice = superFanTemplate.findViewById(R.id.subscribe_btn_price);
            // The pending, active and available states are chosen by the same rules as the
            // single-league cards.
            if (superFanSub.has("pending") && superFanSub.getBoolean("pending")) {
                // active pending sub
                templateBtnPrice.setText(R.string.pending);
                templateBtn.setBackgroundResource(R.drawable.gray_rect);
                templateBtn.setOnClickListener(this::showSuperFanPending);
                View monthlyElement = superFanTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                monthlyElement.setVisibility(View.GONE);
                View currencyElement = superFanTemplate.findViewById(R.id.subscription_currency);
                currencyElement.setVisibility(View.GONE);
            }
            else if (!superFanAdEnabled) {
                // active subscription
                templateBtnPrice.setText(R.string.active);
                templateBtn.setBackgroundResource(R.drawable.gray_rect);
                View monthlyElement = superFanTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                monthlyElement.setVisibility(View.GONE);
                View currencyElement = superFanTemplate.findViewById(R.id.subscription_currency);
                currencyElement.setVisibility(View.GONE);
            }
            else {
                // available subscription
                templateBtnPrice.setText(price);
                if (currency.isEmpty()) {
                    View currencyElement = superFanTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setVisibility(View.GONE);
                }
                else {
                    TextView currencyElement = superFanTemplate.findViewById(R.id.subscription_currency);
                    currencyElement.setText(getString(R.string.priceCurrency, currency));
                }

                // free-trial-token is read with getString in the available state. If it is
                // missing, the exception skips the whole card, including the button listener set
                // below, because addView is never reached.
                String trialToken = superFanSub.getString("free-trial-token");
                // A trial needs a non-empty token plus both trial keys, and more than zero days.
                // For example, free-trial-days 7 replaces the price with the freeTrial label and
                // fills the description with "7", the trial price and the currency. With 0 days
                // the regular price and labels stay.
                if (!trialToken.isEmpty() && superFanSub.has("free-trial-price") && superFanSub.has("free-trial-days")) {
                    String trialPrice = superFanSub.getString("free-trial-price");
                    int trialDays = superFanSub.getInt("free-trial-days");

                    if (trialDays > 0) {
                        // show the free trial in place of the price
                        templateBtnPrice.setText(R.string.freeTrial);
                        TextView templateTrialMessage = superFanTemplate.findViewById(R.id.freetrial_description);
                        // The formatted description is parsed as HTML, so markup in the string
                        // resource is rendered rather than shown as text.
                        templateTrialMessage.setText(Html.fromHtml(getString(R.string.freeTrialDescription, Integer.toString(trialDays), trialPrice, currency)));
                        View monthlyElement = superFanTemplate.findViewById(R.id.subscribe_btn_monthlabel);
                        monthlyElement.setVisibility(View.GONE);
                        View currencyElement = superFanTemplate.findViewById(R.id.subscription_currency);
                        currencyElement.setVisibility(View.GONE);
                    }
                }

                // The listener is set after the trial check, so the same super_fan billing flow
                // starts whether or not a trial is shown.
                templateBtn.setOnClickListener(this::purchaseSuperFan);
            }

            // add SuperFan to the subscription list
            scrollLayout.addView(superFanTemplate);
        } catch(Exception eae) {
            Log.e("Failed to get no_ads", eae.toString());
        }

        // The footer title reuses linearParams for the same margins as the cards and is centred in
        // bold white.
        TextView cancelAnytimeTitle = new TextView(this);
        cancelAnytimeTitle.setLayoutParams(linearParams);
        cancelAnytimeTitle.setTextColor(getResources().getColor(R.color.white));
        cancelAnytimeTitle.setTypeface(null, Typeface.BOLD);
        cancelAnytimeTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        cancelAnytimeTitle.setText(R.string.cancelAnytime);
        scrollLayout.addView(cancelAnytimeTitle);

        // The description has no params of its own, so the column gives it default ones without
        // the 20 px margins.
        TextView cancelAnytimeDescription = new TextView(this);
        cancelAnytimeDescription.setTextColor(getResources().getColor(R.color.white));
        cancelAnytimeDescription.setText(R.string.cancellationDetails);
        scrollLayout.addView(cancelAnytimeDescription);
    }

    // simple sub buttons
    private void purchaseNoAds(View v) {
        billingManager.launchSubsBilling("no_ads");
    }

    /**
     * All the pending handlers show the same long toast. They differ only in which card's button
     * they are attached to.
     */
    private void showNoAdsPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    private void purchaseEnglishSoccer(View v) {
        billingManager.launchSubsBilling("english_soccer");
    }

    private void showEnglishSoccerPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    private void purchaseSpanishSoccer(View v) {
        billingManager.launchSubsBilling("spanish_soccer");
    }

    private void showSpanishSoccerPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    private void purchaseMexicanSoccer(View v) {
        billingManager.launchSubsBilling("mexican_soccer");
    }

    private void showMexicanSoccerPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    private void purchaseUsaSoccer(View v) {
        billingManager.launchSubsBilling("usa_soccer");
    }

    private void showUsaSoccerPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    private void purchaseSuperFan(View v) {
        billingManager.launchSubsBilling("super_fan");
    }

    private void showSuperFanPending(View v) {
        Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread, posted there by onSubscriptionCompleted, and passes the category
     * and expiry straight to the manager.
     */
    private void completeSubscription(String category, long expireTimestamp) {
        billingManager.enableCategory(category, expireTimestamp);
    }

    /**
     * Navigation Buttons
     */
    private void openSettings(View v) {
        // Opens settings with slide-in and slide-out animations.
        AppUtils.startActivityWithAnimation(this, SettingsActivity.class, R.anim.move_in_from_right, R.anim.move_out_to_left, -1);
    }

    private void updateDatabase(View v) {
        // This update passes true, while the background update after a new category passes false.
        // The drawer is closed afterwards so the screen behind it shows.
        AppUtils.tryStartUpdate(context, 100, true);

        // close navigation
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
    }

    /**
     * Called whenever a new category is enabled
     */
    @Override
    public void onNewCategoryEnabled() {
        // Nothing happens while the manager reports any pending purchases. A call made while
        // purchases are still pending does not rebuild the list, so the list stays unchanged until
        // a later call finds the count at zero.
        try {
            if (billingManager.getPendingCount() == 0) {
                // update the subscriptions list to exclude purchased items
                buildSubscriptionList();

                // refresh navigation
                NavigationView navigationView = findViewById(R.id.drawer_menu_nav_view);
                AppUtils.setupNavigationMenu(this, navigationView);

                // wait up to 60 seconds while busy, on a thread of its own so the screen stays responsive
                new Thread(() -> {
                    try {
                        int timeoutCheck = 0;
                        // Sleeps one second per check. It gives up after 60 checks, about 60
                        // seconds, and then runs the update even if AppUtils.isUpdating is still true.
                        while (AppUtils.isUpdating(this)) {
                            Thread.sleep(1000);
                            timeoutCheck++;
                            if (timeoutCheck == 60)
                                break;
                        }

                        // run a quiet database update
                        AppUtils.tryStartUpdate(this, 100, false);
                    }
                    catch(Exception err) {
                        Log.e("newCategoryEnabled", err.toString());
                    }
                }).start();
            }
        }
        catch(Exception err) {
            Log.e("newCategoryEnabled", err.toString());
        }
    }

    @Override
    public void onSubscriptionsChanged() {
        try {
            runOnUiThread(this::buildSubscriptionList);
        }
        catch(Exception err) {
            Log.e("subscriptionsChanged", err.toString());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is left to the shared AppUtils handler. Returning true marks the item as
        // selected.
        AppUtils.handleNavigationItem(this, item);
        return true;
    }
}
