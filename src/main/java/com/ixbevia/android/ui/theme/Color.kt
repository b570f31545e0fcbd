/*
 * Fixed palette of near-black and dark greys plus white and light greys that the app theme draws
 * from.
 */
package com.ixbevia.android.ui.theme

import androidx.compose.ui.graphics.Color

val ColorPrimary = Color(0xff121212)
val ColorPrimarySubtle = Color(0xff242424)
val ColorPrimarySubtleMore = Color(0xff666666)
val ColorSecondary = Color(0xffffffff)
val ColorSecondarySubtle = Color(0xffc5c5c5)
val ColorSecondarySubtleMore = Color(0xffd1d1d1)
