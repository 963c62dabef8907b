/*
 * Wraps ReferrerHelper.extractReferrer in a Runnable; defineApplication calls run directly inside
 * its delayed start-up task.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;

import org.fenberex.dialmyapp.util.ReferrerHelper;

class ReferrerExtractRunnable implements Runnable{
    final Context context;
    ReferrerExtractRunnable(final Context context){
        this.context = context;
    }

    @Override
    public void run() {
        ReferrerHelper.extractReferrer(context);
    }
}
