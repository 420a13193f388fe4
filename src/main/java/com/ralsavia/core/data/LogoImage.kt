package com.ralsavia.core.data

import android.graphics.Bitmap
import com.ralsavia.core.model.LogoAnalysis

/** A loaded logo: the capped bitmap plus its contrast/mask analysis. */
class LogoImage(val bitmap: Bitmap, val analysis: LogoAnalysis)
