package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void registeredModulePrefersArgb8888() throws Exception {
        // The image loader finds its modules as manifest meta-data of value GlideModule.
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String module = "com.midalia.siska.ragekentrung.GlideConfiguration";
        assertEquals("GlideModule", metaData.getString(module));
        GlideBuilder builder = new GlideBuilder();
        ((a) Class.forName(module).getDeclaredConstructor().newInstance()).a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
