/*
 * Shows a four-digit PIN dialog that, depending on a mode chosen through a companion factory,
 * checks the stored passcode, creates one, or changes or removes it. Digits arrive from three
 * sources: DPAD navigation over a keypad grid, hardware digit keys, and pointer hover and press
 * through a pointer bridge. All of them go through the per-mode onKbDigitPressKey handlers, which
 * edit the digit lists, redraw the dots and call the check and apply methods. The activeUI field
 * records which element has focus and decides what each key does. The mode, channel data and
 * listener live in companion fields that a factory must set before the fragment is shown, and
 * onDismiss reports the result to that listener.
 */
package com.velmevik.ui.activities.main.passwords

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.content.DialogInterface

import androidx.constraintlayout.widget.ConstraintLayout

import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.main.access.PasswordLogStatus
import com.velmevik.main.dto.KbDigitItem
import com.velmevik.ui.activities.base.BaseDialogFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.pointer.AnyPlayer2PinKeyboard
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2PinPad

/**
 * PIN dialog for verifying, creating and changing the passcode. The keypad is driven by DPAD keys,
 * digit keys and pointer hover/press.
 */
class AnyPlayer2PinDlgFragment : BaseDialogFragment() {

    /**
     * Views for the first passcode row: caption, focusable field container, dot row and error
     * line. Every mode uses them; in CHANGE this row holds the current passcode.
     */
    private lateinit var titleTv: TextView
    private lateinit var passwordCapTv: TextView
    private lateinit var passwordCl: ConstraintLayout
    private lateinit var dotsLl: LinearLayout
    private lateinit var passwordErrorTv: TextView

    /**
     * Second passcode row, used only in CHANGE for the new passcode; onViewCreated hides it in
     * every other mode.
     */
    private lateinit var passwordNewCapTv: TextView
    private lateinit var passwordNewCl: ConstraintLayout
    private lateinit var dotsNewLl: LinearLayout
    private lateinit var passwordNewErrorTv: TextView

    /**
     * Primary action pill; onViewCreated makes it visible only in CREATE.
     */
    private lateinit var primaryTv: TextView
    private lateinit var primaryBtnCl: ConstraintLayout

    /**
     * Delete-passcode pill, shown only in CHANGE and reached from the keypad's bottom row or by
     * pointer.
     */
    private lateinit var deleteTv: TextView
    private lateinit var deleteBtnCl: ConstraintLayout

    private lateinit var backTv: TextView
    private lateinit var backBtnCl: ConstraintLayout

    private lateinit var scrimSv: View
    private lateinit var cardLl: LinearLayout

    /**
     * Keypad cells. Utils.initKeyboardDigit places them in kbDigitList, and the cursor (columnPos,
     * linePos) addresses them as a grid of 3 columns (0..2) by 4 lines (0..3).
     */
    private lateinit var kbDigit1Tv: TextView
    private lateinit var kbDigit2Tv: TextView
    private lateinit var kbDigit3Tv: TextView
    private lateinit var kbDigit4Tv: TextView
    private lateinit var kbDigit5Tv: TextView
    private lateinit var kbDigit6Tv: TextView
    private lateinit var kbDigit7Tv: TextView
    private lateinit var kbDigit8Tv: TextView
    private lateinit var kbDigit9Tv: TextView
    private lateinit var kbDigit0Tv: TextView
    private lateinit var kbDeleteCl: ConstraintLayout
    private lateinit var kbEnterCl: ConstraintLayout

    /**
     * Grid items built from the keypad views. They are looked up by column and line to highlight,
     * press or read a key.
     */
    private lateinit var kbDigitList: MutableList<KbDigitItem>

    /**
     * passwordStart and passwordOld hold the stored main PIN read from AccessSettings in
     * onViewCreated. password holds the last entry submitted in a verify mode, and onDismiss
     * compares it with passwordStart.
     */
    private var passwordStart: String = ""
    private var passwordOld: String = ""
    private var password: String = ""

    /**
     * Digits typed so far, one string per key, at most four. passwordList backs the first row and
     * passwordNewList the new-passcode row in CHANGE.
     */
    private lateinit var passwordList: MutableList<String>
    private lateinit var passwordNewList: MutableList<String>

    /**
     * Id of the focused element (one of the companion's *_UI constants). The key handlers branch
     * on it.
     */
    private var activeUI = 0
    private var columnPos = 0
    private var linePos = 0
    /**
     * Scratch value for the proposed column or line before it is range-checked.
     */
    private var nextPos = 0

    /**
     * Set once a row holds a full 4-digit entry that has been checked. The next digit then clears
     * the row and its error before being added, so a new attempt starts from empty.
     */
    private var entryComplete = false
    private var entryNewComplete = false
    /**
     * In CHANGE, records which row digits go to when focus comes back from a button, a hardware
     * digit or a pointer hover.
     */
    private var editingNew = false

    /**
     * Bridge that maps pointer hover and press on bound views to callbacks. bindPointer replaces
     * it.
     */
    private var pointer: AnyPlayer2PointerBridge? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.dialog_anyplayer2_pin,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a dialog, or later without its window, nothing below runs, so the keypad, the
        // labels and the pointer bindings are not set up.
        val dialog = getDialog() ?: return
        titleTv = view.findViewById(R.id.titleTv_AnyPlayer2PinDlg)

        passwordCapTv = view.findViewById(R.id.passwordCapTv_AnyPlayer2PinDlg)
        passwordCl = view.findViewById(R.id.passwordCl_AnyPlayer2PinDlg)
        dotsLl = view.findViewById(R.id.dotsLl_AnyPlayer2PinDlg)
        passwordErrorTv = view.findViewById(R.id.passwordErrorTv_AnyPlayer2PinDlg)

        passwordNewCapTv = view.findViewById(R.id.passwordNewCapTv_AnyPlayer2PinDlg)
        passwordNewCl = view.findViewById(R.id.passwordNewCl_AnyPlayer2PinDlg)
        dotsNewLl = view.findViewById(R.id.dotsNewLl_AnyPlayer2PinDlg)
        passwordNewErrorTv = view.findViewById(R.id.passwordNewErrorTv_AnyPlayer2PinDlg)

        primaryTv = view.findViewById(R.id.primaryTv_AnyPlayer2PinDlg)
        primaryBtnCl = view.findViewById(R.id.primaryBtnCl_AnyPlayer2PinDlg)
        deleteTv = view.findViewById(R.id.deleteTv_AnyPlayer2PinDlg)
        deleteBtnCl = view.findViewById(R.id.deleteBtnCl_AnyPlayer2PinDlg)
        backTv = view.findViewById(R.id.backTv_BackBtnView)
        backBtnCl = view.findViewById(R.id.backBtnCl_BackBtnView)

        scrimSv = view.findViewById(R.id.scrimSv_AnyPlayer2PinDlg)
        cardLl = view.findViewById(R.id.cardLl_AnyPlayer2PinDlg)

        kbDigit1Tv = view.findViewById(R.id.kbDigit1Tv)
        kbDigit2Tv = view.findViewById(R.id.kbDigit2Tv)
        kbDigit3Tv = view.findViewById(R.id.kbDigit3Tv)
        kbDigit4Tv = view.findViewById(R.id.kbDigit4Tv)
        kbDigit5Tv = view.findViewById(R.id.kbDigit5Tv)
        kbDigit6Tv = view.findViewById(R.id.kbDigit6Tv)
        kbDigit7Tv = view.findViewById(R.id.kbDigit7Tv)
        kbDigit8Tv = view.findViewById(R.id.kbDigit8Tv)
        kbDigit9Tv = view.findViewById(R.id.kbDigit9Tv)
        kbDigit0Tv = view.findViewById(R.id.kbDigit0Tv)
        kbDeleteCl = view.findViewById(R.id.kbDeleteCl)
        kbEnterCl = view.findViewById(R.id.kbEnterCl)

        val window = dialog.window ?: return
        setBlur(window)
        AnyPlayer2PinPad.dialogCard(dialog, scrimSv, cardLl)

        activeUI = KB_UI
        nextPos = 0
        linePos = 0
        columnPos = 0

        // The lists must exist before Utils.initKeyboardDigit fills kbDigitList and before the
        // digit handlers run.
        passwordList = ArrayList()
        passwordNewList = ArrayList()
        kbDigitList = ArrayList()

        AnyPlayer2PinPad.bindDots(dotsLl)

        backTv.text = getStringUI(R.string.cancel)

        // Row and button visibility per mode: the new row and the delete pill only in CHANGE, the
        // primary pill only in CREATE.
        passwordNewCl.visibility =
            if (mode == Mode.CHANGE) View.VISIBLE else View.GONE
        passwordNewErrorTv.visibility = View.GONE
        primaryBtnCl.visibility =
            if (mode == Mode.CREATE) View.VISIBLE else View.GONE
        deleteBtnCl.visibility =
            if (mode == Mode.CHANGE) View.VISIBLE else View.GONE
        if (mode == Mode.CHANGE) {
            AnyPlayer2PinPad.bindDots(dotsNewLl)
        }

        // Deselects every element before the mode-specific setup. kbDigitList is still empty at
        // this point.
        clearButtons()

        when (mode) {
            Mode.VERIFY_MAIN -> {
                passwordCapTv.text = getStringUI(R.string.passcode)
                primaryTv.text = getStringUI(R.string.apply)
                titleTv.text = getStringUI(R.string.enter_passcode_for_channels)
                password = ""
                // Stored main PIN that the entry must match. In VERIFY_MAIN the log line shows
                // verifyTag, the channel and PasswordLogStatus.of of this value.
                passwordStart = AccessSettings.mainPin()
                L.log(
                    LOG_TAG,
                    "onViewCreated(): $verifyTag : " +
                        "${Utils.getCIN(channelId, channelName)} : password start ${PasswordLogStatus.of(passwordStart)}",
                    "Passwords",
                    1
                )
            }
            Mode.VERIFY_LIBRARY -> {
                passwordCapTv.text = getStringUI(R.string.passcode)
                titleTv.text = getStringUI(R.string.enter_passcode_for_library)
                password = ""
                passwordStart = AccessSettings.mainPin()
                L.log(
                    LOG_TAG,
                    "onViewCreated(): код медиатеки ${PasswordLogStatus.of(passwordStart)}",
                    "Passwords",
                    1
                )
            }
            Mode.CREATE -> {
                passwordCapTv.text = getStringUI(R.string.passcode_new)
                passwordErrorTv.text = getStringUI(R.string.passcode_error)
                primaryTv.text = getStringUI(R.string.create)
                // A channelId of 0 picks the wording for all channels; any other id picks the
                // single-channel wording.
                titleTv.text = getStringUI(
                    if (channelId == 0) R.string.create_passcode_for_channels
                    else R.string.create_passcode_for_channel
                )
            }
            Mode.CHANGE -> {
                passwordCapTv.text =
                    getStringUI(R.string.anyplayer2_pin_change_step_current)
                passwordErrorTv.text = getStringUI(R.string.passcode_error2)
                passwordNewCapTv.text =
                    getStringUI(R.string.anyplayer2_pin_change_step_new)
                passwordNewErrorTv.text = getStringUI(R.string.passcode_error4)
                deleteTv.text = getStringUI(R.string.delete_password)
                titleTv.text = getStringUI(R.string.change_passcode_for_channels)
                // Current stored PIN. The first row must match it, and the new row must differ
                // from it.
                passwordOld = AccessSettings.mainPin()
                L.log(
                    LOG_TAG,
                    "onViewCreated(): password old ${PasswordLogStatus.of(passwordOld)} : " +
                        Utils.getCIN(channelId, channelName),
                    "Passwords",
                    1
                )
            }
        }

        // Builds the grid from the ten digit cells plus the delete and enter cells, then
        // highlights the cell at the starting cursor.
        Utils.initKeyboardDigit(
            kbDigitList,
            kbDigit1Tv,
            kbDigit2Tv,
            kbDigit3Tv,
            kbDigit4Tv,
            kbDigit5Tv,
            kbDigit6Tv,
            kbDigit7Tv,
            kbDigit8Tv,
            kbDigit9Tv,
            kbDigit0Tv,
            kbDeleteCl,
            kbEnterCl
        )
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)

        // INVISIBLE rather than GONE keeps the space of the error line, so showing an error later
        // does not shift the layout.
        passwordErrorTv.visibility = View.INVISIBLE
        if (mode == Mode.CHANGE) {
            passwordNewErrorTv.visibility = View.INVISIBLE
        }

        // Focuses the first row and resets the cursor to 0,0. bindPointer must come after
        // initKeyboardDigit because it binds the filled kbDigitList.
        setPasswordFieldActive()

        bindPointer()
    }

    /**
     * Clears any previous bridge, creates a new one on pointerRoot(), binds every keypad cell to
     * hoverKey and pressKey, then binds the buttons the current mode offers. VERIFY_LIBRARY gets
     * only the back pill.
     */
    private fun bindPointer() {
        pointer?.clear()
        val root = pointerRoot()
        pointer = AnyPlayer2PointerBridge(root)
        AnyPlayer2PinKeyboard.bind(
            pointer!!,
            kbDigitList,
            ::hoverKey,
            ::pressKey
        )
        when (mode) {
            Mode.VERIFY_MAIN -> {
                pointer!!.bind(primaryBtnCl, { hoverPrimary() }, { applyPasswordVerify() })
                pointer!!.bind(backBtnCl, { hoverBack() }, { dismiss() })
            }
            Mode.VERIFY_LIBRARY -> {
                pointer!!.bind(backBtnCl, { hoverBack() }, { dismiss() })
            }
            Mode.CREATE -> {
                pointer!!.bind(primaryBtnCl, { hoverPrimary() }, { setPasswordCreate() })
                pointer!!.bind(backBtnCl, { hoverBack() }, { dismiss() })
            }
            // In CHANGE, pressing either row with the pointer moves editing to that row (no hover
            // action). The delete and back pills are bound as usual.
            Mode.CHANGE -> {
                pointer!!.bind(
                    passwordCl,
                    null,
                    {
                        clearButtons()
                        setPasswordFieldActive()
                    }
                )
                pointer!!.bind(
                    passwordNewCl,
                    null,
                    {
                        clearButtons()
                        setPasswordNewFieldActive()
                    }
                )
                pointer!!.bind(deleteBtnCl, { hoverDelete() }, { deletePasswordChange() })
                pointer!!.bind(backBtnCl, { hoverBack() }, { dismiss() })
            }
        }
    }

    /**
     * Pointer press on a keypad cell: reads the cell's key and sends it to the handler for the
     * mode. In CHANGE it goes to the new row only while that row is focused, otherwise to the
     * current row.
     */
    private fun pressKey(column: Int, line: Int) {
        val key = Utils.getKeyboardDigit(kbDigitList, column, line)
        when (mode) {
            Mode.VERIFY_MAIN, Mode.VERIFY_LIBRARY -> onKbDigitPressKeyVerify(key)
            Mode.CREATE -> onKbDigitPressKeyCreate(key)
            Mode.CHANGE -> {
                if (activeUI == KB_NEW_UI) onKbDigitPressKeyChangeNew(key)
                else onKbDigitPressKeyChangeCurrent(key)
            }
        }
    }

    /** Pointer hover over a keypad cell: focuses the keypad field and highlights the cell. */
    private fun hoverKey(column: Int, line: Int) {
        // If a button had focus, it is released and focus goes back to the keypad first. In CHANGE
        // focus returns to whichever row editingNew names, and that reset to 0,0 is overwritten by
        // the hovered cell just below.
        when (mode) {
            Mode.VERIFY_MAIN, Mode.CREATE -> {
                if (activeUI != KB_UI) {
                    setCreateBtnInactive()
                    setBackBtnInactive()
                    activeUI = KB_UI
                    AnyPlayer2PinPad.field(passwordCl, true)
                }
            }
            Mode.VERIFY_LIBRARY -> {
                if (activeUI != KB_UI) {
                    setBackBtnInactive()
                    activeUI = KB_UI
                    AnyPlayer2PinPad.field(passwordCl, true)
                }
            }
            Mode.CHANGE -> {
                if (activeUI != KB_UI && activeUI != KB_NEW_UI) {
                    clearButtons()
                    if (editingNew) setPasswordNewFieldActive()
                    else setPasswordFieldActive()
                }
            }
        }
        columnPos = column
        linePos = line
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
    }

    /**
     * Pointer hover over the primary pill moves focus from the field and the back pill to it. It
     * does nothing if the pill already has focus or if the mode is VERIFY_LIBRARY or CHANGE.
     */
    private fun hoverPrimary() {
        if (activeUI == CREATE_UI) return
        when (mode) {
            Mode.VERIFY_MAIN, Mode.CREATE -> {
                setPasswordFieldInactive()
                setBackBtnInactive()
                setCreateBtnActive()
            }
            else -> {}
        }
    }

    /**
     * Pointer hover over the delete pill (CHANGE only): releases everything else and focuses the
     * pill.
     */
    private fun hoverDelete() {
        if (activeUI == DELETE_UI) return
        clearButtons()
        setDeleteBtnActive()
    }

    /**
     * Pointer hover over the back pill: releases the elements the mode shows, then focuses back.
     */
    private fun hoverBack() {
        if (activeUI == BACK_UI) return
        when (mode) {
            Mode.VERIFY_MAIN, Mode.CREATE -> {
                setPasswordFieldInactive()
                setCreateBtnInactive()
                setBackBtnActive()
            }
            Mode.VERIFY_LIBRARY -> {
                setPasswordFieldInactive()
                setBackBtnActive()
            }
            Mode.CHANGE -> {
                clearButtons()
                setBackBtnActive()
            }
        }
    }

    /**
     * Verify modes move the column when left or right is released. CREATE and CHANGE move it when
     * the key is pressed (the onLeftKeyDown/onRightKeyDown handlers). Each handler returns early
     * for the modes it does not serve, so one step happens per key press.
     */
    override fun onLeftKeyUp(event: KeyEvent) {
        if (mode != Mode.VERIFY_MAIN && mode != Mode.VERIFY_LIBRARY) return
        if (activeUI == KB_UI) moveColumn(-1)
    }

    override fun onRightKeyUp(event: KeyEvent) {
        if (mode != Mode.VERIFY_MAIN && mode != Mode.VERIFY_LIBRARY) return
        if (activeUI == KB_UI) moveColumn(1)
    }

    override fun onLeftKeyDown(event: KeyEvent) {
        if (mode != Mode.CREATE && mode != Mode.CHANGE) return
        if (activeUI == KB_UI || activeUI == KB_NEW_UI) moveColumn(-1)
    }

    override fun onRightKeyDown(event: KeyEvent) {
        if (mode != Mode.CREATE && mode != Mode.CHANGE) return
        if (activeUI == KB_UI || activeUI == KB_NEW_UI) moveColumn(1)
    }

    /**
     * Moves the cursor one column and wraps around the 3 columns. For example, column 0 with delta
     * -1 gives nextPos -1, so the cursor goes to 2; column 2 with delta 1 gives 3, so it goes to
     * 0.
     */
    private fun moveColumn(delta: Int) {
        nextPos = columnPos + delta
        columnPos = when {
            delta < 0 -> if (nextPos >= 0) nextPos else 2
            else -> if (nextPos > 2) 0 else nextPos
        }
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
    }

    private fun moveLineUp(): Boolean {
        nextPos = linePos - 1
        if (nextPos < 0) return false
        linePos = nextPos
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
        return true
    }

    private fun moveLineDownCapped(): Boolean {
        nextPos = linePos + 1
        if (nextPos > 3) return false
        linePos = nextPos
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
        return true
    }

    /**
     * DPAD up walks the focus chain upward. In VERIFY_MAIN and CREATE, leaving the primary pill
     * refocuses the field at 0,0. In CREATE, back goes to the primary pill. In CHANGE the chain is
     * new row to delete to back, and leaving delete goes to the new row.
     */
    override fun onUpKeyUp(event: KeyEvent) {
        when (mode) {
            Mode.VERIFY_MAIN -> when (activeUI) {
                BACK_UI -> {
                    setBackBtnInactive()
                    setPasswordFieldActive()
                }
                KB_UI -> moveLineUp()
                CREATE_UI -> {
                    setCreateBtnInactive()
                    setPasswordFieldActive()
                }
            }
            Mode.VERIFY_LIBRARY -> when (activeUI) {
                // In VERIFY_LIBRARY, going up from back enters the keypad on its bottom line and
                // keeps the current column, not 0,0.
                BACK_UI -> {
                    setBackBtnInactive()
                    activeUI = KB_UI
                    linePos = 3
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    AnyPlayer2PinPad.field(passwordCl, true)
                }
                KB_UI -> moveLineUp()
            }
            Mode.CREATE -> when (activeUI) {
                BACK_UI -> {
                    setBackBtnInactive()
                    setCreateBtnActive()
                }
                KB_UI -> moveLineUp()
                CREATE_UI -> {
                    setCreateBtnInactive()
                    setPasswordFieldActive()
                }
            }
            Mode.CHANGE -> when (activeUI) {
                BACK_UI -> {
                    setBackBtnInactive()
                    setDeleteBtnActive()
                }
                KB_UI, KB_NEW_UI -> moveLineUp()
                DELETE_UI -> {
                    setDeleteBtnInactive()
                    setPasswordNewFieldActive()
                }
            }
        }
    }

    override fun onDownKeyUp(event: KeyEvent) {
        when (mode) {
            Mode.VERIFY_MAIN -> when (activeUI) {
                KB_UI -> moveLineDownCapped()
                CREATE_UI -> {
                    setCreateBtnInactive()
                    setBackBtnActive()
                }
            }
            Mode.VERIFY_LIBRARY -> {
                if (activeUI == KB_UI) {
                    nextPos = linePos + 1
                    if (nextPos > 3) {
                        setPasswordFieldInactive()
                        setBackBtnActive()
                        return
                    }
                    linePos = nextPos
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                }
            }
            Mode.CREATE -> when (activeUI) {
                KB_UI -> moveLineDownCapped()
                CREATE_UI -> {
                    setCreateBtnInactive()
                    setBackBtnActive()
                }
            }
            Mode.CHANGE -> when (activeUI) {
                KB_UI, KB_NEW_UI -> {
                    if (!moveLineDownCapped()) {
                        clearButtons()
                        setDeleteBtnActive()
                    }
                }
                DELETE_UI -> {
                    setDeleteBtnInactive()
                    setBackBtnActive()
                }
            }
        }
    }

    /**
     * DPAD center activates the focused element: back dismisses, a keypad cell sends its key to
     * the mode's handler, the primary pill applies or creates, and in CHANGE the delete pill
     * removes the passcode.
     */
    override fun onCenterKeyUp(event: KeyEvent) {
        when (mode) {
            Mode.VERIFY_MAIN -> when (activeUI) {
                BACK_UI -> dismiss()
                KB_UI -> {
                    // Re-applies the focused-cell state after onCenterKeyDown marked the cell
                    // pressed, then reads the cell's key.
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    val key = Utils.getKeyboardDigit(kbDigitList, columnPos, linePos)
                    onKbDigitPressKeyVerify(key)
                }
                CREATE_UI -> applyPasswordVerify()
            }
            Mode.VERIFY_LIBRARY -> when (activeUI) {
                BACK_UI -> dismiss()
                KB_UI -> {
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    val key = Utils.getKeyboardDigit(kbDigitList, columnPos, linePos)
                    onKbDigitPressKeyVerify(key)
                }
            }
            Mode.CREATE -> when (activeUI) {
                BACK_UI -> dismiss()
                KB_UI -> {
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    val key = Utils.getKeyboardDigit(kbDigitList, columnPos, linePos)
                    onKbDigitPressKeyCreate(key)
                }
                CREATE_UI -> setPasswordCreate()
            }
            Mode.CHANGE -> when (activeUI) {
                BACK_UI -> dismiss()
                KB_UI -> {
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    val key = Utils.getKeyboardDigit(kbDigitList, columnPos, linePos)
                    onKbDigitPressKeyChangeCurrent(key)
                }
                KB_NEW_UI -> {
                    Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
                    val key = Utils.getKeyboardDigit(kbDigitList, columnPos, linePos)
                    onKbDigitPressKeyChangeNew(key)
                }
                DELETE_UI -> deletePasswordChange()
            }
        }
    }

    /**
     * Marks the focused cell as pressed while center is held. onCenterKeyUp then performs the
     * action.
     */
    override fun onCenterKeyDown(event: KeyEvent) {
        if (activeUI == KB_UI || activeUI == KB_NEW_UI) {
            Utils.setKeyboardDigitPressed(kbDigitList, columnPos, linePos)
        }
    }

    override fun onBackKeyUp(event: KeyEvent) {
        dismiss()
    }

    /**
     * Hardware digit keys bypass the grid. For example, digit 7 becomes "7". In the verify modes
     * and CREATE the digit is accepted whatever has focus. In CHANGE focus first returns to the
     * row being edited, which also resets the cursor to 0,0.
     */
    override fun onDigitKey(digit: Int) {
        when (mode) {
            Mode.VERIFY_MAIN, Mode.VERIFY_LIBRARY ->
                onKbDigitPressKeyVerify(digit.toString())
            Mode.CREATE -> onKbDigitPressKeyCreate(digit.toString())
            Mode.CHANGE -> {
                clearButtons()
                if (editingNew) {
                    setPasswordNewFieldActive()
                    onKbDigitPressKeyChangeNew(digit.toString())
                } else {
                    setPasswordFieldActive()
                    onKbDigitPressKeyChangeCurrent(digit.toString())
                }
            }
        }
    }

    /**
     * Key handler for the verify modes. "enter" submits at once and "delete" removes the last
     * digit. Any other key is appended, a fifth digit is discarded, and reaching four digits
     * submits the entry automatically.
     */
    private fun onKbDigitPressKeyVerify(key: String) {
        if (key == "enter") {
            applyPasswordVerify()
            return
        }
        if (key == "delete") {
            if (passwordList.isEmpty()) return
            entryComplete = false
            passwordList.removeAt(passwordList.size - 1)
            // Emptying the row shows the too-short error because the length is 0.
            if (passwordList.isEmpty()) checkPasswordErrorVerify()
            updatePasswordTv()
        } else {
            // After a failed 4-digit attempt, the next digit starts a fresh entry and hides the
            // old error.
            if (entryComplete) {
                entryComplete = false
                passwordList.clear()
                passwordErrorTv.visibility = View.INVISIBLE
            }
            passwordList.add(key)
            if (passwordList.size > 4) {
                passwordList.removeAt(passwordList.size - 1)
                return
            }
            updatePasswordTv()
            if (passwordList.size == 4) applyPasswordVerify()
        }
    }

    /**
     * Returns true only for a 4-character entry equal to passwordStart. Otherwise it shows the
     * too-short or mismatch message and returns false. For example, "12" shows passcode_error, and
     * "1235" against "1234" shows passcode_error2.
     */
    private fun checkPasswordErrorVerify(): Boolean {
        val passwordCheck = getPassword(passwordList)
        return when {
            passwordCheck.length < 4 -> {
                passwordErrorTv.text = getStringUI(R.string.passcode_error)
                passwordErrorTv.visibility = View.VISIBLE
                false
            }
            passwordStart != passwordCheck -> {
                passwordErrorTv.text = getStringUI(R.string.passcode_error2)
                passwordErrorTv.visibility = View.VISIBLE
                false
            }
            else -> {
                passwordErrorTv.visibility = View.INVISIBLE
                true
            }
        }
    }

    /**
     * Stores the entry in password before checking, because onDismiss reports it. On failure
     * entryComplete is set only for a full entry, so a short entry can still be extended. On
     * success dismissing the dialog triggers the listener.
     */
    private fun applyPasswordVerify() {
        password = getPassword(passwordList)
        if (!checkPasswordErrorVerify()) {
            entryComplete = passwordList.size == 4
            updatePasswordTv()
            return
        }
        entryComplete = false
        dismiss()
    }

    /**
     * Key handler for CREATE. "enter" runs the length check and moves focus to the primary pill.
     * The entry is saved only when that pill is activated (setPasswordCreate).
     */
    private fun onKbDigitPressKeyCreate(key: String) {
        if (key == "enter") {
            checkPasswordErrorCreate()
            setPasswordFieldInactive()
            setCreateBtnActive()
            return
        }
        if (key == "delete") {
            if (passwordList.isEmpty()) return
            entryComplete = false
            passwordList.removeAt(passwordList.size - 1)
            if (passwordList.isEmpty()) checkPasswordErrorCreate()
            updatePasswordTv()
        } else {
            if (entryComplete) {
                entryComplete = false
                passwordList.clear()
                passwordErrorTv.visibility = View.INVISIBLE
            }
            passwordList.add(key)
            if (passwordList.size > 4) {
                passwordList.removeAt(passwordList.size - 1)
                return
            }
            // At four digits the length check clears any error, and the entry is marked complete
            // so the next digit starts over.
            if (passwordList.size == 4) {
                checkPasswordErrorCreate()
                entryComplete = true
            }
            updatePasswordTv()
        }
    }

    /**
     * CREATE only needs length 4, since nothing is stored to compare against.
     */
    private fun checkPasswordErrorCreate(): Boolean {
        val passwordCheck = getPassword(passwordList)
        return if (passwordCheck.length < 4) {
            passwordErrorTv.text = getStringUI(R.string.passcode_error)
            passwordErrorTv.visibility = View.VISIBLE
            false
        } else {
            passwordErrorTv.visibility = View.INVISIBLE
            true
        }
    }

    /**
     * Saves the entry through AccessSettings.createMainPin with the channel data. Any result other
     * than OK keeps the dialog open with the passcode_error message, and OK dismisses so the
     * create listener fires.
     */
    private fun setPasswordCreate() {
        val passwordCheck = getPassword(passwordList)
        if (!checkPasswordErrorCreate()) return
        if (AccessSettings.createMainPin(passwordCheck, channelId, channelName) !=
            AccessSettings.PinResult.OK
        ) {
            showError(passwordErrorTv, R.string.passcode_error)
            return
        }
        dismiss()
    }

    /**
     * Key handler for the current row in CHANGE. "enter" moves to the new row only after the entry
     * matches passwordOld. Digits follow the same 4-digit cap and restart rule as the other
     * handlers.
     */
    private fun onKbDigitPressKeyChangeCurrent(key: String) {
        if (key == "enter") {
            if (checkPasswordErrorChangeCurrent()) {
                setPasswordFieldInactive()
                setPasswordNewFieldActive()
            }
            return
        }
        if (key == "delete") {
            if (passwordList.isEmpty()) return
            entryComplete = false
            passwordList.removeAt(passwordList.size - 1)
            if (passwordList.isEmpty()) checkPasswordErrorChangeCurrent()
            updatePasswordTv()
        } else {
            if (entryComplete) {
                entryComplete = false
                passwordList.clear()
                passwordErrorTv.visibility = View.INVISIBLE
            }
            passwordList.add(key)
            if (passwordList.size > 4) {
                passwordList.removeAt(passwordList.size - 1)
                return
            }
            if (passwordList.size == 4) {
                checkPasswordErrorChangeCurrent()
                entryComplete = true
            }
            updatePasswordTv()
        }
    }

    /**
     * Key handler for the new row in CHANGE, kept apart from the current row by its own list and
     * entryNewComplete flag. "enter" tries to apply the change.
     */
    private fun onKbDigitPressKeyChangeNew(key: String) {
        if (key == "enter") {
            setPasswordNewChange()
            return
        }
        if (key == "delete") {
            if (passwordNewList.isEmpty()) return
            entryNewComplete = false
            passwordNewList.removeAt(passwordNewList.size - 1)
            if (passwordNewList.isEmpty()) checkPasswordErrorChangeNew()
            updatePasswordNewTv()
        } else {
            if (entryNewComplete) {
                entryNewComplete = false
                passwordNewList.clear()
                passwordNewErrorTv.visibility = View.INVISIBLE
            }
            passwordNewList.add(key)
            if (passwordNewList.size > 4) {
                passwordNewList.removeAt(passwordNewList.size - 1)
                return
            }
            if (passwordNewList.size == 4) {
                checkPasswordErrorChangeNew()
                entryNewComplete = true
            }
            updatePasswordNewTv()
        }
    }

    private fun checkPasswordErrorChangeCurrent(): Boolean {
        val passwordCheck = getPassword(passwordList)
        return when {
            passwordCheck.length < 4 -> {
                passwordErrorTv.text = getStringUI(R.string.passcode_error)
                passwordErrorTv.visibility = View.VISIBLE
                false
            }
            passwordOld != passwordCheck -> {
                passwordErrorTv.text = getStringUI(R.string.passcode_error2)
                passwordErrorTv.visibility = View.VISIBLE
                false
            }
            else -> {
                passwordErrorTv.visibility = View.INVISIBLE
                true
            }
        }
    }

    /**
     * The new entry must be 4 digits and differ from passwordOld. For example, with old "1234",
     * entering "1234" shows passcode_error4.
     */
    private fun checkPasswordErrorChangeNew(): Boolean {
        val passwordCheck = getPassword(passwordNewList)
        return when {
            passwordCheck.length < 4 -> {
                passwordNewErrorTv.text = getStringUI(R.string.passcode_error)
                passwordNewErrorTv.visibility = View.VISIBLE
                false
            }
            passwordOld == passwordCheck -> {
                passwordNewErrorTv.text = getStringUI(R.string.passcode_error4)
                passwordNewErrorTv.visibility = View.VISIBLE
                false
            }
            else -> {
                passwordNewErrorTv.visibility = View.INVISIBLE
                true
            }
        }
    }

    /**
     * Both rows must pass their checks before AccessSettings.changeMainPin is called. Each known
     * result is shown on the row it concerns, other results leave the dialog as it is, and only OK
     * dismisses.
     */
    private fun setPasswordNewChange() {
        val newPin = getPassword(passwordNewList)
        // Non-short-circuit so both fields show their errors
        if (!(checkPasswordErrorChangeCurrent() and checkPasswordErrorChangeNew())) return
        val current = getPassword(passwordList)
        when (AccessSettings.changeMainPin(current, newPin)) {
            AccessSettings.PinResult.OK -> dismiss()
            AccessSettings.PinResult.SAME ->
                showError(passwordNewErrorTv, R.string.passcode_error4)
            AccessSettings.PinResult.WRONG ->
                showError(passwordErrorTv, R.string.passcode_error2)
            AccessSettings.PinResult.INCOMPLETE ->
                showError(passwordErrorTv, R.string.passcode_error)
            else -> {}
        }
    }

    /**
     * Removing the passcode needs only the current row to match passwordOld. The new row is
     * ignored, and a refusal from AccessSettings.removeMainPin shows the mismatch message.
     */
    private fun deletePasswordChange() {
        if (!checkPasswordErrorChangeCurrent()) return
        val current = getPassword(passwordList)
        if (AccessSettings.removeMainPin(current) != AccessSettings.PinResult.OK) {
            showError(passwordErrorTv, R.string.passcode_error2)
            return
        }
        dismiss()
    }

    private fun showError(field: TextView, textRes: Int) {
        field.text = getStringUI(textRes)
        field.visibility = View.VISIBLE
    }

    /**
     * Joins the digit strings in order. For example, ["1","2","3","4"] gives "1234", and an empty
     * list gives an empty string.
     */
    private fun getPassword(listPos: MutableList<String>): String {
        val password = StringBuilder("")
        for (item in listPos) password.append(item)
        return password.toString()
    }

    /**
     * Redraws the dot row to show how many digits are entered.
     */
    private fun updatePasswordTv() {
        AnyPlayer2PinPad.setDots(dotsLl, passwordList.size)
    }

    private fun updatePasswordNewTv() {
        AnyPlayer2PinPad.setDots(dotsNewLl, passwordNewList.size)
    }

    /**
     * Focuses the first row and returns the cursor to the top-left cell. Any CHANGE routing that
     * passes through here sends later digits back to the current row.
     */
    private fun setPasswordFieldActive() {
        activeUI = KB_UI
        if (mode == Mode.CHANGE) editingNew = false
        linePos = 0
        columnPos = 0
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
        AnyPlayer2PinPad.field(passwordCl, true)
    }

    /**
     * Unfocuses the row and clears the keypad highlight without changing activeUI. The caller must
     * set the next focus.
     */
    private fun setPasswordFieldInactive() {
        AnyPlayer2PinPad.field(passwordCl, false)
        Utils.clearKeyboardDigit(kbDigitList)
    }

    /**
     * Focuses the new row in CHANGE, sends later digits to it, and returns the cursor to 0,0.
     */
    private fun setPasswordNewFieldActive() {
        activeUI = KB_NEW_UI
        editingNew = true
        linePos = 0
        columnPos = 0
        Utils.setKeyboardDigit(kbDigitList, columnPos, linePos)
        AnyPlayer2PinPad.field(passwordNewCl, true)
    }

    private fun setPasswordNewFieldInactive() {
        AnyPlayer2PinPad.field(passwordNewCl, false)
        Utils.clearKeyboardDigit(kbDigitList)
    }

    /**
     * The *Active setters update activeUI together with the highlight, while the *Inactive setters
     * only remove the highlight.
     */
    private fun setCreateBtnActive() {
        activeUI = CREATE_UI
        AnyPlayer2PinPad.pill(primaryBtnCl, true)
    }

    private fun setCreateBtnInactive() {
        AnyPlayer2PinPad.pill(primaryBtnCl, false)
    }

    private fun setDeleteBtnActive() {
        activeUI = DELETE_UI
        AnyPlayer2PinPad.pill(deleteBtnCl, true)
    }

    private fun setDeleteBtnInactive() {
        AnyPlayer2PinPad.pill(deleteBtnCl, false)
    }

    private fun setBackBtnActive() {
        activeUI = BACK_UI
        AnyPlayer2PinPad.pill(backBtnCl, true)
    }

    private fun setBackBtnInactive() {
        AnyPlayer2PinPad.pill(backBtnCl, false)
    }

    /**
     * Removes every highlight the current mode can show. It leaves activeUI untouched, so each
     * caller follows it with an *Active setter.
     */
    private fun clearButtons() {
        setPasswordFieldInactive()
        if (mode == Mode.CHANGE) setPasswordNewFieldInactive()
        if (mode != Mode.VERIFY_LIBRARY) setCreateBtnInactive()
        if (mode == Mode.CHANGE) setDeleteBtnInactive()
        setBackBtnInactive()
    }

    enum class Mode { VERIFY_MAIN, VERIFY_LIBRARY, CREATE, CHANGE }

    /**
     * Verify result: the channel id and the entered PIN if it matched, otherwise an empty string.
     */
    fun interface IPasswordDlgFragment {
        fun onPasswordDlgResult(channelId: Int, password: String)
    }

    interface IPasswordLibraryDlgFragment {
        fun onPasswordLibraryDlgResult(password: String)
    }

    interface ICreatePasswordDlgFragment {
        fun onCreatePasswordDlgResult(channelId: Int)
    }

    interface IEditPasswordDlgFragment {
        fun onEditPasswordDlgResult(channelId: Int)
    }

    /**
     * Reports to the listener of the current mode and then clears it, so one registration is
     * notified once. Verify modes pass the PIN only if the last submitted entry equals the stored
     * one. CREATE and CHANGE pass only the channel id, even when the dialog was cancelled.
     */
    override fun onDismiss(dialog: DialogInterface) {
        when (mode) {
            Mode.VERIFY_MAIN -> {
                verifyListener?.onPasswordDlgResult(
                    channelId,
                    if (password == passwordStart) password else ""
                )
                verifyListener = null
            }
            Mode.VERIFY_LIBRARY -> {
                verifyLibraryListener?.onPasswordLibraryDlgResult(
                    if (password == passwordStart) password else ""
                )
                verifyLibraryListener = null
            }
            Mode.CREATE -> {
                createListener?.onCreatePasswordDlgResult(channelId)
                createListener = null
            }
            Mode.CHANGE -> {
                changeListener?.onEditPasswordDlgResult(channelId)
                changeListener = null
            }
        }
        super.onDismiss(dialog)
    }

    /**
     * Shared state read by whichever instance is shown. Each factory overwrites mode and its
     * listener, so the last factory call decides how the next shown dialog behaves.
     */
    companion object {
        const val LOG_TAG = "AnyPlayer2PinDlg"

        /**
         * Focus ids stored in activeUI: back pill, first row keypad, new row keypad, primary pill,
         * delete pill.
         */
        private const val BACK_UI = 1
        private const val KB_UI = 2
        private const val KB_NEW_UI = 3
        private const val CREATE_UI = 4
        private const val DELETE_UI = 5

        private var mode = Mode.VERIFY_MAIN
        private var verifyTag: String = ""
        private var channelId: Int = 0
        private var channelName: String = ""

        private var verifyListener: IPasswordDlgFragment? = null
        private var verifyLibraryListener: IPasswordLibraryDlgFragment? = null
        private var createListener: ICreatePasswordDlgFragment? = null
        private var changeListener: IEditPasswordDlgFragment? = null

        /**
         * Verify against the main PIN for a channel. tag only appears in the log line.
         */
        @JvmStatic
        fun newInstanceVerifyMain(
            channelId: Int,
            channelName: String,
            tag: String,
            listener: IPasswordDlgFragment
        ): AnyPlayer2PinDlgFragment {
            mode = Mode.VERIFY_MAIN
            this.channelId = channelId
            this.channelName = channelName
            verifyTag = tag
            verifyListener = listener
            return AnyPlayer2PinDlgFragment()
        }

        /**
         * Verify for the library. It keeps whatever channel data an earlier factory left.
         */
        @JvmStatic
        fun newInstanceVerifyLibrary(listener: IPasswordLibraryDlgFragment): AnyPlayer2PinDlgFragment {
            mode = Mode.VERIFY_LIBRARY
            verifyLibraryListener = listener
            return AnyPlayer2PinDlgFragment()
        }

        @JvmStatic
        fun newInstanceCreate(
            channelId: Int,
            channelName: String,
            listener: ICreatePasswordDlgFragment
        ): AnyPlayer2PinDlgFragment {
            mode = Mode.CREATE
            this.channelId = channelId
            this.channelName = channelName
            createListener = listener
            return AnyPlayer2PinDlgFragment()
        }

        /**
         * Change or remove the main PIN. The channel data is reset to 0 and empty, so onDismiss
         * reports channel 0.
         */
        @JvmStatic
        fun newInstanceChange(listener: IEditPasswordDlgFragment): AnyPlayer2PinDlgFragment {
            mode = Mode.CHANGE
            channelId = 0
            channelName = ""
            changeListener = listener
            return AnyPlayer2PinDlgFragment()
        }
    }
}
