/*
 * Shows a bottom-anchored, non-cancelable consent dialog whose text links to the user agreement
 * and privacy policy, and records consent so the user is asked only once. showDialog is the entry
 * point: it checks a preference flag and either runs the caller's action at once or builds the
 * dialog and wires its two buttons. Consent is stored twice, as a preference that the main process
 * reads and as a marker file that getIsAgreement reads in other processes. The button setters work
 * before show() because init has already installed the layout.
 */
package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.umeng.commonsdk.utils.UMUtils
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Window setup runs in init, so it is in place before the dialog is first shown; the transparent,
 * zero-padding decor lets the layout span the full width at the bottom.
 */
class AgreementDialog(context: Context) : Dialog(context) {
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0,0,0,0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_agreement_new)
    }

    /**
     * Builds the message when the dialog is created, inserting the app's label, and makes the two
     * document names tappable links.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val applicationName = context.applicationInfo.loadLabel(context.packageManager)


        val userAgreement= SpannableString("《用户服务协议》")
        val privacyPolicy= SpannableString("《隐私政策》")

        val userAgreementSpan= object :ClickableSpan(){
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context,WebViewActivity.ProtocolEnum.ua)
            }
        }
        // The span covers the whole string from 0 to its length, so the brackets are tappable too;
        // EXCLUSIVE_EXCLUSIVE stops text appended next to it from joining the link.
        userAgreement.setSpan(userAgreementSpan,0,userAgreement.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicySpan= object :ClickableSpan(){
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context,WebViewActivity.ProtocolEnum.pp)
            }
        }
        privacyPolicy.setSpan(privacyPolicySpan,0,privacyPolicy.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val spanString = SpannableStringBuilder()
            .append("尊敬的用户欢迎使用“$applicationName“\n在您使用前请仔细阅读")
            .append(userAgreement).append("和").append(privacyPolicy).append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。定位和共享位置需要双方授权同意。")
       // Only when the build channel equals this value is an extra paragraph about background
       // auto-start added before the closing sentence; every other channel gets only the closing
       // sentence.
       if (BaseConstant.channel=="_xiaomi")
           spanString
               .append("\n\n请注意！应用为了能够在后台稳定为您提供定位服务，应用退到后台后会自启动。\n")
               .append("\n点击“同意”意味着您以阅读并同意。")
        else
            spanString.append("\n点击“同意”意味着您以阅读并同意。")

        findViewById<TextView>(R.id.agreementContent).text=spanString
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Replaces any earlier listener on the yes view; the callback receives this dialog so it can
     * dismiss it.
     */
    fun setOnPositiveClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            unit(this)
        }
    }
    fun setOnNegativeClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            unit(this)
        }
    }
    companion object {
        private const val AGREEMENT_KEY="AGREEMENT_KEY"
        /**
         * When the flag is already set, agree still runs so the marker file exists for other
         * processes, and the action runs with no UI. Otherwise accept dismisses, writes the file,
         * sets the flag and runs the action, while decline dismisses and finishes the activity, so
         * the action never runs.
         */
        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY))
                run {
                    agree(activity)
                    agreementAction()
                }
            else
                AgreementDialog(activity).apply {
                    // Back and outside taps cannot close the dialog, so one of the two buttons
                    // must be chosen.
                    setCancelable(false)

                    setOnPositiveClick {
                        it.dismiss()
                        agree(activity)
                        SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                        agreementAction()
                    }
                    setOnNegativeClick {
                        it.dismiss()
                        activity.finish()
                    }
                }.show()

        }

        /**
         * Returns the preference flag in the main process; in any other process it reads the
         * marker file, and a missing file or any read error gives false.
         */
        fun getIsAgreement(context: Context):Boolean {

            return if (UMUtils.isMainProgress(context))
                SPUtil.getInstance().getBoolean(AGREEMENT_KEY)
            else
            {
                // Other processes read the flag from the marker file written by agree()
                val f = File(context.filesDir, "app_agreement")
                if (f.exists()) {
                    try {
                        // readBoolean reads one byte and treats any nonzero value as true; agree
                        // writes the text "true", whose first byte is nonzero, so a written file
                        // reads true, while an empty file throws and is caught as false.
                        DataInputStream(FileInputStream(f)).use { input ->
                            input.readBoolean()
                        }
                    } catch (e: Exception) {
                        false

                    }
                } else {
                    false
                }
            }

        }

        private fun agree(context: Context) {
            val f = File(context.filesDir, "app_agreement")
            // Creates the files directory if it is missing; an existing marker file is left
            // unchanged, so repeat calls never rewrite it.
            if (f.parentFile == null || !f.parentFile.exists()) f.parentFile?.mkdirs()
            if (!f.exists()) {
                f.outputStream().use { output ->
                    output.write("true".toByteArray())
                }
            }
        }
    }
}
