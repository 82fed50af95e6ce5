/*
 * Makes seven question rows open AnswerActivity with the number of the row tapped.
 */
package com.gardalix.position.activity

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R

class QuestionActivity : AppCompatActivity(R.layout.activity_question) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each row is paired with its question number 1 to 7, which is handed to
        // AnswerActivity.getIntent; adding a question means adding a row id and number here.
        listOf(
            findViewById<RelativeLayout>(R.id.question1) to 1,
            findViewById<RelativeLayout>(R.id.question2) to 2,
            findViewById<RelativeLayout>(R.id.question3) to 3,
            findViewById<RelativeLayout>(R.id.question4) to 4,
            findViewById<RelativeLayout>(R.id.question5) to 5,
            findViewById<RelativeLayout>(R.id.question6) to 6,
            findViewById<RelativeLayout>(R.id.question7) to 7
        ).forEach {
            it.first.setOnClickListener { _ ->
                startActivity(AnswerActivity.getIntent(this, it.second))
            }
        }
    }
}
