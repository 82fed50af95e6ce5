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
    @JvmStatic
    fun InitCert(context: Context, cert: String): Boolean = cert.isNotBlank()

    @JvmStatic
    fun InitSdk(
        context: Context, isLogOn: Boolean, isGetOAID: Boolean, isGetVAID: Boolean, isGetAAID: Boolean,
        listener: IIdentifierListener
    ): Int = 1008612 // the code for an unsupported device
}
