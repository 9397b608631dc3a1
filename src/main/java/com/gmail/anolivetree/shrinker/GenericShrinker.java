/*
 * Runs shrink jobs on a fixed-size thread pool. Each shrink call wraps its arguments in a
 * ShrinkWork task and submits it. cleanup shuts the pool to new work and sets a flag that every
 * submitted ShrinkWork holds a reference to.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class GenericShrinker {

	Context ctx;
	CompletionService<String> pool;
	ExecutorService executors;

	AtomicBoolean isCancelled = new AtomicBoolean(false);

	public GenericShrinker(Context ctx, int numThreads) {

		Log.i("IS", "NumThreads=" + numThreads);
		this.executors = Executors.newFixedThreadPool(numThreads);

		pool = new ExecutorCompletionService<String>(executors);

		this.ctx = ctx.getApplicationContext();
	}

	public void shrink(ContentResolver cr, int index, Uri uri, ImageInfo imageInfo,
			ShrinkOption option, ImageShrinker.ImageShrinkerListener listener) {
		try {
			// After cleanup, the shut-down executor rejects new work and the exception is
			// swallowed here, so this code never calls the listener for that image.
			pool.submit(new ShrinkWork(ctx, cr, index, uri, imageInfo, option, listener, isCancelled));
		} catch (RejectedExecutionException e) {
		}
	}

	public void cleanup() {
		executors.shutdown();
		// shutdown() still lets queued tasks run, so this shared flag is the only stop signal they
		// receive.
		isCancelled.set(true);
	}
}
