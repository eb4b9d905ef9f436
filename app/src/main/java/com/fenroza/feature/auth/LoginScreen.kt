/*
 * Builds the sign-in screen, where one form switches between password login, code login,
 * registration and password reset. LoginScreen collects the view model's UI state only while the
 * lifecycle is active and forwards one-shot login events to the navigation callback or to a
 * short-lived toast. It then hands the state and stable method references to the stateless
 * LoginContent. LoginContent picks which fields to show from st.mode and sends every edit and
 * click back through those callbacks. CodeRow and MoTextField are reusable pieces, and the only
 * UI-local state is the server-settings toggle and each password field's show/hide flag.
 */
package com.fenroza.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import kotlinx.coroutines.delay

/**
 * Holds the screen's state and wiring. The view model owns the form state, while the toast text
 * lives here and is filled only by the event callback below.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onRegisterSuccess: () -> Unit, onBrowseAsGuest: () -> Unit, viewModel: LoginViewModel = hiltViewModel()) {
    // Collection pauses when the lifecycle drops below STARTED, so state updates are not collected
    // while the screen is stopped.
    val st by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // An empty string means no toast is showing; LoginContent draws the overlay only for non-blank
    // text.
    var toast by remember { mutableStateOf("") }
    // Keyed on viewModel, so it restarts only for a new instance. repeatOnLifecycle cancels the
    // collection on stop and starts it again on start, so events are handled only while the screen
    // is visible. The second lambda writes into toast, which the next effect then clears.
    LaunchedEffect(viewModel) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.collectLoginEvents({ if (viewModel.uiState.value.mode == LoginMode.REGISTER) onRegisterSuccess() else onLoginSuccess() }) { toast = it } } }
    // Clear the toast after a short delay
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(2500); toast = "" } }

    // Each bound reference such as viewModel::submit is a new object every time it is evaluated.
    // Wrapping them in remember(viewModel) keeps one instance per view model, so LoginContent gets
    // equal arguments across recompositions.
    LoginContent(
        st = st,
        toast = toast,
        onModeChange = remember(viewModel) { viewModel::onModeChange },
        onEmailChange = remember(viewModel) { viewModel::onEmailChange },
        onPasswordChange = remember(viewModel) { viewModel::onPasswordChange },
        onCodeChange = remember(viewModel) { viewModel::onCodeChange },
        onNicknameChange = remember(viewModel) { viewModel::onNicknameChange },
        onServerChange = remember(viewModel) { viewModel::onServerChange },
        onSendCode = remember(viewModel) { viewModel::sendCode },
        onSendResetCode = remember(viewModel) { viewModel::sendResetCode },
        onSubmit = remember(viewModel) { viewModel::submit },
        onBrowseAsGuest = onBrowseAsGuest
    )
}

/**
 * Stateless apart from showServer. Every shown value comes from st, and every edit, mode switch,
 * send or submit goes out through a callback.
 */
@Composable
private fun LoginContent(
    st: LoginUiState,
    toast: String,
    onModeChange: (LoginMode) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onServerChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onSendResetCode: () -> Unit,
    onSubmit: () -> Unit,
    onBrowseAsGuest: () -> Unit
) {
    val colors = MoTheme.colors
    // Not part of the view model state, so it resets to hidden whenever LoginContent leaves
    // composition.
    var showServer by remember { mutableStateOf(false) }

    // The outer Box fills the screen so the toast can be aligned to its bottom, independent of the
    // scrolling form.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Brush.linearGradient(listOf(Color(0xFFD4A574), Color(0xFFB8895A), Color(0xFF8B6F47)))),
        contentAlignment = Alignment.Center
    ) {
        // The scroll keeps the card, the server field and the guest link reachable when together
        // they are taller than the available space, for example with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(colors.bgCard)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A logo tile with a single character, plus the app name and tagline; this part
                // never changes with the mode.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(colors.sealRed),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("墨", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    }
                    Text("墨读 FenroZa", color = colors.textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("你的私人阅读伴侣", color = colors.textLight, fontSize = 12.sp)
                }

                // With tabs, the user picks among the ordinary modes. Otherwise a reset header
                // stands in their place, so the tab row and the reset title never show together.
                if (st.showTabs) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // RESET is filtered out, so the reset flow can only be entered from the
                        // forgot-password link. The tabs appear in the enum's declaration order.
                        LoginMode.entries.filter { it != LoginMode.RESET }.forEach { m ->
                            ModeTab(m.label, st.mode == m) { onModeChange(m) }
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("找回密码", color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("输入注册邮箱，我们将发送重置验证码", color = colors.textLight, fontSize = 11.sp)
                    }
                }

                // Fields shown per mode: PASSWORD shows email, password and the forgot link. CODE
                // shows email and code. REGISTER shows email, nickname, code and password. RESET
                // shows email, reset code and new password. Email is the only field present in
                // every mode.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    MoTextField(st.email, onEmailChange, "邮箱", keyboardType = KeyboardType.Email)

                    // The nickname comes right after email and only while registering.
                    if (st.mode == LoginMode.REGISTER) {
                        MoTextField(st.nickname, onNicknameChange, "昵称")
                    }

                    if (st.mode == LoginMode.PASSWORD) {
                        MoTextField(st.password, onPasswordChange, "密码", isPassword = true)
                        // A remembered interaction source with a null indication makes the link
                        // clickable without any ripple. The same pattern is used for every
                        // clickable on this screen.
                        val forgotSource = remember { MutableInteractionSource() }
                        Text(
                            text = "忘记密码？",
                            modifier = Modifier.fillMaxWidth().clickable(
                                interactionSource = forgotSource,
                                indication = null,
                                onClick = { onModeChange(LoginMode.RESET) }
                            ),
                            color = colors.primaryDark,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End
                        )
                    }

                    // CODE and REGISTER share one code row, and both send through onSendCode.
                    // REGISTER also adds the password field after the code.
                    if (st.mode == LoginMode.CODE || st.mode == LoginMode.REGISTER) {
                        CodeRow(
                            code = st.code,
                            onCodeChange = onCodeChange,
                            placeholder = "邮箱验证码",
                            countdown = st.countdown,
                            isSending = st.isSendingCode,
                            sendLabel = "发送验证码",
                            onSend = onSendCode
                        )
                        if (st.mode == LoginMode.REGISTER) {
                            MoTextField(st.password, onPasswordChange, "设置密码（至少 6 位）", isPassword = true)
                        }
                    }

                    // RESET uses the same st.code, st.countdown and st.isSendingCode as the other
                    // modes, but it sends through onSendResetCode.
                    if (st.mode == LoginMode.RESET) {
                        CodeRow(
                            code = st.code,
                            onCodeChange = onCodeChange,
                            placeholder = "邮箱中的重置验证码",
                            countdown = st.countdown,
                            isSending = st.isSendingCode,
                            sendLabel = "发送重置码",
                            onSend = onSendResetCode
                        )
                        // Bound to the same st.password as the login and register password fields.
                        MoTextField(st.password, onPasswordChange, "设置新密码（至少 6 位）", isPassword = true)
                    }

                    // The error line takes space only when errorText is non-blank.
                    if (st.errorText.isNotBlank()) {
                        Text(
                            text = st.errorText,
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.danger,
                            fontSize = 12.sp
                        )
                    }

                    // CODE and PASSWORD both fall to the else branch and get the plain login
                    // label.
                    val submitLabel = when (st.mode) {
                        LoginMode.RESET -> "重置密码"
                        LoginMode.REGISTER -> "注册并登录"
                        else -> "登 录"
                    }
                    // While submitting, the spinner box replaces the button and has no click
                    // handler, so a second submit cannot be started until isSubmitting is false
                    // again.
                    if (st.isSubmitting) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(MoRadius.pill))
                                .background(colors.bgSoft)
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                        }
                    } else {
                        val submitSource = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(MoRadius.pill))
                                .background(colors.primary)
                                .clickable(interactionSource = submitSource, indication = null, onClick = { onSubmit() })
                                .padding(vertical = 13.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(submitLabel, color = colors.white, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        }
                    }

                    // The back link switches to PASSWORD, not to whichever mode was active before
                    // the reset.
                    if (st.mode == LoginMode.RESET) {
                        val backSource = remember { MutableInteractionSource() }
                        Text(
                            text = "返回登录",
                            modifier = Modifier.fillMaxWidth().clickable(
                                interactionSource = backSource,
                                indication = null,
                                onClick = { onModeChange(LoginMode.PASSWORD) }
                            ),
                            color = colors.primaryDark,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // Flips the local showServer flag only; no view model call is made until the
                    // address field is edited.
                    val serverSource = remember { MutableInteractionSource() }
                    Text(
                        text = if (showServer) "隐藏服务器设置" else "服务器设置",
                        modifier = Modifier.fillMaxWidth().clickable(
                            interactionSource = serverSource,
                            indication = null,
                            onClick = { showServer = !showServer }
                        ),
                        color = colors.textLight,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    // Edits go to onServerChange, and the shown text always comes back from
                    // st.serverBase.
                    if (showServer) {
                        MoTextField(st.serverBase, onServerChange, "服务器地址", keyboardType = KeyboardType.Uri)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // A translucent white pill outside the card. It calls onBrowseAsGuest directly,
            // without going through the view model.
            val guestSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x38FFFFFF))
                    .clickable(interactionSource = guestSource, indication = null, onClick = { onBrowseAsGuest() })
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("先逛逛 · 浏览演示书房", color = Color.White, fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
        }

        // Declared after the scrolling column, so it draws on top of it. It is aligned to the
        // bottom of the full-screen Box and lifted 80 dp.
        if (toast.isNotBlank()) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 80.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xE61D1C1A))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(toast, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A tab label with an accent bar under it when selected. The parent Row aligns tabs to the top, so
 * the labels stay on one line even though only the selected tab is taller.
 */
@Composable
private fun ModeTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MoTheme.colors
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = if (selected) colors.primaryDark else colors.textLight,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
        if (selected) {
            Box(modifier = Modifier.width(24.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(colors.accentDark))
        }
    }
}

/**
 * A code input next to a send button that disables itself during a countdown or while a send is in
 * flight.
 */
@Composable
private fun CodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    placeholder: String,
    countdown: Int,
    isSending: Boolean,
    sendLabel: String,
    onSend: () -> Unit
) {
    val colors = MoTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the field take whatever width the send button leaves in the row.
        MoTextField(code, onCodeChange, placeholder, modifier = Modifier.weight(1f))
        // Example: countdown 37 leaves the button disabled with the text "37s". Countdown 0 with
        // isSending true leaves it disabled with the sending text. Countdown 0 with isSending
        // false enables it and shows sendLabel.
        val enabled = countdown <= 0 && !isSending
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(MoRadius.card))
                .background(if (enabled) colors.primary else colors.bgSoft)
                .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = { onSend() })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = when {
                    // The countdown is checked first, so it wins over the sending text if both are
                    // set.
                    countdown > 0 -> "${countdown}s"
                    isSending -> "发送中..."
                    else -> sendLabel
                },
                color = if (enabled) colors.white else colors.textLight,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun MoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val colors = MoTheme.colors
    // Each call site keeps its own flag. The password fields in PASSWORD, REGISTER and RESET are
    // separate call sites, so each starts masked when it first appears after a mode switch.
    var passwordVisible by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bg),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = colors.textMain, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
                singleLine = true,
                visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the inner field only while value is
                        // empty, so it disappears as soon as the first character is typed.
                        if (value.isEmpty()) {
                            Text(placeholder, color = colors.textLight, fontSize = 14.sp)
                        }
                        innerTextField()
                    }
                }
            )
            // The toggle text is added only for password fields and only changes local display
            // state, never the value.
            if (isPassword) {
                val toggleSource = remember { MutableInteractionSource() }
                Text(
                    text = if (passwordVisible) "隐藏" else "显示",
                    modifier = Modifier
                        .clickable(interactionSource = toggleSource, indication = null, onClick = { passwordVisible = !passwordVisible })
                        .padding(start = 8.dp),
                    color = colors.primaryDark,
                    fontSize = 11.sp
                )
            }
        }
    }
}
