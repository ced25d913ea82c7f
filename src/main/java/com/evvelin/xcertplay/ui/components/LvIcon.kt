/*
 * Wraps the Material Icon and Button so that a drawable resource id is drawn as the ImageVector
 * that IconVectors returns for the current resources and that id. LvIconButton builds on LvIcon:
 * it sizes the icon at 18 dp and tints it with the button's content colour.
 */
package com.evvelin.xcertplay.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A vector drawable drawn through the [IconVectors] cache. */
@Composable
fun LvIcon(
    @DrawableRes icon: Int,
    tint: Color,
    size: Dp,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // The size is appended to the caller's modifier, so callers pass only position or padding and
    // never size the icon themselves.
    Icon(
        IconVectors.get(LocalContext.current.resources, icon),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/**
 * A filled button with its own container and content colours. Its icon is placeholder art, so
 * the button also carries its description as a word.
 */
@Composable
fun LvIconButton(
    @DrawableRes icon: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // PaddingValues(horizontal = 12.dp) leaves zero vertical content padding, so the button's
    // height comes from the Material minimum height rather than from padding.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // The icon gets no content description here; when a description is given, the text after
        // it is what carries the description.
        LvIcon(icon, tint = contentColor, size = 18.dp)
        // A null description gives an icon-only button with no spacer; otherwise the text follows
        // the icon after a 6 dp gap.
        contentDescription?.let {
            Spacer(Modifier.width(6.dp))
            Text(it, style = MaterialTheme.typography.labelLarge)
        }
    }
}
