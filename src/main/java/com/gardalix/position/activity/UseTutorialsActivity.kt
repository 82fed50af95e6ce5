/*
 * Shows a tutorial as swipeable full-width image pages with a tab strip whose tabs carry custom
 * title views. The inline PagerAdapter creates one page per entry in images. Each page's image
 * height is scaled so the image keeps its aspect ratio at screen width, and the image is loaded
 * with Glide. Tabs come from setupWithViewPager, which must run after the adapter is set, and only
 * then does the loop give each tab its custom view.
 */
package com.gardalix.position.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.gardalix.position.R
import com.google.android.material.tabs.TabLayout

class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // titles and images are parallel by index. titles needs at least as many entries as images
        // has, because the tab loop reads titles[i] for every page.
        val titles = arrayOf("添加好友", "删除好友", "好友轨迹", "紧急警报", "位置提醒")
        val images = arrayOf(
            R.mipmap.ic_use_add_friends,
            R.mipmap.ic_use_delete_friends,
            R.mipmap.ic_use_track_friends,
            R.mipmap.ic_use_urgent_friends,
            R.mipmap.ic_use_location_tip
        )

        findViewById<ViewPager>(R.id.useViewPager).apply {
            adapter = object : PagerAdapter() {
                override fun getCount(): Int {
                    // The page count is taken from images alone, and setupWithViewPager makes the
                    // same number of tabs.
                    return images.size
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    // instantiateItem returns the page view itself as its key, so identity of view
                    // and key is the whole check.
                    return view == `object`
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // Read only the image bounds to scale its height to the screen width
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    // With inJustDecodeBounds the call returns no bitmap and only fills outWidth
                    // and outHeight.
                    BitmapFactory.decodeResource(
                        this@UseTutorialsActivity.resources,
                        images[position],
                        options
                    )
                    val screenWidth = this@UseTutorialsActivity.resources.displayMetrics.widthPixels
                    // For example, a 1080-pixel screen and a 540 by 960 bounds give a factor of
                    // 2.0 and a height of 1920.
                    val scaledHeight = (screenWidth / options.outWidth.toFloat()) * options.outHeight
                    val view = LayoutInflater.from(this@UseTutorialsActivity)
                        .inflate(R.layout.item_use_tab, container, false)
                    // The view is inflated without attaching and then added here, as the
                    // PagerAdapter contract requires instantiateItem to add its page to the
                    // container.
                    container.addView(view)
                    val tabItemContent = view.findViewById<ImageView>(R.id.tabItemContent)
                    tabItemContent.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        scaledHeight.toInt()
                    )
                    try {
                        // Any exception from the Glide call is printed. The page is still returned
                        // with its sized but empty image view.
                        Glide.with(this@UseTutorialsActivity).load(images[position]).into(tabItemContent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return view
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    // Removes the view that instantiateItem added, so pages swapped out by the
                    // pager leave the container.
                    if (`object` is View) container.removeView(`object`)
                }

            }
        }
        findViewById<TabLayout>(R.id.useTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.useViewPager))
        for (i in 0 until findViewById<TabLayout>(R.id.useTabLayout).tabCount) {
            val view = LayoutInflater.from(this)
                .inflate(
                    R.layout.item_tab_use,
                    findViewById<TabLayout>(R.id.useTabLayout),
                    false
                )
            view.findViewById<TextView>(R.id.useTabTitle).text = titles[i]
            // The adapter has no getPageTitle, so the default tabs carry no text. The custom view
            // supplies the visible title.
            findViewById<TabLayout>(R.id.useTabLayout).getTabAt(i)?.customView = view
        }
    }
}
