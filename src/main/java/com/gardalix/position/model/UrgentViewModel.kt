/*
 * Wraps four emergency-contact calls to one server: list, add, delete and send help. Each call is
 * a secret POST made through LocationNetworkUtil.sendPostSecret, and the returned request is kept
 * in that call's own field. Before sending, each method cancels the earlier request held in that
 * field, so only the newest request of each kind stays live. Each response is parsed as JSON, and
 * a "code" of 200 leads to successAction. Anything else reaches failAction with a message, and
 * onCleared cancels whatever is still pending.
 */
package com.gardalix.position.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.gardalix.position.bean.UrgentBean
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class UrgentViewModel : ViewModel() {

    /**
     * One slot per call kind, so a repeat call can cancel only its own earlier request; all four
     * start null until the first call.
     */
    private var getUrgentList: StringRequest? = null
    private var addUrgentList: StringRequest? = null
    private var deletedUrgentList: StringRequest? = null
    private var sendHelp: StringRequest? = null

    private val gson = Gson()

    fun requestGetUrgentList(
        userId: Int,
        successAction: (List<UrgentBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        // Cancelling first means a quick second request drops the first one's callbacks, and only
        // the newest reply reaches the caller.
        getUrgentList?.cancel()
        getUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.app.example/weilaixing/urgency/fastLinkmanList",
            mapOf(
                "user_id" to userId
            ),
            {
                iLog(it, "紧急联系人列表")
                try {
                    val jsonObject = JSONObject(it)
                    // "msg" is read before "code" is checked, so a reply with code 200 but no
                    // "msg" throws and is reported through the catch as a failure.
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        val list = ArrayList<UrgentBean>()
                        // A reply such as {"code":200,"msg":"ok","data":[{...},{...}]} yields a
                        // two-item list, in the server's order; an empty array gives an empty
                        // list.
                        val jsonArray = jsonObject.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            // getString returns each element's JSON text, which Gson then maps
                            // onto UrgentBean.
                            val bean = gson.fromJson(jsonArray.getString(i), UrgentBean::class.java)
                            list.add(bean)
                        }
                        // successAction runs inside the try, so an exception it throws also
                        // triggers failAction with the fixed text.
                        successAction(list)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    // Parse errors get this fixed text instead of the server's message.
                    failAction("获得紧急联系人列表失败")
                    e.printStackTrace()
                }
            },
            {
                // The error callback covers transport or HTTP failure and always passes this same
                // fixed text, never server detail.
                failAction("获得紧急联系人列表失败")
                eLog(it, "紧急联系人列表")
            }
        )
    }

    /**
     * Both the phone number and user id are sent, and only the status code is checked; no data
     * from the reply is passed on.
     */
    fun requestAddUrgent(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        addUrgentList?.cancel()
        addUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.app.example/weilaixing/urgency/addFastLinkman",
            mapOf(
                "user_id" to userId,
                "fred_phone" to phoneNumber
            ),
            {
                iLog(it, "增加紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("增加紧急联系人失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("增加紧急联系人失败")
                eLog(it, "增加紧急联系人")
            }
        )
    }

    /**
     * Takes the same fields as requestAddUrgent, so a contact is named by user id plus phone
     * number.
     */
    fun requestDeleteUrgent(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        deletedUrgentList?.cancel()
        deletedUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.app.example/weilaixing/urgency/deleFastLinkman",
            mapOf(
                "user_id" to userId,
                "fred_phone" to phoneNumber
            ),
            {
                iLog(it, "删除紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("删除紧急联系人失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("删除紧急联系人失败")
                eLog(it, "删除紧急联系人")
            }
        )
    }

    /**
     * Sends "user_type" fixed at 5 along with the user id, and reports only success or failure.
     */
    fun requestSendHelp(
        userId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        sendHelp?.cancel()
        sendHelp = LocationNetworkUtil.sendPostSecret(
            "https://position.app.example/weilaixing/urgency/sendHelpMessage",
            mapOf(
                "user_id" to userId,
                "user_type" to 5
            ),
            {
                iLog(it, "发送求助")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送求助失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送求助失败")
                eLog(it, "发送求助")
            }
        )
    }

    /**
     * Cancelling every slot on clear keeps callbacks from reaching a screen that has been torn
     * down.
     */
    override fun onCleared() {
        super.onCleared()
        getUrgentList?.cancel()
        addUrgentList?.cancel()
        deletedUrgentList?.cancel()
        sendHelp?.cancel()
    }
}
