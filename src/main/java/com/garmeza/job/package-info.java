/**
 * Declares this package a Vert.x codegen module named d11-vertx-job.
 */
@ModuleGen(groupPackage = "com.garmeza.job", name = "d11-vertx-job")
package com.garmeza.job;

import io.vertx.codegen.annotations.ModuleGen;
