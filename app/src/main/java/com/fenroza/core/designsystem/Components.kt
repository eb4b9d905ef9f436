/*
 * Shared Compose building blocks for screens: section headings, empty and demo notices, avatars,
 * count badges, icon buttons, toasts, back-title bars and pill buttons, all taking their colours
 * from MoTheme.colors and some sizes from MoSpace and MoRadius. Most composables put the caller's
 * modifier first in the chain and then add their own size, clip, background and padding. Where
 * clipping is used, it comes before background and clickable, so the tint and the touch area
 * follow the rounded shape. BadgedIconButton builds on CountBadge, AvatarBadge resolves image
 * paths through toAbsoluteUrl against ServerConfig.current, and BarAction fills BackTitleBar's
 * actions slot.
 */
package com.fenroza.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.fenroza.core.network.ServerConfig

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    val colors = MoTheme.colors
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
    ) {
        // A bar 4 dp wide and 14 dp tall, rounded by 2 dp and filled with the primary colour; the
        // row's spacedBy arrangement puts MoSpace.sm between it and the title.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.primary),
        )
        Text(text, color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EmptyState(
    title: String = "这里还空空如也",
    description: String = "",
    icon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MoTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 72 dp tinted tile is drawn even when icon is null, so the layout has the same height
        // with or without an icon.
        Box(
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(MoRadius.seal)).background(colors.sealSoft),
            contentAlignment = Alignment.Center,
        ) { icon?.invoke() }
        Text(title, color = colors.textSub, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // A blank description, which is the default, adds no second text, and spacedBy then adds
        // no extra 10 dp gap for it.
        if (description.isNotBlank()) {
            Text(description, color = colors.textLight, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun DemoTip(
    text: String = "当前为演示数据，可随意浏览体验",
    onGoLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MoTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.sealSoft)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
    ) {
        // weight(1f) gives the message all the width the button leaves, so a long message wraps to
        // at most two lines instead of squeezing the button.
        Text(
            text = text,
            color = colors.textSub,
            fontSize = 11.sp,
            modifier = Modifier.weight(1f),
            maxLines = 2,
        )
        // clickable comes after clip and before background and padding, so the tap area and its
        // press feedback cover the whole rounded button, padding included.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onGoLogin)
                .background(colors.primary)
                .padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            Text("去登录", color = colors.white, fontSize = 11.sp)
        }
    }
}

/**
 * 把相对路径按当前服务器根地址拼成绝对 URL;为空或已带 http(s) 前缀时原样返回。
 */
fun String.toAbsoluteUrl(base: String = ServerConfig.current): String = when {
    // Blank input is returned unchanged, so an empty path never becomes the bare base address.
    isBlank() -> this
    // Only http and https prefixes pass through; any other text, including other schemes, falls to
    // the branches below and gets the base prefixed.
    startsWith("http://") || startsWith("https://") -> this
    // Trailing slashes are trimmed from the base so exactly one slash joins the parts. With base
    // "srv/", the path "/a.png" gives "srv/a.png", and "a.png" gives the same result through the
    // else branch.
    startsWith("/") -> base.trimEnd('/') + this
    else -> "${base.trimEnd('/')}/$this"
}

/**
 * 统一头像组件。
 *
 * 有 avatarUrl 时加载图片,否则在 sealSoft 底色上显示 initial 的首字;
 * 整体裁剪为 RoundedCornerShape(MoRadius.seal)。
 */
@Composable
fun AvatarBadge(
    avatarUrl: String?,
    initial: String = "",
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    val colors = MoTheme.colors
    val shape = RoundedCornerShape(MoRadius.seal)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape),
        contentAlignment = Alignment.Center,
    ) {
        // A null, empty or whitespace URL falls through to the initial. Otherwise the path goes
        // through toAbsoluteUrl with the default base. The bgSoft background is drawn beneath the
        // image and shows wherever the image has not drawn.
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = avatarUrl.toAbsoluteUrl(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(colors.bgSoft),
            )
        } else {
            // 仅 avatar 缺失时显示首字
            Box(
                modifier = Modifier.fillMaxSize().background(colors.sealSoft),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first character is shown, and an initial made of whitespace shows
                // nothing. The font scales with size: the default 44 dp gives 44 × 0.41 = 18.04
                // sp.
                Text(
                    initial.take(1).ifBlank { "" },
                    color = colors.textMain,
                    fontSize = (size.value * 0.41f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * 通用计数徽标,默认红底白字,单个字符时为圆形。
 *
 * count <= 0 不渲染。> 99 显示 "99+"。
 */
@Composable
fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MoTheme.colors.sealRed,
    textColor: Color = MoTheme.colors.white,
) {
    // A zero or negative count emits nothing at all, so callers can pass a raw count without
    // checking it first.
    if (count <= 0) return
    // Counts above 99 are capped, so 150 shows "99+".
    val txt = if (count > 99) "99+" else "$count"
    // "7" has length 1 and gets a fixed 16 dp square, which CircleShape turns into a circle. "42"
    // or "99+" keep the 16 dp height but may grow wider, so the same CircleShape gives a rounded
    // pill.
    val isSingleDigit = txt.length == 1
    val badgeSize = 16.dp
    Box(
        modifier = modifier
            .then(if (isSingleDigit) Modifier.size(badgeSize) else Modifier.height(badgeSize).widthIn(min = badgeSize))
            .clip(CircleShape)
            .background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // Font padding is off and the line height matches the 10 sp font, which keeps the text
        // within the 16 dp height. Text longer than one character gets 4 dp of side padding, which
        // widens the pill.
        Text(
            text = txt,
            color = textColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 10.sp,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = if (isSingleDigit) 0.dp else 4.dp),
            style = TextStyle(
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * 带计数徽标的图标按钮,badgeCount > 0 时在右上角显示 CountBadge。
 */
@Composable
fun BadgedIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeCount: Int = 0,
    iconSize: Dp = 21.dp,
    containerSize: Dp = 40.dp,
) {
    val colors = MoTheme.colors
    // The interaction source is remembered, so it survives recomposition. Because indication is
    // null, taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(containerSize)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = colors.textSub, modifier = Modifier.size(iconSize))
        // The badge is aligned to the container's top-end corner and then moved 2 dp inward on
        // each axis, so it stays inside the 40 dp box.
        if (badgeCount > 0) {
            CountBadge(
                count = badgeCount,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-2).dp, y = 2.dp),
            )
        }
    }
}

/** A short message in a dark pill; nothing shows while message is null or blank. The caller places it. */
@Composable
fun ToastOverlay(message: String?, modifier: Modifier = Modifier) {
    // A null or blank message returns before any layout, and the check also lets message be used
    // as a non-null String below.
    if (message.isNullOrBlank()) return
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xE61D1C1A))
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(message, color = Color.White, fontSize = 13.sp)
    }
}

/** A page's top row: the back arrow (no ripple), the title filling the width, then the actions. */
@Composable
fun BackTitleBar(
    title: String,
    onBack: () -> Unit,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = MoTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = horizontalArrangement,
    ) {
        // This 40 dp box is the touch target for the 20 dp arrow. Its interaction source is
        // remembered inline, and the ripple is turned off.
        Box(
            modifier = Modifier.size(40.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(20.dp), tint = colors.textMain)
        }
        // The title has weight(1f), so it takes all free width and ellipsizes at one line. The
        // chosen horizontalArrangement therefore only changes spacing, such as a spacedBy gap, not
        // where the items sit.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = colors.textMain,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions run in the Row's scope, so they appear after the title at the end of the row and
        // may use weight or align.
        actions()
    }
}

/** The small text button at the end of a BackTitleBar. */
@Composable
fun BarAction(text: String, onClick: () -> Unit) {
    // The modifiers run clip, background, clickable, padding in that order, so the pill colour and
    // the tap area share the 16 dp rounded shape and both include the padding.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MoTheme.colors.bgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = MoTheme.colors.primaryDark,
        fontSize = 12.sp,
    )
}

/** One choice of a row of tabs or modes: a filled pill when selected, a soft one otherwise. */
@Composable
fun SelectPill(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MoTheme.colors
    // Both the text colour and the background depend on selected, and the pill's size comes only
    // from the text plus its padding.
    Text(
        text = text,
        color = if (selected) Color.White else colors.textSub,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) colors.primary else colors.bgSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
