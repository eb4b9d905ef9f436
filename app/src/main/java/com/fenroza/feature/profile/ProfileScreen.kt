/*
 * The "我的" page: profile card with avatar upload, nickname and yearly target, the server
 * address, WeRead binding and sync, and logout. Without a login it shows a demo tip that leads to
 * login, and the server setting. When logout completes, onLogout leaves the page. Toasts come from
 * the view model's effects.
 */
package com.fenroza.feature.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.AvatarBadge
import com.fenroza.core.designsystem.BackTitleBar
import com.fenroza.core.designsystem.DemoTip
import com.fenroza.core.designsystem.InfoCard
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.ToastOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the profile page from ProfileViewModel.uiState in three branches: a login prompt when
 * in demo mode or when no user is loaded, a spinner while the first load runs, and the editable
 * profile and WeRead cards. The server card is shown in every branch, and the logout button only
 * appears when a user is loaded outside demo mode. Toasts use a local string holder. Effects write
 * into it via collectProfileEffects while the lifecycle is STARTED, and uploadPickedAvatar is
 * handed it directly. A delay clears it after two seconds. A picked image goes from the GetContent
 * launcher to uploadPickedAvatar in a coroutine tied to this composition. When loggedOut becomes
 * true, onLogout is called.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onGoLogin: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no toast is shown, and ToastOverlay receives it as is.
    val toast = remember { mutableStateOf("") }
    val colors = MoTheme.colors

    // Effects are collected only while STARTED and set up once per view model; stopping the screen
    // cancels collection and starting it again restarts it.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.collectProfileEffects(toast) }
    }
    // A new text restarts the timer. The same text set again while it is shown keeps the key, so
    // its timer is not restarted.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotBlank()) { delay(2000); toast.value = "" }
    }
    // Logout sets loggedOut once and never clears it, so this leaves the page exactly once.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) onLogout()
    }
    // GetContent hands back null when the picker is cancelled, and only a real uri is uploaded.
    // The coroutine runs in rememberCoroutineScope, so it is cancelled if this screen leaves
    // composition.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { viewModel.uploadPickedAvatar(context, uri, toast) }
    }

    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            BackTitleBar("我的", onBack) {
                // Refresh is disabled only while isLoading is set.
                SmallButton("刷新", enabled = !state.isLoading) { viewModel.refresh() }
            }

            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
            ) {
                // Any finished load without a user also lands here, not only demo mode, so a
                // logged-in session whose first profile load failed still sees the login prompt.
                if (state.isDemoMode || (state.user == null && !state.isLoading)) {
                    DemoTip(text = "登录后可编辑资料、同步微信读书", onGoLogin = onGoLogin)
                    InfoCard {
                        Text("尚未登录", color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        PrimaryButton("登录 / 注册", enabled = true, onClick = onGoLogin)
                    }
                } else if (state.isLoading && state.user == null) {
                    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.primary, strokeWidth = 2.dp)
                    }
                } else {
                    InfoCard {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The avatar is the tap target for the image picker and is disabled
                            // during an upload so a second pick cannot start. The semantics give
                            // it a description for screen readers.
                            AvatarBadge(
                                avatarUrl = state.avatarUrl,
                                initial = state.userInitial,
                                size = 64.dp,
                                modifier = Modifier
                                    .semantics { contentDescription = "更换头像" }
                                    .clickable(enabled = !state.isUploadingAvatar) { pickAvatar.launch("image/*") },
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(state.nickname, color = colors.textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                if (state.email.isNotBlank()) Text(state.email, color = colors.textSub, fontSize = 12.sp)
                                Text("加入于 ${state.joinedDate}", color = colors.textLight, fontSize = 11.sp)
                                if (state.isUploadingAvatar) Text("头像上传中…", color = colors.textLight, fontSize = 11.sp)
                            }
                        }
                        FieldLabel("昵称")
                        ProfileField(state.nicknameText, viewModel::onNicknameChange, "输入昵称")
                        FieldLabel("今年阅读目标（本）")
                        // The number keyboard is only a hint. onTargetChange still strips
                        // non-digits and keeps four at most.
                        ProfileField(state.targetText, viewModel::onTargetChange, "如 12", KeyboardType.Number)
                        // Enabled only when the edits differ from the loaded profile according to
                        // hasProfileChanges and no save is running.
                        PrimaryButton(
                            if (state.isSavingProfile) "保存中…" else "保存资料",
                            enabled = state.hasProfileChanges && !state.isSavingProfile,
                            onClick = viewModel::saveProfile,
                        )
                    }

                    SectionTitle("微信读书")
                    InfoCard {
                        // wereadBound comes from the last successful status lookup, and it decides
                        // between showing the bound name with sync and unbind, or the key field
                        // with bind.
                        if (state.wereadBound) {
                            Text(
                                if (state.wereadNickname.isNotBlank()) "已关联：${state.wereadNickname}" else "已关联微信读书",
                                color = colors.textMain,
                                fontSize = 14.sp,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                SmallButton(if (state.isSyncingWeread) "同步中…" else "立即同步", enabled = !state.isSyncingWeread) { viewModel.syncWeread() }
                                SmallButton("解除关联", enabled = !state.isSavingWeread) { viewModel.unbindWeread() }
                            }
                        } else {
                            FieldLabel("API Key")
                            ProfileField(state.wereadKeyText, viewModel::onWereadKeyChange, "以 wrk- 开头的 API Key")
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                SmallButton(if (state.isSavingWeread) "关联中…" else "关联", enabled = !state.isSavingWeread) { viewModel.bindWeread() }
                                // Sync is offered even when not bound; syncWeread then only shows
                                // a toast asking to bind a key first.
                                SmallButton("立即同步", enabled = !state.isSyncingWeread) { viewModel.syncWeread() }
                            }
                        }
                        // The note is empty until a sync time is known and is cleared while an
                        // unbind runs.
                        if (state.wereadSyncNote.isNotBlank()) {
                            Text(state.wereadSyncNote, color = colors.textLight, fontSize = 11.sp)
                        }
                    }
                }

                // The server card sits outside the login branches so the address can be changed
                // before logging in.
                SectionTitle("服务器")
                InfoCard {
                    FieldLabel("服务器地址")
                    ProfileField(state.serverText, viewModel::onServerChange, "https://", KeyboardType.Uri)
                    val normalized = viewModel.normalizedServer(state.serverText)
                    if (normalized.isNotBlank() && normalized != state.serverText) {
                        Text("将保存为：$normalized", color = colors.textLight, fontSize = 11.sp)
                    }
                    PrimaryButton(
                        if (state.isSavingServer) "保存中…" else "保存地址",
                        enabled = !state.isSavingServer,
                        onClick = viewModel::saveServer,
                    )
                }

                if (state.user != null && !state.isDemoMode) {
                    // The button is disabled while logging out to block repeat taps; leaving the
                    // page is handled by the loggedOut effect, not by this click.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 24.dp)
                            .clip(RoundedCornerShape(MoRadius.pill))
                            .background(colors.bgCard)
                            .clickable(enabled = !state.isLoggingOut) { viewModel.logout() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(if (state.isLoggingOut) "正在退出…" else "退出登录", color = colors.danger, fontSize = 15.sp)
                    }
                }
            }
        }

        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp))
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(text, color = MoTheme.colors.textSub, fontSize = 12.sp)
}

/**
 * A single-line text field on a rounded card with a placeholder; keyboardType only changes which
 * keyboard is offered.
 */
@Composable
private fun ProfileField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val colors = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bg)
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = colors.textMain, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn first and only while the value is empty, so the
                    // inner text field with its cursor sits on top of it.
                    if (value.isEmpty()) Text(placeholder, color = colors.textLight, fontSize = 14.sp)
                    inner()
                }
            },
        )
    }
}

/**
 * Full-width pill button. When disabled, the background, text colour and clickability all change
 * together.
 */
@Composable
private fun PrimaryButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(if (enabled) colors.primary else colors.bgSoft)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) Color.White else colors.textLight, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The background stays sealSoft when disabled, so only the text colour and the inactive click show
 * that state.
 */
@Composable
private fun SmallButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(colors.sealSoft)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (enabled) colors.primaryDark else colors.textLight,
        fontSize = 12.sp,
    )
}
