/*
 * Registers handlers at startup: rxStart hands the package name given at construction and the
 * verticle's Vert.x instance to CronUtils.registerHandlers, then completes at once.
 */
package com.garmeza.job.verticle;

import com.garmeza.job.utils.CronUtils;

import io.reactivex.Completable;
import io.vertx.reactivex.core.AbstractVerticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractCronVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(AbstractCronVerticle.class);

    protected String packageName;

    public AbstractCronVerticle(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Completable rxStart() {
        // Runs before the Completable is returned, so registration finishes before Vert.x treats
        // the start as done.
        CronUtils.registerHandlers(packageName, vertx);
        return Completable.complete();
    }
}
