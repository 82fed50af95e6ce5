/*
 * Sends three user-center requests (verification code, phone binding and token login) through
 * LocationNetworkUtil.sendPostSecret and turns each JSON reply into a call of the success or
 * failure callback. A reply counts as success only when its "code" is 200; any other code passes
 * the server's "msg" to failAction, and a parse error or missing field gives a fixed failure text.
 * The bind and login calls also send device and app identifiers, and on success they pass the
 * reply's "data" string to UserInfo2.updateUserInfo before calling successAction.
 */
package com.renlalio.baselibrary.model

import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

/**
 * Each call takes a success and a failure callback. Every request sends BaseConstant.user_type.
 */
public class LoginViewModel:ViewModel() {

     /**
      * user_id and phoneNumber are sent as given, with no format check here.
      */
     fun getVerifyCode(user_id:String,phoneNumber: String,successAction: () -> Unit,failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret("https://api.example/usercenter/app/sendCode",
                mapOf(
                    "user_id" to user_id,
                    "mobile" to phoneNumber,
                    "user_type" to BaseConstant.user_type
                ), {
                    iLog(this,it)
                    // getInt and getString throw when the reply is not JSON or lacks "code" or
                    // "msg", which lands in the catch; for example {"code":500,"msg":"x"} calls
                    // failAction("x").
                    try {
                        JSONObject(it).run{
                            val code = getInt("code")
                            val msg = getString("msg")
                            if (code == 200)
                                successAction.invoke()
                            else
                                failAction.invoke(msg)
                        }
                    }catch (e: Exception){
                        failAction.invoke("发送失败")
                    }
                },{
                    // A request-level failure is logged and reported with the same fixed text as a
                    // parse error, so the caller cannot tell the two apart.
                    iLog(this,it)
                    failAction.invoke("发送失败")
                })
    }
     /**
      * Both bind and login read the device and app fields from BaseConstant.context at call time,
      * so that context must be set before either is called.
      */
     fun bindMobile(phoneNumber: String,code_key:String,oaid: String?, successAction: () -> Unit,failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret("https://api.example/usercenter/app/bindMobile",
                mutableMapOf(
                    "mobile" to phoneNumber,
                    "code_key" to code_key,
                    "user_unique" to Settings.System.getString(
                        BaseConstant.context.contentResolver,
                        Settings.System.ANDROID_ID
                    ),
                    "user_version" to BaseConstant.versionName,
                    "user_platform" to BaseConstant.channel,
                    "user_package" to BaseConstant.context.packageName,
                    "user_system" to 1,
                    "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
                    "user_type" to BaseConstant.user_type
                ), {
                 try {
                     JSONObject(it).run{
                         val code =getInt("code")
                         val msg =getString("msg")
                         if (code == 200)
                         {
                             // If "data" is absent, getString throws before updateUserInfo or
                             // successAction run, and the catch reports the fixed bind-failure
                             // text instead.
                             UserInfo2.updateUserInfo(getString("data"))
                             successAction.invoke()
                         }
                         else
                             failAction.invoke(msg)
                     }
                 }catch (e: Exception){
                      failAction.invoke("绑定失败")
                 }
                  // The reply is logged after it has been handled, so the log line comes after
                  // whichever callback fired.
                  iLog(this,it)
                },{
                    iLog(this,it)
                    failAction.invoke("绑定失败")
                },
                if (oaid != null) mapOf("oaid" to oaid) else emptyMap())
    }

    /**
     * Sends the same device and app fields as bindMobile, with the token taking the place of the
     * phone number and code key.
     */
    fun oneClickLogin(token: String, oaid: String?, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret("https://api.example/usercenter/app/keyLogin",
                mutableMapOf(
                    "ali_token" to token,
                    "user_unique" to Settings.System.getString(
                        BaseConstant.context.contentResolver,
                        Settings.System.ANDROID_ID
                    ),
                    "user_version" to BaseConstant.versionName,
                    "user_platform" to BaseConstant.channel,
                    "user_package" to BaseConstant.context.packageName,
                    "user_system" to 1,
                    "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
                    "user_type" to BaseConstant.user_type
                ), {
                    iLog(this,it,"阿里云一键登录")
                    try {
                        JSONObject(it).run{
                            val code =getInt("code")
                            val msg = getString("msg")
                            if (code == 200)
                            {
                                UserInfo2.updateUserInfo(getString("data"))
                                successAction()
                            }
                            else
                                failAction.invoke(msg)
                        }
                    }catch (e: Exception){
                        failAction.invoke("登录失败")
                    }
                },{
                    iLog(this,it,"阿里云一键登录")
                    // Unlike the other two calls, a request-level failure here passes the raw
                    // error text to failAction rather than a fixed message.
                    failAction.invoke(it)
                },
                if (oaid != null) mapOf("oaid" to oaid) else emptyMap())
    }

}
