/*
 * Backs a RecyclerView of VOD catalog items as poster tiles or as rows, chosen once by `tiles` at
 * construction. `submit` replaces the list and rebuilds the progress index from the recent list,
 * and `append` adds loaded pages at the end. On each bind, that index supplies the resume marker
 * for the meta label and bar, and the watched state for the badge. `setTablet` flags only affect
 * poster sizing through `pickSize`. Click listeners are attached once per holder and resolve the
 * item from the holder's current position when clicked.
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.main.library.LibraryContinueLabels
import com.velmevik.ui.activities.main.library.LibraryRecentProgress
import com.velmevik.ui.activities.main.library.LibraryTileState
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.Locale

/**
 * Сетка VOD-каталога в двух раскладках: плиточная (постер) и строчная.
 *
 * По тапу, удержанию и кнопке информации вызываются колбэки с item. Подсказки "смотрел/остаток"
 * строит [LibraryRecentProgress] по списку недавних, переданному в [submit].
 */
class MobileLibraryAdapter(
   private val act: Activity,
   private val tiles: Boolean,
   private val onTap: (Item) -> Unit,
   private val onLongTap: (Item) -> Unit,
   private val onInfo: (Item) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
   // The adapter's own list, which positions index into; `submit` replaces its contents and
   // `append` extends it.
   private val items = ArrayList<Item>()
/**
 * Индекс подсказок продолженного просмотра; до первого [submit] пустой.
 */
   private var progress = LibraryRecentProgress(null)
/** Портретная планшетная раскладка, см. [setTablet]. */
   private var portrait = false
   // In `pickSize`, `portrait` is checked before this flag, so a portrait tablet never uses the
   // tablet dimens.
   private var tablet = false

/**
 * Переключает размеры плиток под тип раскладки: телефон, планшет или портретный планшет.
 *
 * Перерисовывает список только при изменении хотя бы одного флага.
 */
   fun setTablet(value: Boolean, portraitValue: Boolean)
   {
      // Returning early when neither flag changed avoids a full rebind of every visible holder.
      if (tablet == value && portrait == portraitValue) return
      tablet = value
      portrait = portraitValue
      // A full refresh is needed because `sizePoster` runs inside bind, so existing tiles are
      // resized only when they are rebound.
      notifyDataSetChanged()
   }

   /**
    * Подменяет список и индекс подсказок.
    *
    * @param recent список недавних для подсказок; может быть `null`.
    */
   fun submit(catalog: List<Item>, recent: List<RecentFilmItem>?)
   {
      // The catalog is copied into `items` rather than kept as the caller's list.
      items.clear()
      items.addAll(catalog)
      // The index is rebuilt in the same call so that hints always match the current recent list.
      progress = LibraryRecentProgress(recent)
      notifyDataSetChanged()
   }

   /** Дописывает подгруженную страницу в конец списка. */
   fun append(more: List<Item>)
   {
      // An empty page returns without notifying, so no zero-length insert is posted.
      if (more.isEmpty()) return
      // The old size is the first inserted position: with 40 loaded and 20 more, this notifies a
      // range from 40 of size 20, i.e. positions 40..59.
      val from = items.size
      items.addAll(more)
      notifyItemRangeInserted(from, more.size)
   }

   /** Item под позицией или null, если такой позиции уже нет. */
   fun itemAt(position: Int): Item? = items.getOrNull(position)

   /** Сколько элементов сейчас загружено в сетку. */
   fun loadedCount(): Int = items.size

   /**
    * Состояние просмотра фильма по индексу [progress].
    *
    * Для `null` возвращается состояние "не смотрен".
    */
   fun stateOf(item: Item?): LibraryTileState
   {
      // A null item maps to the same state as an item with no recent record, built from false,
      // false and 0.
      if (item == null) return LibraryTileState.of(false, false, 0L)
      return progress.state(item.id, item.url)
   }

   /** Запись недавнего для item или null. */
   fun recordOf(item: Item?): RecentFilmItem?
   {
      if (item == null) return null
      return progress.record(item.id, item.url)
   }

   /** Момент запуска фильма из [LibraryRecentProgress.startedAt] или null. */
   fun startedAt(item: Item?): Long?
   {
      if (item == null) return null
      return progress.startedAt(item.id, item.url)
   }

   override fun getItemCount(): Int = items.size

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
   {
      val inflater = LayoutInflater.from(act)
      // `viewType` is ignored, so every holder this adapter creates is of the same kind for its
      // whole life.
      val holder: RecyclerView.ViewHolder = if (tiles)
                                            {
                                               PosterHolder(inflater.inflate(R.layout.item_mobile_library_poster, parent, false))
                                            }
                                            else
                                            {
                                               RowHolder(inflater.inflate(R.layout.item_mobile_library_row, parent, false))
                                            }
      // The position is read at click time, not captured here, so a recycled holder reports its
      // current item; when there is no position, `getOrNull` yields null and the click is dropped.
      holder.itemView.setOnClickListener {

         itemAt(holder.bindingAdapterPosition)?.let { item -> onTap(item) }
      }
      /* Удержание вызывает отдельный колбэк действий с карточкой. */
      holder.itemView.setOnLongClickListener {

         // Returning false when no item is found leaves the long press unconsumed, so no long-tap
         // action fires.
         val item = itemAt(holder.bindingAdapterPosition) ?: return@setOnLongClickListener false
         onLongTap(item)
         return@setOnLongClickListener true
      }
      /* Кнопка информации на плитке или строке вызывает колбэк информационной карточки. */
      when (holder)
      {
         is PosterHolder -> holder.infoTv
         is RowHolder    -> holder.infoTv
         else            -> null
      }?.setOnClickListener {

         // The info button uses the same lookup as the card tap, so a stale holder also ignores
         // it.
         itemAt(holder.bindingAdapterPosition)?.let { item -> onInfo(item) }
      }
      return holder
   }

   override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
   {
      // A position outside the list leaves the holder unbound instead of throwing.
      val item = items.getOrNull(position) ?: return

      when (holder)
      {
         is PosterHolder -> bindPoster(holder, item)
         is RowHolder    -> bindRow(holder, item)
      }
   }

   /** Плиточная: постер + название + мета + статус. */
   private fun bindPoster(holder: PosterHolder, item: Item)
   {
      // Sizing runs on every bind, which is what lets `setTablet` take effect on tiles that
      // already exist.
      sizePoster(holder)
      holder.nameTv.text = item.name
      putPoster(item, holder)
      holder.infoTv.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_library_tile_info)

      // A null marker means there is no resume hint: the bar is hidden and the meta text gets a
      // null left label.
      val state = progress.marker(item.id, item.url)
      holder.metaTv.text = MobileLibraryItemLabels.posterMeta(item.year, item.ageMpaa,
                                                              state?.let { leftLabel(it, leftFormat) })
      paintBar(holder.resumePb)
      holder.resumePb.visibility = if (state == null) View.GONE else View.VISIBLE
      // Progress is set even when the bar is hidden; `fraction(null)` gives 0, which clears a
      // value left on a recycled holder.
      holder.resumePb.setProgress(fraction(state))

      // The watched badge depends on the tile state, not on the marker, so it is decided
      // independently of the bar.
      val watched = progress.state(item.id, item.url) == LibraryTileState.WATCHED
      holder.watchedTv.visibility = if (watched) View.VISIBLE else View.GONE
      holder.watchedTv.setTextColor(AnyPlayer2Theme.accent())
      holder.watchedTv.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_status_watched)
   }

   /** Строчная: название + мета-строка + статус + полоса. */
   private fun bindRow(holder: RowHolder, item: Item)
   {
      holder.nameTv.text = item.name
      holder.infoTv.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_library_tile_info)

      val state = progress.marker(item.id, item.url)

      // Unlike tiles, the row meta adds length and the first genre, and formats the remaining time
      // with `leftFactFormat` instead of `leftFormat`.
      holder.metaTv.text = MobileLibraryItemLabels.rowMeta(
         item.year,
         item.ageMpaa,
         item.length,
         MobileLibraryItemLabels.firstGenre(item.genres),
         state?.let { leftLabel(it, leftFactFormat) })
      paintBar(holder.resumePb)
      holder.resumePb.visibility = if (state == null) View.GONE else View.VISIBLE
      holder.resumePb.setProgress(fraction(state))

      val watched = progress.state(item.id, item.url) == LibraryTileState.WATCHED
      holder.watchedTv.visibility = if (watched) View.VISIBLE else View.GONE
      holder.watchedTv.setTextColor(AnyPlayer2Theme.accent())
      holder.watchedTv.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_status_watched)
   }

   /** Текст остатка просмотра по [format]; пустая строка, если минут не осталось. */
   private fun leftLabel(state: LibraryRecentProgress.Marker, format: String): String
   {
      // The minutes left come from the marker's resume position and the recent record's duration.
      val minutes = LibraryContinueLabels.minutesLeft(state.resumeMs, state.recent.duration)
      // Zero or negative minutes give an empty label; otherwise the duration text, built from the
      // minute and hour formats, fills the given format.
      return if (minutes <= 0) "" else String.format(format, LibraryContinueLabels.duration(minutes,
                                                                                           minutesFormat,
                                                                                           hoursFormat))
   }

   // These format strings are read once, when the adapter is constructed.
   private val minutesFormat = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_min)
   private val hoursFormat   = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_duration_hour)
   private val leftFormat    = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_left)
   private val leftFactFormat = IPTVApplication.getStringUI(R.string.anyplayer2_library_continue_left_fact)

   /** Доля просмотра 0..1 из промилле маркера. */
   private fun fraction(state: LibraryRecentProgress.Marker?): Float
   {
      // Example: 250 permille becomes 250 / 1000 = 0.25; a null marker gives 0.
      return if (state == null) 0f else state.progressPermille.toFloat() / 1000
   }

   // The bar background colour is converted to its "#AARRGGBB" text once, when the adapter is
   // constructed.
   private val barBgColor = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_bar))

   // Called on every bind: the progress colour is re-read from the theme accent each time, while
   // the background colour is fixed.
   private fun paintBar(bar: NVProgressBarShort)
   {
      bar.setMinRadius(MIN_RADIUS)
      bar.setMaxRadius(MAX_RADIUS)
      bar.setBgColor(barBgColor)
      bar.setProgressColor(colorStr(AnyPlayer2Theme.accent()))
   }

   /**
    * Выставляет размеры плитки и постера и верхние отступы подписей на [holder]
    * по текущей раскладке: портретный планшет, планшет или телефон.
    */
   private fun sizePoster(holder: PosterHolder)
   {
      // Example for a portrait tablet at density 2.0: the tile is 145 dp × 272 dp, i.e. 290 × 544
      // px, and the poster is 218 dp, i.e. 436 px; tablets and phones take these sizes from dimens
      // instead.
      val res = act.resources
      val tileLp = holder.itemView.layoutParams
      tileLp.width  = pickSize(res, 145, R.dimen.anyplayer2_tablet_lib_tile_w,
                               R.dimen.anyplayer2_mobile_lib_tile_w)
      tileLp.height = pickSize(res, 272, R.dimen.anyplayer2_tablet_lib_tile_h,
                               R.dimen.anyplayer2_mobile_lib_tile_h)
      // The params are assigned back so the view picks up the changed width and height.
      holder.itemView.layoutParams = tileLp

      val posterLp = holder.posterCv.layoutParams
      posterLp.height = pickSize(res, 218, R.dimen.anyplayer2_tablet_lib_poster_h,
                                 R.dimen.anyplayer2_mobile_lib_poster_h)
      holder.posterCv.layoutParams = posterLp

      // The top margins of the name and meta follow the same three-way choice; the portrait values
      // come from `TabletLibraryLayout`.
      setTop(holder.nameTv, pickSize(res, TabletLibraryLayout.portraitTileNameTopDp(),
                                     R.dimen.anyplayer2_tablet_lib_tile_name_top,
                                     R.dimen.anyplayer2_mobile_lib_tile_name_top))
      setTop(holder.metaTv, pickSize(res, TabletLibraryLayout.portraitTileMetaTopDp(),
                                     R.dimen.anyplayer2_tablet_lib_tile_meta_top,
                                     R.dimen.anyplayer2_mobile_lib_tile_meta_top))
   }

   /** dp -> px с плотностью устройства. */
   private fun dpToPx(res: Resources, dp: Int): Int =
      Math.round(dp * res.displayMetrics.density)

   /** Портретный планшет, планшет, телефон - выбор размера по флагам, см. [sizePoster]. */
   private fun pickSize(res: Resources, portraitDp: Int, tabletRes: Int, mobileRes: Int): Int =
      if (portrait) dpToPx(res, portraitDp)
      else if (tablet) res.getDimensionPixelSize(tabletRes)
      else res.getDimensionPixelSize(mobileRes)

   private fun setTop(view: View, top: Int)
   {
      // This cast requires the view's parent to use margin layout params; other params would throw
      // a ClassCastException.
      val lp = view.layoutParams as ViewGroup.MarginLayoutParams
      // Skipping an unchanged margin avoids reassigning the params on every bind.
      if (lp.topMargin == top) return
      lp.topMargin = top
      view.layoutParams = lp
   }

   /** Загружает постер плитки или показывает стаб с названием, если картинки нет. */
   private fun putPoster(item: Item, holder: PosterHolder)
   {
      /* Сначала лого; при пустом лого берём постер. Пусто и там - стаб с названием. */
      val url = if (!Utils.isEmpty(item.logo)) item.logo else item.poster
      // With neither logo nor poster, the stub shows the item name instead of an image.
      if (Utils.isEmpty(url))
      {
         holder.posterIv.visibility = View.GONE
         holder.stubTv.visibility   = View.VISIBLE
         holder.stubTv.text         = item.name
         return
      }
      // Both visibilities are set explicitly because a recycled holder may still be showing the
      // stub from an earlier item.
      holder.stubTv.visibility   = View.GONE
      holder.posterIv.visibility = View.VISIBLE

      // The URL is set on the view before `putImage` is called for it, both with the same 140 ×
      // 210 size.
      holder.posterIv.setUrl(url, 140, 210)
      Project.getProject().imageManager.putImage(holder.posterIv, 140, 210)
   }

   // Views of the poster layout, looked up once when the holder is created.
   class PosterHolder(view: View) : RecyclerView.ViewHolder(view)
   {
      val posterCv: CardView = view.findViewById(R.id.posterCv_MobileLibraryPoster)
      val posterIv: ImageRView = view.findViewById(R.id.posterIv_MobileLibraryPoster)
      val stubTv: TextView = view.findViewById(R.id.stubTv_MobileLibraryPoster)
      val nameTv: TextView = view.findViewById(R.id.nameTv_MobileLibraryPoster)
      val metaTv: TextView = view.findViewById(R.id.metaTv_MobileLibraryPoster)
      val watchedTv: TextView = view.findViewById(R.id.watchedTv_MobileLibraryPoster)
      val resumePb: NVProgressBarShort = view.findViewById(R.id.resumePb_MobileLibraryPoster)
      val infoTv: TextView = view.findViewById(R.id.infoTv_MobileLibraryPoster)
   }

   // Views of the row layout; it has no poster card or stub, so `putPoster` and `sizePoster` are
   // only used for tiles.
   class RowHolder(view: View) : RecyclerView.ViewHolder(view)
   {
      val nameTv: TextView = view.findViewById(R.id.nameTv_MobileLibraryRow)
      val metaTv: TextView = view.findViewById(R.id.metaTv_MobileLibraryRow)
      val watchedTv: TextView = view.findViewById(R.id.watchedTv_MobileLibraryRow)
      val resumePb: NVProgressBarShort = view.findViewById(R.id.resumePb_MobileLibraryRow)
      val infoTv: TextView = view.findViewById(R.id.infoTv_MobileLibraryRow)
   }

   // Constants and the colour helper used by `paintBar`.
   private companion object
   {
      // `MIN_RADIUS` and `MAX_RADIUS` are passed to every bar in `paintBar`.
      private const val MIN_RADIUS = 0.02f
      private const val MAX_RADIUS = 0.98f

      // ARGB as "#AARRGGBB".
      fun colorStr(color: Int): String =
         String.format(Locale.ENGLISH, "#%08X", color)
   }

}
