package app.ralvovo.ui

/** What the masters ranking hands to the copy-trading ME screen around it. */
interface RalvoVoListener {
    /** A master was copied: the user's copies should show the new copier. */
    fun onCopierAdded()
}
