/*
 * Lists the orders of several accounts in one plain text list. Once the users load, the master and
 * the copiers are filtered down to configured accounts, and one orders request is made per
 * account. Each reply appends lines, prefixed with the account alias, to a list shared with the
 * ArrayAdapter. The not-found text also carries the error message of a failed load.
 */
package app.ralvovo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import base.BaseFragment
import com.zalvelio.forbittrex.R
import interactor.CopyTradingInteractor

/**
 * The Bk orders tab: the orders of the master account and of every configured copier account, each under the
 * account's alias; the server's refusal, or that there are none, instead.
 */
class BkOrdersFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_bk_orders, container, false)
        val notFound = root.findViewById<TextView>(R.id.bkOrdersNotFound)!!
        val lines = ArrayList<String>()
        val adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, lines)
        root.findViewById<ListView>(R.id.bkOrdersList)!!.adapter = adapter
        val interactor = CopyTradingInteractor.getInstance(inflater.context)
        interactor.loadUsers({ users ->
            val accounts = (listOf(users.masterUser) + users.copiers()).filter { it.isConfigured() }
            // With no configured account, no request is made and the not-found text stays visible.
            notFound.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
            for (account in accounts) {
                interactor.loadList(account, "orders", null, { orders ->
                    orders.forEach { lines.add(account.alias() + ": " + it) }
                    adapter.notifyDataSetChanged()
                    // This is recomputed on each reply, so a later reply that adds lines hides an
                    // error message left by an earlier failed account.
                    notFound.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
                }, { message ->
                    notFound.text = message
                    notFound.visibility = View.VISIBLE
                })
            }
        }, { message ->
            notFound.text = message
            notFound.visibility = View.VISIBLE
        })
        return root
    }
}
