/*
 * Combines the per-order cancel results from Observable.zip into one list, in the same order as
 * the source observables.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;

import java.util.ArrayList;

import rx.functions.FuncN;

class CancelOrderZipper
    implements FuncN
{
    final OpenOrdersSubscriber parent;

    CancelOrderZipper(OpenOrdersSubscriber openorderssubscriber)
    {
        parent = openorderssubscriber;
    }

    @Override
    public ArrayList call(Object aobj[])
    {
        ArrayList arraylist = new ArrayList();
        int j = aobj.length;
        for (int i = 0; i < j; i++)
        {
            // The cast fails with ClassCastException on anything that is not a
            // CancelOrderResponse; the value written back is the same reference.
            aobj[i] = (CancelOrderResponse)aobj[i];
            arraylist.add(aobj[i]);
        }

        return arraylist;
    }
}
