/*
 * Shows a menu of reminder categories and attaches a click listener to each of its six entries;
 * the dateTip entry opens ReminderContentActivity.
 */
package com.gardalix.position.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R

class ReminderActivity : AppCompatActivity(R.layout.activity_reminder) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, which inflates the constructor's layout before findViewById
        // runs.
        initListener()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.dateTip).setOnClickListener {
            // Started with plain startActivity, so no result comes back here.
            startActivity(Intent(this, ReminderContentActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.drugTip).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.dutyTip).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.vegetablesTip).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.exerciseTip).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.fruitsTip).setOnClickListener {

        }
    }
}
