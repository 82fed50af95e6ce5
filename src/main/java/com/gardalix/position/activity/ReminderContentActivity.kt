/*
 * Shows reminder content with an add button that opens AddReminderActivity, and declares
 * ReminderKind, which pairs each of six constants with a display title.
 */
package com.gardalix.position.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R

class ReminderContentActivity : AppCompatActivity(R.layout.activity_reminder_content) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called after super.onCreate so the layout exists when addReminder is looked up.
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.addReminder).setOnClickListener {
            startActivity(Intent(this, AddReminderActivity::class.java))
        }
    }

    /**
     * Each constant holds its display text in title, apart from its name().
     */
    enum class ReminderKind(val title: String) {
        yuehui("约会提醒"), chiyao("吃药提醒"), xiaban("下班提醒"),
        shucai("多吃蔬菜"), duanlian("锻炼身体"), shuiguo("多吃水果")
    }
}
