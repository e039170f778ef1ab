package com.velmevik.ui.activities.main.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.velmevik.R
import com.velmevik.main.access.AdultLock
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.theme.AnyPlayer2Motion

class SetupWizardFragment : BaseFragment(), OnboardingSurface
{
	companion object {
		private const val STEP_ADULT = 2
	}

	private enum class Placement
	{
		CONTENT,
		FOOTER
	}

	private enum class ContentStyle
	{
		ROW,
		CARD
	}

	private fun lockAdult()
	{
		// Without a main PIN there is nothing to lock with, so the user is first sent to create
		// the code.
		if (!AccessSettings.hasMainPin()) showAdultCode(AdultCodeForm.Stage.CREATE)
		else {
			AdultLock.lock()
			leaveAdultStep()
		}
	}

	private fun changePassword()
	{
		val act = activity ?: return
		// 打开对话框前记录旧值，关闭后由回调比较是否改出新口令。
		val before = AccessSettings.mainPin().orEmpty()
		AnyPlayer2PinDlgFragment
			.newInstanceChange(
				AnyPlayer2PinDlgFragment.IEditPasswordDlgFragment {
					onPinDialogClosed(before)
				}
			)
			.show(
				act.supportFragmentManager,
				"EditPasswordDlgFragment"
			)
	}

	private fun onPinDialogClosed(before: String)
	{
		// The dialog can close after the wizard has left the adult step, so the result is ignored
		// then.
		if (step != STEP_ADULT) return
		val after = AccessSettings.mainPin().orEmpty()
		// 只有真正改出新口令时，才离开成人步骤；否则重绘该步骤。
		if (after.isNotEmpty() && after != before) {
			leaveAdultStep()
			return
		}
		showStep(STEP_ADULT)
	}

	private fun buildButtons()
	{
		buttonsLl.removeAllViews()
		footerLl.removeAllViews()
		buttonViews.clear()
		val inflater = LayoutInflater.from(context)
		val content = buttons.filter {
			it.placement == Placement.CONTENT
		}
		val footer = buildList {
			// Back is placed first, ahead of any footer buttons the step declares.
			if (hasPreviousStep())
			{
				val label = getStringUI(
					R.string.anyplayer2_theme_back
				)
				add(
					Button(
						label = label,
						action = {
	                        previousStep()
	                    }
					)
				)
			}
			addAll(
				buttons.filter {
					it.placement == Placement.FOOTER
				}
			)
		}
		// Content first, then footer. This is the same order in which buttonViews is filled below,
		// so an index into visibleButtons matches the view at that index.
		visibleButtons = content + footer
		var index = 0
		// Consecutive CARD buttons are packed two per row, and a non-card button ends the row
		// early. The first button is always a card, so cards is at least 1 and index always
		// advances.
		while (index < content.size)
		{
			val button = content[index]
			if (button.style == ContentStyle.CARD)
			{
				// 卡片样式按每行两个排列。
				val row = LinearLayout(
					requireContext()
				).apply {
					orientation = LinearLayout.HORIZONTAL
					clipChildren = false
					clipToPadding = false
				}
				var cards = 0
				for (column in 0 until 2)
				{
					val next = content.getOrNull(index + column) ?:break
					if (next.style != ContentStyle.CARD)
						break
					val view = createContentView(
						inflater,
						row,
						next,
						true
					)
					// Width 0 with weight 1 splits the row evenly, so a lone card spans the whole
					// row.
					val params = LinearLayout.LayoutParams(
						0,
						dp(104),
						1f
					)
					if (column > 0)
						params.marginStart = dp(9)
					row.addView(view, params)
					buttonViews.add(view)
					cards++
				}
				val params = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dp(104)
				).apply {
					bottomMargin = dp(8)
				}
				buttonsLl.addView(row, params)
				index += cards
				continue
			}
			val view = createContentView(
				inflater,
				buttonsLl,
				button,
				false
			)
			val params = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dp(58)
			)
			// Only gaps between entries get a margin, so the first entry sits flush at the top.
			if (index > 0)
				params.topMargin = dp(5)
			buttonsLl.addView(view, params)
			buttonViews.add(view)
			index++
		}
		footer.forEachIndexed {
				footerIndex, button ->
			val view = inflater.inflate(
				R.layout.item_anyplayer2_setup_button,
				footerLl,
				false
			)
			view.findViewById<TextView>(
				R.id.labelTv_AnyPlayer2SetupButton
			).text = button.label
			view.findViewById<TextView>(
				R.id.checkTv_AnyPlayer2SetupButton
			).visibility = View.GONE
			(view.layoutParams as LinearLayout.LayoutParams).apply {
				width = resources.getDimensionPixelSize(
					R.dimen.anyplayer2_setup_footer_button_w
				)
				if (footerIndex > 0)
					leftMargin = dp(10)
			}.also {
				view.layoutParams = it
			}
			footerLl.addView(view)
			buttonViews.add(view)
		}
		// Focus goes to the first checked content button, otherwise to 0. With no content buttons
		// it goes to the last footer button, or 0 if nothing is shown. For example, one footer
		// button and no content gives focus 0.
		focus = content.indexOfFirst {
			it.checked == true
		}.takeIf {
			it >= 0
		} ?: if (content.isEmpty())
				visibleButtons.lastIndex.coerceAtLeast(0)
			else 0
		AnyPlayer2Motion.allowOverflow(
			buttonsLl,
			bodySv
		)
		bindPointer()
	}

	private fun createContentView(inflater: LayoutInflater, parent: ViewGroup, button: Button, card: Boolean): View
	{
		val view = inflater.inflate(
			R.layout.item_anyplayer2_setup_choice,
			parent,
			false
		)
		view.findViewById<TextView>(
			R.id.iconTv_AnyPlayer2SetupChoice
		).apply {
			text = button.icon
			visibility = if (button.icon.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.titleTv_AnyPlayer2SetupChoice
		).text = button.label
		view.findViewById<TextView>(
			R.id.subtitleTv_AnyPlayer2SetupChoice
		).apply {
			text = button.subtitle
			maxLines = if (card) 2 else 1
			visibility = if (button.subtitle.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.valueTv_AnyPlayer2SetupChoice
		).apply {
			text = button.value
			visibility = if (button.value.isEmpty()) View.GONE
				else View.VISIBLE
		}
		view.findViewById<TextView>(
			R.id.checkTv_AnyPlayer2SetupChoice
		).apply {
			// A null checked value hides the marker, while true and false pick the checked or
			// unchecked glyph.
			visibility = if (button.checked == null) View.GONE
				else View.VISIBLE
			text = if (button.checked == true) "\u2713"
				else "\u25cb"
		}
		return view
	}

	private lateinit var buttonsLl: LinearLayout
	private lateinit var bodySv: NestedScrollView
	private lateinit var footerLl: LinearLayout
	private var step = -1
	private var focus = 0
	private var buttons = emptyList<Button>()
	private var visibleButtons = emptyList<Button>()
	private val buttonViews = ArrayList<View>()
}
