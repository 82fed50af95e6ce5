package com.gardalix.position.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Hashtable

object QRCodeUtil {

    /**
     * 创建二维码
     *
     * @param content 二维码内容
     * @param width 二维码宽
     * @param height 二维码高
     * @param character_set 编码
     * @param error_correction 错误等级  M L H  L = ~7%　M = ~15%　Q = ~25%　H = ~30%
     * @param margin 边距
     * @param color_black 二维码黑色区域 默认为0xFF000000
     * @param color_white 二维码白色区域 默认为0xFFFFFFFF
     *
     * @return 二维码bitmap
     */
    @JvmOverloads
    fun createQRCodeBitmap(
        content: String,
        width: Int,
        height: Int,
        character_set: String = "UTF-8",
        error_correction: String = "H",
        margin: String = "2",
        color_black: Int = Color.BLACK,
        color_white: Int = Color.WHITE
    ): Bitmap? {
        /** 1.参数合法性判断  */
        if (TextUtils.isEmpty(content)) { // 为空判断
            // Empty content yields null rather than reaching the encoder.
            return null
        }

        // Negative sizes return null; zero passes this check and is left to the encoder.
        if (width < 0 || height < 0) { // 宽和高都需要 >=0
            return null
        }

        try {
            /** 2.设置二维码相关配置,生成BitMatrix(位矩阵)对象  */
            val hst = Hashtable<EncodeHintType, String>()
            hst[EncodeHintType.CHARACTER_SET] = character_set // 字符转码格式设置
            // ZXing takes these hints as strings: "L", "M", "Q" or "H" for the level, and the
            // margin in modules.
            hst[EncodeHintType.ERROR_CORRECTION] = error_correction // 容错等级设置
            hst[EncodeHintType.MARGIN] = margin // 空白边距设置
            // The matrix is already width × height, so each pixel maps to one cell and no further
            // scaling is needed.
            val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst)

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值  */
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) { // bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix[x, y]) {
                        // Row-major index: with width 200, pixel (5, 3) is at 3 * 200 + 5 = 605.
                        pixels[y * width + x] = color_black // 设置二维码黑色区域
                    } else {
                        pixels[y * width + x] = color_white // 设置二维码白色区域
                    }
                }
            }

            /** 4.创建bitmap对象,根据像素数组设置bitmap每个像素点的颜色值  */
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Stride equals width because the array has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        // Reached only after a WriterException, so callers must handle null.
        return null
    }
}
