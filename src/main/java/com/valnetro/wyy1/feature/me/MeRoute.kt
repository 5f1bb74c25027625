/*
 * Builds the personal tab of the app: a white profile header, a message card, a two-page pager,
 * slide-in login and registration panels, and a logout confirmation dialog. MeScreen collects
 * MeViewModel's flows as Compose state and sends every user action back through view-model
 * methods. The overlays and the dialog keep no login state of their own; they get flags and
 * callbacks from MeScreen. The root Box draws the page column first, then the login overlay, then
 * the registration overlay, so a later child draws on top and gets touches first. The isZhuCe flag
 * locks both overlays: while it is true, their inputs are disabled and they cannot be dismissed.
 */
package com.valnetro.wyy1.feature.me

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.rememberAsyncImagePainter
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.me.mhpl.MhPlRoute
import com.valnetro.wyy1.feature.me.newmsg.NewMsgRoute
import com.valnetro.wyy1.ui.theme.du_dao
import com.valnetro.wyy1.ui.theme.nan
import com.valnetro.wyy1.ui.theme.nv
import kotlinx.coroutines.launch

/**
 * Forwards isVisible unchanged; MeScreen passes it only to the page-0 message route.
 */
@Composable
fun MeRoute(isVisible: Boolean) {
    MeScreen(isVisible = isVisible)
}

/**
 * viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
 * MeViewModel survives recomposition and configuration changes. Only the pager position is held
 * locally.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MeScreen(
    meViewModel: MeViewModel = viewModel(),
    isVisible: Boolean
) {
    // Two pages: page 0 shows NewMsgRoute and page 1 shows MhPlRoute, matching the when branches
    // below.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // The scope is tied to this composition and is cancelled when MeScreen leaves it. Click
    // handlers use it to call the suspend scrollToPage.
    val coroutineScope = rememberCoroutineScope()
    // login decides the avatar source, the nickname text, whether the phone/gender row or the
    // login prompt is shown, and whether the logout text appears.
    val login by meViewModel.isLogin.collectAsState()
    val isLoading by meViewModel.isLoading.collectAsState()
    // 遮罩
    val showOverlay by meViewModel.showOverlay.collectAsState()
    // Kept separate from showOverlay so the registration panel can be open on top of the
    // still-open login panel.
    val zcShowOverlay by meViewModel.zcShowOverlay.collectAsState()
    // 是否注册成功
    val isZhuCe by meViewModel.isZhuCe.collectAsState()
    val zcCode by meViewModel.zcCode.collectAsState()
    val dlCode by meViewModel.dlCode.collectAsState()
    // 用户数据
    val userLoginData by meViewModel.userLoginData.collectAsState()
    // 对话框
    val isShowAlert by meViewModel.isShowAlert.collectAsState()

    val context = LocalContext.current
    // This runs in the composable body, so it executes on every recomposition of MeScreen, not
    // only once.
    meViewModel.getUserLoginData()
    // Later children draw above earlier ones, so the overlays cover the page column when they are
    // visible.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The Box lets the logout text be aligned to TopEnd over the header Row without taking
            // space inside it.
            Box {
                // The 110dp height minus 12dp of vertical padding on each side leaves 86dp, which
                // fits the 85dp avatar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(110.dp)
                        .drawBehind {
                            // drawBehind paints the whole 110dp strip white, including the
                            // padding, because it is applied before padding in the chain.
                            drawRect(color = Color.White)
                        }
                        .padding(horizontal = 36.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 用户头像
                    val painter = if (login) {
                        // Coil loads the avatar from a URL built from userLoginData.pic. When
                        // logged out, the local ddvv drawable is used instead.
                        rememberAsyncImagePainter("https://avatar.example/${userLoginData.pic}")
                    } else {
                        painterResource(id = R.drawable.ddvv)
                    }
                    // The border colour tests sex == "2" (nv, otherwise nan), while the gender
                    // icon below tests sex == "1". For example, sex "" gets a nan border but an nv
                    // icon.
                    Image(
                        painter = painter,
                        contentDescription = "User Avatar",
                        modifier = Modifier
                            .size(85.dp)
                            .clip(CircleShape)
                            .border(1.dp, if (userLoginData.sex == "2") nv else nan, CircleShape)
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    // 列 昵称、&性别、手机号码
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 昵称
                        Text(
                            text = if (login) userLoginData.nick else "遨游漫星的漫客",
                            color = Color.Black,
                            fontSize = 20.sp,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // When logged in, this shows the phone and gender row. When logged out, it
                        // shows a tappable prompt that opens the login overlay.
                        if (login) {
                            // 手机和性别
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Text(
                                    text = userLoginData.phone,
                                    color = Color.Gray,
                                    fontSize = 16.sp,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // sex "1" selects the nan drawable and the nan tint. Any other
                                // value, not only "2", selects nv.
                                Icon(
                                    painter = painterResource(id = if (userLoginData.sex == "1") R.drawable.nan else R.drawable.nv),
                                    contentDescription = "Unchecked",
                                    modifier = Modifier
                                        .padding(horizontal = 2.dp)
                                        .size(22.dp),
                                    tint = if (userLoginData.sex == "1") nan else nv

                                )
                            }
                        } else {
                            // indication = null removes the ripple. The tap only asks the view
                            // model to show the overlay; UserOverlay slides in once showOverlay
                            // emits true.
                            Text(text = "点我登录",
                                color = Color.Black,
                                fontSize = 18.sp,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.clickable(
                                    indication = null,
                                    interactionSource = MutableInteractionSource()
                                ) {
                                    meViewModel.onShowOverlay(true)
                                }
                            )
                        }
                    }
                }
                // 右侧按钮（独立于外部 Row）
                if (login) {
                    // Color.Unspecified makes Text take its colour from the style or the local
                    // content colour. The 70dp top padding places it near the lower right of the
                    // header.
                    Text(
                        text = "退出",
                        color = Color.Unspecified,
                        fontSize = 18.sp,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 70.dp, end = 12.dp)
                            .clickable(
                                indication = null,
                                interactionSource = MutableInteractionSource()
                            ) {
                                // Calls onIsShowAlert with its default argument. The dialog below
                                // appears once isShowAlert becomes true.
                                meViewModel.onIsShowAlert()
                            }
                    )
                }
            }
            // Confirm removes the stored login data and then hides the dialog. Cancel, back and
            // outside taps only hide it, so the user stays logged in.
            if (isShowAlert) {
                LogoutAlertDialog(
                    onConfirm = {
                        meViewModel.removeUserLoginData()
                        meViewModel.onIsShowAlert(false)
                    },
                    onDismiss = {
                        meViewModel.onIsShowAlert(false)
                    }
                )
            }

            // 消息通知 Card
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Card for "消息通知"
                Row(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 8.dp)
                        .height(45.dp)
                        .weight(1f)
                        .clickable(
                            indication = null,
                            interactionSource = MutableInteractionSource()
                        ) {
                            // scrollToPage jumps with no animation. This card only leads to page
                            // 0; page 1 is reached by swiping.
                            coroutineScope.launch {
                                pagerState.scrollToPage(0)
                            }
                        }
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "消息通知")
                }
            }

            // weight(1f) gives the pager all the height left after the 110dp header and the 65dp
            // card row.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) { page ->
                when (page) {
                    // isVisible is passed only to the message page.
                    0 -> NewMsgRoute(isVisible)
                    1 -> MhPlRoute()
                    else -> {}
                }
            }
        }
        // Always composed; AnimatedVisibility inside hides its content. The register link calls
        // onZcShowOverlay(true) without closing this overlay, so both can be open with
        // registration on top.
        UserOverlay(
            showOverlay = showOverlay,
            isZhuCe = isZhuCe,
            onDismiss = { meViewModel.onShowOverlay(false) },
            onZhuCeOverlay = { meViewModel.onZcShowOverlay(true) },
            onDengLu = { username, password ->
                meViewModel.dengLu(username, password)
            })
        // Placed last so it draws above the login overlay. The first callback argument is the
        // phone field, passed as username.
        ZhuCeOverlay(
            showOverlay = zcShowOverlay,
            isZhuCe = isZhuCe,
            onDismiss = { meViewModel.onZcShowOverlay(false) },
            onZhuCe = { username, password, sex, nick ->
                meViewModel.zhuCe(username, password, sex, nick)
            }
        )
    }

}

/**
 * Keeps only the typed form values locally; visibility and the lock flag come from the caller.
 * While isZhuCe is true, every field, radio button and button is disabled, and the back icon and
 * system back do nothing.
 */
@Composable
fun ZhuCeOverlay(showOverlay: Boolean, isZhuCe: Boolean, onDismiss: () -> Unit, onZhuCe: (username: String, password: String, gender: String, nick: String) -> Unit) {
    val alpha by animateFloatAsState(
        targetValue = if (showOverlay) 0.5f else 0.0f,
        animationSpec = tween(
            durationMillis = 500,
            delayMillis = 0
        )
    )
    // These states are declared outside AnimatedVisibility, and this composable stays composed
    // while hidden. Typed text and gender therefore survive closing and reopening the panel. Plain
    // remember does not keep them across configuration changes.
    var nick by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The radio buttons only ever set "1" or "2", which are the values sent as gender.
    var selectedGender by remember { mutableStateOf("1") } // 1 为男，2 为女

    // This Box has no background, so the registration panel adds no dimming of its own. Any
    // dimming comes from the login overlay beneath it.
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = showOverlay,
            enter = slideInHorizontally(initialOffsetX = { it }),
            exit = slideOutHorizontally(targetOffsetX = { it })
        ) {
            // The empty handler consumes taps across the whole screen, so they never reach the
            // login overlay or the page beneath. Tapping outside the panel therefore does not
            // close it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(indication = null, interactionSource = MutableInteractionSource()) {
                        // 在半透明遮罩上点击时不关闭底部抽屉，因此不执行任何操作
                    }
            ) {
                // The panel is 70% of the screen height and centred. Its empty clickable keeps
                // taps on blank areas of the panel from passing through.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.7f)
                    .align(Alignment.Center)
                    .background(Color.White)
                    .clickable(indication = null, interactionSource = MutableInteractionSource()) {
                        //底部抽屉上的空点击事件
                    }, contentAlignment = Alignment.Center) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // 标题、返回图标
                        Row(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // Dismisses only while isZhuCe is false, the same rule used by the
                                // BackHandler below.
                                IconButton(
                                    onClick = { if (!isZhuCe) onDismiss() },
                                    modifier = Modifier.align(Alignment.CenterStart) // 左对齐
                                ) {
                                    Icon(painterResource(id = R.drawable.ddvv), contentDescription = null)
                                }
                                Text(text = "注册", fontSize = 20.sp, modifier = Modifier.align(Alignment.Center))
                            }
                        }
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // 昵称、性别
                            Row(
                                modifier = Modifier.fillMaxWidth(0.8f),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Takes half of the row, which is itself 80% of the width, leaving
                                // the rest for the two radio buttons and their labels.
                                OutlinedTextField(
                                    value = nick,
                                    onValueChange = { nick = it },
                                    modifier = Modifier.fillMaxWidth(0.5f),
                                    enabled = !isZhuCe,
                                    label = { Text(text = "昵称") },
                                    shape = RoundedCornerShape(32.dp),
                                )
                                RadioButton(
                                    selected = selectedGender == "1",
                                    onClick = { selectedGender = "1" },
                                    enabled = !isZhuCe,
                                )
                                Text(text = "男", modifier = Modifier)
                                RadioButton(
                                    selected = selectedGender == "2",
                                    onClick = { selectedGender = "2" },
                                    enabled = !isZhuCe,
                                )
                                Text(text = "女", modifier = Modifier)
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            // KeyboardType.Number only chooses the soft keyboard. onValueChange
                            // still accepts any text, for example pasted letters.
                            OutlinedTextField(
                                value = phone,
                                onValueChange = { phone = it },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                label = { Text(text = "手机号") },
                                shape = RoundedCornerShape(32.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                label = { Text(text = "密码") },
                                shape = RoundedCornerShape(32.dp),
                                visualTransformation = PasswordVisualTransformation(), // 隐藏密码
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), // 数字带字母
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.height(28.dp))
                            // Sends the raw values with no checks, so empty fields arrive as empty
                            // strings. The order is phone, password, gender, nick.
                            Button(
                                onClick = { onZhuCe(phone, password, selectedGender, nick) },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                colors = ButtonDefaults.buttonColors(containerColor = du_dao)
                            ) {
                                Text(text = "注册")
                            }
                        }
                    }
                }
            }
            // 返回逻辑
            BackHandler(enabled = showOverlay) {
                // The handler exists only while the animated content is present. It is added after
                // the login overlay's handler, and the back dispatcher calls the most recently
                // added enabled callback first. Back therefore closes the registration panel
                // before the login panel.
                if (!isZhuCe) onDismiss()
            }
        }
    }
}


/**
 * Dims the screen and slides in a login panel. The username and password go to onDengLu, and
 * onZhuCeOverlay opens registration. Tapping outside the panel, the back icon and system back all
 * call onDismiss, unless isZhuCe is true.
 */
@Composable
fun UserOverlay(showOverlay: Boolean, isZhuCe: Boolean, onDismiss: () -> Unit, onZhuCeOverlay: () -> Unit, onDengLu: (String, String) -> Unit) {
    // Animates toward 0.5 when shown and toward 0 when hidden, over 500 ms. At 0 the dimming Box
    // is fully transparent.
    val alpha by animateFloatAsState(
        targetValue = if (showOverlay) 0.5f else 0.0f,
        animationSpec = tween(
            durationMillis = 500,
            delayMillis = 0
        )
    )
    // The dimming background sits outside AnimatedVisibility, so it fades in step with the panel
    // sliding. A background alone consumes no touches, so the page beneath stays usable while
    // hidden.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = alpha))) {
        // initialOffsetX and targetOffsetX equal the full width, so the panel enters from and
        // leaves toward the right edge.
        AnimatedVisibility(
            visible = showOverlay,
            enter = slideInHorizontally(initialOffsetX = { it }),
            exit = slideOutHorizontally(targetOffsetX = { it })
        ) {
            // This full-screen layer catches taps outside the panel and dismisses the overlay
            // unless registration is locking it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(indication = null, interactionSource = MutableInteractionSource()) {
                        if (isZhuCe) {
                            // 不执行任何操作
                        } else {
                            onDismiss()
                        }
                    }
            ) {
                // The panel is 55% of the screen height. Its empty clickable consumes taps so they
                // do not fall through to the dismissing layer.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.55f)
                    .align(Alignment.Center)
                    .background(Color.White)
                    .clickable(indication = null, interactionSource = MutableInteractionSource()) {
                        // 面板上的空点击事件
                    }, contentAlignment = Alignment.Center) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // 标题、返回图标
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Box(modifier = Modifier.fillMaxWidth()) {
                                IconButton(
                                    onClick = { if (!isZhuCe) onDismiss() },
                                    modifier = Modifier.align(Alignment.CenterStart)
                                ) {
                                    Icon(painterResource(id = R.drawable.ddvv), contentDescription = null)
                                }
                                Text(text = "登录", fontSize = 20.sp, modifier = Modifier.align(Alignment.Center))
                            }
                        }
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Declared inside the animated content, so this state is discarded
                            // when the exit animation ends. Reopening the overlay shows empty
                            // fields.
                            var username by remember { mutableStateOf("") }
                            // rememberSaveable restores the password across configuration changes
                            // while the panel is shown. The username uses remember, so it does
                            // not.
                            var password by rememberSaveable { mutableStateOf("") }

                            Spacer(modifier = Modifier.height(16.dp))
                            OutlinedTextField(
                                value = username,
                                onValueChange = { username = it },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                label = { Text(text = "手机号") },
                                shape = RoundedCornerShape(32.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                label = { Text(text = "密码") },
                                shape = RoundedCornerShape(32.dp),
                                visualTransformation = PasswordVisualTransformation(), // 隐藏密码
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.height(28.dp))
                            // Passes the raw field text with no validation. The result is reported
                            // only through the view-model state that MeScreen collects.
                            Button(
                                onClick = { onDengLu(username, password) },
                                modifier = Modifier.fillMaxWidth(0.8f),
                                enabled = !isZhuCe,
                                colors = ButtonDefaults.buttonColors(containerColor = du_dao)
                            ) {
                                Text(text = "登录")
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                            // Greyed out and inert while isZhuCe is true. Otherwise it opens the
                            // registration overlay on top and leaves this one open underneath.
                            Text(
                                text = "注册账号",
                                fontSize = 16.sp,
                                color = if (isZhuCe) Color.LightGray else Color.Black,
                                modifier = Modifier
                                    .padding(vertical = 8.dp)
                                    .clickable(
                                        indication = null,
                                        interactionSource = MutableInteractionSource()
                                    ) {
                                        // 账号注册
                                        if (!isZhuCe) onZhuCeOverlay()
                                    }
                            )
                        }
                    }
                }
            }
            // 返回逻辑
            BackHandler(enabled = showOverlay) {
                // Same lock as the outside tap and the back icon: back closes the login panel only
                // while isZhuCe is false.
                if (!isZhuCe) onDismiss()
            }
        }
    }
}

/**
 * Stateless; the caller decides when to show it and must hide it in both callbacks. Back and
 * outside taps go to onDismiss, and only the confirm button calls onConfirm.
 */
@Composable
fun LogoutAlertDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm() }) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text("提示")
        },
        text = {
            Text("确定要退出登录吗？")
        }
    )
}
