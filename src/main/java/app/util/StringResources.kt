package app.util

import com.zalvelio.forbittrex.modules.main.presentation.Application

/** The app's strings (R.string), looked up through the application context. */
object StringResources {

    @JvmStatic
    fun getString(id: Int, vararg args: Any?): String {
        val context = Application.getInstance()
        return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }
}
