/*
 * Gathers navigation into the typing screens. Every practice launch uses the same eight extra
 * keys, which TypingPracticeActivity reads back and repacks through practiceArgs into the
 * fragment's Bundle. The convenience openers fix the source string and other values and then
 * delegate to openPractice. openChoosePractice is the exception: it builds its own Intent without
 * audio or custom-id extras, and the activity then reads those as empty strings.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.mitezo.jianweitypedaily.model.CustomWorkbookItem

/** 打字 Tab 跳转 */
object TypingRoutes {

    /**
     * These keys name both the Intent extras and the Bundle arguments, so renaming one changes
     * both sides at once.
     */
    const val EXTRA_SOURCE = "source"
    const val EXTRA_SELECT_TYPE = "selectType"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_TITLE = "title"
    const val EXTRA_COUNTDOWN = "countdownSec"
    const val EXTRA_INDEX = "index"
    const val EXTRA_AUDIO_URL = "audioUrl"
    const val EXTRA_CUSTOM_ID = "customId"

    /**
     * All eight values go into one Bundle; the two optional strings default to empty, which
     * matches what the activity substitutes for missing extras.
     */
    fun practiceArgs(
        source: String,
        selectType: Int,
        content: String,
        title: String,
        countdownSec: Int,
        index: Int,
        audioUrl: String = "",
        customId: String = "",
    ): Bundle = bundleOf(
        EXTRA_SOURCE to source,
        EXTRA_SELECT_TYPE to selectType,
        EXTRA_CONTENT to content,
        EXTRA_TITLE to title,
        EXTRA_COUNTDOWN to countdownSec,
        EXTRA_INDEX to index,
        EXTRA_AUDIO_URL to audioUrl,
        EXTRA_CUSTOM_ID to customId,
    )

    fun openCategory(context: Context, selectType: Int, title: String) {
        context.startActivity(
            Intent(context, CategoryChooseActivity::class.java).apply {
                putExtra(EXTRA_SELECT_TYPE, selectType)
                putExtra(EXTRA_TITLE, title)
            },
        )
    }

    /**
     * Title and content are sent empty, so the activity shows its fallback toolbar label, and the
     * fragment receives only selectType and index to work with.
     */
    fun openChoosePractice(context: Context, selectType: Int, index: Int) {
        context.startActivity(
            Intent(context, TypingPracticeActivity::class.java).apply {
                putExtra(EXTRA_SOURCE, "choose")
                putExtra(EXTRA_SELECT_TYPE, selectType)
                putExtra(EXTRA_INDEX, index)
                putExtra(EXTRA_TITLE, "")
                putExtra(EXTRA_CONTENT, "")
                putExtra(EXTRA_COUNTDOWN, 0)
            },
        )
    }

    /**
     * The item's id is passed as customId, with countdown 0 and selectType 5, the same type that
     * the listening opener uses.
     */
    fun openCustomPractice(context: Context, item: CustomWorkbookItem) {
        openPractice(
            context,
            source = "custom",
            selectType = 5,
            content = item.content,
            title = item.title,
            countdownSec = 0,
            customId = item.id,
        )
    }

    fun openListenPractice(context: Context, title: String, content: String, audioUrl: String) {
        openPractice(
            context,
            source = "listen",
            selectType = 5,
            content = content,
            title = title,
            countdownSec = 0,
            audioUrl = audioUrl,
        )
    }

    /**
     * Every extra is written out, defaults included, so launches made here never rely on the
     * activity's own fallbacks.
     */
    fun openPractice(
        context: Context,
        source: String,
        selectType: Int,
        content: String,
        title: String,
        countdownSec: Int,
        index: Int = 0,
        audioUrl: String = "",
        customId: String = "",
    ) {
        context.startActivity(
            Intent(context, TypingPracticeActivity::class.java).apply {
                putExtra(EXTRA_SOURCE, source)
                putExtra(EXTRA_SELECT_TYPE, selectType)
                putExtra(EXTRA_CONTENT, content)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_COUNTDOWN, countdownSec)
                putExtra(EXTRA_INDEX, index)
                putExtra(EXTRA_AUDIO_URL, audioUrl)
                putExtra(EXTRA_CUSTOM_ID, customId)
            },
        )
    }
}
