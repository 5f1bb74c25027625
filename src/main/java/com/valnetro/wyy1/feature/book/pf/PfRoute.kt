/*
 * Shows a full-screen rating overlay that slides in from the right whenever ratingOverlay is true.
 * The user taps one of five stars, which swaps the face image and label above them, and can type a
 * message. Tapping 发布 passes the chosen star count and message to onFaBuPf. The caller reports the
 * result back through pfCode: the value "200" clears both inputs and calls onDismiss. RatingStars
 * is separate and read-only: it draws five small stars for a Float score, rounding the fraction to
 * a full, half or empty star.
 */
package com.valnetro.wyy1.feature.book.pf

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnetro.wyy1.R
import com.valnetro.wyy1.ui.theme.huiSe2
import com.valnetro.wyy1.ui.theme.huiSe3

/**
 * Star count and message live in state remembered by startRating itself, outside
 * AnimatedVisibility, so they survive hiding and reshowing the overlay. They are cleared only when
 * pfCode arrives as "200".
 */
@Composable
fun startRating(ratingOverlay: Boolean, isLoadingPf: Boolean = false, pfCode:String,onDismiss: () -> Unit = {}, onFaBuPf: (Int,String) -> Unit) {
    // Holds 0 until a star is tapped, then 1..5. No tap sets it back to 0, so only the pfCode
    // reset clears it.
    var selectedStars = remember { mutableStateOf(0) }
    // Chooses the face image and label together from the star count. 0, or any value outside 1..5,
    // falls to the else branch, which gives pfbq0 and 未评分.
    val (imageRes, textPf) = when (selectedStars.value){
        1 -> R.drawable.pfbq1 to "糟糕"
        2 -> R.drawable.pfbq2 to "失望"
        3 -> R.drawable.pfbq3 to "还行"
        4 -> R.drawable.pfbq4 to "超棒"
        5 -> R.drawable.pfbq5 to "完美"
        else -> {R.drawable.pfbq0 to "未评分"}
    }
    // Holds the free text typed in the BasicTextField below; it is sent unchanged, even when
    // empty, when 发布 is tapped.
    var message = remember { mutableStateOf("") }
    // The check runs during composition, not in an effect. It therefore repeats, resetting both
    // states and calling onDismiss, on every composition in which pfCode still equals the string
    // "200".
    if (pfCode == "200"){
        selectedStars.value = 0
        message.value = ""
        onDismiss()

    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Slides in from a full width to the right and slides back out the same way. The white Box
        // inside has a clickable with no indication, so taps on empty parts of the overlay are
        // consumed there rather than passed to the content beneath.
        AnimatedVisibility(
            visible = ratingOverlay,
            enter = slideInHorizontally(initialOffsetX = { it }),
            exit = slideOutHorizontally(targetOffsetX = { it })
        ) {
            // 遮罩层
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.BottomCenter)
                    .background(Color.White)
                    .clickable(
                        indication = null,
                        interactionSource = null
                    ) {
                        // 拦截点击，不做处理
                    },
                contentAlignment = Alignment.Center
            ) {
                // 页面内容 - 使用 fillMaxSize 确保占满整个屏幕
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .statusBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 顶部导航栏
                    TopAppBarPf(onBackUp = {
                        onDismiss()
                    },   onFaBuPf = {
                        onFaBuPf(selectedStars.value, message.value)
                    }
                    )

                    // Grey-tinted body below the top bar, holding the face, the stars, the text
                    // box and the hint text in that order.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(huiSe3.copy(alpha = 0.5f)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally) {

                            // imageRes comes from the when above, so tapping a star recomposes
                            // this image. For example, tapping the second star shows pfbq2.
                            Image(
                                painter = painterResource(imageRes),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(64.dp)

                            )
                            Text(
                                text = textPf,
                                modifier = Modifier.padding(vertical = 4.dp),
                                color = huiSe2,
                                fontSize = 12.sp,
                                )

                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Star i is drawn filled when i <= selectedStars, and tapping it
                                // sets selectedStars to i. Tapping the third star, for example,
                                // fills stars 1–3 and leaves stars 4–5 as borders.
                                for (i in 1..5) {
                                    Icon(
                                        painter = painterResource(
                                            if (i <= selectedStars.value) R.drawable.ic_star else R.drawable.ic_star_border
                                        ),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(36.dp)
                                            .clickable(
                                                interactionSource = null,
                                                indication = null
                                            ) { selectedStars.value = i },
                                        tint = Color.Unspecified
                                    )
                                }
                            }
                        }

                        // 内容区域
                        Row(
                            modifier = Modifier
                                .padding(16.dp)
                                .fillMaxWidth()
                                .background(
                                    Color.LightGray.copy(alpha = 0.2f),
                                    shape = RoundedCornerShape(6.dp)
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Height is fixed at 170dp and maxLines caps the visible lines at 12.
                            // Nothing here limits how many characters can be typed.
                            BasicTextField(
                                value = message.value,
                                onValueChange = {
                                    message.value = it
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(170.dp)
                                    .padding(0.dp),
                                textStyle = TextStyle(
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    textAlign = TextAlign.Start
                                ),
                                maxLines = 12,
                                decorationBox = { innerTextField ->
                                    Box(contentAlignment = Alignment.Center) {
                                        // 内容为空时显示提示
                                        if (message.value.isEmpty()) {
                                            // This placeholder is drawn only while message is
                                            // empty and shares the Box with innerTextField, so it
                                            // disappears with the first typed character.
                                            Text(
                                                text = "评分规则",
                                                color = Color.Gray,
                                                fontSize = 16.sp
                                            )
                                        }
                                        innerTextField()
                                    }
                                }
                            )


                        }
                        Text(
                            text = "提示：内容自动同步到漫评",
                            modifier = Modifier
                                .padding(horizontal = 16.dp),
                            fontSize = 10.sp,

                        )
                    }
                }


                // 处理返回键
                BackHandler(enabled = ratingOverlay) {
                    // BackHandler sits inside AnimatedVisibility and is enabled only while
                    // ratingOverlay is true. The system back key therefore calls onDismiss only
                    // while the overlay is shown; the local state is not cleared here.
                    onDismiss()
                }

            }

        }
    }
}
/**
 * Stateless top bar. It only forwards the back and publish taps to its two callbacks, which
 * default to doing nothing.
 */
@Composable
fun TopAppBarPf(onBackUp: () -> Unit = {},onFaBuPf: () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = {onBackUp()},

        ){
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回",
                tint = Color.Black
            )
        }
        // Together with the Spacer after the title, equal weights split the free space, centring
        // 评分 between the back button and 发布. Because the two sides differ in width, the title is
        // not exactly centred on the screen.
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = "评分",
            fontSize = 20.sp,
            color = Color.Black
        )

        Spacer(modifier = Modifier.weight(1f))

        // 发布 is plain clickable text without a ripple. Padding is applied before clickable, so the
        // 16dp end gap is not part of the tap area.
        Text(
            text = "发布",
            modifier = Modifier
                .padding(end = 16.dp)
                .clickable(
                    interactionSource = null,
                    indication = null
                ){
                    onFaBuPf()
                },
            fontSize = 16.sp,
            color = Color.Black
        )
    }

}

/**
 * Always lays out exactly five star slots for a score in 0..5: full stars, then at most one half
 * star, then empty stars.
 */
@Composable
fun RatingStars(rating: Float) {
    // 根据浮点数 rating 来决定显示几颗全星、几颗半星、剩下的空星
    val wholeStars = rating.toInt()  // 整数部分是评分颗数
    // For 3.8 the whole part is 3 and the fraction is about 0.8. For 2.2 they are 2 and about 0.2.
    val decimalPart = rating - wholeStars // 小数部分决定半星与否

    // 计算需要填充的全星数量和是否需要半星
    val (fullStarsCount, hasHalfStar) = when {
        // A fraction of 0.75 or more rounds up to a full star. For example, 3.8 gives four full
        // stars and no half star.
        decimalPart >= 0.75 -> Pair(wholeStars + 1, false) // 不小于75%，显示一整颗星
        // A fraction from 0.25 up to but not including 0.75 adds one half star. For example, 3.5
        // gives three full stars and one half star, and 3.2 falls to the else branch with three
        // full stars.
        decimalPart >= 0.25 -> Pair(wholeStars, true)      // 不小于25%，显示半星
        else -> Pair(wholeStars, false)               // 小于25%，显示整数部分的星星
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 先绘制全星
        for (i in 0 until fullStarsCount) {
            Icon(
                painter = painterResource(R.drawable.ic_star),
                contentDescription = "Full Star",
                modifier = Modifier.size(11.dp),
                tint = Color.Unspecified
            )
        }

        // 再绘制半星（如果需要）
        if (hasHalfStar) {
            Icon(
                painter = painterResource(R.drawable.ic_half_star),
                contentDescription = "Half Star",
                modifier = Modifier.size(11.dp),
                tint = Color.Unspecified
            )
        }

        // 最后绘制空星（补足到5颗星）
        val remainingStars = 5 - fullStarsCount - if (hasHalfStar) 1 else 0
        // Fills the row up to five. 3.5 gives 5 − 3 − 1 = 1 empty star, and 3.2 gives 2. When
        // fullStarsCount reaches 5 or more, the count is 0 or negative and this range draws
        // nothing.
        for (i in 0 until remainingStars) {
            Icon(
                painter = painterResource(R.drawable.ic_star_border),
                contentDescription = "Empty Star",
                modifier = Modifier.size(11.dp),
                tint = Color.Unspecified
            )
        }
    }
}
