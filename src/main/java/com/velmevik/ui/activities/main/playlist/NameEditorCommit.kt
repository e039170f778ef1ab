/*
 * Commits the name typed into the editor field. It renames the captured list, or creates a new
 * list when none was given. In SAVE_EDITOR mode the new list is created with the picker ids and
 * activated. On success the view selects the resulting id and then either closes and reports the
 * save, or just hides the modal.
 */
package com.velmevik.ui.activities.main.playlist

import android.widget.EditText

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.UserChannelList

    internal class NameEditorCommit(private val field: EditText, private val li: UserChannelList?, private val view: ChannelListsWorkspaceView) : () -> Any {
        override fun invoke(): Any {
            // A null text becomes an empty name; its handling is left to the repository.
            val name = field.text?.toString()
                ?: ""
            val id = if (li != null) {
                // A failed rename gives a null id, so it takes the same failure path as a failed
                // create.
                if (ChannelListsRepository.renameList(li.listId, name)) li.listId else null
            } else {
                if (view.mode == ChannelListsWorkspaceView.Mode.SAVE_EDITOR) {
                    ChannelListsRepository.createAndActivateList(name, view.pickerIds)
                } else {
                    ChannelListsRepository.createList(name)
                }
            }
            // Returns Any because the failure branch yields requestFocus's Boolean and the success
            // branch yields Unit. On failure the field gets focus back and the editor stays open.
            return if (id == null) field.requestFocus() else {
                view.selectedListId = id
                if (view.mode == ChannelListsWorkspaceView.Mode.SAVE_EDITOR) {
                    view.close()
                    view.callbacks.onEditorListSaved(true)
                } else view.hideModal()
                Unit
            }
        }
}
