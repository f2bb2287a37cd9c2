package base;

import rx.Scheduler;

/**
 * Base of the classes that run Rx streams: work is subscribed on {@code subscribeScheduler}
 * (a background scheduler) and its results are observed on {@code observeScheduler} (the main
 * thread). Callers pass (AndroidSchedulers.mainThread(), Schedulers.io()).
 */
public abstract class SchedulerBase {

    protected final Scheduler observeScheduler;
    protected final Scheduler subscribeScheduler;

    protected SchedulerBase(Scheduler observeScheduler, Scheduler subscribeScheduler) {
        this.observeScheduler = observeScheduler;
        this.subscribeScheduler = subscribeScheduler;
    }
}
