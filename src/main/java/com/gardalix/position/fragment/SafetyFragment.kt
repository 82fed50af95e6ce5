/*
 * Safety page: four tiles open the police, SOS, call and loss-code screens, and a fifth shares a
 * link. The share tile repeats MyFragment's flow: it shows a non-cancelable loading dialog, asks
 * the activity-scoped MyViewModel for the link, then either sends it as plain text or toasts the
 * error.
 */
package com.gardalix.position.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.activity.CallPoliceActivity
import com.gardalix.position.activity.LossCodeActivity
import com.gardalix.position.activity.UrgentActivity
import com.gardalix.position.activity.WheatCallPoliceActivity
import com.gardalix.position.model.MyViewModel
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast

class SafetyFragment : Fragment(R.layout.fragment_safety) {

    /**
     * Fetched from the activity on first access, so it is the same instance MyFragment uses within
     * one activity.
     */
    private val myViewModel:MyViewModel by lazy {
        //依附于Activity，使Fragment共享ViewModel数据
        ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    internal val loadingDialog by lazy {
        LoadingDialog(this.requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners look up views through requireView, so they can only be set once the view
        // exists.
        initListener()
    }

    private fun initListener() {
        requireView().findViewById<ConstraintLayout>(R.id.police).setOnClickListener {
            startActivity(Intent(requireContext(), CallPoliceActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.sos).setOnClickListener {
            startActivity(Intent(requireContext(),UrgentActivity::class.java))
        }

        requireView().findViewById<ConstraintLayout>(R.id.call).setOnClickListener {
            startActivity(Intent(requireContext(),WheatCallPoliceActivity::class.java))
        }

        requireView().findViewById<ConstraintLayout>(R.id.shareLocation).setOnClickListener {
            // Logs the same event id as MyFragment's share row, so statistics can't tell the two
            // entries apart.
            clickStatistics("60004_my_share")
            loadingDialog.show()
            // The dialog can't be cancelled, so both callbacks must dismiss it before doing
            // anything else.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, it)
                    type = "text/plain"
                }
                startActivity(shareIntent)
            },{
                loadingDialog.dismiss()
                toast(str = it)
            } )
        }

        requireView().findViewById<ConstraintLayout>(R.id.qrCode).setOnClickListener {
            startActivity(Intent(requireContext(), LossCodeActivity::class.java))
        }
    }
}
