/*
 * Builds the typing home screen: a stats cover with a check-in button, a row of filter chips over
 * a vertical chapter directory, and a horizontal recommendation strip. onViewCreated wires the
 * listeners and builds the full chapter list once into allChapters. applyChapterFilter then copies
 * a subset into ChapterAdapter, and each chip click changes currentFilter and repeats the
 * restyle-and-filter steps. Cover numbers come from ScoreStorage and MistakeNotebookStorage and
 * are reread after a check-in and on resume, when chapter rows are also rebound so their progress
 * counts update. Each chapter carries its own click action, which opens a category, a hub
 * activity, a challenge or a time dialog.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.AssetsJsonUtil
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.ScoreStorage

import kotlin.math.max

class HomeTypingFragment : Fragment() {

    /**
     * Assigned in onViewCreated before the first updateChipStyles call; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chipMap: Map<SubjectFilter, TextView>
    /**
     * Null until onViewCreated, which is why applyChapterFilter and onResume reach it only through
     * safe calls.
     */
    private var chapterAdapter: ChapterAdapter? = null
    private var recommendAdapter: HomeRecommendAdapter? = null
    /**
     * Single source for both the highlighted chip and the rows shown; it starts at ALL, so the
     * first render lists every chapter.
     */
    private var currentFilter = SubjectFilter.ALL
    /**
     * Unfiltered list kept aside so that switching back to ALL restores every chapter without
     * rebuilding from assets.
     */
    private var allChapters: List<DirectoryChapter> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_typing_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<TextView>(R.id.btnCheckIn).setOnClickListener {
            // A true result shows the success toast and false shows the already-checked-in toast;
            // either way the cover is refreshed so the button label follows the stored state.
            if (ScoreStorage.checkInToday(requireContext())) {
                Toast.makeText(requireContext(), "打卡成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "今日已打卡", Toast.LENGTH_SHORT).show()
            }
            refreshCoverStats(view)
        }
        view.findViewById<View>(R.id.btnViewCalendar).setOnClickListener {
            startActivity(Intent(requireContext(), PracticeCalendarActivity::class.java))
        }
        view.findViewById<View>(R.id.btnGoMistakeBook).setOnClickListener {
            (activity as? MainActivity)?.selectTab(R.id.tab_library)
        }

        // Besides linking chips to filters, this map is the set that updateChipStyles walks, so a
        // chip left out here would never be restyled.
        chipMap = mapOf(
            SubjectFilter.ALL to view.findViewById(R.id.chipAll),
            SubjectFilter.BASIC to view.findViewById(R.id.chipBasic),
            SubjectFilter.POETRY to view.findViewById(R.id.chipPoetry),
            SubjectFilter.TECH to view.findViewById(R.id.chipTech),
            SubjectFilter.LISTEN_PINYIN to view.findViewById(R.id.chipListenPinyin)
        )
        chipMap.forEach { (filter, chip) ->
            chip.setOnClickListener {
                // currentFilter must change first because both updateChipStyles and
                // applyChapterFilter read it.
                currentFilter = filter
                updateChipStyles()
                applyChapterFilter()
            }
        }

        // Assets are read once per view creation, so totalUnits and estMinutes stay fixed until
        // the view is recreated; only progress text refreshes on resume.
        allChapters = buildChapters()
        val chapterList = view.findViewById<RecyclerView>(R.id.chapterDirectoryList)
        chapterAdapter = ChapterAdapter()
        chapterList.layoutManager = LinearLayoutManager(requireContext())
        chapterList.adapter = chapterAdapter
        updateChipStyles()
        applyChapterFilter()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recommendList)
        // Item taps open the detail screen by id; the practice button routes straight to practice
        // with route id "recommend", type 5 and a countdown computed from the item's content.
        recommendAdapter = HomeRecommendAdapter(
            onItemClick = { item ->
                ArticleDetailActivity.openRecommend(requireContext(), item.id)
            },
            onPracticeClick = { item ->
                TypingRoutes.openPractice(
                    requireContext(),
                    "recommend",
                    5,
                    item.content,
                    item.title,
                    AssetsJsonUtil.calcCountdownSec(item.content)
                )
            }
        )
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = recommendAdapter
        recommendAdapter?.submit(ExtendedAssets.recommends(requireContext()))

        refreshCoverStats(view)
    }

    override fun onResume() {
        super.onResume()
        // The let skips the work when no view exists. Rebinding every row makes the progress text
        // reread MistakeNotebookStorage, so practice finished elsewhere shows up here.
        view?.let {
            refreshCoverStats(it)
            chapterAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Reads every value fresh on each call; the button label depends only on isCheckedInToday, not
     * on the result of the last click.
     */
    private fun refreshCoverStats(root: View) {
        val ctx = requireContext()
        root.findViewById<TextView>(R.id.tvTodayWords).text = ScoreStorage.getTodayWords(ctx).toString()
        root.findViewById<TextView>(R.id.tvWeekWords).text = ScoreStorage.getWeekWords(ctx).toString()
        root.findViewById<TextView>(R.id.tvPendingMistakes).text =
            MistakeNotebookStorage.pendingMistakeCount().toString()
        val checkedInToday = ScoreStorage.isCheckedInToday(ctx)
        root.findViewById<TextView>(R.id.btnCheckIn).text =
            if (checkedInToday) "已打卡" else "今日打卡"
    }

    private fun applyChapterFilter() {
        // ALL hands over the same list; any other filter keeps matching chapters in build order,
        // e.g. TECH gives types 8, 9, 10, 13 plus the timed challenge, five rows.
        val items = if (currentFilter == SubjectFilter.ALL) {
            allChapters
        } else {
            allChapters.filter { it.filter == currentFilter }
        }
        chapterAdapter?.submit(items)
    }

    private fun updateChipStyles() {
        // Colors are resolved once per call. Since currentFilter matches exactly one key of
        // chipMap, exactly one chip gets the selected background.
        val selectedTextColor = ContextCompat.getColor(requireContext(), R.color.white)
        val unselectedTextColor =
            ContextCompat.getColor(requireContext(), R.color.chip_unselected_text)
        chipMap.forEach { (filter, chip) ->
            val selected = filter == currentFilter
            chip.setBackgroundResource(
                if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected
            )
            chip.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
        }
    }

    private fun buildChapters(): List<DirectoryChapter> {
        val ctx = requireContext()
        // Keyed by type; if two entries share a type, associateBy keeps the last one.
        val typingData = AssetsJsonUtil.getPracticeData(ctx).associateBy { it.type }
        val listenTotal = ExtendedAssets.listenPack(ctx).lessons.size
        val poetryTotal =
            ExtendedAssets.poetrySections(ctx).sumOf { it.items.size }
        val pinyinTotal = ExtendedAssets.pinyinPack(ctx).sections.sumOf { it.items.size }

        fun dataChapter(
            type: Int,
            title: String,
            subtitle: String,
            filter: SubjectFilter,
            @DrawableRes iconRes: Int
        ): DirectoryChapter {
            // A type missing from the practice data gives an empty list, so the chapter shows 0
            // units and the average falls back to 80.
            val cats = typingData[type]?.categories.orEmpty()
            // Estimated minutes per unit: average content length at roughly 50 characters per minute
            val avgLen =
                if (cats.isEmpty()) 80 else cats.sumOf { it.content.length } / cats.size
            // Ceiling division with a floor of 1: avgLen 80 gives 129/50 = 2, avgLen 120 gives
            // 169/50 = 3, and avgLen 0 gives 0, raised to 1.
            val estMin = max(1, (avgLen + 49) / 50)
            // selectType is set to the data type so the adapter shows completed/total progress.
            // The action builds its context at tap time, not at build time.
            return DirectoryChapter(
                id = "type_$type",
                title = title,
                subtitle = subtitle,
                filter = filter,
                iconRes = iconRes,
                selectType = type,
                totalUnits = cats.size,
                estMinutes = estMin,
                action = {
                    TypingRoutes.openCategory(requireContext(), type, title)
                }
            )
        }

        // List order is display order and filtering preserves it; data chapters are not in numeric
        // type order. The rows split as 4 BASIC, 6 POETRY, 4 TECH and 3 LISTEN_PINYIN, counting
        // the hub and challenge entries.
        return listOf(
            dataChapter(
                1,
                "成语练习",
                "四字成语高频积累",
                SubjectFilter.BASIC,
                R.mipmap.ic_practice_btn_5
            ),
            dataChapter(
                2,
                "词语练习",
                "双音节常用词汇节奏",
                SubjectFilter.BASIC,
                R.mipmap.ic_practice_btn_4
            ),
            dataChapter(
                6,
                "日常练习",
                "生活对话与基础语段",
                SubjectFilter.BASIC,
                R.mipmap.ic_practice_btn_3
            ),
            dataChapter(
                3,
                "古诗练习",
                "经典绝句律诗抄写",
                SubjectFilter.POETRY,
                R.mipmap.ic_practice_btn_7
            ),
            dataChapter(
                4,
                "名言练习",
                "中外哲思警句摘录",
                SubjectFilter.POETRY,
                R.mipmap.ic_practice_btn_8
            ),
            dataChapter(
                5,
                "文章练习",
                "叙事散文段落连打",
                SubjectFilter.POETRY,
                R.mipmap.ic_practice_btn_6
            ),
            dataChapter(
                7,
                "生活感悟",
                "温润随笔静心跟打",
                SubjectFilter.POETRY,
                R.mipmap.ic_practice_btn_2
            ),
            dataChapter(
                11,
                "经典文学",
                "名篇选段沉浸抄录",
                SubjectFilter.POETRY,
                R.mipmap.ic_library_btn_1
            ),
            dataChapter(
                12,
                "典藏历史",
                "史海钩沉文史长卷",
                SubjectFilter.POETRY,
                R.mipmap.ic_library_btn_2
            ),
            dataChapter(
                8,
                "职场表达",
                "会议汇报与沟通词组",
                SubjectFilter.TECH,
                R.mipmap.ic_practice_btn_9
            ),
            dataChapter(
                9,
                "科技用语",
                "数字产品与架构术语",
                SubjectFilter.TECH,
                R.mipmap.ic_practice_btn_10
            ),
            dataChapter(
                10,
                "人工智能前沿",
                "大模型与智能体语料",
                SubjectFilter.TECH,
                R.mipmap.ic_practice_btn_1
            ),
            dataChapter(
                13,
                "前沿科技长文",
                "工程趋势深度阅读",
                SubjectFilter.TECH,
                R.mipmap.ic_library_btn_3
            ),
            DirectoryChapter(
                id = "listen",
                title = "听打训练室",
                subtitle = "新闻 · 演讲 · 歌曲听打",
                filter = SubjectFilter.LISTEN_PINYIN,
                iconRes = R.mipmap.ic_library_btn_4,
                selectType = 0,
                totalUnits = listenTotal,
                estMinutes = 3,
                action = { startActivity(ListenTrainActivity.intent(requireContext())) }
            ),
            DirectoryChapter(
                id = "poetry_hub",
                title = "古诗词文库",
                subtitle = "按朝代题材分卷抄写",
                filter = SubjectFilter.LISTEN_PINYIN,
                iconRes = R.mipmap.ic_library_btn_5,
                selectType = 0,
                totalUnits = poetryTotal,
                estMinutes = 2,
                action = {
                    startActivity(
                        ContentHubActivity.newIntent(requireContext(), ContentHubActivity.MODE_POETRY)
                    )
                }
            ),
            DirectoryChapter(
                id = "pinyin_hub",
                title = "拼音练习",
                subtitle = "声韵母与易混音专项",
                filter = SubjectFilter.LISTEN_PINYIN,
                iconRes = R.mipmap.ic_library_btn_6,
                selectType = 0,
                totalUnits = pinyinTotal,
                estMinutes = 2,
                action = {
                    startActivity(
                        ContentHubActivity.newIntent(requireContext(), ContentHubActivity.MODE_PINYIN)
                    )
                }
            ),
            DirectoryChapter(
                id = "daily_challenge",
                title = "每日综合抄写",
                subtitle = "随机跨章精选段落测验",
                filter = SubjectFilter.BASIC,
                iconRes = R.mipmap.ic_library_btn_7,
                selectType = 0,
                totalUnits = 1,
                estMinutes = 3,
                action = { startChallenge("daily", "每日综合抄写") }
            ),
            DirectoryChapter(
                id = "timed_challenge",
                title = "限时速打测验",
                subtitle = "自选时长冲刺稳定节奏",
                filter = SubjectFilter.TECH,
                iconRes = R.mipmap.ic_library_btn_8,
                selectType = 0,
                totalUnits = 1,
                estMinutes = 2,
                action = { showTimeSelect() }
            )
        )
    }

    private fun startChallenge(id: String, title: String) {
        // Lines are joined with no separator, and the countdown is computed on that joined text;
        // the id passed in becomes the practice route id.
        val pack = AssetsJsonUtil.randomChallengeLines(requireContext())
        val full = pack.lines.joinToString("")
        TypingRoutes.openPractice(
            requireContext(),
            id,
            pack.primaryType,
            full,
            title,
            AssetsJsonUtil.calcCountdownSec(full)
        )
    }

    private fun showTimeSelect() {
        val ctx = requireContext()
        // first is the practice type and second the text; the dialog receives the text length, and
        // its callback passes the chosen time as the countdown.
        val (type, sample) = AssetsJsonUtil.randomArticle(ctx)
        TimeSelectDialog(requireContext(), sample.length) { selectTime ->
            TypingRoutes.openPractice(
                requireContext(),
                "timed",
                type,
                sample,
                "限时速打测验",
                selectTime
            )
        }.show()
    }

    /**
     * A selectType above 0 marks a chapter whose row shows progress from MistakeNotebookStorage; 0
     * shows only a total. Actions capture the fragment, and requireContext inside them throws if
     * it runs while the fragment is detached.
     */
    data class DirectoryChapter(
        val id: String,
        val title: String,
        val subtitle: String,
        val filter: SubjectFilter,
        @DrawableRes val iconRes: Int,
        val selectType: Int = 0,
        val totalUnits: Int = 0,
        val estMinutes: Int = 3,
        val action: () -> Unit
    )

    /**
     * label is the group text shown on each chapter row; ALL's label is never shown there because
     * every chapter carries a concrete filter.
     */
    enum class SubjectFilter(val label: String) {
        ALL("全部章节"),
        BASIC("基础字词"),
        POETRY("诗词名言"),
        TECH("职场科技"),
        LISTEN_PINYIN("听打与拼音")
    }

    inner class ChapterAdapter : RecyclerView.Adapter<ChapterAdapter.VH>() {
        private val items = mutableListOf<DirectoryChapter>()

        /**
         * Copies the elements into the adapter's own list, replacing the previous contents, and
         * redraws every row with no diffing.
         */
        fun submit(list: List<DirectoryChapter>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_directory, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.text = item.title
            holder.group.text = item.filter.label
            holder.meta.text = item.subtitle
            // For example, 3 completed of 10 units reads "已练 3/10 节"; hub and challenge chapters
            // show only "共 N 篇" with their total.
            holder.progress.text = if (item.selectType > 0) {
                val done = MistakeNotebookStorage.getCompletedLevelCount(item.selectType)
                "已练 $done/${item.totalUnits} 节"
            } else {
                "共 ${item.totalUnits} 篇"
            }
            holder.duration.text = "约${item.estMinutes}分钟/节"
            // Reset on every bind so that a recycled holder runs the action of the item it now
            // shows.
            holder.itemView.setOnClickListener { item.action() }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the six child views once per holder so binding does no findViewById calls.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivChapterIcon)
            val title: TextView = view.findViewById(R.id.tvChapterTitle)
            val group: TextView = view.findViewById(R.id.tvChapterGroup)
            val meta: TextView = view.findViewById(R.id.tvChapterMeta)
            val progress: TextView = view.findViewById(R.id.tvChapterProgress)
            val duration: TextView = view.findViewById(R.id.tvChapterDuration)
        }
    }
}
