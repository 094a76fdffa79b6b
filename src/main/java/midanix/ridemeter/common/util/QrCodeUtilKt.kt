@file:JvmName("QrCodeUtilKt")

package midanix.ridemeter.common.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

/**
 * Generate QR code bitmap for the given text
 * @param text The text to encode in the QR code
 * @param width Width of the QR code in pixels
 * @param height Height of the QR code in pixels
 * @param isDarkTheme Whether to use dark theme colors (white modules) or light theme (black modules)
 * @return Bitmap of the QR code, or an empty bitmap if encoding failed
 */
fun generateQRCode(text: String, width: Int, height: Int, isDarkTheme: Boolean): Bitmap {
    val qrCodeWriter = MultiFormatWriter()
    val bitMatrix: BitMatrix = try {
        qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
    } catch (e: IllegalArgumentException) {
        // ZXing throws IllegalArgumentException for empty text or bad dimensions. A fresh
        // ARGB_8888 bitmap is fully transparent, so nothing is drawn.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    } catch (e: WriterException) {
        // Text that does not fit in a QR code yields the same empty bitmap.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    // Theme-aware colors: dark theme = white modules, light theme = black modules, transparent background
    val foregroundColor = if (isDarkTheme) Color.WHITE else Color.BLACK
    val backgroundColor = Color.TRANSPARENT

    // QR encoding can return a matrix larger than the requested size, so the pixel buffer and
    // bitmap use the matrix dimensions.
    val pixels = IntArray(bitMatrix.width * bitMatrix.height)
    for (y in 0 until bitMatrix.height) {
        // Pixels are stored row by row. With width 200, row 3 starts at index 600.
        val offset = y * bitMatrix.width
        for (x in 0 until bitMatrix.width) {
            pixels[offset + x] = if (bitMatrix[x, y]) foregroundColor else backgroundColor
        }
    }

    val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
    // Stride equals width because rows are packed with no padding.
    bitmap.setPixels(pixels, 0, bitMatrix.width, 0, 0, bitMatrix.width, bitMatrix.height)
    return bitmap
}
