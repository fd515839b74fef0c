/*
 * IntentService hands intents one at a time to a worker thread and destroys the service once
 * stopped or out of work. onDestroy sets cancelled, which subclasses read between steps of
 * onHandleIntent.
 */
package com.norverex.djspongbob;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} that notes when it is stopped before its work is done, and answers with
 * local broadcasts that carry the extras of the intent that started it.
 */
abstract class CancellableIntentService extends IntentService {

    /**
     * Set on the main thread by onDestroy; the worker thread checks it.
     */
    protected volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    static Intent buildBroadcast(String action, Intent startIntent) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so receivers get FILENAME, KEY and the
        // like back unchanged.
        intent.putExtras(startIntent);
        return intent;
    }

    final void broadcastLocally(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
