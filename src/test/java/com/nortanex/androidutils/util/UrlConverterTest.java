package com.nortanex.androidutils.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
public class UrlConverterTest {
    @Test
    public void convertResolvesRelativePathAgainstApiBase() {
        AppApiConfig.setApiHost("https://api.example.test");
        assertEquals("https://api.example.test/a/b.png", UrlConverter.convert("/a/b.png"));
    }
}
