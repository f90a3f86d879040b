/*
 * HomeActivity hosts the app's main tabs and swaps a fragment into the container for each item
 * tapped in the bottom navigation bar. Every tab tap logs the tab and goes through loadFragment,
 * which uses the fragment tag to skip a tab that is already showing. The back key first lets a
 * visible blog or about web page go back through its own history. Otherwise it pops the back stack
 * and checks the bar item that matches the tag of the new top entry. A new intent that carries a
 * "game" extra opens GameWinFragment on top of the current tab.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.webkit.WebView
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.ConstantsFlavor
import com.dalvivik.gaanapehchana.DalviVikApp
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.GPRadioFragment
import com.dalvivik.gaanapehchana.fragments.GameWinFragment
import com.dalvivik.gaanapehchana.fragments.HomeFragment
import com.dalvivik.gaanapehchana.fragments.ProfileFragment
import com.dalvivik.gaanapehchana.fragments.WebViewFragment
import com.dalvivik.gaanapehchana.fragments.mymusic.MyMusicFragment
import com.dalvivik.gaanapehchana.helper.BottomNavigationViewHelper
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.replaceFragment

class HomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventUtils.setCurrentUser(this)
        setContentView(R.layout.activity_home)

        BottomNavigationViewHelper.removeShiftMode(findViewById<BottomNavigationView>(R.id.bottomNavView))

        setListener()
        // The first fragment is added to the back stack as well, which is why back with one entry
        // left finishes instead of popping. A recreated screen keeps the tab it had.
        if (savedInstanceState == null) loadFragment(HomeFragment(), "HomeFragment")

        // This sits outside the null check, so the Game tab is logged as selected on every
        // creation, recreated screens included, even if another tab is restored.
        EventUtils.logGroupClickEvent("Most_selected", "Tab", "Game")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without a "game" extra are ignored, and the whole intent is handed to
        // GameWinFragment.newInstance.
        intent?.takeIf { it.hasExtra("game") }?.let {
            loadFragment(GameWinFragment.newInstance(it), "GameWinFragment")
        }
    }

    private fun setListener() {
        // Selecting an item only loads a fragment. Moving back through the stack updates the bar
        // separately, through setChecked in onBackPressed.
        findViewById<BottomNavigationView>(R.id.bottomNavView).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.actionRadio -> {
                    EventUtils.logGroupClickEvent("Most_selected", "Tab", "Radio")
                    loadFragment(GPRadioFragment.newInstance(), "GPRadioFragment")
                }
                R.id.actionMyMusic -> {
                    EventUtils.logGroupClickEvent("Most_selected", "Tab", "MyMusic")
                    loadFragment(MyMusicFragment(), "MyMusicFragment")
                }
                R.id.actionBlog -> {
                    EventUtils.logGroupClickEvent("Most_selected", "Tab", "Blog")
                    loadFragment(WebViewFragment.newInstance(ConstantsFlavor.BLOG_URL, getString(R.string.blogs), true),
                            "blogsFragment")
                }
                R.id.actionGame -> {
                    EventUtils.logGroupClickEvent("Most_selected", "Tab", "Game")
                    loadFragment(HomeFragment(), "HomeFragment")
                }
                R.id.actionProfile -> {
                    EventUtils.logGroupClickEvent("Most_selected", "Tab", "Profile")
                    loadFragment(ProfileFragment(), "ProfileFragment")
                }
            }
            // Returning true for every id, unmatched ones included, tells the bar to show the
            // tapped item as selected.
            return@setOnNavigationItemSelectedListener true
        }
    }

    /**
     * A fragment is replaced only if no fragment has this tag or the tagged one is hidden. For
     * example, tapping Game while HomeFragment is visible does nothing, so repeated taps add no
     * duplicate back stack entries. The caller still builds a new fragment instance, which is then
     * dropped. Entries are added to the back stack unless the caller passes false.
     */
    fun loadFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true) {
        val oldFragment = supportFragmentManager.findFragmentByTag(tag)
        if (oldFragment == null || !oldFragment.isVisible) {
            replaceFragment(R.id.container, fragment, tag, addToBackStack)
        }
    }

    /**
     * The position is a menu index. onBackPressed assumes the order Game, MyMusic, Radio, Blog,
     * Profile, which is indexes 0 to 4.
     */
    private fun setChecked(position: Int) {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavView)
        bottomNav?.run {
            menu?.getItem(position)?.isChecked = true
        }
    }

    override fun onBackPressed() {
        val count = supportFragmentManager.backStackEntryCount
        if (count <= 1) {
            finish()
            return
        }

        // A visible web view fragment navigates back inside its page history first
        supportFragmentManager.getBackStackEntryAt(count - 1).name?.takeIf {
            it == "blogsFragment" || it == "AboutUsFragment"
        }?.let { fragmentName ->
            (supportFragmentManager.findFragmentByTag(fragmentName) as? WebViewFragment)?.takeIf {
                it.isVisible && it.view!!.findViewById<WebView>(R.id.webView).canGoBack()
            }?.onBackNavigation()?.let {
                return
            }
        }

        // The count was at least 2 here, so at least one entry remains after the pop and reading
        // the last index is in range. For example, the stack [HomeFragment, GPRadioFragment] pops
        // to HomeFragment and checks item 0. Names not listed leave the bar unchanged.
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name?.let {
            when (it) {
                "HomeFragment", "TMKListFragment", "GameWinFragment" -> setChecked(0)
                "MyMusicFragment", "PlayerFragment", "RadioSearchFragment", "PlayListSongs" -> setChecked(1)
                "GPRadioFragment" -> setChecked(2)
                "blogsFragment" -> setChecked(3)
                "ProfileFragment", "SettingsFragment", "AboutUsFragment", "ContactUsFragment" -> setChecked(4)
            }
        }
    }

    override fun onDestroy() {
        // Queued analytics events are flushed before the screen goes away.
        DalviVikApp.sMixPanel.flush()
        super.onDestroy()
    }
}
