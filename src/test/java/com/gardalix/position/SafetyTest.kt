/*
 * Robolectric tests for the safety tools and the profile tab: the alarm sound and animation,
 * urgent contacts and their help message, fake incoming calls with and without a delay, reminder
 * navigation, the anti-loss QR code, sharing, feedback and the profile rows. Each test opens
 * screens and taps visible labels through the Host helpers, then checks the resulting screen,
 * toast, intent, server record or decoded image. Tests that need a second user log in as each
 * phone in turn to read what the other sent.
 */
package com.gardalix.position

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.gardalix.position.activity.AnswerActivity
import com.gardalix.position.activity.CallPoliceActivity
import com.gardalix.position.activity.FeedbackActivity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.activity.IncomingCallActivity
import com.gardalix.position.activity.LossCodeActivity
import com.gardalix.position.activity.QRCodeResultActivity
import com.gardalix.position.activity.SendFeedbackActivity
import com.gardalix.position.activity.UrgentActivity
import com.gardalix.position.activity.WheatCallPoliceActivity
import com.gardalix.position.fragment.MessageFragment
import com.gardalix.position.model.MessageViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafetyTest : Host() {
    /** Robolectric's media player needs to be told how long each sound is. */
    @Before
    fun sounds() {
        // Every sound reports a duration of 2,000 ms and a preparation delay of zero, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    }

    @Test
    fun theAlarmButtonTogglesTheSoundAndAnimationAndStopsWithTheScreen() {
        val screen = open(CallPoliceActivity::class.java)
        val button = screen.findViewById<ImageView>(R.id.playPolice)
        val animation = screen.findViewById<ImageView>(R.id.animationView).drawable as AnimationDrawable
        // The first press starts the sound and animation, the second stops the animation, and the
        // third starts it again before another screen covers it.
        button.performClick()
        assertTrue(button.isSelected)
        assertTrue(animation.isRunning)
        button.performClick()
        assertFalse(animation.isRunning)
        button.performClick()
        // Covering the screen pauses the alarm, and closing the cover resumes it because it was
        // running.
        open(AnswerActivity::class.java)
        assertFalse(animation.isRunning)
        close()
        assertTrue(animation.isRunning)
        // Stopped by the user, it stays stopped when the screen comes back.
        button.performClick()
        open(AnswerActivity::class.java)
        close()
        assertFalse(animation.isRunning)
    }

    @Test
    fun urgentContactsAreAddedAndHelpReachesEveryContact() {
        // The friend's account is created first; the test then continues as the other user, who
        // adds the friend's phone.
        val friend = loginAs("13600000002")
        loginAs("13600000001")
        config()
        // Starts a trial, ignoring its callback, before the urgent screen is opened.
        PagerEnum.tryTrial { _, _ -> }
        open(UrgentActivity::class.java)
        tap("发送求助")
        // With no contacts, sending help only shows a toast.
        assertEquals("请先添加紧急联系人", toast)
        tap("添加紧急联系人")
        // Ten digits are rejected; the eleven-digit number on the next try is accepted.
        type(R.id.urgentEditText, "1360000000")
        tap("添加")
        assertEquals("请输入11位手机号码", toast)
        type(R.id.urgentEditText, "13600000002")
        tap("添加")
        settle(200)
        assertEquals("添加成功", toast)
        assertNotNull(find("13600000002"))
        tap("发送求助")
        tap("确定")
        settle(200)
        assertEquals("发送成功", toast)
        // Logged in as the contact, the urgent message list should hold exactly one entry.
        loginAs("13600000002")
        var urgent = 0
        MessageViewModel().requestMessage(MessageFragment.MessageType.urgent, friend.user_id, 1, { urgent = it.size }, {})
        settle(200)
        assertEquals(1, urgent)
        // Back as the sender, whose screen is still open, deleting the only contact empties the
        // list.
        loginAs("13600000001")
        tap("删除")
        tap("确定")
        settle(200)
        assertNotNull(find("还没有紧急联系人"))
    }

    @Test
    fun aFakeCallComesAtOnceWithTheChosenCaller() {
        open(WheatCallPoliceActivity::class.java)
        // Before any choice the screen shows the default caller name and the default ringtone.
        assertEquals("老公", current.findViewById<TextView>(R.id.policeText).text)
        assertEquals("默认铃声", current.findViewById<TextView>(R.id.ringText).text)
        tap("发起来电")
        assertTrue(current is IncomingCallActivity)
        assertEquals("老公", current.findViewById<TextView>(R.id.callName).text)
        tap("接听")
        // Answering shows the hang-up button, and hanging up finishes the call screen.
        assertTrue(current.findViewById<ImageView>(R.id.guaduan).isShown)
        val call = current
        current.findViewById<ImageView>(R.id.guaduan).performClick()
        settle()
        assertTrue(call.isFinishing)
    }

    @Test
    fun aDelayedCallCountsDownOnTheButtonThenRings() {
        open(WheatCallPoliceActivity::class.java)
        tap("来电时间")
        tap("5秒后来电")
        // Finishing the screen that the row opened returns to the setup screen, which now shows
        // the five-second delay.
        current.finish()
        settle()
        assertEquals("延迟5秒", current.findViewById<TextView>(R.id.callTimeText).text)
        tap("发起来电")
        assertTrue(current is WheatCallPoliceActivity)
        // During the countdown the screen stays on setup, and the button keeps its label prefix
        // but is disabled.
        assertTrue(current.findViewById<TextView>(R.id.startCall).text.startsWith("发起来电"))
        assertFalse(current.findViewById<TextView>(R.id.startCall).isEnabled)
        val setup = current
        // 5,100 ms is just past the five-second delay.
        settle(5_100)
        assertTrue(current is IncomingCallActivity)
        // Rejecting the call closes the setup screen too.
        tap("拒绝")
        assertTrue(setup.isFinishing)
    }

    @Test
    fun theReminderDateRowLeadsToTheContentThenTheAddScreen() {
        open(com.gardalix.position.activity.ReminderActivity::class.java)
        tap("约会提醒")
        assertTrue(current is com.gardalix.position.activity.ReminderContentActivity)
        tap("添加提醒")
        assertTrue(current is com.gardalix.position.activity.AddReminderActivity)
    }

    @Test
    fun theAntiLossCodeDecodesBackToTheEnteredLinesAndSavesToTheGallery() {
        open(LossCodeActivity::class.java)
        type(R.id.nameEditText, "张三")
        type(R.id.phoneNumberEditText, "13600000003")
        tap("生成防丢码")
        assertTrue(current is QRCodeResultActivity)
        settle(200)
        val bitmap = (current.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The copy to ARGB_8888 makes getPixels return packed ARGB ints, the form
        // RGBLuminanceSource reads; HybridBinarizer and QRCodeReader then recover the encoded
        // text.
        bitmap.copy(Bitmap.Config.ARGB_8888, false).getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The text begins with the name line and then the phone line, each ending in a newline.
        assertTrue(text.startsWith("姓名:张三\n手机号码:13600000003\n"))
        tap("保存到相册")
        assertEquals("保存成功,目录:/DCIM/ccc/Image.png", toast)
        // The latest content-resolver insert is the gallery save: a row in the external MediaStore
        // images named Image.png.
        val saved = shadowOf(current.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Image.png", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun theSafetyAndProfileTabsShareTheLink() {
        open(HomeActivity::class.java)
        tap("安全")
        tap("分享位置")
        settle(200)
        // Sharing from the safety tab sends an ACTION_SEND intent; sharing from the profile tab
        // puts an http link in the intent's text.
        assertEquals(Intent.ACTION_SEND, intents.last().action)
        tap("我的")
        tap("分享给好友")
        settle(200)
        assertTrue(intents.last().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http://"))
    }

    @Test
    fun feedbackWithAPictureReachesTheServer() {
        loginAs("13600000004")
        open(FeedbackActivity::class.java)
        tap("提交反馈")
        assertTrue(current is SendFeedbackActivity)
        tap("提交")
        assertEquals("请输入您的问题", toast)
        type(R.id.inputText, "地图打不开")
        // The counter counts characters: the five-character text shows 5 against a limit of 255.
        assertEquals("5/255字", current.findViewById<TextView>(R.id.textCount).text)
        tap("提交")
        // Each empty field is caught in turn, the problem text first and then the contact, before
        // anything is sent.
        assertEquals("请输入联系方式", toast)
        type(R.id.callText, "13600000004")
        tap("提交")
        settle(200)
        assertEquals("反馈成功", toast)
        // A loading dialog was shown during the submit, and the server stored the typed problem
        // text as the content.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.loadingTitle)?.text == "请稍后..." })
        assertEquals("地图打不开", server.feedback().last()["content"])
    }

    @Test
    fun theProfileTabShowsTheTrialAndTheIdAndCopiesTheContacts() {
        val me = loginAs("13600000005")
        config()
        PagerEnum.tryTrial { _, _ -> }
        open(HomeActivity::class.java)
        tap("我的")
        assertNotNull(find("试用会员"))
        // A long press on the avatar shows the user's id in a toast.
        current.findViewById<ImageView>(R.id.userIcon).performLongClick()
        assertEquals("ID:${me.user_id}", toast)
        tap("使用教程")
        assertTrue(current is com.gardalix.position.activity.UseTutorialsActivity)
        close()
        tap("意见反馈")
        // The second end icon copies a contact address to the clipboard, which is read back as the
        // first clip item.
        current.findViewById<ImageView>(R.id.endIcon2).performClick()
        assertEquals("复制成功", toast)
        val clipboard = current.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("feedback@support.example", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun profileRowsOpenTheQuestionsAboutAndSettingsPages() {
        open(HomeActivity::class.java)
        tap("我的")
        tap("常见问题")
        tap("如何添加好友？")
        assertTrue(current is AnswerActivity)
        // Two closes go back through the question list to the profile tab.
        close(); close()
        tap("设置")
        tap("隐私政策")
        assertTrue(current is WebViewActivity)
        // The privacy row opens the base library's web view with its title set.
        assertEquals("隐私政策", current.findViewById<TextView>(com.renlalio.baselibrary.R.id.webTitle).text)
    }
}
