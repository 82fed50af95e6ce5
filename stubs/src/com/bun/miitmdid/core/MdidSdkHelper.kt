// Stand-in for the MSA OAID SDK: this device is reported as unsupported, so no OAID comes from it.
package com.bun.miitmdid.core

import android.content.Context

interface IdSupplier {
    val oaid: String?
}

fun interface IIdentifierListener {
    fun onSupport(idSupplier: IdSupplier?)
}

object MdidSdkHelper {
    /** InitSdk's code for an unsupported device */
    const val INIT_ERROR_DEVICE_NOSUPPORT = 1008612

    @JvmStatic
    fun InitCert(context: Context, cert: String): Boolean = cert.isNotBlank()

    @JvmStatic
    fun InitSdk(
        context: Context, isLogOn: Boolean, isGetOAID: Boolean, isGetVAID: Boolean, isGetAAID: Boolean,
        listener: IIdentifierListener
    ): Int = INIT_ERROR_DEVICE_NOSUPPORT
}
