/*
 * Fetches the device OAID through MdidSdkHelper, first making sure a certificate PEM exists at
 * filesDir/cert/cert.pem and downloading it with OkHttp when it is missing or a refresh is
 * requested. getOaid hands the shared isCall flag to fetchOaid as its refresh flag. fetchOaid
 * loads the certificate, starts the SDK and turns either the SDK callback or the InitSdk return
 * code into one suspended Result. isCall is shared by the callback, the return-code branches and
 * the one-time certificate retry, so that the continuation is resumed only once.
 */
package lib.xintong

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.serverUrl
import com.renlalio.baselibrary.utils.iLog
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.comment.oaid.XinTongIdentification
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 信通院OAID
 */
class OaidImpl : XinTongIdentification {
    /**
     * Created on the first certificate download and reused for later ones.
     */
    private val okHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * 是否调用了相关回调方法
     */
    var isCall: Boolean = false

    /**
     * 获取oaid
     */
    override suspend fun getOaid(context: Context): String? {
        "调用获取oaid"
            .iLog(this, "信通院")
        // isCall stays true after any delivered result, so a later call on the same instance
        // passes true here and downloads the certificate again. getOrNull turns every failure into
        // null.
        return fetchOaid(isCall).getOrNull()
    }

    /**
     * 加载动态库
     */
    override fun loadLibrary() {
        "加载so库"
            .iLog(this, "信通院")
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("msaoaidsec");
    }

    /**
     * 获取OAID id
     */
    private suspend fun fetchOaid(isRefresh: Boolean = false): Result<String?> {
        if (isRefresh) {
            "刷新证书"
                .iLog(this)
        }
        //证书文件夹路径
        val pemDir = File(BaseConstant.context.filesDir, "cert")
        if (!pemDir.exists()) {
            pemDir.mkdirs()
        }
        //证书文件
        val pemFile = File(pemDir, "cert.pem")
        // An existing file with isRefresh false skips the network. With isRefresh true, the file
        // is downloaded even if it exists.
        val hasCert = if (pemFile.exists() && !isRefresh) {
            true
        } else {
            // fetchCertFile blocks in OkHttp's execute(), so it runs on the IO dispatcher.
            val result = withContext(Dispatchers.IO) {
                //证书不存在或需要刷新时重新下载
                fetchCertFile(pemFile)
            }
            result.isSuccess
        }
        // A failed refresh returns failure here even when an older cert.pem is still on disk.
        if (!hasCert) {
            "更新证书失败"
                .iLog(this, "信通院")
            return Result.failure(Exception("更新证书失败"));
        }
        MdidSdkHelper.InitCert(BaseConstant.context, pemFile.readText())

        return suspendCoroutine { continuation ->
            // Each call waits for its own result, so a callback from this call is not ignored
            // because an earlier call already had one.
            isCall = false
            val ret = MdidSdkHelper.InitSdk(
                BaseConstant.context,
                false, true, false, false
            ) { idSupplier ->
                val oaid = idSupplier?.oaid
                "信通院oaid:${oaid}"
                    .iLog(this, "信通院")
                // Resuming the same continuation twice throws IllegalStateException. So a callback
                // that arrives after a return-code branch has already resumed is dropped here.
                if (isCall) return@InitSdk
                isCall = true
                if (oaid != null) {
                    continuation.resume(Result.success(oaid))
                } else {
                    continuation.resume(Result.failure(Exception("获取失败")))
                }
            }

            //InitSdk 返回码
            when (ret) {
                // Each failing branch sets isCall before it resumes, so a callback that arrives
                // later returns at the guard above.
                1008612 -> {
                    "不支持的设备"
                        .iLog(this, "信通院")
                    isCall = true
                    continuation.resume(Result.failure(Exception("不支持的设备")))
                }

                1008613 -> {
                    "加载配置文件出错"
                        .iLog(this, "信通院")
                    isCall = true
                    continuation.resume(Result.failure(Exception("加载配置文件出错")))
                }

                1008611 -> {
                    "不支持的厂商"
                        .iLog(this, "信通院")
                    isCall = true
                    continuation.resume(Result.failure(Exception("不支持的厂商")))
                }

                // This branch does not resume, so the result comes only from the InitSdk callback.
                1008614 -> {
                    "调用成功，获取接口是异步的"
                        .iLog(this, "信通院")
                }

                1008615 -> {
                    "sdk 调用出错"
                        .iLog(this, "信通院")
                    isCall = true
                    continuation.resume(Result.failure(Exception("sdk 调用出错")))
                }

                1008616 -> {
                    "证书未初始化或证书无效"
                        .iLog(this, "信通院")
                    // If a result was already delivered, or this call is the retry with a fresh
                    // certificate, this ends with null instead of retrying.
                    if (isCall || isRefresh) {
                        continuation.resume(Result.success(null))
                        return@suspendCoroutine
                    }
                    // GlobalScope is not cancelled with the caller, so the retry keeps running
                    // even if the waiting coroutine is cancelled.
                    GlobalScope.launch {
                        "更新证书，只进行一次"
                            .iLog(this, "信通院")
                        // Setting isCall first makes getOaid force a certificate download, and a
                        // second 1008616 in that refreshing call then takes the null branch above,
                        // so the retry runs once.
                        isCall = true
                        val oaid = getOaid(BaseConstant.context)
                        // getOaid has already turned any failure of the retry into null, so this
                        // branch resumes only with success, possibly holding null.
                        continuation.resume(Result.success(oaid))
                    }
                }

                // As with the asynchronous code, the callback delivers the result.
                1008610 -> {
                    "调用成功，获取接口是同步的"
                        .iLog(this, "信通院")
                }

                else -> {
                    return@suspendCoroutine
                }
            }
        }
    }

    /**
     * 拉取cert文件
     */
    private fun fetchCertFile(pemFile: File): Result<Unit> {
        val url =
            "https://certs.example/android_oaid_cert_xt/${BaseConstant.context.packageName}.cert.pem"
        "从:${url}更新证书"
            .iLog(this)
        val request = Request.Builder().url(serverUrl(url)).get().build()
        // execute() blocks, and its network exceptions become a failure Result.
        val response = runCatching { okHttpClient.newCall(request).execute() }.getOrElse { return Result.failure(it) }

        // A non-2xx status becomes a failure carrying the HTTP status message.
        return if (response.isSuccessful) {
            val bytes = response.body?.bytes()
            // A null body is reported as failure and leaves any existing file untouched.
            if (bytes != null) {
                // outputStream() replaces the existing file, and use closes the stream even if
                // write throws.
                pemFile.outputStream().use {
                    it.write(bytes)
                }
                "更新证书成功"
                    .iLog(this)
                Result.success(Unit)
            } else {
                Result.failure(Exception("更新证书失败"))
            }
        } else {
            Result.failure(Exception(response.message))
        }
    }
}
