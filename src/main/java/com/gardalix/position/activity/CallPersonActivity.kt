/*
 * Edits a contact name. The field starts with the name passed through getIntent, and leaving the
 * screen returns the edited text under CALL_PERSON_KEY.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.gardalix.position.R

class CallPersonActivity : AppCompatActivity(R.layout.activity_call_person) {

    companion object {
        const val CALL_PERSON_KEY = "call_person_k"

        fun getIntent(context: Context, person: String): Intent {
            return Intent(context, CallPersonActivity::class.java).apply {
                putExtra(CALL_PERSON_KEY, person)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves the field empty.
        findViewById<EditText>(R.id.callPerson).setText(intent?.getStringExtra(CALL_PERSON_KEY) ?: "")
    }

    override fun finish() {
        val name = findViewById<EditText>(R.id.callPerson).text.toString()
        // An empty field sets no result, so the caller receives the default RESULT_CANCELED with
        // no data.
        if (name.isNotEmpty()) {
            val intent = Intent().apply {
                putExtra(CALL_PERSON_KEY, name)
            }
            setResult(RESULT_OK, intent)
        }
        super.finish()
    }

}
