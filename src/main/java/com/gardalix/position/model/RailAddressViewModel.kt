/*
 * Sends the list, add, update and delete calls for rail entries as POST requests through
 * LocationNetworkUtil.sendPostSecret, and reports each outcome to the caller through success and
 * failure lambdas. Each method keeps its latest request in its own field and cancels the previous
 * one before sending again, so only one request of each kind is in flight. Responses are parsed as
 * JSON, and only a code of 200 counts as success. onCleared cancels all four stored requests when
 * the ViewModel goes away.
 */
package com.gardalix.position.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.gardalix.position.bean.RailAddressBean
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class RailAddressViewModel:ViewModel() {

    /**
     * Holds the pending list request so that a repeat call or onCleared can cancel it; it stays
     * null until the first call.
     */
    private var railListRequest: StringRequest?=null

    /**
     * failAction takes the message as its receiver, so a caller's lambda reads it as this rather
     * than it.
     */
    fun requestRailList(
        mySelfId: Int,
        friendId: Int,
        successAction: (List<RailAddressBean>) -> Unit,
        failAction: String.() -> Unit
    ) {
        // Cancelling first means a second call while one is still pending drops the earlier
        // request, so a superseded result is not delivered.
        railListRequest?.cancel()
        railListRequest = LocationNetworkUtil.sendPostSecret(
            "http://rail-api.example/weilaixing/first/scopeList",
            mapOf(
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId
            ),
            {
                iLog(this, it, "围栏列表")
                try {
                    // Any JSON error here, such as a body that is not an object or lacks msg, code
                    // or data, goes to the outer catch and reports the fixed failure text.
                    val json = JSONObject(it)
                    // msg is read before code is checked, so a reply with code 200 but no msg
                    // still ends in failAction instead of successAction.
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {
                        //成功。
                        val scopes = arrayListOf<RailAddressBean>()
                        val scopesArray = json.getJSONArray("data")
                        val gson = Gson()
                        // Each entry is re-serialised and mapped to RailAddressBean by Gson; an
                        // entry that fails this is dropped without reporting, so three entries
                        // with one bad one give a list of two.
                        for (i in 0 until scopesArray.length()) {
                            try {
                                val scopeJsonStr = scopesArray.getJSONObject(i).toString()
                                val scope = gson.fromJson(scopeJsonStr, RailAddressBean::class.java)
                                scopes.add(scope)
                            } catch (e: Exception) {
                                // entries that cannot be parsed are skipped
                            }
                        }
                        // An empty data array still counts as success and passes an empty list.
                        successAction.invoke(scopes)
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("获得围栏列表失败")
                    e.printStackTrace()
                }
            },
            {
                // Network or HTTP errors come here, where the failure text is the same string that
                // is used as the log tag.
                failAction.invoke("围栏列表")
                eLog(this, it, "围栏列表")
            }
        )
    }

    /**
     * Same role as railListRequest, for add calls only; each request kind has its own field, so an
     * add never cancels a pending list, update or delete.
     */
    private var addRailRequest: StringRequest?=null

    fun requestAddRail(
        mySelfId: Int,
        friendId: Int,
        self_phone: String,
        fred_phone: String,
        distance: Int,
        remark: String,
        longitude: String,
        latitude: String,
        place_str: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // Unlike the list and delete calls, failAction here is a plain one-argument lambda, so
        // callers read the message as it.
        addRailRequest?.cancel()
        addRailRequest = LocationNetworkUtil.sendPostSecret(
            "http://rail-api.example/weilaixing/first/plusScope",
            mapOf(
                "self_phone" to self_phone,
                "fred_phone" to fred_phone,
                "distance" to distance,
                "application" to 5,
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId,
                "remark" to remark,
                "longitude" to longitude,
                "latitude" to latitude,
                "place_str" to place_str
            ),
            {
                iLog(this, it, "增加围栏")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    // A non-200 code passes the server's msg to failAction, while a parse error
                    // passes the fixed text from the catch below.
                    if (json.getInt("code") == 200) {
                        //成功
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("增加围栏失败")
                    e.printStackTrace()
                }
            },
            {
                failAction.invoke("增加围栏失败")
                eLog(this, it, "增加围栏")
            }
        )
    }

    private var modifyRailRequest: StringRequest?=null

    fun requestModifyRail(
        id: Int,
        mySelfId: Int,
        friendId: Int,
        distance: Int,
        remark: String,
        longitude: String,
        latitude: String,
        place_str: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // The id picks the entry to update, and the remaining fields are sent again as its new
        // values.
        modifyRailRequest?.cancel()
        modifyRailRequest = LocationNetworkUtil.sendPostSecret(
            "http://rail-api.example/weilaixing/first/updateScope",
            mapOf(
                "id" to id,
                "distance" to distance,
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId,
                "remark" to remark,
                "longitude" to longitude,
                "latitude" to latitude,
                "place_str" to place_str
            ),
            {
                iLog(this, it, "修改围栏")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {
                        //修改成功。

                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("修改失败")
                    e.printStackTrace()
                }
            },
            {
                failAction.invoke("修改失败")
                eLog(this, it, "修改围栏")
            }
        )
    }

    private var deleteRailRequest: StringRequest?=null

    /**
     * Only the id and the two user ids are sent; the reply has the same code and msg shape that
     * the other methods parse.
     */
    fun requestDeleteRail(
        id: Int,
        mySelfId: Int,
        friendId: Int,
        successAction: () -> Unit,
        failAction: String.() -> Unit
    ) {
        deleteRailRequest?.cancel()
        deleteRailRequest = LocationNetworkUtil.sendPostSecret(
            "http://rail-api.example/weilaixing/first/deleteScope",
            mapOf(
                "id" to id,
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId
            ),
            {
                iLog(this, it, "删除围栏")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {
                        //删除成功
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("删除失败")
                    e.printStackTrace()
                }
            },
            {
                failAction.invoke("删除失败")
                eLog(this, it, "删除围栏")
            }
        )
    }

    /**
     * Cancels every stored request so that none of the callbacks runs after the ViewModel is
     * cleared; a field that is still null is skipped.
     */
    override fun onCleared() {
        super.onCleared()
        railListRequest?.cancel()
        addRailRequest?.cancel()
        modifyRailRequest?.cancel()
        deleteRailRequest?.cancel()
    }
}
