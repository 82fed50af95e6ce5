/*
 * Shows an editable name, prefilled from the launch extra, and hands it back when the screen
 * closes. Only a non-empty name produces RESULT_OK; an empty field leaves the default cancelled
 * result.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

class CallPersonActivity : AppCompatActivity(R.layout.activity_call_person) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callPersonView = findViewById<EditText>(R.id.callPerson)
        val person = intent?.getStringExtra(CALL_PERSON_KEY)?:""
        callPersonView.setText(person)
    }

    override fun finish() {
        val person = findViewById<EditText>(R.id.callPerson).text.toString()
        // With an empty field no result is set, so the caller sees RESULT_CANCELED and no extra.
        if(person.length > 0){
            val intent = Intent()
            intent.putExtra(CALL_PERSON_KEY,person)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    companion object{
        /**
         * Public so the caller can read the returned name under the same key.
         */
        const val CALL_PERSON_KEY = "call_person_k"

        fun getIntent(context: Context,person:String): Intent {
            val intent = Intent(context, CallPersonActivity::class.java)
            intent.putExtra(CALL_PERSON_KEY, person)
            return intent
        }
    }
}
