/*
 * Opens a scrollable question-and-answer page and highlights one of seven answer rows, chosen by
 * the index extra, then scrolls that row into view. The highlight is applied once layout has run.
 * The first touch anywhere in the window clears it, and the isSet flag links those two steps.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.gardalix.position.R

class AnswerActivity : AppCompatActivity(R.layout.activity_question_answer) {

    companion object {
        private const val INDEX_KEY = "index_k"

        /**
         * Callers should pass an index from 1 to 7. Any other value leaves answerView null, so the
         * page opens with no highlight and no scroll.
         */
        fun getIntent(context: Context, index: Int): Intent {
            val intent = Intent(context, AnswerActivity::class.java)
            intent.putExtra(INDEX_KEY, index)
            return intent
        }
    }

    private var isSet = false

    private val answerView by lazy {
        when (intent?.getIntExtra(INDEX_KEY, 1)) {
            1 -> findViewById<LinearLayout>(R.id.question1)
            2 -> findViewById<LinearLayout>(R.id.question2)
            3 -> findViewById<LinearLayout>(R.id.question3)
            4 -> findViewById<LinearLayout>(R.id.question4)
            5 -> findViewById<LinearLayout>(R.id.question5)
            6 -> findViewById<LinearLayout>(R.id.question6)
            7 -> findViewById<LinearLayout>(R.id.question7)
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posting waits until the row has been laid out, so its top is measured. Before layout it
        // would read 0.
        answerView?.post {
            isSet = true
            answerView?.setBackgroundColor(Color.parseColor("#c9e7ff"))
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, answerView?.top ?: 0)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (isSet) {
            isSet = false
            answerView?.setBackgroundColor(Color.TRANSPARENT)
        }
        return super.dispatchTouchEvent(ev)
    }
}
