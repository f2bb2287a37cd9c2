package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import interactor.CopyTradingInteractor
import interactor.CopyTradingMEInteractor
import m0.RalvoVoSGInteractor

/**
 * Builds the copy-trading presenters with their interactors for viewModels { }: Hilt's processor
 * sees no Kotlin class in this build (it runs on javac only), so the @HiltViewModel presenters are
 * made here instead of by Hilt's factory.
 */
class RalvoVoPresenterFactory(context: Context) : ViewModelProvider.Factory {
    private val appContext = context.applicationContext

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        RalvoVoSGPresenter::class.java -> RalvoVoSGPresenter(RalvoVoSGInteractor.getInstance(appContext))
        RalvoVoSGMyChannelsPresenter::class.java -> RalvoVoSGMyChannelsPresenter(RalvoVoSGInteractor.getInstance(appContext))
        RalvoVoMERankingPresenter::class.java -> RalvoVoMERankingPresenter(CopyTradingMEInteractor.getInstance(appContext))
        RalvoVoMEMyCopiesPresenter::class.java -> RalvoVoMEMyCopiesPresenter(CopyTradingMEInteractor.getInstance(appContext))
        RalvoVoBkUsersPresenter::class.java -> RalvoVoBkUsersPresenter(CopyTradingInteractor.getInstance(appContext))
        RalvoVoMEPresenter::class.java -> RalvoVoMEPresenter(CopyTradingMEInteractor.getInstance(appContext))
        RalvoVoBkPresenter::class.java -> RalvoVoBkPresenter(CopyTradingInteractor.getInstance(appContext))
        else -> throw IllegalArgumentException("not a copy-trading presenter: ${modelClass.name}")
    } as T
}
