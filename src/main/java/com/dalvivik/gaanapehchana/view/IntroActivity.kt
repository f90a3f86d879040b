/*
 * IntroActivity shows a swipeable onboarding pager with a circle indicator, where each page pairs
 * an image with a text. The inner adapter builds each page on demand from two parallel resource
 * arrays. The start button on any page opens LoginActivity and closes the intro.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.addFont
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.widget.RoundTextView
import me.relex.circleindicator.CircleIndicator

class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_intro)
        setupView()
    }

    private fun setupView() {
        findViewById<ViewPager>(R.id.mIntroViewPager).adapter = LoginIntroAdapter()
        findViewById<CircleIndicator>(R.id.mIntroIndicator).setViewPager(findViewById<ViewPager>(R.id.mIntroViewPager))
    }

    /**
     * The adapter is an inner class so it can read the activity's resources and start activities
     * from its pages.
     */
    private inner class LoginIntroAdapter : PagerAdapter() {

        private val imageArray = intArrayOf(R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3)
        /**
         * This array must hold at least as many entries as imageArray, because the page count
         * comes from the images. Position 2, for example, reads introList[2].
         */
        private val introList: Array<String> = resources.getStringArray(R.array.intro_txt)

        override fun getCount(): Int = imageArray.size

        /**
         * instantiateItem returns the page view itself as its key object, so matching is by the
         * view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = container.inflate(R.layout.layout_intro)
            view.findViewById<ImageView>(R.id.introBgIcon).setImageResource(imageArray[position])
            view.findViewById<TextView>(R.id.introText).text = introList[position]
            view.findViewById<TextView>(R.id.introText).addFont("Futura-Medium.ttf")
            // Finishing the intro means the back key on the login screen does not return to these
            // pages.
            view.findViewById<RoundTextView>(R.id.startPlaying).setOnClickListener {
                startActivity(Intent(this@IntroActivity, LoginActivity::class.java))
                finish()
            }
            // The pager does not attach pages itself, so the adapter adds each page here and
            // removes it in destroyItem.
            container.addView(view)

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }
}
