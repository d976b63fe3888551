package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String STATUS_CHANGE = "com.example.ragekentrung.AudioCache.broadcast.STATUS_CHANGE";
    final Context app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    static AudioCacheApi startAndBind(ServiceController<AudioCacheService> controller) {
        controller.create().startCommand(0, 1);
        return ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).getService();
    }

    @Test
    public void startsBindsAnswersAndBroadcastsStatusChanges() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, STATUS_CHANGE);
        AudioCacheApi api = startAndBind(Robolectric.buildService(AudioCacheService.class,
            new Intent("com.example.ragekentrung.AudioCache.action.START")));
        String uri = "http://localhost/a.mp3";
        api.setItemStatusAt(uri, 7, CacheItem.ItemState.QUEUED);
        Intent change = broadcasts.await(STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.example.ragekentrung.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.example.ragekentrung.extra.FILE"));
        api.setItemPinned(uri, true);
        api.setItemSize(uri, 42);
        CacheItem item = api.getItem(uri);
        assertEquals(7, item.statusAt);
        assertEquals(42, item.size);
        assertTrue(api.isCached(uri) && api.hasCachedFile(uri));
    }
}
