/*
 * An activity that only shows the add-reminder layout and has no behaviour of its own.
 */
package com.gardalix.position.activity

import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R

class AddReminderActivity: AppCompatActivity(R.layout.activity_add_reminder) {



}
