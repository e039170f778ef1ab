/*
 * Connects pointer and touch input to views and RecyclerView lists. Hover listeners report pointer
 * movement to AnyPlayer2Pointer and run a hover action, click listeners run a click action, and
 * touch listeners catch secondary clicks or recognise swipes. Each bind call records what it
 * touched in one of four lists, so clear() can detach those listeners later. The root-taking
 * constructors register the root with AnyPlayer2Pointer, while forLayer() skips that and has no
 * UIControlManager. List bindings cover the rows present at bind time and, through an attach-state
 * listener, rows attached later, and they release rows on detach.
 */
package com.velmevik.ui.pointer

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.config.IConstants
import com.velmevik.main.L
import com.velmevik.main.managers.UIControlManager
import com.velmevik.ui.controls.recycler.FastRecyclerView

/**
 * Мост курсор → интерфейс: вешает на вью и списки слушатели наведения,
 * щелчка и свайпа.  [clear] снимает всё, что было повешено.
 */
class AnyPlayer2PointerBridge private constructor(
    private val manager: UIControlManager?, root: View?, takeRoot: Boolean
) {

    companion object {
        private const val LOG_TAG = "AnyPlayer2PointerBridge"

        /** Нет id в графе — щелчок и наведение без перевода фокуса. */
        const val NO_ID = -1

        /** Клетка — вся строка целиком. */
        private const val ROW_COL = -1

        /** Минимальный путь свайпа, в dp. */
        private const val SWIPE_MIN_DP = 48f

        /** Клетки строки — её прямые дети (для не-ViewGroup — пусто). */
        @JvmField
        val CELLS_ARE_CHILDREN = CellsOfRow { row ->
            if (row !is ViewGroup) emptyList()
            else (0 until row.childCount).map { row.getChildAt(it) }
        }

        /** Мост без корня и без графа. */
        @JvmStatic
        fun forLayer(): AnyPlayer2PointerBridge =
            AnyPlayer2PointerBridge(null, null, takeRoot = false)
    }

    /**
     * Registers the root and attaches the secondary-click catcher; with a non-null manager, the
     * graph overloads of bind(view, id) can work.
     */
    constructor(manager: UIControlManager?, root: View?) : this(manager, root, takeRoot = true)

    /**
     * Has no manager, so bind(view, id) on this bridge fails in checkNotNull with
     * IllegalStateException.
     */
    constructor(root: View?) : this(null, root, takeRoot = true)

    /**
     * Views given hover, click and touch listeners; clear() removes all three and resets
     * isClickable.
     */
    private val bound = ArrayList<View>()
    /**
     * Views given only a hover listener plus the secondary-click touch listener; clear() leaves
     * their click listener and clickable state as they were.
     */
    private val focusBound = ArrayList<View>()
    /**
     * Lists carrying an attach-state listener; the cell layout is kept so clear() releases the
     * same views that were bound.
     */
    private val boundLists = ArrayList<BoundList>()
    /**
     * Lists carrying an item touch listener for swipes.
     */
    private val swipedLists = ArrayList<SwipedList>()

    /**
     * forLayer() passes false here, so it neither registers a root nor touches the root's
     * listeners.
     */
    init {
        if (takeRoot) {
            AnyPlayer2Pointer.setRoot(root)
            catchSecondaryClick(root)
        }
    }

    /**
     * Keeps the exact listener instance because removeOnChildAttachStateChangeListener needs it;
     * cells is null for rows bound whole.
     */
    private class BoundList(
        val list: RecyclerView,
        val listener: RecyclerView.OnChildAttachStateChangeListener,
        val cells: CellsOfRow?
    )

    /**
     * Keeps the exact listener instance so removeOnItemTouchListener can detach it.
     */
    private class SwipedList(
        val list: RecyclerView,
        val listener: RecyclerView.OnItemTouchListener
    )

    /** Снимает все слушатели, повешенные мостом. */
    fun clear() {
        /**
         * Logs the counts before the lists are emptied.
         */
        L.log(
            LOG_TAG,
            "clear(): вью = ${bound.size} : только наведение = ${focusBound.size} : " +
                    "списков = ${boundLists.size}",
            "Pointer", false)
        for (v in bound) {
            v.setOnHoverListener(null)
            v.setOnClickListener(null)
            v.setOnTouchListener(null)
            v.isClickable = false
        }
        bound.clear()
        for (v in focusBound) {
            v.setOnHoverListener(null)
            v.setOnTouchListener(null)
        }
        focusBound.clear()
        // Отцепляемся и от самого списка, и от всех его строк.
        for (bl in boundLists) {
            bl.list.removeOnChildAttachStateChangeListener(bl.listener)
            // Rows attached now were bound directly, so removing the attach listener alone would
            // leave them live. With non-null cells, cellsOf is called again and must return the
            // same views it returned at bind time.
            for (i in 0 until bl.list.childCount) unbindRow(bl.list.getChildAt(i), bl.cells)
        }
        boundLists.clear()
        /**
         * Swipe listeners live on the list itself, not on rows, so one removal per list is enough.
         */
        for (s in swipedLists) s.list.removeOnItemTouchListener(s.listener)
        swipedLists.clear()
    }

    /** Помечает касание и гасит вторичный щелчок (см. [AnyPlayer2Pointer.consumeSecondaryClick]). */
    private fun catchSecondaryClick(root: View?) {
        // The listener returns consumeSecondaryClick's result, so a touch is swallowed only when
        // that call returns true; otherwise normal click handling goes on. It replaces any touch
        // listener the view already had.
        root?.setOnTouchListener { v, e ->
            AnyPlayer2Pointer.noteTouch(e)
            AnyPlayer2Pointer.consumeSecondaryClick(v, e)
        }
    }

    /** Щелчок по окну мимо кнопок запускает [onClick]. */
    fun bindWindowClick(card: View?, onClick: Runnable?) {
        // If card or onClick is null, nothing is bound and nothing is recorded.
        card ?: return
        onClick ?: return
        // Returning false leaves the view's own hover handling in place. Only pointer events that
        // hasMoved accepts count as pointer activity.
        card.setOnHoverListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE -> if (AnyPlayer2Pointer.isPointerEvent(e) && AnyPlayer2Pointer.hasMoved(e)) {
                    AnyPlayer2Pointer.onPointerEvent()
                }
            }
            false
        }
        // The view must be clickable for the click listener to receive the tap.
        card.isClickable = true
        catchSecondaryClick(card)
        card.setOnClickListener {
            AnyPlayer2Pointer.onClickInput()
            L.log(
                LOG_TAG,
                "bindWindowClick(): щелчок по окну мимо кнопок",
                "Pointer", false)
            onClick.run()
        }
        // The duplicate check keeps repeated binds from recording the same view twice.
        if (!bound.contains(card)) bound.add(card)
    }

    /** Горизонтальный свайп по вью: влево / вправо. */
    fun bindSwipe(view: View?, onLeft: Runnable?, onRight: Runnable?) =
        bindSwipe(view, onLeft, onRight, vertical = false)

    /** Вертикальный свайп по вью: вверх / вниз. */
    fun bindSwipeVertical(view: View?, onUp: Runnable?, onDown: Runnable?) =
        bindSwipe(view, onUp, onDown, vertical = true)

    /**
     * onNegative means left or up and onPositive means right or down, matching the sign of the
     * shift along the main axis in Swipe.onFling.
     */
    private fun bindSwipe(view: View?, onNegative: Runnable?, onPositive: Runnable?, vertical: Boolean) {
        view ?: return
        // One Swipe per view, so its GestureDetector keeps state across the events of a gesture.
        val swipe = Swipe(view, onNegative, onPositive, vertical)
        view.isClickable = true
        // This replaces any earlier touch listener with one that does both jobs: a secondary click
        // is consumed first, and otherwise Swipe decides. Swipe returns true only for the event
        // that completed a fling, so other events still reach normal click handling.
        view.setOnTouchListener { v, e ->
            AnyPlayer2Pointer.noteTouch(e)
            when {
                AnyPlayer2Pointer.consumeSecondaryClick(v, e) -> true
                else                                          -> swipe.onTouch(e)
            }
        }
        if (!bound.contains(view)) bound.add(view)
    }

    /**
     * Rows attached later are bound through the listener, and detached rows lose all their
     * listeners through release().
     */
    fun bindList(list: RecyclerView?, onHover: RowAction?, onClick: RowAction?) {
        list ?: return
        val attach = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                bindRowAction(list, view, onHover, onClick)
            }

            override fun onChildViewDetachedFromWindow(view: View) = release(view)
        }
        list.addOnChildAttachStateChangeListener(attach)
        // cells is null because bindRowAction binds the whole row, so clear() releases whole rows.
        boundLists.add(BoundList(list, attach, cells = null))
        // The attach callback fires only for future attachments, so rows already on screen are
        // bound here.
        for (i in 0 until list.childCount) bindRowAction(list, list.getChildAt(i), onHover, onClick)
    }

    /**
     * The adapter position is read when the event fires, not at bind time, because a recycled row
     * can show a different position. A row without a position gets no hover action.
     */
    private fun bindRowAction(list: RecyclerView, row: View, onHover: RowAction?, onClick: RowAction?) {
        row.setOnHoverListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE -> if (AnyPlayer2Pointer.isPointerEvent(e) && AnyPlayer2Pointer.hasMoved(e)) {
                    AnyPlayer2Pointer.onPointerEvent()
                    positionOf(list, row)?.let { onHover?.run(it) }
                }
            }
            false
        }
        row.isClickable = true
        catchSecondaryClick(row)
        row.setOnClickListener {
            AnyPlayer2Pointer.onClickInput()
            val position = positionOf(list, row)
            // The second argument is always true, and the SELECT branch throws
            // IllegalStateException. HOVER_THEN_ACTION uses position!!, so this code relies on
            // clickAction returning IGNORE whenever the first argument is false.
            when (PointerBridgePolicy.clickAction(position != null, true)) {
                PointerBridgePolicy.ClickAction.IGNORE -> return@setOnClickListener
                PointerBridgePolicy.ClickAction.HOVER_THEN_ACTION -> if (onHover != null) onHover.run(position!!)
                PointerBridgePolicy.ClickAction.SELECT -> error("row action must have its own action")
            }
            L.log(
                LOG_TAG,
                "click(): строка $position со своим действием",
                "Pointer", false)
            // The row's own action runs after the hover action, with the same position.
            onClick?.run(position!!)
        }
    }

    /** Позиция строки в адаптере или null, если её нет. */
    private fun positionOf(list: RecyclerView, row: View): Int? {
        // NO_POSITION is returned for a row that currently has no adapter position; it is mapped
        // to null so callers can skip that row.
        val position = list.getChildAdapterPosition(row)
        return if (position == RecyclerView.NO_POSITION) null else position
    }

    /** Действие над строкой по её позиции в адаптере. */
    fun interface RowAction {
        fun run(position: Int)
    }

    /** Горизонтальный свайп по списку: влево / вправо. */
    fun bindListSwipe(list: RecyclerView?, onLeft: Runnable?, onRight: Runnable?) {
        list ?: return
        val swipe = Swipe(list, onLeft, onRight)
        val touch = object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                AnyPlayer2Pointer.noteTouch(e)
                return swipe.onTouch(e)
            }
        }
        list.addOnItemTouchListener(touch)
        swipedLists.add(SwipedList(list, touch))
    }

    /** Вертикальный свайп по списку срабатывает, только когда список уже упёрся в край. */
    fun bindListSwipeVertical(list: RecyclerView?, onUp: Runnable?, onDown: Runnable?) {
        list ?: return
        // A finger flinging upward gives a negative shift. It runs onUp only when the list can no
        // longer scroll toward its end: if the list is at the bottom, a 100dp upward fling calls
        // onUp, and if it is mid-list, nothing happens. onDown is the mirror case at the top.
        val swipe = Swipe(list, Runnable {
            if (!list.canScrollVertically(1) && onUp != null) onUp.run()
        }, Runnable {
            if (!list.canScrollVertically(-1) && onDown != null) onDown.run()
        }, vertical = true)
        val touch = object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                AnyPlayer2Pointer.noteTouch(e)
                return swipe.onTouch(e)
            }
        }
        // Recorded so that clear() can remove the listener.
        list.addOnItemTouchListener(touch)
        swipedLists.add(SwipedList(list, touch))
    }

    /** Расклад строки на клетки (например, [CELLS_ARE_CHILDREN]). */
    fun interface CellsOfRow {
        /**
         * Returns the cells of a row in column order; each cell's index becomes its column number.
         */
        fun cellsOf(row: View): List<View>
    }

    /**
     * Наведение подсвечивает строку (или клетку) через `pointerHover`, щелчок —
     * [onClick], если он есть, иначе `pointerSelect`.
     */
    @JvmOverloads
    fun bindList(
        list: FastRecyclerView?, onEnter: Runnable?, onClick: Runnable? = null,
        cells: CellsOfRow? = null
    ) {
        list ?: return
        val attach = object : RecyclerView.OnChildAttachStateChangeListener {
            // Cells are laid out again on every attach because a recycled row can be reused.
            override fun onChildViewAttachedToWindow(view: View) = bindRow(list, view, onEnter, onClick, cells)
            override fun onChildViewDetachedFromWindow(view: View) = unbindRow(view, cells)
        }
        list.addOnChildAttachStateChangeListener(attach)
        boundLists.add(BoundList(list, attach, cells))
        // Binds the rows already on screen, which no attach callback will report.
        for (i in 0 until list.childCount) bindRow(list, list.getChildAt(i), onEnter, onClick, cells)
    }

    /** Без [cells] вся строка — одна клетка с колонкой [ROW_COL]. */
    private fun bindRow(list: FastRecyclerView, row: View, onHover: Runnable?, onClick: Runnable?, cells: CellsOfRow?) {
        // ROW_COL selects the one-argument pointerHover and pointerSelect. With cells, the index
        // from withIndex is the column: the third child gets col 2.
        if (cells == null) bindCell(list, row, row, ROW_COL, onHover, onClick)
        else for ((col, cell) in cells.cellsOf(row).withIndex()) bindCell(list, row, cell, col, onHover, onClick)
    }

    private fun bindCell(
        list: FastRecyclerView, row: View, cell: View, col: Int,
        onHover: Runnable?, onClick: Runnable?
    ) {
        // Runs onHover before the list highlight, so the caller's state (for example a focus move)
        // is set when the highlight is drawn.
        val hover = Runnable {
            val position = list.getChildAdapterPosition(row)
            if (PointerBridgePolicy.shouldHover(true, true, position != RecyclerView.NO_POSITION)) {
                if (onHover != null) onHover.run()
                if (col == ROW_COL) list.pointerHover(position)
                else list.pointerHover(position, col)
            }
        }
        // With onClick, the cell is highlighted and then onClick runs; without it, the SELECT
        // branch calls pointerSelect. onClick!! relies on clickAction choosing HOVER_THEN_ACTION
        // only when its second argument is true.
        val click = Runnable {
            val position = list.getChildAdapterPosition(row)
            when (PointerBridgePolicy.clickAction(position != RecyclerView.NO_POSITION, onClick != null)) {
                PointerBridgePolicy.ClickAction.IGNORE -> {}
                PointerBridgePolicy.ClickAction.HOVER_THEN_ACTION -> {
                    if (onHover != null) onHover.run()
                    L.log(
                        LOG_TAG,
                        "click(): список : строка ${position}, колонка ${col}",
                        "Pointer", false)
                    if (col == ROW_COL) list.pointerHover(position)
                    else list.pointerHover(position, col)
                    onClick!!.run()
                }
                PointerBridgePolicy.ClickAction.SELECT -> {
                    if (onHover != null) onHover.run()
                    L.log(
                        LOG_TAG,
                        "click(): список : строка ${position}, колонка ${col}",
                        "Pointer", false)
                    if (col == ROW_COL) list.pointerSelect(position)
                    else list.pointerSelect(position, col)
                }
            }
        }
        // Returning false leaves the cell's own hover handling in place.
        cell.setOnHoverListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE -> if (AnyPlayer2Pointer.isPointerEvent(e) && AnyPlayer2Pointer.hasMoved(e)) {
                    AnyPlayer2Pointer.onPointerEvent()
                    hover.run()
                }
            }
            false
        }
        cell.isClickable = true
        // The cell gets the secondary-click touch listener too; release() removes it with the
        // others.
        catchSecondaryClick(cell)
        cell.setOnClickListener {
            AnyPlayer2Pointer.onClickInput()
            click.run()
        }
    }

    /**
     * Must mirror bindRow: whole row when cells is null, otherwise each cell from a fresh cellsOf
     * call.
     */
    private fun unbindRow(row: View, cells: CellsOfRow?) {
        if (cells == null) release(row)
        else for (cell in cells.cellsOf(row)) release(cell)
    }

    /**
     * Undoes everything bindCell, bindRowAction and bindSwipe set on a view, including the
     * secondary-click touch listener.
     */
    private fun release(view: View) {
        view.setOnHoverListener(null)
        view.setOnClickListener(null)
        view.setOnTouchListener(null)
        view.isClickable = false
    }

    /**
     * Кнопка графа: наведение переводит фокус на [id], щелчок — [onClick],
     * если есть, иначе центральная кнопка.
     */
    fun bind(view: View?, id: Int) = bind(view, id, null)

    /**
     * Throws IllegalStateException for a bridge built by forLayer() or by the root-only
     * constructor. The default click presses CENTER, and since the click first runs onHover, focus
     * moves to id before the button fires.
     */
    fun bind(view: View?, id: Int, onClick: Runnable?) {
        val graph = checkNotNull(manager) { "bind(view, id) требует графа: мост заведён без UIControlManager" }
        bind(
            view,
            onHover = Runnable { graph.moveFocusTo(id) },
            onClick = onClick ?: Runnable { graph.performButton(IConstants.BUTTON.CENTER) },
            id = id
        )
    }

    fun bind(view: View?, onHover: Runnable?, onClick: Runnable?) = bind(view, onHover, onClick, NO_ID)

    /**
     * Unlike the other hover handlers, any pointer event counts as activity here, and hasMoved is
     * passed on to shouldHover instead of gating the whole branch.
     */
    private fun bind(view: View?, onHover: Runnable?, onClick: Runnable?, id: Int) {
        view ?: return
        view.setOnHoverListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE -> if (AnyPlayer2Pointer.isPointerEvent(e)) {
                    AnyPlayer2Pointer.onPointerEvent()
                    if (PointerBridgePolicy.shouldHover(true, AnyPlayer2Pointer.hasMoved(e), true)) onHover?.run()
                }
            }
            false
        }
        view.isClickable = true
        catchSecondaryClick(view)
        view.setOnClickListener {
            AnyPlayer2Pointer.onClickInput()
            // Runs the hover action before the click action, so graph focus is on this view when
            // its action runs.
            onHover?.run()
            L.log(LOG_TAG, "click(): ${if (id == NO_ID) "элемент экрана" else "id = $id"}", "Pointer", false)
            onClick?.run()
        }
        // There is no duplicate check here, so binding the same view twice records it twice;
        // clear() just resets it twice.
        bound.add(view)
    }

    /** Наведение только забирает фокус, щелчок не трогаем. */
    fun bindFocus(view: View?) {
        view ?: return
        view.setOnHoverListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE -> if (AnyPlayer2Pointer.isPointerEvent(e) && AnyPlayer2Pointer.hasMoved(e)) {
                    AnyPlayer2Pointer.onPointerEvent()
                    // hasFocus() also counts focus held by a descendant, so a container whose
                    // child has focus does not take it back.
                    if (v.isFocusable && !v.hasFocus()) v.requestFocus()
                }
            }
            false
        }
        catchSecondaryClick(view)
        if (!focusBound.contains(view)) focusBound.add(view)
    }

    /** Список графа: при наведении фокус переезжает на [id] (если он не [NO_ID]). */
    @JvmOverloads
    fun bindList(list: FastRecyclerView?, id: Int = NO_ID, cells: CellsOfRow? = null) {
        // With NO_ID, or with no manager, hovering only highlights the list and graph focus stays
        // where it is.
        val hover = if (id == NO_ID) null else Runnable { manager?.moveFocusTo(id) }
        // With no onClick, clicks take the pointerSelect path in bindCell.
        bindList(list, hover, onClick = null, cells)
    }

    /** Распознаёт свайп по главной оси; события мыши пропускает. */
    private class Swipe(
        view: View,
        private val onNegative: Runnable?,
        private val onPositive: Runnable?,
        private val vertical: Boolean = false
    ) {
        /**
         * Set only inside onFling during the current onTouch call.
         */
        private var fired = false
        /**
         * The minimum shift in pixels: at a density of 2.0 that is 48 × 2 = 96 px.
         */
        private val minShift = view.resources.displayMetrics.density * SWIPE_MIN_DP
        private val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(event: MotionEvent): Boolean = true

            // A fling needs a shift of at least minShift along the main axis, and strictly more
            // than across it. Horizontal trace with minShift 96: dx −120, dy 30 is a left swipe
            // calling onNegative; dx 100, dy 100 is rejected as a tie; dx 80 is too short.
            override fun onFling(start: MotionEvent?, end: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                start ?: return false
                val shiftMain = if (vertical) end.y - start.y else end.x - start.x
                val shiftCross = if (vertical) end.x - start.x else end.y - start.y
                if (Math.abs(shiftMain) < minShift) return false
                if (Math.abs(shiftMain) <= Math.abs(shiftCross)) return false
                L.log(
                    LOG_TAG,
                    "swipe(): " + (if (vertical) (if (shiftMain < 0f) "вверх" else "вниз")
                    else (if (shiftMain < 0f) "влево" else "вправо")),
                    "Pointer", false)
                // Makes onTouch return true for the event that finished the swipe.
                fired = true
                (if (shiftMain < 0f) onNegative else onPositive)?.run()
                return true
            }
        })

        /**
         * Mouse and other pointer events return false, so hover and clicks are unaffected. fired
         * is reset before each event, so true is returned only for the event on which onFling
         * accepted the swipe.
         */
        fun onTouch(event: MotionEvent): Boolean {
            if (AnyPlayer2Pointer.isPointerEvent(event)) return false
            fired = false
            detector.onTouchEvent(event)
            return fired
        }
    }
}
