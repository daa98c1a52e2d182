/*
 * Shared base activity: the subclass supplies its layout and answers the abstract questions
 * (detail screen or not, toolbar or not, which screens the drawer lists, whether they are
 * reachable). From those answers the base sets up the toolbar, Up navigation, drawer list and
 * drawer toggle in onCreate, passes the theme colours to the subclass in onPostCreate and posts
 * the one-time onDelayedAdLoad from onStart. The drawer and toggle fields stay null when
 * navigation is off, and every later callback checks them, so screens without a drawer get the
 * default Back and menu handling.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the podcast screens.
 * <p>
 * onCreate lets the subclass set its layout through {@link #setContentView()}, makes R.id.toolbar
 * the action bar and fills the navigation drawer (R.id.drawer_layout, R.id.nav_list) with the
 * screens of {@link #getParentClassNamesArray()}. Top-level screens open the drawer from the
 * toolbar; detail screens show Up, which finishes them. Once the subclass's onCreate has run, the
 * theme colours go to {@link #onToolbarSwatchReady(int, int)}. {@link #onDelayedAdLoad()} runs
 * once, posted after the first onStart.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread in a later pass of the
     * message loop, not inside onStart itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Instance field that is not saved in the bundle: a recreated activity (for example after
     * rotation) posts the ad load again, but repeated onStart calls on one instance do not.
     */
    private boolean delayedAdLoadPosted;
    /**
     * Null unless the parents are reachable; onBackPressed and the drawer list's click listener
     * rely on it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Created only for top-level screens with a toolbar; null otherwise, which every caller
     * checks.
     */
    private ActionBarDrawerToggle drawerToggle;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Skips the load when the screen is already closing by the time the post is
            // dispatched.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Navigation styles the screens can ask for.
     */
    public static class ActivityHelper {
        /** The drawer navigation this base provides. */
        static final String STYLE_MATERIAL = "material";

        /**
         * Whether navigation to the other screens is available in the given style: true for
         * "material", the navigation drawer.
         */
        public boolean isReachable(Context context, String style) {
            // The constant comes first, so a null style gives false instead of throwing; only the
            // exact, case-sensitive "material" counts.
            return STYLE_MATERIAL.equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below: the toolbar, drawer and list exist only
        // once the subclass has set its layout.
        setContentView();

        Toolbar toolbar = null;
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // From here on getSupportActionBar returns this toolbar; with the toolbar disabled,
            // whatever action bar the theme supplies is used, possibly none.
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // The null check covers a theme without an action bar and no toolbar, where there is
        // nothing to configure.
        if (actionBar != null && isDetailActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setUpNavigation(toolbar);
    }

    /**
     * Fills the drawer's list with the titles of the parent screens; a click starts that screen
     * (or brings its existing instance back) and closes the drawer. When the parents are not
     * reachable, there is no drawer navigation.
     */
    private void setUpNavigation(Toolbar toolbar) {
        // Every layout of these screens must contain R.id.drawer_layout, because it is used
        // without a null check even when navigation is off.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (!isParentReachable()) {
            // Locked closed so a swipe from the edge cannot open an empty drawer; drawerLayout
            // stays null, so Back and the menu skip drawer handling.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        drawerLayout = drawer;
        ListView navList = (ListView) findViewById(R.id.nav_list);
        final String[] classNames = getParentClassNamesArray();

        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // A class name absent from activity_000_classes gets source id -1, which getSourceName
            // turns into the app's name.
            titles[i] = AppUtils.getSourceName(this, AppUtils.getSourceId(this, classNames[i]));
        }
        navList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, titles));
        // Single choice with the activated list item layout highlights one row; the loop below
        // checks the running screen's row, and no row when its class is not listed.
        navList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(getClass().getName())) {
                navList.setItemChecked(i, true);
            }
        }
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first, so the drawer shuts whether or not a new screen starts, including
                // when the current screen's own row is tapped.
                drawerLayout.closeDrawer(GravityCompat.START);
                if (!classNames[position].equals(AndromoActivity.this.getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(AndromoActivity.this, classNames[position]);
                    // With CLEAR_TOP, when the chosen screen already sits lower in the task, the
                    // screens above it, this one included, are finished instead of a second copy
                    // being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        // The toggle puts the drawer icon on the toolbar and opens the drawer from it.
        if (!isDetailActivity() && toolbar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // Registered as a drawer listener so the toggle's icon follows the drawer as it
            // slides.
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    /**
     * Runs after the subclass's onCreate, so views it inflated there (the episode controls) exist
     * when onToolbarSwatchReady looks them up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Synced after state restoration so the icon shows the drawer's restored open or
            // closed state.
            drawerToggle.syncState();
        }

        // -1 when the theme does not set colorPrimary; the value goes to the subclass unchanged
        // either way.
        int toolbarColor = resolveColor(R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            int statusBarColor = resolveColor(R.attr.colorPrimaryDark);
            // -1 means the attribute is unset or not a colour, so the status bar keeps its current
            // colour.
            if (statusBarColor != -1) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        int textColor = -1;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        // 0 means the theme names no toolbar theme, so textColor stays -1.
        if (toolbarTheme != 0) {
            // The text colour is read from a context themed with toolbar_theme, not from the
            // screen's own theme.
            textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    /**
     * A colour attribute of the theme; -1 when the theme does not set it.
     */
    private int resolveColor(int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value; only colour value types are
        // accepted, and any other type gives -1.
        if (getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag keeps later onStart calls, such as returning from another screen, from posting
        // the load again.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a post that has not been dispatched yet, so onDelayedAdLoad never runs on a
        // destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Lets the toggle re-read its resources after a change such as rotation.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when no drawer is open or
        // none exists.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The framework's result is handed to the three-argument overload, which subclasses
        // override instead of this one.
        return onCreateOptionsMenu(getMenuInflater(), menu, super.onCreateOptionsMenu(menu));
    }

    /**
     * Called by the screens after they inflated their menu; showMenu is what onCreateOptionsMenu
     * returns, true to display the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    /**
     * Home opens the drawer on top-level screens and is Up, which finishes the screen, on detail
     * screens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On top-level screens the toggle consumes Home to open or close the drawer; it is checked
        // before the Up handling below.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Detail screens finish instead of starting a parent, so Up acts like Back.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        // setTitle changes the activity's title; the action bar, when there is one, is also set
        // directly.
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Runs once, shortly after the screen first started; the screens load their ad slots here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called at the start of onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created, with the theme's colorPrimary (-1 when unset) and the
     * text colour of R.attr.toolbar_theme (-1 when unset: the screen takes the theme's).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * true makes the base colour the status bar with the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names of the screens the navigation drawer offers.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * true shows Up in the action bar, leaves out the drawer toggle and makes Home finish the
     * screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the drawer navigation to the parent screens is offered.
     */
    protected abstract boolean isParentReachable();

    /**
     * false skips the R.id.toolbar lookup, so the layout need not contain it and no drawer toggle
     * is created.
     */
    protected abstract boolean isToolbarEnabled();
}
