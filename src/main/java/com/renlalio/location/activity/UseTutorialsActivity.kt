/*
 * Shows a tutorial as swipeable image pages with one tab per page. tabTitles and tabContent are
 * indexed in parallel, so entry i of each must describe the same page and both arrays need the
 * same length. The adapter builds each page on demand: it reads the image's size, gives the image
 * view a height that keeps the aspect ratio at full screen width, and loads the image with Glide.
 * After the ViewPager is linked to the TabLayout, each generated tab's view is replaced by a
 * custom one showing its title.
 */
package com.renlalio.location.activity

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
import com.google.android.material.tabs.TabLayout
import com.renlalio.location.R

class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tabTitles = arrayOf("添加好友","删除好友","好友轨迹","紧急警报","位置提醒")

        val tabContent = arrayOf(
            R.mipmap.ic_use_add_friends,
            R.mipmap.ic_use_delete_friends,
            R.mipmap.ic_use_track_friends,
            R.mipmap.ic_use_urgent_friends,
            R.mipmap.ic_use_location_tip)

        findViewById<ViewPager>(R.id.useViewPager).adapter = object : PagerAdapter(){
            // The page count comes from the images, which also sets the number of tabs.
            override fun getCount()= tabContent.size

            override fun isViewFromObject(view: View, obj: Any):Boolean {
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {

                // Read only the image size to scale the item height to the screen width
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // Because inJustDecodeBounds is set, only outWidth and outHeight are filled in and
                // no pixels are allocated.
                BitmapFactory.decodeResource(resources,tabContent[position],options)
                val screenWidth = resources.displayMetrics.widthPixels.toFloat()

                // Height is scaled to match full width. For example, a 720×1440 image on a 1080 px
                // wide screen gives 1080 / 720 × 1440 = 2160 px.
                val itemHeight = screenWidth / options.outWidth * options.outHeight

                val contentView = LayoutInflater.from(this@UseTutorialsActivity).inflate(R.layout.item_use_tab,container,false)

                // The page view is added here and returned as the page key, and isViewFromObject
                // matches it by equality.
                container.addView(contentView)

                // The view is full width with the computed height, so the page scrolls vertically
                // when the image is taller than the screen.
                contentView.findViewById<ImageView>(R.id.tabItemContent).layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,itemHeight.toInt())

                try {
                    Glide.with(this@UseTutorialsActivity)
                        .load(tabContent[position])
                        .into(contentView.findViewById(R.id.tabItemContent))
                }catch (error:Exception){
                    // If loading fails, the page is still returned, with an empty image view at
                    // the computed height.
                    error.printStackTrace()
                }
                return contentView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                 // The object here is the view returned by instantiateItem, so removing it undoes
                 // the addView.
                 if(obj is View){
                     container.removeView(obj)
                 }
            }

        }

        // setupWithViewPager creates one tab per adapter page. getPageTitle is not overridden, so
        // those tabs have no text until the loop below sets custom views.
        findViewById<TabLayout>(R.id.useTabLayout).setupWithViewPager(findViewById(R.id.useViewPager))
        // tabCount equals tabContent.size, so tabTitles[i] throws if there are fewer titles than
        // images.
        for(i in 0 until findViewById<TabLayout>(R.id.useTabLayout).tabCount){
            val customView = LayoutInflater.from(this@UseTutorialsActivity).inflate(R.layout.item_tab_use,findViewById<TabLayout>(R.id.useTabLayout),false)
            customView.findViewById<TextView>(R.id.useTabTitle).text = tabTitles[i]
            val tab = findViewById<TabLayout>(R.id.useTabLayout).getTabAt(i)
            tab?.customView = customView
        }

    }

}
