package base;

import rx.Scheduler;

/** Base of the presenters that run Rx streams; see {@link SchedulerBase} for the two schedulers. */
public abstract class BaseRxPresenter extends SchedulerBase {

    protected BaseRxPresenter(Scheduler observeScheduler, Scheduler subscribeScheduler) {
        super(observeScheduler, subscribeScheduler);
    }
}
