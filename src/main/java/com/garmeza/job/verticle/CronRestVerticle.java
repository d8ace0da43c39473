/*
 * Supplies AbstractRestVerticle with the fixed package name com.garmeza.job, so callers pass no
 * argument.
 */
package com.garmeza.job.verticle;

import com.garmeza.rest.AbstractRestVerticle;

public class CronRestVerticle extends AbstractRestVerticle {


    public CronRestVerticle() {
        super("com.garmeza.job");
    }

}
